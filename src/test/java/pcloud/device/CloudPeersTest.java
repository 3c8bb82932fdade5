/*
 * Exercises the service's cloud features end to end over HTTP, with a second service reached at
 * peer and the presence, version and portal endpoints reached at cloud, all started once in start
 * and stopped in stop. Most tests sign a group in on both services with connectBoth, act through
 * this service, and check both the answer codes and what presence lists for the group. Each test
 * uses a group id of its own and removes that user in a finally block, so results do not depend on
 * test order. Presence changes are polled for rather than read once.
 */
package pcloud.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pcloud.core.client.AllSharePlayClient;

/**
 * Issue "Cloud and peers": presence, relay, the other peer, the version and codec servers and the user portal,
 * through HTTP, with the cloud stand-in and a second service in a JVM of its own on 127.0.0.2.
 */
public class CloudPeersTest extends ServiceTest {
	/**
	 * Folder that startCloudAndPeer is given; versionIsCheckedAndTheUpdateRun writes version.json
	 * and update.sh into it, so the answers of /versioncheck follow what this folder holds.
	 */
	private static File files;

	@BeforeClass
	public static void start() throws Exception {
		base();
		files = new File(dataDir, "cloud-files");
		startCloudAndPeer(files);
	}

	@AfterClass
	public static void stop() {
		stopCloudAndPeer();
	}

	/**
	 * Signs the peer in first, as B-guid, asserting OK, then this service as A-guid, and returns
	 * only this service's answer for the caller to check; the A and B prefixes let tests tell the
	 * two sides apart in presence and peer lists.
	 */
	private static Answer connectBoth(String guid) throws Exception {
		assertEquals("OK", connect(peer, cloudConnection(guid, "B-" + guid, "1")).json().getString("result"));
		return connect(base(), cloudConnection(guid, "A-" + guid, "1"));
	}

	/** The peer ids that presence lists for the group. */
	private static Set<String> listed(String guid) throws Exception {
		// Reads presence directly from the cloud endpoint rather than through either service; a
		// set is used so the listing order does not matter.
		JSONArray peers = send(cloud + "/presence/peers?groupId=" + guid, "GET", null).json().getJSONArray("peers");
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < peers.length(); i++)
			ids.add(peers.getJSONObject(i).getString("peerId"));
		return ids;
	}

	/** Waits until presence lists the group's peers as expected, and answers what it lists. */
	private static Set<String> awaitListed(String guid, Set<String> expected) throws Exception {
		// Up to 50 rereads with 100 ms sleeps after the second, about five seconds in all; the
		// last set read is returned even when it never matched, so the caller's assertEquals shows
		// what presence actually holds.
		Set<String> now = listed(guid);
		for (int i = 0; i < 50 && !now.equals(expected); i++, Thread.sleep(100))
			now = listed(guid);
		return now;
	}

	private static Set<String> set(String... ids) {
		return new HashSet<String>(java.util.Arrays.asList(ids));
	}

	@Test
	public void connectionRegistersWithPresence() throws Exception {
		try {
			assertEquals("OK", connectBoth("pres000001").json().getString("result"));
			assertEquals(set("A-pres000001", "B-pres000001"), listed("pres000001"));
			JSONObject down = cloudConnection("pres000002", "A-pres000002", "1").put("presenceServer",
					"http://127.0.0.1:1/presence");
			assertEquals("-7083A1", connect(base(), down).json().getString("resultDetail"));
			// Posted with call and no GUID or token headers, unlike connect; the answer must be
			// 503 with -705362, and presence must list nothing for that group.
			Answer noToken = call("POST", "/connection", cloudConnection("pres000003", "A-pres000003", "1").toString());
			assertEquals(503, noToken.status);
			assertEquals("-705362", noToken.json().getString("resultDetail"));
			assertTrue(listed("pres000003").isEmpty());
		} finally {
			// pres000003 is not removed here, since the test expects it never to have signed in.
			AllSharePlayClient.removeUser("pres000001");
			AllSharePlayClient.removeUser("pres000002");
		}
	}

	@Test
	public void peersAndGroupsAreListed() throws Exception {
		try {
			connectBoth("list000001");
			JSONArray peers = call("GET", "/peerList", null, "GUID", "list000001").json().getJSONArray("peers");
			assertEquals(2, peers.length());
			for (int i = 0; i < 2; i++) {
				JSONObject p = peers.getJSONObject(i);
				assertEquals(p.getString("peerId").startsWith("A") ? "127.0.0.1" : "127.0.0.2", p.getString("host"));
			}
			// The remote list holds only the other peer, not this service's own A id, and it
			// carries a non-empty name.
			JSONArray remote = call("GET", "/deviceinfolist", null).json().getJSONArray("remote");
			assertEquals(1, remote.length());
			assertEquals("B-list000001", remote.getJSONObject(0).getString("peerId"));
			assertFalse(remote.getJSONObject(0).getString("name").isEmpty());
			assertTrue(call("GET", "/groupList", null).json().getJSONArray("ids").toList().contains("list000001"));
			// A group that never signed in answers 503 with result -703320.
			Answer unknown = call("GET", "/peerList", null, "GUID", "nobody0001");
			assertEquals(503, unknown.status);
			assertEquals("-703320", unknown.json().getString("result"));
		} finally {
			AllSharePlayClient.removeUser("list000001");
		}
		// Checked after the finally block, so it proves removeUser also drops the group from
		// /groupList.
		assertFalse(call("GET", "/groupList", null).json().getJSONArray("ids").toList().contains("list000001"));
	}

	@Test
	public void relayIsSetAtPresence() throws Exception {
		try {
			connectBoth("relay00001");
			// OFF then ON, so each value is seen replacing the other; after each PUT, A's record
			// at presence must carry the same relay value. listedA keeps the last record whose
			// peerId is A-relay00001.
			for (String relay : new String[] { "OFF", "ON" }) {
				assertEquals("OK", call("PUT", "/connection?relay=" + relay, "{}", "GUID", "relay00001").json().getString("result"));
				JSONObject listedA = null;
				for (Object p : send(cloud + "/presence/peers?groupId=relay00001", "GET", null).json().getJSONArray("peers"))
					listedA = ((JSONObject) p).getString("peerId").equals("A-relay00001") ? (JSONObject) p : listedA;
				assertEquals(relay, listedA.getString("relay"));
			}
			// Setting relay for an unknown group answers 503.
			assertEquals(503, call("PUT", "/connection?relay=OFF", "{}", "GUID", "nobody0001").status);
		} finally {
			AllSharePlayClient.removeUser("relay00001");
		}
	}

	@Test
	public void closingTheConnectionOfThisPeerOrAnother() throws Exception {
		try {
			connectBoth("close00001");
			// Closing without PEER_ID closes this service's own connection: only B stays at
			// presence, and GET /connection then answers 503.
			assertEquals("OK", call("DELETE", "/connection", null, "GUID", "close00001").json().getString("result"));
			assertEquals(set("B-close00001"), awaitListed("close00001", set("B-close00001")));
			assertEquals(503, call("GET", "/connection", null).status);

			connect(base(), cloudConnection("close00001", "A-close00001", "1"));
			// With PEER_ID naming B, the close is forwarded to the peer, so B leaves presence and
			// the peer's own GET /connection answers 503.
			Answer forwarded = call("DELETE", "/connection", null, "GUID", "close00001", "PEER_ID", "B-close00001");
			assertEquals("OK", forwarded.json().getString("result"));
			assertEquals(set("A-close00001"), awaitListed("close00001", set("A-close00001")));
			assertEquals(503, send(peer + "/connection", "GET", null).status);

			int closed;
			// Binding port 0 and closing the socket yields a port that was free a moment ago, used
			// as the address of a peer that does not answer.
			try (ServerSocket socket = new ServerSocket(0)) {
				closed = socket.getLocalPort();
			}
			// C is registered straight at presence with that port, so this service finds it listed
			// but cannot reach it; the forwarded close answers 500 with -702333.
			send(cloud + "/presence/peers", "POST", new JSONObject().put("groupId", "close00001").put("peerId", "C-close00001")
					.put("name", "gone").put("host", "127.0.0.1").put("port", closed).put("token", "t").toString());
			Answer silent = call("DELETE", "/connection", null, "GUID", "close00001", "PEER_ID", "C-close00001");
			assertEquals(500, silent.status);
			assertEquals("-702333", silent.json().getString("result"));
			// PEER_ID ALL without a GUID header answers result -702332.
			assertEquals("-702332", call("DELETE", "/connection", null, "PEER_ID", "ALL").json().getString("result"));
		} finally {
			AllSharePlayClient.removeUser("close00001");
		}
	}

	@Test
	public void versionIsCheckedAndTheUpdateRun() throws Exception {
		File ran = new File(dataDir, "update-ran");
		// The script writes the arguments it was started with into update-ran, so the test can see
		// both that it ran and how.
		Files.write(new File(files, "update.sh").toPath(), ("#!/bin/sh\necho \"$@\" > " + ran + "\n").getBytes());
		try {
			// Version 0.9 with minimum 0.1 must give SAME and isForceUpdate false.
			Files.write(new File(files, "version.json").toPath(), "{\"version\":\"0.9\",\"minimumVersion\":\"0.1\"}".getBytes());
			connect(base(), cloudConnection("vers000001", "A-vers000001", "1"));
			assertEquals("SAME", call("GET", "/versioncheck", null, "GUID", "vers000001").json().getString("result"));
			assertEquals(false, call("GET", "/versioninfo", null).json().getBoolean("isForceUpdate"));

			// Version 99.0 with minimum 3.0 and an installer named: the check answers OLD and the
			// installer is expected to run on its own, which the loop waits up to five seconds
			// for.
			Files.write(new File(files, "version.json").toPath(),
					"{\"version\":\"99.0\",\"minimumVersion\":\"3.0\",\"installer\":\"update.sh\"}".getBytes());
			assertEquals("OLD", call("GET", "/versioncheck", null, "GUID", "vers000001").json().getString("result"));
			for (int i = 0; i < 50 && !ran.exists(); i++)
				Thread.sleep(100);
			// The installer's only argument must be the silent flag /S.
			assertEquals("/S\n", new String(Files.readAllBytes(ran.toPath())));
			JSONObject info = call("GET", "/versioninfo", null).json();
			assertEquals("3.0", info.getString("minimumVersion"));
			assertTrue(info.getBoolean("isForceUpdate"));

			// With no version.json left, the check falls back to SAME.
			assertTrue(new File(files, "version.json").delete());
			assertEquals("SAME", call("GET", "/versioncheck", null, "GUID", "vers000001").json().getString("result"));
		} finally {
			AllSharePlayClient.removeUser("vers000001");
		}
	}

	@Test
	public void codecAnswersOnThisOs() throws Exception {
		// On the OS the tests run on, /installcodec answers 400 while PUT /codecEnable answers OK.
		assertEquals(400, call("GET", "/installcodec", null).status);
		assertEquals("OK", call("PUT", "/codecEnable", null).json().getString("result"));
	}

	@Test
	public void remoteWakeupIsSetAtThePortal() throws Exception {
		try {
			connect(base(), cloudConnection("wake000001", "A-wake000001", "1"));
			// Switching remote wakeup ON must return a non-empty RegistrationID, and GET then
			// reports ON; an unknown mode answers 400 with -6A3301.
			JSONObject on = call("PUT", "/remotewakeup?mode=ON", null, "GUID", "wake000001").json();
			assertEquals("OK", on.getString("result"));
			assertFalse(on.getString("RegistrationID").isEmpty());
			assertEquals("ON", call("GET", "/remotewakeup", null).json().getString("remoteWakeupMode"));
			Answer maybe = call("PUT", "/remotewakeup?mode=MAYBE", null, "GUID", "wake000001");
			assertEquals(400, maybe.status);
			assertEquals("-6A3301", maybe.json().getString("result"));
		} finally {
			// Mode is set OFF before the user is removed, so ON is not left set for later tests.
			call("PUT", "/remotewakeup?mode=OFF", null, "GUID", "wake000001");
			AllSharePlayClient.removeUser("wake000001");
		}
	}

	/** Signs the account out with PUT /signOut and waits until it is forgotten. */
	private static void signOut(JSONObject body) throws Exception {
		// Signs in through this service with the given body, signs out by its userId, then polls
		// /loginStatus up to 50 times, 100 ms apart, until it reads false.
		assertEquals("OK", connect(base(), body).json().getString("result"));
		assertEquals("OK", call("PUT", "/signOut?UserID=" + body.getString("userId"), null).json().getString("result"));
		boolean signedIn = true;
		for (int i = 0; i < 50 && signedIn; i++, Thread.sleep(100))
			signedIn = call("GET", "/loginStatus", null).json().getBoolean("loginStatus");
		assertFalse(signedIn);
	}

	@Test
	public void signOutDeletesTheTokenUnlessOsp2() throws Exception {
		try {
			// With "1" as the third argument, signing out also takes the group off presence, and
			// signing in again with the same body fails with -705362, the same detail as a sign-in
			// without a token.
			JSONObject idm = cloudConnection("sign000001", "A-sign000001", "1");
			signOut(idm);
			assertTrue(listed("sign000001").isEmpty());
			assertEquals("-705362", connect(base(), idm).json().getString("resultDetail"));
			// With "2", the osp2 case of the test name, the same body signs in again after
			// sign-out; only this group is removed in finally, since the first stays signed out.
			JSONObject osp2 = cloudConnection("sign000002", "A-sign000002", "2");
			signOut(osp2);
			assertEquals("OK", connect(base(), osp2).json().getString("result"));
		} finally {
			AllSharePlayClient.removeUser("sign000002");
		}
	}

	/** Deletes on the peer, through this service, the item of its library that the selection names. */
	private static Answer deleteOnPeer(String kind, String selection, String id) throws Exception {
		// The selection is a format string whose %s takes the item id; GUID and PEER_ID route the
		// delete through this service to B's library.
		return call("POST", "/media/" + kind + "/delete", String.format(selection, id), "GUID", "dele000001", "PEER_ID",
				"B-dele000001");
	}

	/** The ids of the first items of a list of the peer's library, once its scan has found count of them. */
	private static String[] peerIds(String path, String list, int count) throws Exception {
		// Polls the peer directly, up to 100 times 100 ms apart, until its list holds at least
		// count items among the first five, then takes the ids of the first count.
		JSONArray items = null;
		for (int i = 0; i < 100 && (items == null || items.length() < count); i++, Thread.sleep(100))
			items = send(peer + path + "?maxItems=5", "GET", null, "GUID", "dele000001").json().getJSONArray(list);
		String[] ids = new String[count];
		for (int i = 0; i < count; i++)
			ids[i] = items.getJSONObject(i).getString("id");
		return ids;
	}

	@Test
	public void deletesAreForwardedToThePeer() throws Exception {
		// Builds the peer's library on disk: two WAV songs, a 4x4 PNG, a 4000-byte document, and a
		// Videos folder.
		File root = new File(peerData, "pCloud");
		for (String name : new String[] { "Music/one.wav", "Music/two.wav", "Pictures/p.png", "Documents/d.txt" }) {
			File file = new File(root, name);
			file.getParentFile().mkdirs();
			if (name.endsWith(".wav"))
				wav(file, 4000);
			else if (name.endsWith(".png"))
				ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", file);
			else
				Files.write(file.toPath(), new byte[4000]);
		}
		new File(root, "Videos").mkdirs();
		// clip records whether ffmpeg exited with 0; the video delete is only tried when it did.
		boolean clip = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x48",
				"-pix_fmt", "yuv420p", new File(root, "Videos/c.mp4").getPath()).inheritIO().start().waitFor() == 0;
		try {
			connectBoth("dele000001");
			String[] songs = peerIds("/media/music/songs", "songs", 2);
			// %%s survives the first String.format as %s, so the view is filled here and the id
			// later in deleteOnPeer; String.format(depth, "SONG") gives
			// {"view":"SONG","depth1":{"status":"INCLUDE","items":["%s"]}}. Songs and images take
			// the depth1 form, documents and clips the flat one.
			String depth = "{\"view\":\"%s\",\"depth1\":{\"status\":\"INCLUDE\",\"items\":[\"%%s\"]}}";
			String flat = "{\"view\":\"%s\",\"status\":\"INCLUDE\",\"items\":[\"%%s\"]}";
			// through the relay, then directly once a device list names the peer
			assertEquals("OK", deleteOnPeer("music/songs", String.format(depth, "SONG"), songs[0]).json().getString("result"));
			call("POST", "/deviceList", "{\"peerIds\":[\"B-dele000001\"]}", "GUID", "dele000001");
			assertEquals("OK", deleteOnPeer("music/songs", String.format(depth, "SONG"), songs[1]).json().getString("result"));
			String image = peerIds("/media/photo/images", "images", 1)[0];
			assertEquals("OK", deleteOnPeer("photo/images", String.format(depth, "IMAGE"), image).json().getString("result"));
			String document = peerIds("/media/doc/files", "files", 1)[0];
			assertEquals("OK", deleteOnPeer("doc/files", String.format(flat, "DOCUMENT"), document).json().getString("result"));
			if (clip) {
				String video = peerIds("/media/video/clips", "clips", 1)[0];
				assertEquals("OK", deleteOnPeer("video/clips", String.format(flat, "CLIP"), video).json().getString("result"));
			}
			// Every media folder must now be empty, so each delete removed its file on the peer's
			// disk.
			for (String folder : new String[] { "Music", "Pictures", "Documents", "Videos" })
				assertEquals(folder, 0, new File(root, folder).list().length);
			// Deleting the same document again answers 500 with -705320.
			Answer again = deleteOnPeer("doc/files", String.format(flat, "DOCUMENT"), document);
			assertEquals(500, again.status);
			assertEquals("-705320", again.json().getString("result"));
		} finally {
			AllSharePlayClient.removeUser("dele000001");
		}
	}
}
