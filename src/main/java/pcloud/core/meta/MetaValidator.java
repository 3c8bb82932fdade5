package pcloud.core.meta;

import org.json.JSONObject;

/**
 * The meta data check of the player requests.
 */
public class MetaValidator {

	/** Checks a "music" or "video" player request that has no metaList: "OK" or an error code. */
	public static String validate(JSONObject request, String type) {
		throw new UnsupportedOperationException("Playback");
	}
}
