/*
 * Drives the running service end to end over HTTP. start() fills this PC's shared folder and the
 * peer's default folder with the same files, joins both services to one group, and waits until
 * both libraries list them. Each test then posts player or streaming requests and checks one of
 * three things: the play list the agent logged, the file it logged as opened, or the bytes and
 * codes that come back. played() reads only the newest play list in that log, so each play
 * assertion checks the request made just before it. Clip checks are skipped or shortened when no
 * clip could be made.
 */
package pcloud.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pcloud.core.client.AllSharePlayClient;
import pcloud.core.media.MediaEntry;
import pcloud.core.media.MediaType;

/**
 * Issue "Playback": play lists for the player (told to the tray agent stand-in), files opened, HLS transcoding
 * and the streams, through HTTP, on a library of this PC (shared with POST /folders/set) and one of a second
 * instance of the service (its default folder), both in one group at the cloud stand-in.
 */
public class PlaybackTest extends ServiceTest {
	/**
	 * A is the peer id this PC's service connects with and B the one the peer connects with (see
	 * the loop in start()). Tests pass them as PEER_ID to pick whose client a request comes from,
	 * and as device to pick whose items play.
	 */
	private static final String GUID = "play000001", A = "A-" + GUID, B = "B-" + GUID;
	private static File shared, agentLog;
	private static Process agent;
	/**
	 * Starts true and is ANDed with the result of each clip() call, so it stays true only if both
	 * folders got their clip. It sets the expected item count and guards every video step.
	 */
	private static boolean ffmpeg = true;

	/**
	 * Order matters here: the base service, the cloud and the peer must run, and the agent must
	 * log, before any folder is connected or shared.
	 */
	@BeforeClass
	public static void start() throws Exception {
		base();
		startCloudAndPeer(new File(dataDir, "play-cloud"));
		agentLog = new File(dataDir, "play-agent.log");
		agent = startAgent(agentLog);
		shared = new File(dataDir, "play-shared");
		File peerFolder = new File(peerData, "pCloud");
		// Both folders get the same six files, or five when no clip is made. Because the names
		// match, tests can build a peer path from a local one, and the two copies of one.wav show
		// up in the song lists.
		for (File folder : new File[] { shared, peerFolder }) {
			wav(new File(folder, "Music/one.wav"), 8000);
			wav(new File(folder, "Music/two.wav"), 16000);
			ffmpeg &= clip(new File(folder, "Videos/clip.mp4"), 2);
			ImageIO.write(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "p.png"));
			new File(folder, "Documents").mkdir();
			Files.write(new File(folder, "Documents/d.txt").toPath(), "text".getBytes());
			Files.write(new File(folder, "Music/notes.txt").toPath(), "notes".getBytes());
		}
		// Connects the peer with B and this service with A, both in group GUID, with every server
		// URL pointing at the cloud.
		for (String service : new String[] { peer, base() }) {
			JSONObject body = new JSONObject().put("peerId", service.equals(peer) ? B : A).put("groupId", GUID)
					.put("userId", "u@example.org").put("presenceServer", cloud + "/presence").put("UserPortal", cloud + "/portal")
					.put("VersionServer", cloud + "/v").put("CodecServer", cloud + "/c").put("STUNServer", cloud + "/s")
					.put("TURNServer", cloud + "/t").put("authType", "1");
			assertEquals(200, send(service + "/connection", "POST", body.toString(), "GUID", GUID, "token", "t").status);
		}
		// The save folders are siblings of the shared folder, named by appending "-v", "-m" and so
		// on to its path. Only the shared folder itself is listed in sharedfolders.
		String save = shared.getPath() + "-";
		JSONObject folders = new JSONObject().put("savefolders", new JSONObject().put("video", save + "v").put("music", save + "m")
				.put("photo", save + "p").put("document", save + "d")).put("sharedfolders", new JSONObject()
				.put("defaultfolder", save + "default").put("folder", new JSONArray().put(shared.getPath())));
		assertEquals(200, call("POST", "/folders/set", new JSONObject().put("folders", folders).toString(), "GUID", GUID).status);
		// One item per file made above (two wav files, a png and two text files, plus the clip
		// when it exists), so the wait ends once both libraries list them all.
		int items = ffmpeg ? 6 : 5;
		// Polls every 100 ms for at most 100 rounds, about ten seconds, and then goes on without
		// failing. A library that is still short shows up as a failing assertion in a test.
		for (int i = 0; i < 100 && (count(base()) < items || count(peer) < items); i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stop() {
		// The agent is stopped first, so it can no longer be told to play anything while the cloud
		// and peer shut down.
		agent.destroy();
		stopCloudAndPeer();
		AllSharePlayClient.removeUser(GUID);
	}

	/** The number of the own items of the group's library of a service. */
	private static int count(String service) throws Exception {
		// An EXCLUDE status with no ids and an empty view excludes nothing, so the answer lists
		// every item of that service's library. PEER_ID names that service's own peer id.
		return send(service + "/player/metaInfo", "POST", body("", "", "EXCLUDE"), "GUID", GUID, "PEER_ID",
				service.equals(peer) ? B : A).json().getJSONArray("items").length();
	}

	private static String id(File file) {
		// Tests compare this with the ids the service returns, so a file's id is the MD5 hex of
		// its absolute path. The same path gives the same id on both services.
		return DigestUtils.md5Hex(file.getAbsolutePath());
	}

	/** Posts to /player/<what> of this service, as the client of the peer peerId. */
	private static Answer play(String what, String peerId, String body) throws Exception {
		return call("POST", "/player/" + what, body, "GUID", GUID, "PEER_ID", peerId);
	}

	/** A player body that selects, with the status, the items of the view that the ids name. */
	private static String body(String device, String view, String status, String... ids) {
		// Builds {"device":..,"items":{"view":..,"depth1":{"status":..,"items":[ids]}}}. INCLUDE
		// plays only the listed ids, while EXCLUDE with no ids plays the whole view; for example,
		// CLIP EXCLUDE plays the one clip.
		JSONObject items = new JSONObject().put("view", view).put("depth1", new JSONObject().put("status", status)
				.put("items", new JSONArray(Arrays.asList(ids))));
		return new JSONObject().put("device", device).put("items", items).toString();
	}

	/** What the agent was told to play last: the entries of the play list. */
	private static List<String> played() throws Exception {
		// Every play writes a "would start" line and then one "would play " line per entry. Taking
		// the text from the last "would start" keeps only the newest list. With no such line,
		// lastIndexOf gives -1 and substring throws.
		String log = read(agentLog);
		List<String> entries = new ArrayList<String>();
		for (String line : log.substring(log.lastIndexOf("would start")).split("\n"))
			if (line.startsWith("would play "))
				entries.add(line.substring(11));
		return entries;
	}

	private static byte[] get(String url, String... headers) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Headers come as name/value pairs. The i + 1 bound drops a trailing name that has no
		// value.
		for (int i = 0; i + 1 < headers.length; i += 2)
			con.setRequestProperty(headers[i], headers[i + 1]);
		return IOUtils.toByteArray(con.getInputStream());
	}

	@Test
	public void itemsOfThisPcPlayByViewAndDepth() throws Exception {
		File one = new File(shared, "Music/one.wav"), two = new File(shared, "Music/two.wav");
		String album = MediaEntry.groupId(MediaType.ALBUM, "Unknown");
		// Includes the "Unknown" album at depth1, then at depth2 excludes one.wav within that
		// album, so only two.wav is left to play.
		JSONObject depth2 = new JSONObject(body("LOCAL", "ALBUM", "INCLUDE", album));
		depth2.getJSONObject("items").put("depth2", new JSONArray().put(new JSONObject().put("id", album)
				.put("status", "EXCLUDE").put("items", new JSONArray().put(id(one)))));
		assertEquals("OK", play("music", A, depth2.toString()).json().getString("result"));
		assertEquals(Arrays.asList(two.getAbsolutePath()), played());
		String musicFolder = MediaEntry.groupId(MediaType.FOLDER, one.getParentFile().getAbsolutePath());
		assertEquals("OK", play("music", A, body("LOCAL", "FOLDER", "INCLUDE", musicFolder)).json().getString("result"));
		// A folder group plays every song in it, listed one.wav then two.wav.
		assertEquals(Arrays.asList(one.getAbsolutePath(), two.getAbsolutePath()), played());
		if (ffmpeg) {
			assertEquals("OK", play("video", A, body("LOCAL", "CLIP", "EXCLUDE")).json().getString("result"));
			assertEquals(Arrays.asList(new File(shared, "Videos/clip.mp4").getAbsolutePath()), played());
		}
		// An INCLUDE of an id no item has selects nothing; that answers 406 with its own code.
		Answer none = play("music", A, body("LOCAL", "SONG", "INCLUDE", "unknown"));
		assertEquals(406, none.status);
		assertEquals("-706314", none.json().getString("result"));
	}

	@Test
	public void itemsOfThePeerPlayThroughTheForwardPort() throws Exception {
		File peerSong = new File(peerData, "pCloud/Music/one.wav");
		assertEquals("OK", play("music", A, body(B, "SONG", "INCLUDE", id(peerSong))).json().getString("result"));
		String url = played().get(0);
		// A peer's item does not play from its path but from the forward port, as
		// /api/pCloud/forward/<peer id>/<item id>.
		assertEquals("http://localhost:" + System.getProperty("pcloud.forwardPort") + "/api/pCloud/forward/" + B + "/"
				+ id(peerSong), url);
		assertArrayEquals(Files.readAllBytes(peerSong.toPath()), get(url));
		// The range 10-19 includes both ends, so it is ten bytes: indexes 10 up to but not
		// including 20.
		assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(peerSong.toPath()), 10, 20), get(url, "Range", "bytes=10-19"));
		// this PC's own peer id plays through the forward port too
		File own = new File(shared, "Music/one.wav");
		assertEquals("OK", play("music", A, body(A, "SONG", "INCLUDE", id(own))).json().getString("result"));
		assertArrayEquals(Files.readAllBytes(own.toPath()), get(played().get(0)));
		// A peer id outside the group answers 404 rather than a play list.
		Answer unknown = play("music", A, body("C-" + GUID, "SONG", "EXCLUDE"));
		assertEquals(404, unknown.status);
		assertEquals("-606312", unknown.json().getString("result"));
		if (ffmpeg) {
			// the client's metaList of the peer's clips, with a bookmark that the peer keeps
			JSONObject clip = send(peer + "/media/video/clips?maxItems=1", "GET", null, "GUID", GUID).json()
					.getJSONArray("clips").getJSONObject(0).put("bookmark", 1);
			String body = new JSONObject(body(B, "CLIP", "EXCLUDE")).put("metaList", new JSONArray().put(clip)).toString();
			assertEquals("OK", play("video", A, body).json().getString("result"));
			// The clip's URL is the song's forward URL with the song id swapped for the clip id.
			// The check after it reads the bookmark back from the peer.
			assertEquals(Arrays.asList(url.replace(id(peerSong), clip.getString("id"))), played());
			assertEquals(1, send(peer + "/media/video/clips?maxItems=1", "GET", null, "GUID", GUID).json()
					.getJSONArray("clips").getJSONObject(0).getLong("bookmark"));
		}
	}

	@Test
	public void foldersOfThePeerPlayTheirSongsOrClipsOnly() throws Exception {
		File music = new File(peerData, "pCloud/Music"), videos = new File(peerData, "pCloud/Videos");
		String forward = "http://localhost:" + System.getProperty("pcloud.forwardPort") + "/api/pCloud/forward/" + B + "/";
		String folder = MediaEntry.groupId(MediaType.FOLDER, music.getAbsolutePath());
		assertEquals("OK", play("music", A, body(B, "FOLDER", "INCLUDE", folder)).json().getString("result"));
		// Music/notes.txt sits in the same folder but is left out: only the two songs play.
		assertEquals(Arrays.asList(forward + id(new File(music, "one.wav")), forward + id(new File(music, "two.wav"))), played());
		assumeTrue("ffmpeg makes the clip", ffmpeg);
		folder = MediaEntry.groupId(MediaType.VIDEO_FOLDER, videos.getAbsolutePath());
		assertEquals("OK", play("video", A, body(B, "FOLDER", "INCLUDE", folder)).json().getString("result"));
		assertEquals(Arrays.asList(forward + id(new File(videos, "clip.mp4"))), played());
	}

	@Test
	public void listsOfThisPcAnswerThePeersItemsForItsPeerId() throws Exception {
		String songs = "/media/music/songs?maxItems=5&sort=ATOZ";
		JSONObject list = null;
		// Thread.sleep runs in the update clause, so the list is fetched at once and then every
		// 100 ms. The loop ends once two songs are counted or after 100 tries.
		for (int i = 0; i < 100 && (list == null || list.getInt("totalCount") < 2); i++, Thread.sleep(100))
			list = call("GET", songs, null, "GUID", GUID, "PEER_ID", B).json();
		JSONObject song = list.getJSONArray("songs").getJSONObject(0);
		// With PEER_ID B the list holds the peer's items, so the first song by A-to-Z title is the
		// peer's one.wav.
		assertEquals("one " + id(new File(peerData, "pCloud/Music/one.wav")), song.getString("songTitle") + " " + song.getString("id"));
		assertEquals(2, list.getJSONArray("songs").length());
		// without PEER_ID both copies are listed, each held by both peers
		assertEquals("[" + A + "," + B + "]", call("GET", songs + "&search=one", null, "GUID", GUID).json().getJSONArray("songs")
				.getJSONObject(1).getJSONArray("peerIds").toString().replace("\"", ""));
	}

	@Test
	public void metaInfoListsItemsThatPlayAsMetaList() throws Exception {
		File one = new File(shared, "Music/one.wav");
		// An item can also be asked for by uri: "contents/file/" followed by the base64 of its
		// path.
		JSONArray byUri = play("metaInfo", A, "{\"items\":{\"uri\":\"contents/file/" + base64(one.getAbsolutePath()) + "\"}}")
				.json().getJSONArray("items");
		assertEquals(id(one), byUri.getJSONObject(0).getString("id"));
		JSONArray metaList = play("metaInfo", A, body("", "SONG", "EXCLUDE")).json().getJSONArray("items");
		assertEquals(2, metaList.length());
		// The items metaInfo returned can be played again as a metaList, without a view or ids.
		String body = new JSONObject().put("device", "LOCAL").put("metaList", metaList).toString();
		assertEquals("OK", play("music", A, body).json().getString("result"));
		assertEquals(2, played().size());
		// A blank body gives its own result code.
		assertEquals("-606340", play("metaInfo", A, " ").json().getString("result"));
	}

	@Test
	public void badPlayerBodiesAnswerTheirCodes() throws Exception {
		// Each row holds the endpoint, the expected result code and the body. The code is also the
		// assertion message, so a failure names the row.
		String[][] mistakes = { { "music", "-606311", "{\"items\":{\"view\":\"SONG\"}}" },
				{ "music", "-606316", body("LOCAL", "PHOTO", "EXCLUDE") },
				{ "music", "-60631C", body("LOCAL", "SONG", "EXCLUDE", "") },
				{ "music", "-60631D", "{\"device\":\"LOCAL\",\"metaList\":[{\"id\":\"x\"}]}" },
				{ "video", "-606320", "{\"device\":\"LOCAL\"}" }, { "video", "-606321", "{\"items\":{\"view\":\"CLIP\"}}" },
				{ "video", "-606322", body("LOCAL", "PHOTO", "EXCLUDE") },
				{ "video", "-606323", "{\"device\":\"LOCAL\",\"items\":{\"view\":\"CLIP\"}}" },
				{ "video", "-606324", body("LOCAL", "CLIP", "INCLUDE", "").replace("\"\"", "3") },
				{ "video", "-606325", body("", "CLIP", "EXCLUDE") } };
		for (String[] mistake : mistakes) {
			Answer answer = play(mistake[0], A, mistake[2]);
			assertEquals(mistake[1], 400, answer.status);
			assertEquals(mistake[1], answer.json().getString("result"));
		}
	}

	@Test
	public void filesOpenOnThisPcAndFromThePeer() throws Exception {
		File document = new File(shared, "Documents/d.txt");
		String body = new JSONObject().put("file", base64(document.getAbsolutePath())).put("fileName", "d.txt")
				.put("device", "LOCAL").put("uri", "contents/file/" + base64(document.getAbsolutePath())).toString();
		assertEquals("OK", play("file", A, body).json().getString("result"));
		assertTrue(read(agentLog).contains("would open " + document.getAbsolutePath() + "\n"));
		// Only the encoded path in file and uri changes, so a path with no file behind it gets its
		// own code.
		Answer missing = play("file", A, body.replace(base64(document.getAbsolutePath()),
				base64(new File(shared, "none.txt").getAbsolutePath())));
		assertEquals("-706332", missing.json().getString("result"));

		File peerDocument = new File(peerData, "pCloud/Documents/d.txt");
		// The peer's copy is asked for by client B with device B. What the agent opens is then a
		// copy whose path has "/cache/d-" in it.
		String fromPeer = body.replace(base64(document.getAbsolutePath()), base64(peerDocument.getAbsolutePath()))
				.replace("LOCAL", B);
		assertEquals("OK", play("file", B, fromPeer).json().getString("result"));
		String opened = null;
		// Polls every 100 ms for up to ten seconds. The inner loop keeps the last matching line,
		// and other lines leave opened unchanged.
		for (int i = 0; i < 100 && opened == null; i++, Thread.sleep(100))
			for (String line : read(agentLog).split("\n"))
				opened = line.startsWith("would open ") && line.contains("/cache/d-") ? line.substring(11) : opened;
		assertEquals("text", new String(Files.readAllBytes(new File(opened).toPath())));
	}

	@Test
	public void videosAreTranscodedToHlsAndTheirStreamsResetOrStopped() throws Exception {
		assumeTrue("ffmpeg is installed", ffmpeg);
		String clip = id(new File(shared, "Videos/clip.mp4")), query = "?resolution=32x24&peerId=" + A;
		// Starts transcoding at time 0. The status for peer A then lists the stream, whose
		// playlist path is fetched from the base URL.
		assertEquals(200, call("PUT", "/player/video/transcoding/" + clip + "?resolution=32x24&stime=0", null, "GUID", GUID).status);
		JSONObject stream = call("GET", "/player/video/streaming/status/" + A, null).json().getJSONArray("streams").getJSONObject(0);
		assertEquals(clip, stream.getString("id"));
		assertTrue(new String(get(base() + "/" + stream.getString("playlist")), StandardCharsets.UTF_8).contains("#EXTINF"));

		// Sets the bookmark to 1 first, so that the reset can be seen to bring it back to 0 both
		// in the answer and in the clip list.
		call("PUT", "/media/video/clips/bookmark/" + clip + "/1", null, "GUID", GUID);
		assertEquals(0, call("PUT", "/player/video/streaming/" + clip + query + "&cmd=reset", null, "GUID", GUID).json()
				.getLong("bookmark"));
		assertEquals(0, call("GET", "/media/video/clips?maxItems=1", null, "GUID", GUID).json().getJSONArray("clips")
				.getJSONObject(0).getLong("bookmark"));
		assertEquals("STOPPED", call("PUT", "/player/video/streaming/" + clip + query + "&cmd=stop", null, "GUID", GUID).json()
				.getString("state"));
		// Once the stream is stopped, its playlist answers 404.
		assertEquals(404, call("GET", "/" + stream.getString("playlist"), null).status);
		Answer unknown = call("PUT", "/player/video/streaming/other" + query + "&cmd=stop", null, "GUID", GUID);
		assertEquals("-706354", unknown.json().getString("result"));

		String items = "{\"items\":[\"" + clip + "\",\"other\"]}";
		// The batch form answers one result per id in order, so one unknown id does not fail the
		// other.
		JSONArray both = call("POST", "/player/video/streaming" + query + "&cmd=reset", items, "GUID", GUID).json()
				.getJSONArray("items");
		assertEquals("OK", both.getJSONObject(0).getString("result"));
		assertEquals("-706354", both.getJSONObject(1).getString("result"));
		// An empty items list is refused with its own code.
		assertEquals("-60635B", call("POST", "/player/video/streaming" + query, "{\"items\":[]}").json().getString("result"));
	}

	@Test
	public void itemsAndFilesAreStreamedWithTheirHeaders() throws Exception {
		File one = new File(shared, "Music/one.wav");
		byte[] bytes = Files.readAllBytes(one.toPath());
		// /player/streaming is called with the GUID header and /player/file without it; both
		// return the whole file.
		assertArrayEquals(bytes, get(base() + "/player/streaming/" + id(one), "GUID", GUID));
		assertArrayEquals(bytes, get(base() + "/player/file/" + id(one)));
		// HEAD on both paths must give the length of the file and the audio/wav type, without a
		// body.
		for (String path : new String[] { "/player/streaming/", "/player/file/" }) {
			HttpURLConnection head = (HttpURLConnection) new URL(base() + path + id(one)).openConnection();
			head.setRequestMethod("HEAD");
			head.setRequestProperty("GUID", GUID);
			assertEquals(String.valueOf(bytes.length), head.getHeaderField("Content-Length"));
			assertEquals("audio/wav", head.getContentType());
		}
		// The png is 80x40. The expected 10 wide by 20 high fits fitting it into 20x20, which
		// gives 20x10, and then turning it by 90 degrees.
		BufferedImage turned = ImageIO.read(new ByteArrayInputStream(get(base() + "/player/streaming/"
				+ id(new File(shared, "p.png")) + "?resize=20x20&rotation=ON&orientation=90", "GUID", GUID)));
		assertEquals(10, turned.getWidth());
		assertEquals(20, turned.getHeight());
		assertEquals(404, call("GET", "/player/streaming/unknown", null, "GUID", GUID).status);
	}
}
