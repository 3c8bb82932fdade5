package pcloud.core.request;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the selection bodies of the media requests.
 */
public class JsonRequestHandler {

	private static final JsonRequestHandler instance = new JsonRequestHandler();

	/** The views of a selection, as MediaDatabase.findItems reads them. */
	private static final List<String> VIEWS = Arrays.asList("SONG", "ALBUM", "ARTIST", "GENRE", "IMAGE", "CLIP",
			"DOCUMENT", "FILE", "FOLDER");

	/** The first error code of each kind of body; the next codes follow it in the last hex digit. */
	private static final List<String> CODES = Arrays.asList("list -6043E0", "list.info -6043F0", "list.meta -604400");

	public static JsonRequestHandler getInstance() {
		return instance;
	}

	/**
	 * Checks the depth2 part of a delete body: "OK", or -604334 for an entry without id, status or items,
	 * -604335 for an empty id, -604336 for a status other than INCLUDE or EXCLUDE.
	 */
	public String validate(JSONObject request) {
		JSONArray depth2 = request.getJSONArray("depth2");
		for (int i = 0; i < depth2.length(); i++) {
			JSONObject entry = depth2.getJSONObject(i);
			if (entry.isNull("id") || entry.isNull("status") || entry.isNull("items")) {
				return "-604334";
			}
			if (entry.getString("id").isEmpty()) {
				return "-604335";
			}
			if (!entry.get("status").equals("INCLUDE") && !entry.get("status").equals("EXCLUDE")) {
				return "-604336";
			}
		}
		return "OK";
	}

	/**
	 * Checks a body of /media/list, list.info or list.meta (kind): "OK" or an error code, the kind's
	 * first code +1 for a selection without status or items (in depth1, or in the body without it), +2
	 * for an unknown view, +3 for a status other than INCLUDE or EXCLUDE, +4 for a bad depth2 entry.
	 */
	public String validate(JSONObject request, String kind) {
		String first = null;
		for (String code : CODES) {
			first = code.startsWith(kind + " ") ? code.substring(kind.length() + 1) : first;
		}
		JSONObject selection = request.has("depth1") ? request.getJSONObject("depth1") : request;
		int error = selection.isNull("status") || !(selection.opt("items") instanceof JSONArray) ? 1
				: request.has("view") && !VIEWS.contains(request.getString("view").toUpperCase()) ? 2
				: !selection.getString("status").equalsIgnoreCase("INCLUDE")
						&& !selection.getString("status").equalsIgnoreCase("EXCLUDE") ? 3
				: request.has("depth2") && !validate(request).equals("OK") ? 4 : 0;
		return error == 0 ? "OK" : first.substring(0, first.length() - 1) + error;
	}
}
