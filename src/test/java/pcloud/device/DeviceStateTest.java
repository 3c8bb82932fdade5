/*
 * Checks the device-state endpoints of the service over HTTP: sign-in and what the GET endpoints
 * report about it, the body checks of POST /connection and POST /folders/set, device info and id,
 * the install key, language, power save, PC type, log level, folder traversal, the update popup,
 * stop, shutdown and shared folders. A tray agent process is started once before the tests and
 * destroyed after them; its announced port is kept so a test that redirects the service elsewhere
 * can point it back. Tests that sign in use group ids of their own and forget them in finally, and
 * tests that change a setting restore it there, so they can run in any order.
 */
package pcloud.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pcloud.core.client.AllSharePlayClient;

/** Issue "Device state": the account, settings, power, tray agent and shared folders, through HTTP. */
public class DeviceStateTest extends ServiceTest {
	/**
	 * Agent process, and the port it announced, which callsThroughTheAgentFailWithoutIt restores
	 * after pointing the service at a closed port.
	 */
	private static Process agent;
	private static int agentPort;

	/** Starts the tray agent stand-in, which announces itself with PUT /setAgentPort. */
	@BeforeClass
	public static void startAgent() throws Exception {
		base();
		File out = new File(dataDir, "agent.log");
		agent = startAgent(out, "--log-capture");
		// The port is parsed from the agent's log text "on port N announced"; without that text it
		// stays 0 and the assertion below fails.
		Matcher m = Pattern.compile("on port (\\d+) announced").matcher(read(out));
		agentPort = m.find() ? Integer.parseInt(m.group(1)) : 0;
		assertTrue("the agent announced itself", agentPort > 0);
	}

	@AfterClass
	public static void stopAgent() {
		agent.destroy();
	}

	/**
	 * A body that passes the checks of POST /connection; connectionChecksItsBody breaks one field
	 * of it at a time.
	 */
	private static JSONObject connection(String guid, String userId) {
		return new JSONObject().put("peerId", "peer-" + guid).put("groupId", guid).put("userId", userId)
				.put("VersionServer", "http://127.0.0.1:9/version").put("CodecServer", "http://127.0.0.1:9/codec")
				.put("UserPortal", "http://127.0.0.1:9/portal").put("NAT", "OFF").put("authType", "2");
	}

	/** Signs the group in with POST /connection. */
	private static Answer connect(String guid, String userId) throws Exception {
		// Unlike the bare call in connectionChecksItsBody, this sends the GUID header and a token
		// "t-" plus the group id.
		return call("POST", "/connection", connection(guid, userId).toString(), "GUID", guid, "token", "t-" + guid);
	}

	/** Forgets the group's account on this PC, as PUT /signOut does, so that tests do not depend on order. */
	private static void forget(String guid) {
		AllSharePlayClient.removeUser(guid);
	}

	@Test
	public void connectionIsKeptAndShown() throws Exception {
		try {
			// After sign-in, GET /connection shows the peer and group, /connectionInfo echoes the
			// server URLs of the body, and /loginAccount gives back the userId.
			assertEquals("OK", connect("conn000001", "alice@example.org").json().getString("result"));
			JSONObject kept = call("GET", "/connection", null).json();
			assertEquals("peer-conn000001", kept.getString("peerId"));
			assertEquals("conn000001", kept.getString("GUID"));
			JSONObject info = call("GET", "/connectionInfo", null).json();
			assertEquals("peer-conn000001", info.getString("peerId"));
			assertEquals("http://127.0.0.1:9/version", info.getString("VersionServer"));
			assertEquals("http://127.0.0.1:9/portal", info.getString("UserPortal"));
			assertTrue(call("GET", "/loginStatus", null).json().getBoolean("loginStatus"));
			assertEquals("alice@example.org", call("GET", "/loginAccount", null).json().getString("account"));
		} finally {
			forget("conn000001");
		}
	}

	@Test
	public void connectionChecksItsBody() throws Exception {
		// Each row is the expected detail code, a field and its new value. org.json's put with a
		// null value removes the key, so the null rows test a missing CodecServer or NAT; the
		// other rows set an empty or non-URL value. Every row must answer 400 with its own code.
		Object[][] mistakes = { { "-602311", "CodecServer", null }, { "-602312", "peerId", "" },
				{ "-602313", "groupId", "" }, { "-602315", "VersionServer", "no url" },
				{ "-602316", "CodecServer", "no url" }, { "-602317", "NAT", null },
				{ "-60231B", "StorageGateway", "no url" }, { "-60231D", "authType", "" } };
		for (Object[] mistake : mistakes) {
			JSONObject body = connection("check00001", "u").put((String) mistake[1], mistake[2]);
			Answer answer = call("POST", "/connection", body.toString());
			assertEquals(400, answer.status);
			assertEquals(mistake[0], answer.json().getString("resultDetail"));
		}
	}

	@Test
	public void deviceTellsItsInfoAndCapabilities() throws Exception {
		JSONObject info = call("GET", "/info", null).json();
		String mac = info.getJSONObject("pc").getString("macAddress");
		assertFalse(mac.isEmpty());
		assertTrue(info.getJSONObject("zCapabilities").has("media"));
		// POST /info takes a MAC array of the Base64 of the upper-case address and must answer
		// with the same macAddress that GET /info reported.
		String macs = Base64.encodeBase64String(mac.toUpperCase().getBytes(StandardCharsets.UTF_8));
		JSONObject posted = call("POST", "/info", new JSONObject().put("MAC", new JSONArray().put(macs)).toString()).json();
		assertEquals(mac, posted.getJSONObject("pc").getString("macAddress"));
	}

	@Test
	public void deviceIdIsSetOnce() throws Exception {
		// The first id with the MAC: prefix is accepted; a different one afterwards is refused
		// with -602321, and an id without the prefix answers 400.
		assertEquals(200, call("POST", "/deviceId", "{\"id\":\"MAC:aa:bb:cc:dd:ee:ff\"}").status);
		assertError(400, "-602321", call("POST", "/deviceId", "{\"id\":\"MAC:aa:bb:cc:dd:ee:01\"}"));
		assertEquals(400, call("POST", "/deviceId", "{\"id\":\"aa:bb\"}").status);
	}

	@Test
	public void deviceInfoListShowsTheLocalPeer() throws Exception {
		try {
			connect("list000001", "carol@example.org");
			Answer list = call("GET", "/deviceinfolist", null);
			assertEquals(200, list.status);
			// The local entry carries this service's peer id, and the list carries the signed-in
			// userId.
			assertEquals("peer-list000001", list.json().getJSONObject("local").getString("peerId"));
			assertEquals("carol@example.org", list.json().getString("userId"));
		} finally {
			forget("list000001");
		}
	}

	@Test
	public void installNeedsTheKeyOfTheDataFolder() throws Exception {
		File installer = new File(dataDir, "installer.sh");
		File installed = new File(dataDir, "installed");
		// The script writes its arguments into installed, so the test can see that it ran and with
		// which flag.
		Files.write(installer.toPath(), ("#!/bin/sh\necho \"$@\" > " + installed + "\n").getBytes());
		installer.setExecutable(true);
		// the local installer reads the key that the service wrote at its start, which only this user may read
		File keyFile = new File(dataDir, "install.key");
		// The key file must be readable and writable by the owner only.
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(keyFile.toPath())));
		long key = Long.parseLong(read(keyFile));
		// A key one off the stored value is refused with 400; the right key with silent=true runs
		// the script, and the loop waits up to five seconds for its output.
		assertEquals(400, call("PUT", "/install?key=" + (key + 1) + "&path=" + installer, null).status);
		assertEquals(200, call("PUT", "/install?key=" + key + "&silent=true&path=" + installer, null).status);
		for (int i = 0; i < 50 && !installed.exists(); i++)
			Thread.sleep(100);
		// silent=true must reach the installer as the single argument /S.
		assertEquals("/S\n", new String(Files.readAllBytes(installed.toPath())));
	}

	@Test
	public void languageTakesALocale() throws Exception {
		// Locale.toString joins with an underscore, e.g. en_US, which is accepted; the hyphenated
		// en-US is refused with -601323, and an empty body with -601320.
		String language = "{\"language\":\"" + Locale.getDefault() + "\"}";
		assertEquals("OK", call("PUT", "/language", language).json().getString("result"));
		assertError(400, "-601320", call("PUT", "/language", ""));
		assertError(400, "-601323", call("PUT", "/language", "{\"language\":\"en-US\"}"));
	}

	@Test
	public void powerSaveIsOnOrOff() throws Exception {
		try {
			// ON answers SUCCESS and GET /info then reports powerSave ON; HALF is refused with
			// -603340. OFF is set again in finally.
			assertEquals("SUCCESS", call("PUT", "/powersave?mode=ON", null).json().getString("result"));
			assertEquals("ON", call("GET", "/info", null).json().getJSONObject("pc").getString("powerSave"));
			assertError(400, "-603340", call("PUT", "/powersave?mode=HALF", null));
		} finally {
			call("PUT", "/powersave?mode=OFF", null);
		}
	}

	@Test
	public void pcTypeIsKept() throws Exception {
		try {
			// The flag set with spc=true is read back as value true; finally sets it false again.
			assertEquals("SUCCESS", call("PUT", "/type?spc=true", null).json().getString("result"));
			assertTrue(call("GET", "/type", null).json().getBoolean("value"));
		} finally {
			call("PUT", "/type?spc=false", null);
		}
	}

	/** The level that GET /logInfo shows once log4j has read its changed configuration. */
	private static String awaitLogLevel(String level) throws Exception {
		// Rereads /logInfo up to 60 times 100 ms apart, about six seconds, and returns the last
		// level read, so the caller's assertEquals shows the actual level when it never changes.
		String now = null;
		for (int i = 0; i < 60 && !level.equals(now); i++, Thread.sleep(100))
			now = call("GET", "/logInfo", null).json().getString("logLevel");
		return now;
	}

	@Test
	public void logLevelIsSetAndRead() throws Exception {
		try {
			// Both NOLOG and INFO are accepted and read back; a body without logLevel answers 400,
			// and an unknown level gives result INVALID. INFO is restored in finally.
			assertEquals("SUCCESS", call("PUT", "/logInfo", "{\"logLevel\":\"NOLOG\"}").json().getString("result"));
			assertEquals("NOLOG", awaitLogLevel("NOLOG"));
			assertEquals("SUCCESS", call("PUT", "/logInfo", "{\"logLevel\":\"INFO\"}").json().getString("result"));
			assertEquals("INFO", awaitLogLevel("INFO"));
			assertEquals(400, call("PUT", "/logInfo", "{}").status);
			assertEquals("INVALID", call("PUT", "/logInfo", "{\"logLevel\":\"LOUD\"}").json().getString("result"));
		} finally {
			call("PUT", "/logInfo", "{\"logLevel\":\"INFO\"}");
		}
	}

	@Test
	public void folderTraversalIsKeptPerGroup() throws Exception {
		String path = "/folderTraverseAllowed";
		// A group that never set it reads OFF; lower-case on is accepted and read back as ON for
		// that group only, and maybe is refused with -603340, the same code as a bad power save
		// mode.
		assertEquals("OFF", call("GET", path, null, "GUID", "trav000001").json().getString("folderTraversalMode"));
		assertEquals("OK", call("PUT", path + "?mode=on", null, "GUID", "trav000001").json().getString("result"));
		assertEquals("ON", call("GET", path, null, "GUID", "trav000001").json().getString("folderTraversalMode"));
		assertEquals("OFF", call("GET", path, null, "GUID", "trav000002").json().getString("folderTraversalMode"));
		assertError(400, "-603340", call("PUT", path + "?mode=maybe", null, "GUID", "trav000001"));
	}

	private static boolean popupVisible(long millis, String guid) throws Exception {
		// millis is the time the service compares against the hidden-until time kept for the
		// group.
		return call("GET", "/updatePopupVisible?millisec=" + millis, null, "GUID", guid).json().getBoolean("visible");
	}

	@Test
	public void updatePopupIsHiddenUntilTheTimeSet() throws Exception {
		long now = System.currentTimeMillis();
		// Visible before any time is set; after PUT with now plus one hour it is hidden at now,
		// visible again at now plus two hours, and a second group is not affected.
		assertTrue(popupVisible(now, "popup00001"));
		assertEquals(200, call("PUT", "/updatePopupVisible?millisec=" + (now + 3600000), null, "GUID", "popup00001").status);
		assertFalse(popupVisible(now, "popup00001"));
		assertTrue(popupVisible(now + 7200000, "popup00001"));
		assertTrue(popupVisible(now, "popup00002"));
	}

	@Test
	public void stopEndsOnlyThisProcess() throws Exception {
		// A HEAD /stop whose user.pid is 0 is refused with 400, and this service keeps running.
		assertEquals(400, call("HEAD", "/stop", null, "user.pid", "0").status);
		// The right pid stops the process: tried on a second service in a JVM of its own.
		int port;
		// Binding port 0 and closing the socket yields a port that was free a moment ago for the
		// second service.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File data = new File(dataDir, "stopped");
		data.mkdirs();
		// Same classpath as the tests, with its own data folder and port given as system
		// properties, and its output kept in out.txt.
		Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dpcloud.data=" + data, "-Dpcloud.port=" + port,
				DeviceServer.class.getName()).redirectErrorStream(true).redirectOutput(new File(data, "out.txt")).start();
		try {
			// Process.pid is looked up by reflection and invoked on the started process; that pid
			// goes into the user.pid header.
			String pid = String.valueOf(Process.class.getMethod("pid").invoke(service));
			int status = 0;
			// Retries up to 150 times: an IOException means the service is not listening yet and
			// leads to a 100 ms sleep, while any HTTP status ends the loop. The status must be
			// 200, and the process must then exit within ten seconds.
			for (int i = 0; i < 150 && status == 0; i++) {
				HttpURLConnection con = (HttpURLConnection) new URL(
						"http://127.0.0.1:" + port + "/api/pCloud/device/stop").openConnection();
				con.setRequestMethod("HEAD");
				con.setRequestProperty("user.pid", pid);
				try {
					status = con.getResponseCode();
				} catch (IOException notYetStarted) {
					Thread.sleep(100);
				}
			}
			assertEquals(200, status);
			assertTrue(service.waitFor(10, TimeUnit.SECONDS));
		} finally {
			service.destroy();
		}
	}

	@Test
	public void shutdownNeedsSignInAndNoTransfer() throws Exception {
		File slept = new File(dataDir, "slept");
		// The sleep command is replaced by touching slept, so the file shows whether a shutdown
		// ran.
		System.setProperty("pcloud.sleepCommand", "touch " + slept.getPath());
		// A group that never signed in gets 401.
		assertEquals(401, call("PUT", "/shutdown", null, "GUID", "nobody0001").status);
		try {
			connect("power00001", "dave@example.org");
			// While a transfer is open, shutdown answers -6B3301 and nothing runs; endTransfer
			// sits in finally so the open transfer cannot outlast a failed assertion.
			AllSharePlayClient.beginTransfer();
			try {
				assertEquals("-6B3301", call("PUT", "/shutdown", null, "GUID", "power00001").json().getString("result"));
			} finally {
				AllSharePlayClient.endTransfer();
			}
			assertFalse(slept.exists());
			// With no transfer open, shutdown answers OK and the file is expected within five
			// seconds.
			assertEquals("OK", call("PUT", "/shutdown", null, "GUID", "power00001").json().getString("result"));
			for (int i = 0; i < 50 && !slept.exists(); i++)
				Thread.sleep(100);
			assertTrue(slept.exists());
		} finally {
			forget("power00001");
		}
	}

	/** A POST /folders/set body with the folders under root. */
	private static JSONObject folders(String root) {
		// Save folders for video, music, photo and document, the last under doc, plus a default
		// shared folder and one shared folder, all under root.
		JSONObject save = new JSONObject().put("video", root + "/video").put("music", root + "/music")
				.put("photo", root + "/photo").put("document", root + "/doc");
		JSONObject shared = new JSONObject().put("defaultfolder", root + "/default")
				.put("folder", new JSONArray().put(root + "/shared"));
		return new JSONObject().put("folders", new JSONObject().put("savefolders", save).put("sharedfolders", shared));
	}

	private static JSONObject getFolders(String guid) throws Exception {
		return call("GET", "/folders/get", null, "GUID", guid).json().getJSONObject("folders");
	}

	@Test
	public void foldersSetForAGroupComeBackForIt() throws Exception {
		String root = new File(dataDir, "folders").getPath();
		new File(root).mkdirs();
		try {
			connect("fold000001", "erin@example.org");
			// Setting the folders creates each of the six directories, and GET /folders/get
			// returns them for this group only.
			assertEquals(200, call("POST", "/folders/set", folders(root).toString(), "GUID", "fold000001").status);
			for (String made : new String[] { "video", "music", "photo", "doc", "default", "shared" })
				assertTrue(made, new File(root, made).isDirectory());
			JSONObject got = getFolders("fold000001");
			assertEquals(root + "/video", got.getJSONObject("savefolders").getString("video"));
			assertEquals(root + "/default", got.getJSONObject("sharedfolders").getString("defaultfolder"));
			assertEquals(root + "/shared", got.getJSONObject("sharedfolders").getJSONArray("folder").getString(0));
			assertNotEquals(root + "/default", getFolders("fold000002").getJSONObject("sharedfolders").getString("defaultfolder"));
			// A shared folder that is gone is dropped from the group's folders.
			assertTrue(new File(root, "shared").delete());
			// The deleted shared folder leaves an empty folder array; a group that never signed in
			// gets 401.
			assertEquals(0, getFolders("fold000001").getJSONObject("sharedfolders").getJSONArray("folder").length());
			assertEquals(401, call("POST", "/folders/set", folders(root).toString(), "GUID", "nobody0001").status);
		} finally {
			forget("fold000001");
		}
	}

	@Test
	public void folderSetChecksItsBody() throws Exception {
		String root = new File(dataDir, "checked").getPath();
		// Three copies of a valid body, each broken in one way: no document, no defaultfolder, or
		// an empty video path.
		JSONObject noDocument = folders(root), noDefault = folders(root), emptyVideo = folders(root);
		noDocument.getJSONObject("folders").getJSONObject("savefolders").remove("document");
		noDefault.getJSONObject("folders").getJSONObject("sharedfolders").remove("defaultfolder");
		emptyVideo.getJSONObject("folders").getJSONObject("savefolders").put("video", "");
		// Expected codes: an empty body -60D323, an empty folders object -60D322, the three broken
		// copies -60D321, -60D325 and -60D326.
		Object[][] mistakes = { { "-60D323", new JSONObject() }, { "-60D322", new JSONObject("{\"folders\":{}}") },
				{ "-60D321", noDocument }, { "-60D325", noDefault }, { "-60D326", emptyVideo } };
		try {
			connect("fold000003", "erin@example.org");
			for (Object[] mistake : mistakes)
				assertError(400, (String) mistake[0], call("POST", "/folders/set", mistake[1].toString(), "GUID", "fold000003"));
			// root must not exist afterwards, so no refused body created any folder.
			assertFalse(new File(root).exists());
		} finally {
			forget("fold000003");
		}
	}

	@Test
	public void callsThroughTheAgentFailWithoutIt() throws Exception {
		int closed;
		// Binding port 0 and closing the socket yields a port nothing is expected to listen on.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		try {
			connect("agent00001", "frank@example.org");
			// Pointing the service's agent port at that closed port makes POST /folders/set fail
			// with 500 and Error, so setting folders needs the agent.
			assertEquals(200, call("PUT", "/setAgentPort?port=" + closed + "&currentUserName=nobody", null).status);
			String body = folders(new File(dataDir, "noagent").getPath()).toString();
			assertError(500, "Error", call("POST", "/folders/set", body, "GUID", "agent00001"));
		} finally {
			// Points the service back at the real agent with the current user name, so later tests
			// reach it again.
			call("PUT", "/setAgentPort?port=" + agentPort + "&currentUserName=" + System.getProperty("user.name"), null);
			forget("agent00001");
		}
	}

	@Test
	public void signOutForgetsTheAccount() throws Exception {
		try {
			connect("out0000001", "grace@example.org");
			// Sign-out is polled for up to five seconds, since /loginStatus may still read true
			// right after the call answers.
			assertEquals("OK", call("PUT", "/signOut?UserID=grace@example.org", null).json().getString("result"));
			boolean signedIn = true;
			for (int i = 0; i < 50 && signedIn; i++, Thread.sleep(100))
				signedIn = call("GET", "/loginStatus", null).json().getBoolean("loginStatus");
			assertFalse(signedIn);
		} finally {
			forget("out0000001");
		}
	}
}
