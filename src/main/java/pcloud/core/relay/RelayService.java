package pcloud.core.relay;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * The peers of a group as the presence server lists them, and the relay setting of the connection.
 */
public class RelayService {

	private static final RelayService instance = new RelayService();

	public static RelayService getInstance() {
		return instance;
	}

	public static Response getPeerList(String groupId) {
		throw new UnsupportedOperationException("Cloud and peers");
	}

	/** Answers PUT /connection?relay=ON|OFF. */
	public static Response updateConnection(JSONObject body, String relay, HttpServletResponse response,
			HttpServletRequest request) {
		throw new UnsupportedOperationException("Cloud and peers");
	}
}
