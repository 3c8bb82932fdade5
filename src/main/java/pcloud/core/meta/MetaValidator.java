package pcloud.core.meta;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The meta data check of the player requests.
 */
public class MetaValidator {

	/**
	 * Checks the selection under "items" of a "music" or "video" player request that has no metaList: "OK" or
	 * an error code. A video selection needs a depth1 with a status (INCLUDE or EXCLUDE, -606323 when either
	 * is missing) and items (-606324 when they are no list of ids); the depth1 and depth2 items of a music
	 * selection must be lists of ids (-60631C).
	 */
	public static String validate(JSONObject request, String type) {
		boolean music = type.equals("music");
		JSONObject depth1 = request.getJSONObject("items").optJSONObject("depth1");
		if (!music && (depth1 == null || !depth1.has("items")
				|| !depth1.optString("status").matches("(?i)INCLUDE|EXCLUDE"))) {
			return "-606323";
		}
		boolean ids = isIdList(depth1.opt("items"));
		JSONArray depth2 = request.getJSONObject("items").optJSONArray("depth2");
		for (int i = 0; depth2 != null && i < depth2.length(); i++) {
			ids &= isIdList(depth2.getJSONObject(i).opt("items"));
		}
		return ids ? "OK" : music ? "-60631C" : "-606324";
	}

	private static boolean isIdList(Object items) {
		if (!(items instanceof JSONArray)) {
			return false;
		}
		for (Object id : (JSONArray) items) {
			if (!(id instanceof String) || ((String) id).isEmpty()) {
				return false;
			}
		}
		return true;
	}
}
