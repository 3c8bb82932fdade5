package pcloud.device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;

/**
 * Starts the real service once for all tests, on a free port with a fresh data folder, and calls it over HTTP.
 */
public abstract class ServiceTest {
	protected static File dataDir;
	private static String base;

	/** The answer of one call. */
	public static class Answer {
		public int status;
		public String body;

		public JSONObject json() {
			return new JSONObject(body);
		}
	}

	protected static synchronized String base() throws Exception {
		if (base == null) {
			dataDir = Files.createTempDirectory("pcloud-data").toFile();
			System.setProperty("pcloud.data", dataDir.getPath());
			Server server = DeviceServer.start("127.0.0.1", 0);
			base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
					+ "/api/pCloud/device";
		}
		return base;
	}

	/** Calls the service; headers are given as name, value pairs. */
	protected static Answer call(String method, String path, String body, String... headers) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base() + path).openConnection();
		con.setRequestMethod(method);
		for (int i = 0; i + 1 < headers.length; i += 2)
			con.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		Answer answer = new Answer();
		answer.status = con.getResponseCode();
		InputStream in = answer.status < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				bytes.write(buffer, 0, n);
			in.close();
		}
		answer.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		return answer;
	}
}
