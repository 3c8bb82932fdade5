package pcloud.core.auth;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;

import pcloud.net.http.client.PeerHttpClient;

/**
 * The account's token at its user portal, which revokes it on DELETE {portal}/tokens/{token}.
 */
public class UserTokenManager {

	/** Deletes the account's token at its user portal; "OK" or the error. */
	public static String deleteUserToken(JSONObject account) {
		String portal = account.optString("UserPortal", "");
		String token = account.optString("token", "");
		if (portal.isEmpty() || token.isEmpty()) {
			return "no user portal or token";
		}
		try {
			PeerHttpClient.callJson("DELETE", portal + "/tokens/" + URLEncoder.encode(token, "UTF-8"), null);
			return "OK";
		} catch (HttpResponseException e) {
			return e.getStatusCode() + " " + e.getReasonPhrase();
		} catch (IOException e) {
			return "IO_FAIL " + e.getMessage();
		}
	}
}
