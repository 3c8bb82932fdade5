package pcloud.core.request;

import org.json.JSONObject;

/**
 * Checks the selection bodies of the media requests.
 */
public class JsonRequestHandler {

	private static final JsonRequestHandler instance = new JsonRequestHandler();

	public static JsonRequestHandler getInstance() {
		return instance;
	}

	/** Checks the depth2 part of a delete body: "OK" or an error code. */
	public String validate(JSONObject request) {
		throw new UnsupportedOperationException("Photos, videos and documents");
	}

	/** Checks a body of /media/list, list.info or list.meta (kind): "OK" or an error code. */
	public String validate(JSONObject request, String kind) {
		throw new UnsupportedOperationException("Photos, videos and documents");
	}
}
