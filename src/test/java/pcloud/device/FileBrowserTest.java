/*
 * Integration tests for the service's /files endpoints, sent over HTTP. Setup makes a temp folder
 * under the user's home, starts the agent, and builds files with fixed sizes and modification
 * times. It then signs in and shares tree as the default folder and work as a second folder.
 * Listing tests only read tree; tests that create, rename or delete use work, and folders
 * elsewhere under root check refusals outside the shared folders. Helpers build selection bodies,
 * flatten listings into comparable strings, and, in closing, send raw HTTP to check that
 * Content-Length matches the body.
 */
package pcloud.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sconnect.system.OS;

/**
 * Issue "File browser": the listing, information, folder and delete calls of /files, through HTTP, on a
 * folder tree made here and shared as the default folder of a group with POST /folders/set.
 */
public class FileBrowserTest extends ServiceTest {
	private static final String GUID = "files00001";
	/**
	 * Base modification time in milliseconds; files are set whole minutes after it, so date
	 * ordering is fixed.
	 */
	private static final long T0 = 1500000000000L;
	/** Under the user's home: /files/delete refuses the files of the temp folder. */
	private static File root;
	/** The default folder, which the listing tests read and no test changes. */
	private static File tree;
	/** A second shared folder, for the tests that change files. */
	private static File work;
	private static Process agent;

	/** Starts the tray agent stand-in (the listings and POST /folders/set ask it for the OS user) and shares the tree. */
	@BeforeClass
	public static void shareTheTree() throws Exception {
		root = Files.createTempDirectory(Paths.get(System.getProperty("user.home")), "filebrowser").toFile();
		File log = new File(root, "agent.log");
		agent = startAgent(log);
		tree = new File(root, "tree");
		work = new File(root, "work");
		// Sizes 1000 + 5000 + 10, plus 300 in sub folder, sum to the 6310 that
		// defaultFolderIsSummed expects.
		file(tree, "song one.mp3", 1000, 0);
		file(tree, "photo.jpg", 5000, 1);
		file(tree, "notes.txt", 10, 2);
		// sub folder gets T0 + 3 minutes, the newest time in tree, so it comes first in the
		// default listing.
		file(new File(tree, "sub folder"), "clip.mp4", 300, 0).getParentFile().setLastModified(T0 + 3 * 60000);
		// other is under root but not shared; the traversal and refusal tests use it.
		file(new File(root, "other"), "elsewhere.txt", 1, 0);
		// gone.mp3 is the song that the delete test waits for in the music library.
		file(work, "gone.mp3", 100, 0);
		signIn(GUID);
		// Save folders are prefixed root/save-, tree is the default folder and work is shared as
		// well.
		setFolders(GUID, root.getPath() + File.separator + "save-", tree.getPath(), work);
	}

	@AfterClass
	public static void stopAgent() throws Exception {
		stopAgent(agent, root);
	}

	/** Writes size bytes to folder/name, modified minutes after T0. */
	private static File file(File folder, String name, int size, int minutes) throws Exception {
		folder.mkdirs();
		File file = new File(folder, name);
		Files.write(file.toPath(), new byte[size]);
		// 60000L makes the product a long, so large minute values cannot overflow int.
		file.setLastModified(T0 + minutes * 60000L);
		return file;
	}

	private static String query(String text) throws Exception {
		// Encodes for a query parameter; a space becomes "+".
		return URLEncoder.encode(text, "UTF-8");
	}

	private static Answer get(String path) throws Exception {
		return call("GET", path, null, "GUID", GUID);
	}

	private static Answer send(String method, String path, JSONObject body) throws Exception {
		return call(method, path, body == null ? null : body.toString(), "GUID", GUID);
	}

	/** The names of the entries of a listing, with its totalCount: "[a, b] 2". */
	private static String names(Answer listing) {
		// The body is the failure message, so a wrong status shows the server's answer.
		assertEquals(listing.body, 200, listing.status);
		JSONArray files = listing.json().getJSONArray("files");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < files.length(); i++)
			names.add(new JSONObject(files.getString(i)).getString("name"));
		return names + " " + listing.json().getInt("totalCount");
	}

	/** A POST /files.info, /files/list.meta or /files/delete body. */
	private static JSONObject selection(String status, File folder, String... names) {
		// The folder goes as base64 of its path; items are bare names within it.
		return new JSONObject().put("status", status).put("path", base64(folder.getPath())).put("items", new JSONArray(names));
	}

	@Test
	public void defaultFolderIsSummed() throws Exception {
		JSONObject files = get("/files").json().getJSONObject("files");
		// 1000 + 5000 + 10 + 300 = 6310, so the file inside sub folder is included in the size.
		assertEquals(6310, files.getLong("size"));
		assertEquals(4, files.getInt("count"));
		assertEquals(base64(tree.getPath()), files.getString("path"));
	}

	@Test
	public void listingSortsAndPages() throws Exception {
		String path = "/files/" + base64(tree.getPath()) + "?maxItems=10";
		// Default order is newest first: sub folder (+3 min), notes (+2), photo (+1), song (+0).
		assertEquals("[sub folder, notes.txt, photo.jpg, song one.mp3] 4", names(get(path)));
		assertEquals("[notes.txt, photo.jpg, song one.mp3, sub folder] 4", names(get(path + "&sort=ATOZ")));
		// Largest first, 5000, 1000, 10; the folder comes last.
		assertEquals("[photo.jpg, song one.mp3, notes.txt, sub folder] 4", names(get(path + "&sort=DESC_SIZE")));
		assertEquals("[sub folder, photo.jpg, song one.mp3, notes.txt] 4", names(get(path + "&sort=FILE_TYPE")));
		// Pages from the anchor photo.jpg in A-to-Z order. maxItems=1 gives the entry after it
		// (song one.mp3); -3 goes backwards but finds only notes.txt. totalCount stays 4.
		String page = "/files/" + base64(tree.getPath()) + "?sort=ATOZ&fileName=photo.jpg&maxItems=";
		assertEquals("[song one.mp3] 4", names(get(page + "1")));
		assertEquals("[notes.txt] 4", names(get(page + "-3")));
		JSONObject song = new JSONObject(get(page + "1").json().getJSONArray("files").getString(0));
		assertEquals(base64(new File(tree, "song one.mp3").getPath()), song.getString("uri"));
		assertEquals(1000, song.getLong("fileSize"));
		assertEquals(T0, song.getLong("mtime"));
		assertFalse(song.getBoolean("isDirectory"));
		// A listing without maxItems is refused with 400.
		assertError(400, "-605341", get("/files/" + base64(tree.getPath())));
	}

	@Test
	public void listingFiltersAndChecksItsFolder() throws Exception {
		String path = "/files/" + base64(tree.getPath()) + "?sort=ATOZ&maxItems=10";
		// search=N matches "notes.txt" and "song one.mp3" by a lowercase n, so the search ignores
		// case; photo.jpg and sub folder have no n.
		assertEquals("[notes.txt, song one.mp3] 2", names(get(path + "&search=N")));
		assertEquals("[sub folder] 1", names(get(path + "&dir=yes")));
		// Without a folder, folderlist lists the folders of the default folder.
		assertEquals("[sub folder] 1", names(get("/files/folderlist/?maxItems=10")));
		assertEquals("[clip.mp4] 1", names(get("/files/" + base64(new File(tree, "sub folder").getPath()) + "?maxItems=10")));
		assertError(404, "-605343", get("/files/" + base64(new File(root, "missing").getPath()) + "?maxItems=10"));
		assertError(404, "-605343", get("/files/folderlist/" + base64(new File(root, "missing").getPath()) + "?maxItems=10"));
		// A folder outside the shared ones is listed only while folder traversal is ON.
		String other = "/files/" + base64(new File(root, "other").getPath()) + "?maxItems=10";
		// The unshared folder is refused by its resultDetail; the finally block turns traversal
		// OFF again so other tests see the default.
		assertEquals("-705344", get(other).json().getString("resultDetail"));
		try {
			send("PUT", "/folderTraverseAllowed?mode=ON", null);
			assertEquals("[elsewhere.txt] 1", names(get(other)));
		} finally {
			send("PUT", "/folderTraverseAllowed?mode=OFF", null);
		}
	}

	@Test
	public void infoAndMetaOfIncludedOrExcludedFiles() throws Exception {
		JSONObject info = send("POST", "/files.info", selection("INCLUDE", tree, "photo.jpg", "notes.txt")).json();
		// 5000 + 10 = 5010 over 2 files.
		assertEquals("5010 2", info.getLong("size") + " " + info.getInt("count"));
		info = send("POST", "/files.info", selection("EXCLUDE", tree, "photo.jpg")).json();
		// Excluding photo leaves song and notes, 1000 + 10 = 1010; sub folder and its 300 bytes
		// are not counted.
		assertEquals("1010 2", info.getLong("size") + " " + info.getInt("count"));
		assertError(400, "-605332", send("POST", "/files.info", selection("ALL", tree)));
		// Only one file of 5000 bytes results: neither PHOTO.JPG nor sub folder adds to it.
		JSONObject meta = send("POST", "/files/list.meta", selection("INCLUDE", tree, "photo.jpg", "PHOTO.JPG", "sub folder")).json();
		assertEquals("5000 1", meta.getLong("size") + " " + meta.getInt("count"));
		JSONObject photo = meta.getJSONArray("items").getJSONObject(0);
		assertEquals("contents/file/" + base64(new File(tree, "photo.jpg").getPath()), photo.getString("uri"));
		// EXCLUDE compares whole names: "one.mp3" is not "song one.mp3"
		meta = send("POST", "/files/list.meta", selection("EXCLUDE", tree, "photo.jpg", "PHOTO.JPG", "one.mp3")).json();
		assertEquals("1010 2", meta.getLong("size") + " " + meta.getInt("count"));
		try (RandomAccessFile big = new RandomAccessFile(new File(work, "big.bin"), "rw")) {
			// 3L << 30 is 3221225472 bytes, beyond int range, so the size must come back as a
			// long.
			big.setLength(3L << 30);
		}
		meta = send("POST", "/files/list.meta", selection("INCLUDE", work, "big.bin")).json();
		assertEquals("3221225472 1", meta.getLong("size") + " " + meta.getInt("count"));
		// A null path is refused with 400.
		assertError(400, "-705361", send("POST", "/files/list.meta", selection("INCLUDE", tree).put("path", (Object) null)));
	}

	/** Asks with Connection: close, as some clients do, and answers the body after checking that it is whole. */
	private static JSONObject closing(String method, String path, JSONObject json) throws Exception {
		URL url = new URL(base() + path);
		byte[] sent = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
		// A raw socket is used because Connection: close must be sent by hand.
		try (Socket socket = new Socket(url.getHost(), url.getPort())) {
			socket.getOutputStream().write((method + " " + url.getFile() + " HTTP/1.1\r\nHost: " + url.getHost() + "\r\nGUID: "
					+ GUID + "\r\nContent-Type: application/json\r\nContent-Length: " + sent.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			socket.getOutputStream().write(sent);
			// Reads until the server closes the connection, headers and body together.
			String answer = new String(IOUtils.toByteArray(socket.getInputStream()), StandardCharsets.UTF_8);
			String body = answer.substring(answer.indexOf("\r\n\r\n") + 4);
			Matcher length = Pattern.compile("Content-Length: (\\d+)").matcher(answer);
			assertTrue(answer, length.find());
			// Content-Length must equal the UTF-8 byte count, which differs from the character
			// count when the body holds é.
			assertEquals(answer, Integer.parseInt(length.group(1)), body.getBytes(StandardCharsets.UTF_8).length);
			return new JSONObject(body);
		}
	}

	@Test
	public void answersAreWholeWhenTheConnectionCloses() throws Exception {
		// "été.txt" is 7 characters but 9 UTF-8 bytes, so a length counted in characters would cut
		// the body short.
		file(work, "\u00e9t\u00e9.txt", 4, 0);
		JSONObject made = closing("PUT", "/files/mkdir?loc=" + query(work.getPath()) + "&dir=closing", null);
		assertEquals("OK", made.getString("result"));
		JSONObject meta = closing("POST", "/files/list.meta", selection("INCLUDE", work, "\u00e9t\u00e9.txt"));
		assertEquals("\u00e9t\u00e9.txt", meta.getJSONArray("items").getJSONObject(0).getString("fileName"));
	}

	@Test
	public void myComputerListsTheDrives() throws Exception {
		JSONObject drives = get("/files/mycomputer").json();
		// The first drive's URI is the base64 of the first file system root.
		assertEquals(base64(File.listRoots()[0].getPath()), drives.getJSONArray("file").getJSONObject(0).getString("uri"));
		JSONObject system = get("/files/getSystemPath").json();
		// MyPicture appears only on Windows.
		assertEquals(OS.getType() == OS.OSType.Windows, system.has("MyPicture"));
	}

	@Test
	public void mkdirMakesAFolderOnce() throws Exception {
		String made = "/files/mkdir?loc=" + query(work.getPath()) + "&dir=" + query("made here");
		assertEquals("OK", send("PUT", made, null).json().getString("result"));
		assertTrue(new File(work, "made here").isDirectory());
		// A second mkdir of the same folder gives this result code instead of OK.
		assertEquals("-605352", send("PUT", made, null).json().getString("result"));
		// The POST form takes loc and dir as base64 rather than URL-encoded text.
		String posted = "/files/mkdir?loc=" + base64(work.getPath()) + "&dir=" + base64("posted here");
		assertEquals("OK", send("POST", posted, null).json().getString("result"));
		assertTrue(new File(work, "posted here").isDirectory());
		// An empty dir, or a missing loc, is refused with 400.
		assertError(400, "-605350", send("POST", "/files/mkdir?loc=" + base64(work.getPath()) + "&dir=", null));
		assertError(400, "-605350", send("POST", "/files/mkdir?dir=" + base64("no loc"), null));
	}

	@Test
	public void rmdirNeedsAnEmptyFolderOrRecursion() throws Exception {
		new File(work, "empty").mkdirs();
		// Two getParentFile calls step from full/inner/kept.txt up to full.
		File full = file(new File(work, "full/inner"), "kept.txt", 5, 0).getParentFile().getParentFile();
		assertEquals("OK", send("PUT", "/files/rmdir?path=" + query(new File(work, "empty").getPath()), null).json().getString("result"));
		assertFalse(new File(work, "empty").exists());
		// A folder that is not empty is refused without isRecursive and stays on disk.
		assertError(503, "-705365", send("PUT", "/files/rmdir?path=" + query(full.getPath()), null));
		assertTrue(full.exists());
		assertEquals("OK", send("PUT", "/files/rmdir?isRecursive=true&path=" + query(full.getPath()), null).json().getString("result"));
		assertFalse(full.exists());
		// only within the shared folders
		File outside = file(new File(root, "outside/inner"), "kept.txt", 5, 0).getParentFile();
		assertError(503, "-705366", send("PUT", "/files/rmdir?isRecursive=true&path=" + query(outside.getPath()), null));
		assertTrue(outside.exists());
	}

	@Test
	public void renameKeepsToGoodNewNames() throws Exception {
		file(work, "old name.txt", 3, 0);
		file(work, "taken.txt", 3, 0);
		new File(work, "old folder").mkdirs();
		String rename = "/files/rename?path=" + query(work.getPath()) + "&oldname=";
		assertEquals("OK", send("PUT", rename + query("old name.txt") + "&newname=" + query("new name.txt"), null).json().getString("result"));
		assertTrue(new File(work, "new name.txt").isFile());
		assertEquals("OK", send("PUT", rename + query("old folder") + "&newname=" + query("new folder") + "&isFolder=true", null)
				.json().getString("result"));
		assertTrue(new File(work, "new folder").isDirectory());
		// A name containing a colon is refused, as is renaming onto the existing taken.txt; the
		// source file stays.
		assertError(503, "-705373", send("PUT", rename + query("new name.txt") + "&newname=" + query("a:b.txt"), null));
		assertError(503, "-705371", send("PUT", rename + query("new name.txt") + "&newname=" + query("taken.txt"), null));
		assertTrue(new File(work, "new name.txt").isFile());
		File outside = file(new File(root, "unshared"), "old.txt", 3, 0);
		String unshared = "/files/rename?path=" + query(outside.getParent()) + "&oldname=old.txt&newname=new.txt";
		// A folder outside the shared ones is refused, and its file stays.
		assertError(503, "-705375", send("PUT", unshared, null));
		assertTrue(outside.isFile());
	}

	@Test
	public void deleteRemovesFromDiskAndLibraryButNotFromSystemFolders() throws Exception {
		String songs = "/media/music/songs?maxItems=10&search=gone";
		// Polls up to 100 x 100 ms until the library has indexed gone.mp3.
		for (int i = 0; i < 100 && get(songs).json().getInt("totalCount") < 1; i++)
			Thread.sleep(100);
		assertEquals(1, get(songs).json().getInt("totalCount"));
		assertEquals("OK", send("POST", "/files/delete", selection("INCLUDE", work, "gone.mp3")).json().getString("result"));
		assertFalse(new File(work, "gone.mp3").exists());
		// After the delete the library no longer finds the song.
		assertEquals(0, get(songs).json().getInt("totalCount"));
		// inRecycleBin moves the file to the freedesktop trash of the (headless) user, with its info file
		File trash = new File(System.getProperty("user.home"), ".local/share/Trash");
		// nanoTime keeps the name unique, so repeated runs do not collide in the trash.
		String name = file(work, "binned" + System.nanoTime() + ".txt", 3, 0).getName();
		assertEquals("OK", send("POST", "/files/delete", selection("INCLUDE", work, name).put("inRecycleBin", true)).json().getString("result"));
		assertFalse(new File(work, name).exists());
		// delete returning true proves the file reached the trash's files folder, and also clears
		// it.
		assertTrue(new File(trash, "files/" + name).delete());
		File info = new File(trash, "info/" + name + ".trashinfo");
		// The .trashinfo file records the original path on a Path= line.
		assertTrue(read(info).contains("Path=" + new File(work, name).getPath() + "\n"));
		assertTrue(info.delete());
		// A file under the data folder is refused with 406, and numOfUndeleted counts it.
		File system = file(new File(dataDir, "system"), "kept.txt", 5, 0);
		Answer refused = send("POST", "/files/delete", selection("INCLUDE", system.getParentFile(), "kept.txt"));
		assertError(406, "-705321", refused);
		assertEquals(1, refused.json().getInt("numOfUndeleted"));
		assertTrue(system.exists());
		// A folder that is not shared is refused in the same way.
		File unshared = file(new File(root, "unlisted"), "kept.txt", 5, 0);
		assertError(406, "-705321", send("POST", "/files/delete", selection("INCLUDE", unshared.getParentFile(), "kept.txt")));
		assertTrue(unshared.exists());
	}
}
