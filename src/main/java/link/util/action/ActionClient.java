package link.util.action;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.system.PlayerSettings;

/**
 * The client of the tray agent, the desktop program beside this service, on the loopback at the port that
 * the agent announced. A command is an HTTP POST of {"command":..,"argument":..} to http://127.0.0.1:port/,
 * answered by a JSONObject with a "result"; null when the agent does not answer.
 */
public class ActionClient {
	private static Logger logger = LoggerFactory.getLogger(ActionClient.class);

	private static volatile int port;

	/** The port that the agent announced last, also in an earlier run of this service. */
	private static File portFile() {
		return new File(PlayerSettings.dataDir, "agent.port");
	}

	public static void setPort(int agentPort) {
		port = agentPort;
		try {
			portFile().getParentFile().mkdirs();
			Files.write(portFile().toPath(), String.valueOf(agentPort).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			logger.error("cannot keep the agent port: " + e.getMessage());
		}
	}

	/** Takes the port that the agent announced last when none is known in this run. */
	public static void init() {
		if (port == 0 && portFile().isFile()) {
			try {
				port = Integer.parseInt(new String(Files.readAllBytes(portFile().toPath()), StandardCharsets.UTF_8).trim());
			} catch (IOException | NumberFormatException e) {
				logger.error("cannot read the agent port: " + e.getMessage());
			}
		}
	}

	/** Forgets the port of this run; the next command takes the one announced last. */
	public static void reset() {
		port = 0;
	}

	public static JSONObject send(String command, String argument) {
		init();
		if (port <= 0) {
			logger.error("no tray agent announced its port, " + command + " is not sent");
			return null;
		}
		try {
			HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
			con.setConnectTimeout(2000);
			con.setReadTimeout(10000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			JSONObject request = new JSONObject().put("command", command).put("argument", argument);
			try (OutputStream out = con.getOutputStream()) {
				out.write(request.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = con.getInputStream()) {
				return new JSONObject(new JSONTokener(new InputStreamReader(in, StandardCharsets.UTF_8)));
			}
		} catch (Exception e) {
			logger.error("the tray agent does not answer " + command + ": " + e.getMessage());
			return null;
		}
	}

	public static JSONObject sendAction(String command, String argument) throws InterruptedException {
		return send(command, argument);
	}

	public static JSONObject getActionResult(String command, String argument) throws IOException {
		return send(command, argument);
	}
}
