package pcloud.device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;

/**
 * Starts the real service once for all tests, on a free port with a fresh data folder, and calls it over HTTP.
 * Its forward port is a free one too. Tests also start the stand-ins of the tray agent and of the cloud, and a
 * second instance of the service.
 */
public abstract class ServiceTest {
	protected static File dataDir;
	private static String base;
	/** The cloud stand-in and the second instance, as startCloudAndPeer started them. */
	protected static Process cloudProcess, peerProcess;
	/** The URL of the cloud stand-in and the service URL of the second instance. */
	protected static String cloud, peer;
	/** The data folder of the second instance; its default folder is pCloud inside. */
	protected static File peerData;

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
			System.setProperty("pcloud.forwardPort", "0");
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

	/** Calls any URL; headers are given as name, value pairs. */
	protected static Answer send(String url, String method, String body, String... headers) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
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
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = answer.status < 400 ? con.getInputStream() : con.getErrorStream()) {
			for (int n; in != null && (n = in.read()) >= 0;)
				bytes.write(n);
		}
		answer.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		return answer;
	}

	protected static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Starts the tray agent stand-in with the options, which announces itself to this service with PUT
	 * /setAgentPort, reads the play lists in its data folder and prints to log what it is told.
	 */
	protected static Process startAgent(File log, String... options) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("python3", "stubs/tray_agent.py", "--service",
				base().substring(0, base().indexOf("/api/")), "--data", dataDir.getPath()));
		command.addAll(Arrays.asList(options));
		Process agent = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		for (int i = 0; i < 100 && !read(log).contains("announced"); i++)
			Thread.sleep(100);
		return agent;
	}

	/**
	 * Starts the cloud stand-in, serving the folder files, and a second instance of the service on 127.0.0.2 in a
	 * JVM of its own, with a fresh data folder peerData.
	 */
	protected static void startCloudAndPeer(File files) throws Exception {
		// this service registers the port that it listens at
		System.setProperty("pcloud.port", base().replaceAll(".*:(\\d+)/.*", "$1"));
		files.mkdirs();
		File out = new File(files.getParentFile(), files.getName() + ".log");
		cloudProcess = new ProcessBuilder("python3", "stubs/cloud_server.py", "--port", "0", "--files", files.getPath())
				.redirectErrorStream(true).redirectOutput(out).start();
		cloud = null;
		for (int i = 0; i < 100 && cloud == null; i++) {
			Thread.sleep(100);
			Matcher m = Pattern.compile("listens on (http://\\S+)").matcher(read(out));
			cloud = m.find() ? m.group(1) : null;
		}
		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.2"))) {
			port = socket.getLocalPort();
		}
		peerData = Files.createTempDirectory(dataDir.toPath(), "peer").toFile();
		peerProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dpcloud.data=" + peerData, "-Dpcloud.host=127.0.0.2",
				"-Dpcloud.port=" + port, "-Dpcloud.forwardPort=0", "-Dpcloud.defaultFolder=" + new File(peerData, "pCloud"),
				DeviceServer.class.getName()).redirectErrorStream(true).redirectOutput(new File(peerData, "out.txt")).start();
		peer = "http://127.0.0.2:" + port + "/api/pCloud/device";
		int status = 0;
		for (int i = 0; i < 150 && status == 0; i++) {
			try {
				status = send(peer + "/connection", "GET", null).status;
			} catch (IOException notYetStarted) {
				Thread.sleep(100);
			}
		}
		if (status != 503)
			throw new IllegalStateException("the second service does not answer");
	}

	protected static void stopCloudAndPeer() {
		cloudProcess.destroy();
		peerProcess.destroy();
	}
}
