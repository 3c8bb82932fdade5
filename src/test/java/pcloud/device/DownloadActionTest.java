/*
 * Integration tests that drive the service's /downloadAndAction endpoint over HTTP. start brings
 * up the cloud and the peer, writes the storage and library files, starts the agent and a local
 * HTTP server, connects the peer as B and the service as A, and sets the group's folders. Each
 * test then goes through download (GET, optionally with If-None-Match) or post (JSON body) and
 * checks status codes, bytes, ETags and result codes. POST tests poll the session endpoint until
 * it reports COMPLETED. The static hits map and end latch are shared by the server's handler
 * threads and every test for the whole class run.
 */
package pcloud.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import pcloud.core.client.AllSharePlayClient;

/**
 * Issue "Download and action": GET and POST /downloadAndAction from this PC, the web, the second instance, the
 * storage of the cloud stand-in and a media server, and the sessions, through HTTP. The media server and web
 * server is an HTTP server of this test; its paths under /slow/ send a little and then wait until the end.
 */
public class DownloadActionTest extends ServiceTest {
	/**
	 * GUID names the group and the user; A and B are the peer IDs used for this service and for
	 * the second instance.
	 */
	private static final String GUID = "dlac000001";
	private static final String A = "A-" + GUID, B = "B-" + GUID;
	private static File files, agentLog, library;
	private static Process agent;
	private static HttpServer web;
	private static String webUrl;
	/**
	 * Request count per URL path, bumped by the web handler on every request, 404s included. A
	 * count that stays at 1 proves a second download came from the cache. A missing key means the
	 * path was never requested, which sessionsAreStopped polls for.
	 */
	private static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
	/**
	 * Released only in stop. Until then every handler for a /slow/ path blocks after writing its
	 * first bytes, so those downloads stay running long enough to be stopped.
	 */
	private static final CountDownLatch end = new CountDownLatch(1);

	@BeforeClass
	public static void start() throws Exception {
		base();
		files = new File(dataDir, "dl-files");
		startCloudAndPeer(files);
		// s.txt and pic.jpg are fetched by fileID in the storage tests; pic.jpg is 40x20, so
		// fitting it into 20x20 gives 20x10.
		Files.write(new File(files, "s.txt").toPath(), "storage text".getBytes());
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", new File(files, "pic.jpg"));
		agentLog = new File(dataDir, "dl-agent.log");
		agent = startAgent(agentLog);
		// Port 0 lets the OS choose a free port, which is read back into webUrl once the server
		// has started.
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
			byte[] data = ("bytes of " + path).getBytes();
			// For /slow/ paths the declared length is 1 << 20 = 1048576 bytes, but only the short
			// text is written, so the client keeps waiting for the rest. Paths containing
			// "missing" get 404 with the same text body.
			x.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.startsWith("/slow/") ? 1 << 20 : data.length);
			x.getResponseBody().write(data);
			x.getResponseBody().flush();
			try {
				if (path.startsWith("/slow/"))
					end.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag so it is not lost; the exchange is still closed
				// below.
				Thread.currentThread().interrupt();
			}
			x.close();
		});
		// Each blocked /slow/ request holds its own pooled thread, so it cannot keep later
		// requests from being handled.
		web.setExecutor(Executors.newCachedThreadPool());
		web.start();
		webUrl = "http://127.0.0.1:" + web.getAddress().getPort();
		// The peer's connection as B has to succeed before the service joins as A.
		assertEquals("OK", connect(peer, B).json().getString("result"));
		connect(base(), A);
		library = new File(dataDir, "dl-library");
		library.mkdirs();
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", new File(library, "wide.jpg"));
		Files.write(new File(library, "broken.jpg").toPath(), "no image".getBytes());
		Files.write(new File(library, "notes.txt").toPath(), "a document".getBytes());
		// The save prefix is the library path plus "-", and the default folder is that prefix plus
		// "default"; library itself is the folder whose images and document the media listings
		// return.
		String save = library.getPath() + "-";
		setFolders(GUID, save, save + "default", library);
	}

	@AfterClass
	public static void stop() {
		// Counted down first so that blocked /slow/ handlers return before the server is stopped.
		end.countDown();
		web.stop(0);
		agent.destroy();
		stopCloudAndPeer();
		AllSharePlayClient.removeUser(GUID);
	}

	/** Connects the service to the group as peerId, with the storage gateway at the cloud stand-in. */
	private static Answer connect(String service, String peerId) throws Exception {
		// Adds StorageGateway pointing at cloud + "/storage", which is where the SPName downloads
		// read the files folder from.
		return connect(service, cloudConnection(GUID, peerId, "1").put("StorageGateway", cloud + "/storage"));
	}

	/** The bytes and status of GET /downloadAndAction with the query; an ETag goes in If-None-Match. */
	private static Object[] download(String query, String etag) throws Exception {
		// relay=ON and currentTab=FILE are always present; an empty query leaves only these two
		// parameters.
		HttpURLConnection con = (HttpURLConnection) new URL(base() + "/downloadAndAction?relay=ON&currentTab=FILE&"
				+ query).openConnection();
		con.setRequestProperty("GUID", GUID);
		if (etag != null)
			con.setRequestProperty("If-None-Match", etag);
		int status = con.getResponseCode();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Error answers are read from the error stream, which may be null; the null check then
		// yields an empty body.
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			for (int n; in != null && (n = in.read()) >= 0;)
				bytes.write(n);
		}
		// The answer by position: [0] the status as an Integer, [1] the body bytes, [2] the ETag
		// header or null. Callers cast by index.
		return new Object[] { status, bytes.toByteArray(), con.getHeaderField("ETag") };
	}

	private static String text(Object[] answer) {
		return new String((byte[]) answer[1], StandardCharsets.UTF_8);
	}

	@Test
	public void missingParametersAnswerTheirCodes() throws Exception {
		// Each pair is a query and the result code expected for it; every one of them must be
		// answered with 400. The last case, LOCAL without a fileUrl, expects the same code as the
		// empty query.
		String[][] cases = { { "", "-606390" }, { "fileID=&fileName=f&rotation=OFF", "-606392" },
				{ "fileID=1&fileName=&rotation=OFF", "-606393" }, { "fileID=1&fileName=f&rotation=", "-606395" },
				{ "fileID=1&fileName=f&rotation=OFF", "-606396" }, { "fileID=1&fileName=f&rotation=OFF&device=", "-606397" },
				{ "fileID=1&fileName=f&rotation=OFF&SPName=S&UserID=u&fileSize=-1", "-606398" },
				{ "fileID=1&fileName=f&rotation=OFF&SPName=&UserID=u", "-606399" },
				{ "fileID=1&fileName=f&rotation=OFF&SPName=S&UserID=", "-60639A" },
				{ "fileID=1&fileName=f&rotation=OFF&device=LOCAL", "-606390" } };
		for (String[] c : cases) {
			Object[] answer = download(c[0], null);
			// The query is the assertion message, so a failure shows which case broke.
			assertEquals(c[0], 400, answer[0]);
			assertEquals(c[0], c[1], new JSONObject(text(answer)).getString("result"));
		}
	}

	@Test
	public void getServesLibraryThumbnailsAndLocalFiles() throws Exception {
		JSONArray images = new JSONArray();
		// Polls up to 100 times, 100 ms apart, until the library lists two images. Sorted A to Z,
		// index 0 is broken.jpg and index 1 is wide.jpg.
		for (int i = 0; i < 100 && images.length() < 2; i++, Thread.sleep(100))
			images = call("GET", "/media/photo/images?maxItems=5&sort=ATOZ", null, "GUID", GUID).json().getJSONArray("images");
		String thumb = "fileName=t.jpg&device=LOCAL&fileUrl=x&isThumbnail=true&rotation=ON&orientation=90&fileID=";
		// wide.jpg is 40x20; rotation ON with orientation 90 swaps its sides to 20x40.
		Object[] turned = download(thumb + images.getJSONObject(1).getString("id"), null);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream((byte[]) turned[1]));
		assertEquals(20, image.getWidth());
		assertEquals(40, image.getHeight());
		// Fitting 40x20 into 10x10 keeps the aspect ratio: the scale is 10/40, which gives 10x5.
		Object[] small = download(thumb.replace("ON&orientation=90", "OFF&resize=10x10") + images.getJSONObject(1).getString("id"), null);
		image = ImageIO.read(new ByteArrayInputStream((byte[]) small[1]));
		assertEquals("10x5", image.getWidth() + "x" + image.getHeight());
		// an image that cannot be turned comes as it is
		assertEquals("no image", text(download(thumb + images.getJSONObject(0).getString("id"), null)));
		assertEquals("no image", call("GET", "/media/thumbnail/" + images.getJSONObject(0).getString("id") + "?resize=10x10", null,
				"GUID", GUID).body);
		// a library item without a thumbnail
		String doc = call("GET", "/media/doc/files?maxItems=5", null, "GUID", GUID).json().getJSONArray("files").getJSONObject(0).getString("id");
		assertEquals("-606373", new JSONObject(text(download(thumb + doc, null))).getString("result"));

		File local = new File(library, "local.txt");
		Files.write(local.toPath(), "local bytes".getBytes());
		// For device LOCAL the fileUrl is a plain path on this machine.
		String query = "fileID=1&fileName=local.txt&rotation=OFF&device=LOCAL&fileUrl=" + local.getPath();
		Object[] first = download(query, null);
		assertEquals("local bytes", text(first));
		// Sending back the ETag of the first answer must give 304 Not Modified.
		assertEquals(304, download(query, (String) first[2])[0]);
		// ".gone" lengthens the fileUrl to a path that does not exist.
		assertEquals("-606373", new JSONObject(text(download(query + ".gone", null))).getString("result"));
	}

	@Test
	public void webContentIsCached() throws Exception {
		String query = "fileID=w&fileName=page.txt&rotation=OFF&device=WEB&mtime=1000&fileUrl=" + webUrl + "/page.txt";
		assertEquals("bytes of /page.txt", text(download(query, null)));
		Object[] cached = download(query, null);
		assertEquals("bytes of /page.txt", text(cached));
		// The server saw /page.txt only once, so the second download above was served from the
		// cache.
		assertEquals(1, hits.get("/page.txt").get());
		assertEquals(304, download(query, (String) cached[2])[0]);
		// Replacing "page" turns both the name and the URL into missing.txt; the server's 404 is
		// passed through.
		assertEquals(404, download(query.replace("page", "missing"), null)[0]);
		// an image that is neither fit nor turned comes as it is; one that cannot be fit is fetched anew each time
		assertEquals("bytes of /pic.jpg", text(download(query.replace("page.txt", "pic.jpg"), null)));
		// bad.jpg's body is the text "bytes of /bad.jpg", not an image, so fitting it to 10x10
		// fails with 500.
		String bad = query.replace("page.txt", "bad.jpg") + "&resize=10x10";
		assertEquals(500, download(bad, null)[0]);
		assertEquals(500, download(bad, null)[0]);
		// Two failing requests made two hits, so a failed fit is not cached.
		assertEquals(2, hits.get("/bad.jpg").get());
	}

	@Test
	public void getFetchesFromThePeerAndTheStorage() throws Exception {
		File onPeer = new File(peerData, "shared.txt");
		Files.write(onPeer.toPath(), "peer bytes".getBytes());
		String peerFile = "fileID=p&fileName=shared.txt&rotation=OFF&device=" + B + "&fileUrl=contents/file/";
		// A peer file is addressed as contents/file/ followed by the base64 of its path on the
		// peer.
		assertEquals("peer bytes", text(download(peerFile + base64(onPeer.getPath()), null)));
		assertEquals("-706390", new JSONObject(text(download(peerFile.replace(B, "C-" + GUID) + "x", null))).getString("result"));

		// No device is given; SPName, UserID and token select the storage. rotation=ON applies to
		// all storage requests here.
		String storage = "rotation=ON&SPName=STORE&UserID=u1&token=tok&mtime=1000&fileUrl=/f&";
		assertEquals("storage text", text(download(storage + "fileID=s.txt&fileName=s.txt", null)));
		// Without fileUrl the file is still found by its fileID.
		assertEquals("storage text", text(download(storage.replace("fileUrl=/f&", "") + "fileID=s.txt&fileName=s.txt", null)));
		// The same fileName in two folders returns each folder's own content, so cached entries
		// are told apart by fileID.
		for (String folder : new String[] { "one", "two" }) {
			new File(files, folder).mkdirs();
			Files.write(new File(files, folder + "/same.txt").toPath(), folder.getBytes());
			assertEquals(folder, text(download(storage + "fileID=" + folder + "/same.txt&fileName=same.txt", null)));
		}
		String image = storage + "fileID=pic.jpg&fileName=pic.jpg&resize=20x20";
		// pic.jpg is 40x20; fitted into 20x20 it becomes 20x10.
		assertEquals(20, ImageIO.read(new ByteArrayInputStream((byte[]) download(image, null)[1])).getWidth());
		// The inner download supplies the ETag that the outer request sends back.
		assertEquals(304, download(image, (String) download(image, null)[2])[0]);
		// Dropping token from the storage parameters is refused with 400.
		assertEquals(400, download(storage.replace("token=tok&", "") + "fileID=s.txt&fileName=s.txt", null)[0]);
		// a file that the storage does not hold yet, then does
		assertEquals(404, download(storage + "fileID=late.txt&fileName=late.txt", null)[0]);
		Files.write(new File(files, "late.txt").toPath(), "late".getBytes());
		// Once the file exists it is served, so the earlier 404 was not cached.
		assertEquals("late", text(download(storage + "fileID=late.txt&fileName=late.txt", null)));
	}

	private static JSONObject post(JSONObject body) throws Exception {
		return call("POST", "/downloadAndAction", body.toString(), "GUID", GUID).json();
	}

	private static JSONObject payload(String device, String name, String url) {
		// The file's ID equals its name, so for the storage the fileID is e.g. s.txt or pic.jpg.
		JSONObject file = new JSONObject().put("Name", name).put("Url", url).put("ID", name).put("mimeType", "audio/mpeg");
		return new JSONObject().put("device", device).put("udn", "uuid:dms").put("action", "OPEN_CONTENT")
				.put("currentTab", "FILE").put("rotation", "OFF").put("discardable", "true").put("duplication", "FALSE")
				.put("mtime", 1000).put("SPName", "STORE").put("UserID", "u1").put("token", "tok")
				.put("Files", new JSONArray().put(file));
	}

	/** Posts the payload, awaits the session's COMPLETED and the agent's opening, posts again; answers the URL. */
	private static String downloadAndOpen(JSONObject payload, String expected) throws Exception {
		JSONObject answer = post(payload);
		assertEquals("OK", answer.getString("result"));
		assertFalse(answer.getBoolean("existInCache"));
		String status = null;
		// Polls the session up to 100 times, 50 ms apart.
		for (int i = 0; i < 100 && !"COMPLETED".equals(status); i++, Thread.sleep(50))
			status = call("GET", "/downloadAndAction/sessions/" + answer.getString("sessionId"), null, "GUID", GUID).json()
					.getString("status");
		assertEquals("COMPLETED", status);
		String url = answer.getString("contentUrl");
		assertEquals(expected, call("GET", "/" + url, null).body);
		// contentUrl is "contents/file/" plus the base64 of the saved path; the decoded path is
		// what the agent log must name.
		String path = new String(Base64.decodeBase64(url.substring("contents/file/".length())), StandardCharsets.UTF_8);
		// Waits up to 50 x 100 ms for the agent to log the opening.
		for (int i = 0; i < 50 && !read(agentLog).contains("would open " + path); i++)
			Thread.sleep(100);
		assertTrue(read(agentLog).contains("would open " + path));
		// Posting the same payload again must find the cache and return the first session's ID.
		JSONObject again = post(payload);
		assertTrue(again.getBoolean("existInCache"));
		assertEquals(answer.getString("sessionId"), again.getString("sessionId"));
		return url;
	}

	@Test
	public void postDownloadsAndOpens() throws Exception {
		File onPeer = new File(peerData, "movie.txt");
		Files.write(onPeer.toPath(), "peer movie".getBytes());
		downloadAndOpen(payload(B, "movie.txt", "contents/file/" + base64(onPeer.getPath())), "peer movie");
		String url = downloadAndOpen(payload("STORE", "s.txt", null), "storage text");
		// With duplication TRUE the same file gets a different contentUrl from the cached one.
		assertNotEquals(url, post(payload("STORE", "s.txt", null).put("duplication", "TRUE")).getString("contentUrl"));
		downloadAndOpen(payload("DMS", "song", webUrl + "/song.mp3"), "bytes of /song.mp3");
		try {
			// With the user removed, a POST is refused; the finally block reconnects as A even if
			// an assertion fails, so later tests still run connected.
			AllSharePlayClient.removeUser(GUID);
			Answer signedOut = call("POST", "/downloadAndAction", payload("DMS", "x", webUrl + "/x").toString(), "GUID", GUID);
			assertEquals(400, signedOut.status);
			assertEquals("-606377", signedOut.json().getString("result"));
		} finally {
			connect(base(), A);
		}
	}

	/** Posts the payload without an action, awaits the session's COMPLETED and answers the image that it saved. */
	private static BufferedImage saved(JSONObject payload) throws Exception {
		// put changes the caller's payload; action NONE means the agent is not asked to open
		// anything.
		JSONObject answer = post(payload.put("action", "NONE"));
		String status = null;
		for (int i = 0; i < 100 && !"COMPLETED".equals(status); i++, Thread.sleep(50))
			status = call("GET", "/downloadAndAction/sessions/" + answer.getString("sessionId"), null, "GUID", GUID).json()
					.getString("status");
		String url = answer.getString("contentUrl");
		// 14 is the length of "contents/file/"; the rest is base64 of the saved file's path, which
		// is read directly from disk.
		return ImageIO.read(new File(new String(Base64.decodeBase64(url.substring(14)), StandardCharsets.UTF_8)));
	}

	@Test
	public void postFitsAndTurnsImages() throws Exception {
		// pic.jpg is 40x20. Turned by 90 it is 20x40, and fitted into 20x20 that becomes 10x20.
		BufferedImage image = saved(payload("STORE", "pic.jpg", null).put("resize", "20x20").put("rotation", "ON")
				.put("orientation", "90"));
		assertEquals("10x20", image.getWidth() + "x" + image.getHeight());
		File onPeer = new File(peerData, "wide.jpg");
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", onPeer);
		// The payload keeps rotation OFF, so 40x20 is only fitted: 20x10.
		image = saved(payload(B, "wide.jpg", "contents/file/" + base64(onPeer.getPath())).put("resize", "20x20"));
		assertEquals("20x10", image.getWidth() + "x" + image.getHeight());
	}

	private static String startSlow(String name, String discardable) throws Exception {
		// A /slow/ URL keeps the download running until stop; discardable is passed through as
		// given.
		return post(payload("DMS", name, webUrl + "/slow/" + name).put("action", "NONE").put("discardable", discardable))
				.getString("sessionId");
	}

	private static int session(String id) throws Exception {
		// Only the status matters: 200 while the session exists, 404 after it is deleted.
		return call("GET", "/downloadAndAction/sessions/" + id, null, "GUID", GUID).status;
	}

	@Test
	public void sessionsAreStopped() throws Exception {
		String running = startSlow("one", "false");
		// Waits until the server has seen the request, so the DELETE stops a download that is
		// already running.
		for (int i = 0; i < 50 && hits.get("/slow/one") == null; i++)
			Thread.sleep(100);
		assertEquals("OK", call("DELETE", "/downloadAndAction/sessions/" + running, null, "GUID", GUID).json().getString("result"));
		assertEquals(404, session(running));
		// No TempDaa file is left in the cache folder after the stop.
		assertEquals(0, new File(dataDir, "cache").list((dir, name) -> name.startsWith("TempDaa")).length);

		String listed = startSlow("two", "false"), discardable = startSlow("three", "true"), kept = startSlow("four", "false");
		// One listed session plus deleteDiscardable: this should remove listed and discardable but
		// keep kept.
		JSONObject body = new JSONObject().put("sessions", new JSONArray().put(listed)).put("deleteDiscardable", "true");
		assertEquals("OK", call("POST", "/downloadAndAction/deleteSessions", body.toString(), "GUID", GUID).json().getString("result"));
		assertArrayEquals(new int[] { 404, 404, 200 }, new int[] { session(listed), session(discardable), session(kept) });
		// Cleans up the remaining slow session.
		call("DELETE", "/downloadAndAction/sessions/" + kept, null, "GUID", GUID);
		// a file of a peer (here the web server) is downloaded once while a second request comes
		JSONObject web = new JSONObject().put("groupId", GUID).put("peerId", "W-" + GUID).put("name", "web").put("token", "t-w")
				.put("host", "127.0.0.1").put("port", Integer.parseInt(webUrl.replaceAll(".*:", "")));
		assertEquals(200, send(cloud + "/presence/peers", "POST", web.toString()).status);
		// A relative slow/ URL of that peer, so the download stays open while the second request
		// arrives.
		JSONObject twice = payload("W-" + GUID, "twice.txt", "slow/twice").put("action", "NONE");
		String first = post(twice).getString("sessionId");
		// The second POST, sent while the first is still running, joins the same session.
		assertEquals(first, post(twice).getString("sessionId"));
		call("DELETE", "/downloadAndAction/sessions/" + first, null, "GUID", GUID);
		// A body without sessions is answered with this result code.
		assertEquals("-606390", call("POST", "/downloadAndAction/deleteSessions", "{}", "GUID", GUID).json().getString("result"));
	}
}
