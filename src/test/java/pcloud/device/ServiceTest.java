package pcloud.device;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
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

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONArray;
import org.json.JSONObject;

import pcloud.core.client.AllSharePlayClient;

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
	/** The groups that signIn signed in; stopAgent forgets them. */
	protected static final List<String> groups = new ArrayList<String>();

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
		return send(base() + path, method, body, headers);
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

	/** GETs the path for the group and answers the JSON of its 200 answer. */
	protected static JSONObject get(String guid, String path) throws Exception {
		Answer answer = call("GET", path, null, "GUID", guid);
		assertEquals(answer.body, 200, answer.status);
		return answer.json();
	}

	/** Asserts the status of an answer and its result code. */
	protected static void assertError(int status, String result, Answer answer) {
		assertEquals(answer.body, status, answer.status);
		assertEquals(result, answer.json().getString("result"));
	}

	/** The values of key in the entries of the list of a page, as "[a, b]". */
	protected static String names(JSONObject page, String list, String key) {
		List<String> names = new ArrayList<String>();
		for (Object entry : page.getJSONArray(list))
			names.add(((JSONObject) entry).get(key).toString());
		return names.toString();
	}

	/** The id of the entry at index in the list of a page. */
	protected static String id(JSONObject page, String list, int index) {
		return page.getJSONArray(list).getJSONObject(index).getString("id");
	}

	/** Whether a page is flagged first and last, as "first,last". */
	protected static String flags(JSONObject page) {
		return page.getBoolean("isFirstpage") + "," + page.getBoolean("isLastpage");
	}

	/** The text in URL-safe Base64, as the service names files and folders. */
	protected static String base64(String text) {
		return Base64.encodeBase64URLSafeString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Signs the group in with POST /connection as peer-guid of guid@example.org, with no cloud. */
	protected static void signIn(String guid) throws Exception {
		groups.add(guid);
		JSONObject connection = new JSONObject().put("peerId", "peer-" + guid).put("groupId", guid)
				.put("userId", guid + "@example.org").put("VersionServer", "http://127.0.0.1:9/version")
				.put("CodecServer", "http://127.0.0.1:9/codec").put("NAT", "OFF").put("authType", "2");
		assertEquals(200, call("POST", "/connection", connection.toString(), "GUID", guid).status);
	}

	/** Sets the group's folders with POST /folders/set; the save folders are save + video, music, photo and doc. */
	protected static void setFolders(String guid, String save, String defaultFolder, File... shared) throws Exception {
		JSONArray paths = new JSONArray();
		for (File folder : shared)
			paths.put(folder.getPath());
		JSONObject folders = new JSONObject().put("savefolders", new JSONObject().put("video", save + "video")
				.put("music", save + "music").put("photo", save + "photo").put("document", save + "doc"))
				.put("sharedfolders", new JSONObject().put("defaultfolder", defaultFolder).put("folder", paths));
		assertEquals(200, call("POST", "/folders/set", new JSONObject().put("folders", folders).toString(), "GUID", guid).status);
	}

	/** Signs the group in and shares the folder; its save and default folders are beside it, as folder-video and so on. */
	protected static void share(String guid, File folder) throws Exception {
		signIn(guid);
		String save = folder.getPath() + "-";
		setFolders(guid, save, save + "default", folder);
	}

	/** A POST /connection body with every server at the cloud stand-in. */
	protected static JSONObject cloudConnection(String guid, String peerId, String authType) {
		return new JSONObject().put("peerId", peerId).put("groupId", guid).put("userId", peerId + "@example.org")
				.put("VersionServer", cloud + "/files/version.json").put("CodecServer", cloud + "/files/codec.sh")
				.put("presenceServer", cloud + "/presence").put("STUNServer", cloud + "/stun")
				.put("TURNServer", cloud + "/turn").put("UserPortal", cloud + "/portal").put("authType", authType);
	}

	/** Connects the service (this one or the peer) to the group of the body, with the token t- and the peer id. */
	protected static Answer connect(String service, JSONObject body) throws Exception {
		return send(service + "/connection", "POST", body.toString(), "GUID", body.getString("groupId"), "token",
				"t-" + body.getString("peerId"));
	}

	/** Writes a WAV file of so many bytes of silence, 8000 a second. */
	protected static void wav(File file, int bytes) throws Exception {
		file.getParentFile().mkdirs();
		byte[] silence = new byte[bytes];
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), new AudioFormat(8000, 8, 1, true, false),
				silence.length), AudioFileFormat.Type.WAVE, file);
	}

	/** Makes a video of the seconds, 64x48, with ffmpeg; false when ffmpeg is not installed or fails. */
	protected static boolean clip(File file, int seconds) throws Exception {
		file.getParentFile().mkdirs();
		try {
			return new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=" + seconds
					+ ":size=64x48:rate=5", "-pix_fmt", "yuv420p", file.getPath()).inheritIO().start().waitFor() == 0;
		} catch (IOException e) {
			return false;
		}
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

	/** Stops the tray agent stand-in, forgets the groups that signIn signed in and deletes the folder. */
	protected static void stopAgent(Process agent, File folder) throws IOException {
		agent.destroy();
		for (String guid : groups)
			AllSharePlayClient.removeUser(guid);
		groups.clear();
		FileUtils.deleteDirectory(folder);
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
