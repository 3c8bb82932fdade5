package pcloud.core.relay;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.core.client.AllSharePlayClient;
import pcloud.core.device.DeviceInfoManager;
import pcloud.core.store.TokenManager;
import pcloud.net.http.client.PeerHttpClient;

/**
 * The peers of a group as the presence server lists them, and the relay setting of the connection.
 * Presence is reached at the presenceServer URL of POST /connection: POST {presence}/peers registers a peer
 * ({groupId, peerId, name, host, port, token, relay}), GET {presence}/peers?groupId= lists the group's peers
 * ({"peers":[{peerId, name, host, port, relay}]}), DELETE {presence}/peers?groupId=&peerId= removes one.
 * A peer registers the address it listens at: the settings pcloud.host and pcloud.port.
 */
public class RelayService {
	private static Logger logger = LoggerFactory.getLogger(RelayService.class);

	private static final RelayService instance = new RelayService();

	public static RelayService getInstance() {
		return instance;
	}

	/** GET /peerList: the peers that presence lists for the group. */
	public static Response getPeerList(String groupId) throws IOException {
		return Response.ok(new JSONObject().put("peers", listPeers(groupId)), "application/json").build();
	}

	/** The peers that presence lists for the group that signed in on this PC under the id. */
	public static JSONArray listPeers(String groupId) throws IOException {
		return listPeers(TokenManager.getInstance().getAccount(groupId));
	}

	/** The peers that presence lists for the group of the connection or account. */
	public static JSONArray listPeers(JSONObject account) throws IOException {
		String presence = account.optString("presenceServer", "");
		if (presence.isEmpty()) {
			throw new IOException("the group " + account.optString("GUID") + " is not connected to a presence server");
		}
		return PeerHttpClient.callJson("GET", presence + "/peers?groupId=" + encode(account.getString("groupId")), null)
				.getJSONArray("peers");
	}

	/** Registers this peer with the presence server of the connection. */
	public static void register(JSONObject connection) throws IOException {
		JSONObject peer = new JSONObject().put("groupId", connection.getString("groupId"))
				.put("peerId", connection.getString("peerId")).put("name", DeviceInfoManager.getDeviceName())
				.put("host", System.getProperty("pcloud.host", "127.0.0.1"))
				.put("port", Integer.getInteger("pcloud.port", 8080)).put("token", connection.optString("token"))
				.put("relay", connection.optString("relay", "ON"));
		PeerHttpClient.callJson("POST", connection.getString("presenceServer") + "/peers", peer);
	}

	/** Takes this peer off the presence list of the connection. */
	public static void leave(JSONObject connection) throws IOException {
		PeerHttpClient.callJson("DELETE", connection.getString("presenceServer") + "/peers?groupId="
				+ encode(connection.getString("groupId")) + "&peerId=" + encode(connection.getString("peerId")), null);
	}

	/**
	 * Answers PUT /connection?relay=ON|OFF: the group's connection takes the relay setting, and presence
	 * lists this peer with it. 503 while the group has no connection to a presence server.
	 */
	public static Response updateConnection(JSONObject body, String relay, HttpServletResponse response,
			HttpServletRequest request) {
		String groupId = AllSharePlayClient.getGroupId(request);
		JSONObject result = new JSONObject();
		try {
			AllSharePlayClient.setRelay(groupId, relay.equalsIgnoreCase("OFF") ? "OFF" : "ON");
		} catch (HttpResponseException e) {
			logger.error("presence refused the relay setting of " + groupId + ": " + e.getStatusCode());
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(result.put("result", "FAIL").put("resultDetail", "-705362")).type("application/json").build();
		} catch (IOException e) {
			logger.error("cannot set the relay of " + groupId + ": " + e.getMessage());
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
		}
		return Response.ok(result.put("result", "OK"), "application/json").build();
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}
}
