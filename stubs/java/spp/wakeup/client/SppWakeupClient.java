// Stand-in for the push wake-up client library, which no package registry serves: only the members that
// this project calls, not the library itself. It is always active, and registers this PC with the push
// service behind the user portal (POST {portal}/push, answered by {"registrationId": ...}).
package spp.wakeup.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class SppWakeupClient {

	private static final SppWakeupClient instance = new SppWakeupClient();

	private volatile String registrationId;

	public static SppWakeupClient getInstance() {
		return instance;
	}

	public boolean isActive() {
		return true;
	}

	/** Registers this PC for wake-up pushes with the push service behind the user portal. */
	public void register(String userPortal, String deviceId, String token, String groupId, String authService)
			throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(userPortal + "/push").openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = con.getOutputStream()) {
			out.write(new JSONObject().put("deviceId", deviceId).put("token", token).put("groupId", groupId)
					.put("authService", authService).toString().getBytes(StandardCharsets.UTF_8));
		}
		if (con.getResponseCode() != 200) {
			throw new IOException("the push service refused " + deviceId + ": " + con.getResponseCode());
		}
		try (InputStream in = con.getInputStream()) {
			registrationId = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8)).getString("registrationId");
		}
	}

	/** The id that the push service gave at the last registration, null before one. */
	public String getRegistrationId() {
		return registrationId;
	}
}
