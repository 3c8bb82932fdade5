package pcloud.core.auth;

import org.json.JSONObject;

public class UserTokenManager {

	/** Deletes the account's token at its user portal; "OK" or the error. */
	public static String deleteUserToken(JSONObject account) {
		throw new UnsupportedOperationException("Cloud and peers");
	}
}
