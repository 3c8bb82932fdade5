package link.util.action;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The client of the tray agent, the desktop program beside this service, on the loopback at the port that
 * the agent announced. Each command answers a JSONObject with a "result", or null when the agent does not
 * answer.
 */
public class ActionClient {

	private static int port;

	public static void setPort(int agentPort) {
		port = agentPort;
	}

	public static void init() {
		throw new UnsupportedOperationException("Device state");
	}

	public static void reset() {
		throw new UnsupportedOperationException("Device state");
	}

	public static JSONObject send(String command, String argument) {
		throw new UnsupportedOperationException("Device state");
	}

	public static JSONObject sendAction(String command, String argument) throws InterruptedException {
		throw new UnsupportedOperationException("Device state");
	}

	public static JSONObject getActionResult(String command, String argument) throws IOException {
		throw new UnsupportedOperationException("Device state");
	}
}
