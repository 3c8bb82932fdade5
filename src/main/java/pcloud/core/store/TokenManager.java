package pcloud.core.store;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The accounts that signed in on this PC, by group id, with what POST /connection gave for them
 * (UserPortal, token, authType).
 */
public class TokenManager {

	private static final TokenManager instance = new TokenManager();

	public static TokenManager getInstance() {
		return instance;
	}

	public ArrayList<String> getAccountIds() throws IOException {
		throw new UnsupportedOperationException("Device state");
	}

	public JSONObject getAccount(String guid) {
		throw new UnsupportedOperationException("Device state");
	}
}
