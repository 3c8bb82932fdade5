/*
 * Builds a temporary library for one group: twelve JPEG photos with a hand-made EXIF block split
 * between trip/ and home/, three documents in docs/ and, when ffmpeg can make them, three MP4
 * clips in clips/. The tests then check the photo, video and document views and the library-wide
 * calls over HTTP. The class setup writes every file, shares the folder and waits until the scan
 * counts 18 items, or 15 without clips. The ffmpeg flag it leaves behind decides which tests run
 * and which counts they expect. Tests that delete, add or reconnect use their own groups under the
 * same temporary root, so the shared library stays as it was set up.
 */
package pcloud.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pcloud.core.client.AllSharePlayClient;

/**
 * Issue "Photos, videos and documents": the photo, video and document views and the library-wide media calls,
 * through HTTP, on a library made here: twelve JPEGs with EXIF in two folders, three documents and, where ffmpeg
 * is installed, three short videos.
 */
public class MediaViewsTest extends ServiceTest {
	/**
	 * Group id of the shared library, and also the name of its folder under libraries.
	 */
	private static final String GUID = "mediaviews";
	private static File libraries;
	private static Process agent;
	/**
	 * Starts true and is ANDed with every clip() result, so one failed clip turns it off for the
	 * class; tests that need video then skip through assumeTrue.
	 */
	private static boolean ffmpeg = true;

	@BeforeClass
	public static void shareTheLibrary() throws Exception {
		libraries = Files.createTempDirectory("media").toFile();
		File log = new File(libraries, "agent.log");
		agent = startAgent(log);
		File shared = new File(libraries, GUID);
		for (int i = 0; i < 12; i++)
			photo(new File(shared, i < 7 ? "trip" : "home"), i);
		for (String doc : new String[] { "alpha.txt", "notes.txt", "report.pdf" })
			FileUtils.write(new File(shared, "docs/" + doc), "text of " + doc, StandardCharsets.UTF_8);
		for (int i = 1; i <= 3; i++)
			ffmpeg &= clip(new File(shared, "clips/clip" + i + ".mp4"), i);
		// 12 photos + 3 documents + 3 clips; music is not part of the awaited count.
		share(GUID, shared, ffmpeg ? 18 : 15);
	}

	@AfterClass
	public static void stopAgent() throws Exception {
		stopAgent(agent, libraries);
	}

	/** Writes photo<a+n>.jpg, (40+n)x20, red left and blue right, whose EXIF says taken on 2021-05-(10+n), turned 90 degrees for n 3. */
	private static File photo(File folder, int n) throws Exception {
		// Width 40 + n gives each photo its own size: photod, n 3, is 43x20.
		BufferedImage image = new BufferedImage(40 + n, 20, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < 20; y++)
				image.setRGB(x, y, x < image.getWidth() / 2 ? 0xff0000 : 0x0000ff);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		// APP1 Exif: IFD0 with Orientation and the pointer to the Exif IFD, which holds DateTimeOriginal
		ByteBuffer exif = ByteBuffer.allocate(86).putShort((short) 0xFFE1).putShort((short) 84).put("Exif\0\0MM".getBytes())
				.putShort((short) 42).putInt(8).putShort((short) 2).putShort((short) 0x0112).putShort((short) 3).putInt(1)
				.putShort((short) (n == 3 ? 6 : 1)).putShort((short) 0).putShort((short) 0x8769).putShort((short) 4).putInt(1)
				.putInt(38).putInt(0).putShort((short) 1).putShort((short) 0x9003).putShort((short) 2).putInt(20).putInt(56)
				.putInt(0).put(("2021:05:" + (10 + n) + " 10:00:00\0").getBytes());
		byte[] plain = jpeg.toByteArray();
		folder.mkdirs();
		// The letter follows n: n 0 is photoa and n 11 is photol.
		File file = new File(folder, "photo" + (char) ('a' + n) + ".jpg");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The APP1 block goes right after the first two bytes, the JPEG start-of-image marker,
		// ahead of everything ImageIO wrote.
		out.write(plain, 0, 2);
		out.write(exif.array());
		out.write(plain, 2, plain.length - 2);
		Files.write(file.toPath(), out.toByteArray());
		// Modification times one minute apart that grow with n.
		file.setLastModified(1600000000000L + n * 60000L);
		return file;
	}

	/** Signs the group in, shares the folder with POST /folders/set and waits until the scan has found the items. */
	private static void share(String guid, File folder, int items) throws Exception {
		share(guid, folder);
		awaitScan(guid, items);
	}

	/** Waits until the scan of the group's library has ended with so many photos, videos and documents. */
	private static void awaitScan(String guid, int items) throws Exception {
		// Polls /media every 100 ms, up to 100 times, while mediaScan is true or fewer than items
		// are counted; after the last try it returns without failing.
		for (int i = 0; i < 100 && (get(guid, "/media").getBoolean("mediaScan") || count(get(guid, "/media")) < items); i++)
			Thread.sleep(100);
	}

	/**
	 * Sums only photo, video and document counts, so songs never count toward awaitScan; the tests
	 * with songs pass only their other items to share.
	 */
	private static int count(JSONObject media) {
		return media.getJSONObject("photo").getInt("count") + media.getJSONObject("video").getInt("count")
				+ media.getJSONObject("document").getInt("count");
	}

	private static Answer post(String guid, String path, String body) throws Exception {
		return call("POST", path, body, "GUID", guid);
	}

	/**
	 * Builds {view, depth1: {status, items}} with the given ids; when no ids are given, items is
	 * an empty array.
	 */
	private static String selection(String view, String status, String... ids) {
		return new JSONObject().put("view", view).put("depth1", new JSONObject().put("status", status).put("items",
				new JSONArray(ids))).toString();
	}

	@Test
	public void imagesPageBothWaysWithTheirExif() throws Exception {
		// Twelve photos by title: photoa to photoe fill the first page of five.
		JSONObject first = get(GUID, "/media/photo/images?sort=ATOZ&maxItems=5");
		assertEquals("[photoa, photob, photoc, photod, photoe] true,false 12", names(first, "images", "title") + " "
				+ flags(first) + " " + first.getInt("totalCount"));
		JSONObject d = first.getJSONArray("images").getJSONObject(3);
		// photod (n 3) carries the EXIF date 2021-05-13 and orientation 6, reported as 90, with
		// its stored size 43x20, not turned.
		assertEquals("2021-05-13 10:00:00 90 43x20", d.getString("recordedDate") + " " + d.getInt("orientation") + " "
				+ d.getInt("width") + "x" + d.getInt("height"));
		JSONObject next = get(GUID, "/media/photo/images?sort=ATOZ&maxItems=5&id=" + id(first, "images", 4));
		assertEquals("[photof, photog, photoh, photoi, photoj] false,false", names(next, "images", "title") + " " + flags(next));
		JSONObject last = get(GUID, "/media/photo/images?sort=ATOZ&maxItems=5&id=" + id(next, "images", 4));
		assertEquals("[photok, photol] false,true", names(last, "images", "title") + " " + flags(last));
		// -3 from photoe gives the three photos before it, photob to photod.
		JSONObject back = get(GUID, "/media/photo/images?sort=ATOZ&maxItems=-3&id=" + id(first, "images", 4));
		assertEquals("[photob, photoc, photod] false,false", names(back, "images", "title") + " " + flags(back));
		JSONObject detail = get(GUID, "/media/photo/images/" + d.getString("id"));
		// The detail names its fields mime_type and resolution, with resolution as WIDTHxHEIGHT
		// text.
		assertEquals("image/jpeg 43x20 90 photod.jpg", detail.getString("mime_type") + " " + detail.getString("resolution")
				+ " " + detail.getInt("orientation") + " " + detail.getString("fileName"));
		assertEquals(0, get(GUID, "/media/photo/images/unknown").length());
		assertError(400, "-6043A0", call("GET", "/media/photo/images?maxItems=0", null, "GUID", GUID));
	}

	@Test
	public void photoFoldersTheirImagesAndItemList() throws Exception {
		JSONObject folders = get(GUID, "/media/photo/folders?maxItems=2");
		// Photo folders list docs with 0 images and home with the five photos 7 to 11; the totals
		// count three folders and twelve images.
		assertEquals("[docs, home] [0, 5] true,false 3 12", names(folders, "folders", "name") + " "
				+ names(folders, "folders", "numOfImages") + " " + flags(folders) + " " + folders.getInt("totalCount") + " "
				+ folders.getInt("totalImageCount"));
		JSONObject trip = get(GUID, "/media/photo/folders?maxItems=2&id=" + id(folders, "folders", 1));
		assertEquals("[trip] false,true", names(trip, "folders", "name") + " " + flags(trip));
		// trip holds photoa to photog, seven photos, four on this page and three on the next.
		String images = "/media/photo/folders/" + id(trip, "folders", 0) + "/images?sort=ATOZ&maxItems=4";
		JSONObject page = get(GUID, images);
		assertEquals("[photoa, photob, photoc, photod] true,false 7", names(page, "images", "title") + " " + flags(page) + " "
				+ page.getInt("totalCount"));
		JSONObject rest = get(GUID, images + "&id=" + id(page, "images", 3));
		assertEquals("[photoe, photof, photog] false,true", names(rest, "images", "title") + " " + flags(rest));
		// maxItems 400 is refused for a folder's images.
		assertError(400, "-6043A1", call("GET", images.replace("=4", "=400"), null, "GUID", GUID));
		// A FOLDER selection of trip lists all seven of its photos.
		Answer list = post(GUID, "/media/photo/images/itemList", "{\"items\":" + selection("FOLDER", "INCLUDE", id(trip, "folders", 0)) + "}");
		assertEquals("[photoa, photob, photoc, photod, photoe, photof, photog]", names(list.json(), "itemList", "title"));
		assertEquals("/contents/file/", list.json().getJSONArray("itemList").getJSONObject(0).getString("contentUrl").substring(0, 15));
		// IMAGE excluding photoa keeps the other eleven.
		assertEquals(11, post(GUID, "/media/photo/images/itemList", "{\"items\":" + selection("IMAGE", "EXCLUDE",
				id(page, "images", 0)) + "}").json().getJSONArray("itemList").length());
		// ALL is not accepted as a status by the image item list.
		assertError(400, "-608390", post(GUID, "/media/photo/images/itemList", "{\"items\":" + selection("IMAGE", "ALL") + "}"));
	}

	@Test
	public void clipsFoldersItemListAndBookmarks() throws Exception {
		assumeTrue("ffmpeg makes the clips", ffmpeg);
		JSONObject first = get(GUID, "/media/video/clips?sort=ATOZ&maxItems=2");
		// Clip i plays 1000 * i, so clip1 and clip2 come as 1000 and 2000; each is 64x48.
		assertEquals("[clip1, clip2] [1000, 2000] [64x48, 64x48] true,false 3", names(first, "clips", "title") + " "
				+ names(first, "clips", "playingTime") + " " + names(first, "clips", "resolution") + " " + flags(first) + " "
				+ first.getInt("totalCount"));
		String clip2 = id(first, "clips", 1);
		JSONObject last = get(GUID, "/media/video/clips?sort=ATOZ&maxItems=2&id=" + clip2);
		assertEquals("[clip3] false,true", names(last, "clips", "title") + " " + flags(last));
		JSONObject detail = get(GUID, "/media/video/clips/" + clip2);
		assertEquals("video/mp4 2000 clip2.mp4", detail.getString("mime_type") + " " + detail.getLong("duration") + " "
				+ detail.getString("fileName"));
		assertError(400, "-6043C1", call("GET", "/media/video/clips?maxItems=301", null, "GUID", GUID));
		JSONObject folders = get(GUID, "/media/video/folders?maxItems=1");
		// All three clips sit in one folder, so its single page expects true,true.
		assertEquals("[clips] [3] true,true 1 3", names(folders, "folders", "name") + " " + names(folders, "folders", "numOfVideos")
				+ " " + flags(folders) + " " + folders.getInt("totalCount") + " " + folders.getInt("totalVideoCount"));
		JSONObject clips = get(GUID, "/media/video/folders/" + id(folders, "folders", 0) + "/clips?maxItems=2");
		assertEquals("[clip1, clip2] true,false 3", names(clips, "clips", "title") + " " + flags(clips) + " " + clips.getInt("totalCount"));
		JSONObject item = post(GUID, "/media/video/clips/itemList", "{\"items\":" + selection("CLIP", "INCLUDE", clip2) + "}")
				.json().getJSONArray("itemList").getJSONObject(0);
		assertEquals("clip2 2000", item.getString("title") + " " + item.getLong("duration"));
		// A bookmark of 42 is stored for clip2, while -1 is refused.
		assertEquals(200, call("PUT", "/media/video/clips/bookmark/" + clip2 + "/42", null, "GUID", GUID).status);
		assertEquals(400, call("PUT", "/media/video/clips/bookmark/" + clip2 + "/-1", null, "GUID", GUID).status);
		Answer bookmarks = post(GUID, "/media/video/clips/bookmark", "{\"items\":[\"" + clip2 + "\",\"unknown\"]}");
		// The bookmark list answers in the order asked, with 0 for an id it does not know.
		assertEquals("[42, 0]", names(bookmarks.json(), "bookmarks", "bookmark"));
		assertEquals(42, get(GUID, "/media/video/clips/" + clip2).getLong("bookmark"));
	}

	@Test
	public void documentsFoldersAndItemList() throws Exception {
		// In this view document names come without their extension: alpha, notes, report.
		JSONObject first = get(GUID, "/media/doc/files?sort=ATOZ&maxItems=2");
		assertEquals("[alpha, notes] true,false 3", names(first, "files", "name") + " " + flags(first) + " " + first.getInt("totalCount"));
		// The uri is the file's full path in base64, built with the same helper.
		assertEquals(base64(new File(libraries, GUID + "/docs/alpha.txt").getPath()),
				first.getJSONArray("files").getJSONObject(0).getString("uri"));
		JSONObject last = get(GUID, "/media/doc/files?sort=ATOZ&maxItems=2&id=" + id(first, "files", 1));
		assertEquals("[report] false,true", names(last, "files", "name") + " " + flags(last));
		JSONObject detail = get(GUID, "/media/doc/files/" + id(first, "files", 0));
		// Size 17 is the length of "text of alpha.txt".
		assertEquals("text/plain alpha.txt 17", detail.getString("mime_type") + " " + detail.getString("fileName") + " "
				+ detail.getLong("size"));
		assertError(400, "-604412", call("GET", "/media/doc/files?maxItems=5&sort=LARGEST", null, "GUID", GUID));
		JSONObject folders = get(GUID, "/media/doc/folders?maxItems=5");
		// Document folders list docs with all three documents and home and trip with none, by
		// name.
		assertEquals("[docs, home, trip] [3, 0, 0] 3", names(folders, "folders", "name") + " " + names(folders, "folders", "numOfDocs")
				+ " " + folders.getInt("totalDocCount"));
		// A folder's documents come through .../images; here the names keep their extension, and
		// filePath holds the folder path.
		JSONObject files = get(GUID, "/media/doc/folders/" + id(folders, "folders", 0) + "/images?sort=ATOZ&maxItems=2");
		assertEquals("[alpha.txt, notes.txt] true,false 3", names(files, "files", "name") + " " + flags(files) + " "
				+ files.getInt("totalCount"));
		assertEquals(new File(libraries, GUID + "/docs").getPath(), files.getJSONArray("files").getJSONObject(0).getString("filePath"));
		// FILE excluding alpha leaves notes and report.
		assertEquals("[notes, report]", names(post(GUID, "/media/doc/files/itemList", "{\"items\":" + selection("FILE", "EXCLUDE",
				id(first, "files", 0)) + "}").json(), "itemList", "title"));
		// IMAGE is refused by the document item list.
		assertError(400, "-6083B0", post(GUID, "/media/doc/files/itemList", "{\"items\":" + selection("IMAGE", "EXCLUDE") + "}"));
		assertEquals("[alpha, notes, report]", names(post(GUID, "/media/doc/files/itemList", "{\"items\":" + selection("FOLDER",
				"INCLUDE", id(folders, "folders", 0)) + "}").json(), "itemList", "title"));
	}

	@Test
	public void deletesRemoveFilesAndChangeTheRevisions() throws Exception {
		// A group of its own: two photos, two texts and, if ffmpeg works, one clip, so 5 or 4
		// items.
		String guid = "mediadel05";
		File folder = new File(libraries, guid);
		File photo = photo(folder, 0);
		photo(folder, 1);
		FileUtils.write(new File(folder, "a.txt"), "a", StandardCharsets.UTF_8);
		FileUtils.write(new File(folder, "b.txt"), "b", StandardCharsets.UTF_8);
		// This result also feeds the class-wide flag, so a failed clip here turns video checks off
		// for the tests that read it later.
		ffmpeg &= clip(new File(folder, "clip1.mp4"), 1);
		share(guid, folder, ffmpeg ? 5 : 4);
		JSONObject before = get(guid, "/media/revision");
		String image = id(get(guid, "/media/photo/images?sort=ATOZ&maxItems=5"), "images", 0);
		// Deleting photoa removes its file from disk.
		assertEquals("OK", post(guid, "/media/photo/images/delete", selection("IMAGE", "INCLUDE", image)).json().getString("result"));
		assertFalse(photo.exists());
		assertError(406, "-704331", post(guid, "/media/photo/images/delete", selection("IMAGE", "INCLUDE", image)));
		// A depth2 entry with an empty id is refused.
		assertError(400, "-604335", post(guid, "/media/photo/images/delete", "{\"view\":\"IMAGE\",\"depth1\":{\"status\":\"INCLUDE\","
				+ "\"items\":[]},\"depth2\":[{\"id\":\"\",\"status\":\"INCLUDE\",\"items\":[]}]}"));
		// Document deletion takes a flat selection, with status and items at the top level and no
		// depth1.
		String doc = "{\"view\":\"DOCUMENT\",\"status\":\"INCLUDE\",\"items\":[\"" + id(get(guid, "/media/doc/files?maxItems=1"), "files", 0) + "\"]}";
		assertEquals("OK", post(guid, "/media/doc/files/delete", doc).json().getString("result"));
		// With status renamed to state, the body is refused.
		assertError(400, "-605321", post(guid, "/media/doc/files/delete", doc.replace("\"status\"", "\"state\"")));
		JSONObject after = get(guid, "/media/revision");
		// The photo and document deletes raise mdbRevision, photoRevision and docRevision, while
		// musicRevision stays the same.
		for (String revision : new String[] { "mdbRevision", "photoRevision", "docRevision" })
			assertTrue(revision, after.getLong(revision) > before.getLong(revision));
		assertEquals(before.getLong("musicRevision"), after.getLong("musicRevision"));
		JSONObject media = get(guid, "/media");
		// One photo and one document remain.
		assertEquals("1 1", media.getJSONObject("photo").getInt("count") + " " + media.getJSONObject("document").getInt("count"));
		// The clip part needs ffmpeg; without it the test ends here as skipped.
		assumeTrue("ffmpeg makes the clip", ffmpeg);
		String clip = "{\"status\":\"INCLUDE\",\"items\":[\"" + id(get(guid, "/media/video/clips?maxItems=1"), "clips", 0) + "\"]}";
		// substring(1) drops the opening brace so a view can be put in front; SOME is refused as a
		// status, and the plain clip selection, without any view, deletes the clip.
		assertError(400, "-6043D2", post(guid, "/media/video/clips/delete", "{\"view\":\"CLIP\"," + clip.substring(1).replace("INCLUDE", "SOME")));
		assertEquals("OK", post(guid, "/media/video/clips/delete", clip).json().getString("result"));
		assertFalse(new File(folder, "clip1.mp4").exists());
	}

	/** Fetches an image from the service; null when the answer is no image. */
	private static BufferedImage image(String path, int status, String... headers) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base() + path).openConnection();
		con.setRequestProperty("GUID", GUID);
		// Extra headers come as name, value pairs; setRequestProperty overwrites, so a GUID passed
		// here replaces the one set above.
		for (int i = 0; i + 1 < headers.length; i += 2)
			con.setRequestProperty(headers[i], headers[i + 1]);
		assertEquals(status, con.getResponseCode());
		// Only a 200 answer is read as an image.
		return status == 200 ? ImageIO.read(con.getInputStream()) : null;
	}

	@Test
	public void totalsAndThumbnails() throws Exception {
		JSONObject media = get(GUID, "/media");
		long size = 0;
		// Sums the sizes of every .jpg under the shared folder, subfolders included, to compare
		// with the photo size total.
		for (File file : FileUtils.listFiles(new File(libraries, GUID), new String[] { "jpg" }, true))
			size += file.length();
		JSONObject photo = media.getJSONObject("photo");
		// The photo path is the shared folder's path plus -photo.
		assertEquals("12 " + size + " " + libraries + "/" + GUID + "-photo", photo.getInt("count") + " " + photo.getLong("size") + " "
				+ photo.getString("path"));
		// With the scan over, mediaScan is false; the video count depends on ffmpeg.
		assertEquals("3 " + (ffmpeg ? 3 : 0) + " false", media.getJSONObject("document").getInt("count") + " "
				+ media.getJSONObject("video").getInt("count") + " " + media.getBoolean("mediaScan"));
		// The fourth image A to Z is photod, 43x20 with EXIF orientation 6.
		String d = "/media/thumbnail/" + id(get(GUID, "/media/photo/images?sort=ATOZ&maxItems=4"), "images", 3);
		BufferedImage whole = image(d, 200);
		assertEquals("43x20", whole.getWidth() + "x" + whole.getHeight());
		// resize=10x10 keeps the ratio inside the box: 43x20 at width 10 gives a height of about
		// 4.65, answered as 5.
		BufferedImage small = image(d + "?resize=10x10", 200);
		assertEquals("10x5", small.getWidth() + "x" + small.getHeight());
		// turned upright: photod's EXIF orientation 6 wants a quarter turn clockwise, so its red left half ends on top
		BufferedImage upright = image(d + "?resize=10x10&rotation=ON&orientation=1", 200);
		// Turned upright, the thumbnail becomes 5x10.
		assertEquals("5x10", upright.getWidth() + "x" + upright.getHeight());
		// Pixel (2,1) is checked for red and (2,8) for blue; the pixel in hex is the failure
		// message.
		assertTrue(Integer.toHexString(upright.getRGB(2, 1)), (upright.getRGB(2, 1) >> 16 & 0xff) > 200);
		assertTrue((upright.getRGB(2, 8) & 0xff) > 200);
		HttpURLConnection con = (HttpURLConnection) new URL(base() + d).openConnection();
		con.setRequestProperty("GUID", GUID);
		// getHeaderField sends the request, so the ETag comes from a plain thumbnail answer.
		String etag = con.getHeaderField("ETag");
		con.disconnect();
		// Sending that ETag back expects 304 with no image, and an unknown id answers 404.
		image(d, 304, "If-None-Match", etag);
		image("/media/thumbnail/unknown", 404);
	}

	@Test
	public void songCoversAndVideoFramesAreThumbnails() throws Exception {
		assumeTrue("ffmpeg makes the song and the clip", ffmpeg);
		String guid = "mediathumb";
		File folder = new File(libraries, guid);
		// The cover is photoa's 40x20 image, written outside the shared folder so that it is not
		// scanned as a photo.
		File cover = photo(new File(libraries, "covers"), 0);
		folder.mkdirs();
		// ffmpeg makes a one-second sine MP3 with the cover as an attached ID3v2.3 picture; exit
		// code 0 is asserted.
		assertEquals(0, new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "sine=duration=1", "-i",
				cover.getPath(), "-map", "0", "-map", "1", "-c:v", "copy", "-id3v2_version", "3",
				new File(folder, "song.mp3").getPath()).inheritIO().start().waitFor());
		clip(new File(folder, "clip.mp4"), 1);
		// Waits for 1 item, the clip; the song is music and awaitScan does not count it.
		share(guid, folder, 1);
		String art = get(guid, "/media/music/songs?maxItems=1").getJSONArray("songs").getJSONObject(0).getString("albumArt");
		// Album and genre thumbnails reuse the song's albumArt URI.
		assertEquals("[" + art + "] [" + art + "]", names(get(guid, "/media/music/albums?maxItems=1"), "albums", "thumbnailUri")
				+ " " + names(get(guid, "/media/music/genres?maxItems=1"), "genres", "thumbnailUri"));
		// albumArt is relative, so a slash is put in front; the 40x20 cover in a 10x10 box gives
		// 10x5. The GUID header here overrides the class's GUID.
		BufferedImage front = image("/" + art + "?resize=10x10", 200, "GUID", guid);
		assertEquals("10x5", front.getWidth() + "x" + front.getHeight());
		String frame = get(guid, "/media/video/clips?maxItems=1").getJSONArray("clips").getJSONObject(0).getString("thumbnailUri");
		// With maxThumbnails=1, the folder's only thumbnail is the clip's own frame.
		assertEquals(frame, get(guid, "/media/video/folders?maxItems=1&maxThumbnails=1").getJSONArray("folders").getJSONObject(0)
				.getJSONArray("thumbnailUris").getString(0));
		BufferedImage still = image("/" + frame, 200, "GUID", guid);
		// The frame keeps the clip's 64x48.
		assertEquals("64x48", still.getWidth() + "x" + still.getHeight());
	}

	@Test
	public void libraryFollowsTheDisk() throws Exception {
		String guid = "mediadisk1";
		// Two folders of this group: folder holds photoa and more holds photob.
		File folder = new File(libraries, guid), more = new File(libraries, guid + "more");
		photo(folder, 0);
		photo(more, 1);
		share(guid, folder, 1);
		// more is added to the group's folders, after which the scan is awaited for both photos.
		setFolders(guid, folder.getPath() + "-", folder.getPath() + "-default", folder, more);
		awaitScan(guid, 2);
		JSONObject before = get(guid, "/media/revision");
		// photoc is written after the revisions are read, and the only call before the next read
		// is a music view; the test expects the photo count and photoRevision to catch up by
		// exactly one while musicRevision stays.
		photo(folder, 2);
		get(guid, "/media/music/folders?maxItems=5");
		JSONObject after = get(guid, "/media/revision");
		assertEquals(3, get(guid, "/media").getJSONObject("photo").getInt("count"));
		assertEquals(before.getLong("photoRevision") + 1, after.getLong("photoRevision"));
		assertEquals(before.getLong("musicRevision"), after.getLong("musicRevision"));
		// Removing one shared folder makes the photo list fail with the same code as a gone
		// folder, and the photo count drops to 2.
		FileUtils.deleteDirectory(more);
		assertError(400, "-704351", call("GET", "/media/photo/images?maxItems=5", null, "GUID", guid));
		assertEquals(2, get(guid, "/media").getJSONObject("photo").getInt("count"));
	}

	@Test
	public void reconnectScansAgainAndKeepsTheBookmarks() throws Exception {
		assumeTrue("ffmpeg makes the clip", ffmpeg);
		String guid = "mediarecon";
		File folder = new File(libraries, guid);
		// A WAV song, a text and a clip: awaitScan sees 2 items, and the song counts only under
		// music.
		wav(new File(folder, "song.wav"), 800);
		FileUtils.write(new File(folder, "a.txt"), "a", StandardCharsets.UTF_8);
		clip(new File(folder, "clip.mp4"), 1);
		share(guid, folder, 2);
		String clip = id(get(guid, "/media/video/clips?maxItems=1"), "clips", 0);
		assertEquals(200, call("PUT", "/media/video/clips/bookmark/" + clip + "/17", null, "GUID", guid).status);
		JSONObject before = get(guid, "/media");
		assertEquals("1 2", before.getJSONObject("music").getInt("count") + " " + count(before));
		// DELETE /connection ends the session, then GET /connection is polled until it stops
		// answering 200, up to 50 times.
		assertEquals("OK", call("DELETE", "/connection", null, "GUID", guid).json().getString("result"));
		for (int i = 0; i < 50 && call("GET", "/connection", null).status == 200; i++)
			Thread.sleep(100);
		// After signing in again the scan is awaited anew, and the counts and the bookmark 17 must
		// match those from before.
		signIn(guid);
		awaitScan(guid, 2);
		JSONObject after = get(guid, "/media");
		assertEquals("1 2", after.getJSONObject("music").getInt("count") + " " + count(after));
		assertEquals(17, get(guid, "/media/video/clips/" + clip).getLong("bookmark"));
	}

	@Test
	public void listCallsSelectCountAndPage() throws Exception {
		String images = selection("IMAGE", "EXCLUDE");
		// /media/list answers a JSON array: IMAGE with nothing excluded gives all twelve photos.
		assertEquals(12, new JSONArray(post(GUID, "/media/list", images).body).length());
		// Without a view the list covers the whole library: 18 items, or 15 without clips.
		assertEquals(ffmpeg ? 18 : 15, new JSONArray(post(GUID, "/media/list", "{\"status\":\"EXCLUDE\",\"items\":[]}").body).length());
		assertError(400, "-6043E2", post(GUID, "/media/list", selection("PICTURE", "EXCLUDE")));
		JSONObject first = get(GUID, "/media/photo/images?sort=ATOZ&maxItems=2");
		// list.info counts the selection and sums its file sizes, here those of photoa and photob.
		JSONObject info = post(GUID, "/media/list.info", selection("IMAGE", "INCLUDE", id(first, "images", 0), id(first, "images", 1))).json();
		assertEquals("2 " + (new File(libraries, GUID + "/trip/photoa.jpg").length() + new File(libraries, GUID + "/trip/photob.jpg").length()),
				info.getInt("count") + " " + info.getLong("size"));
		// A depth1 without status is refused.
		assertError(400, "-6043F1", post(GUID, "/media/list.info", "{\"view\":\"IMAGE\",\"depth1\":{\"items\":[]}}"));
		JSONObject page = post(GUID, "/media/list.meta", new JSONObject(images).put("maxItems", 5).toString()).json();
		// list.meta numbers its items with index from 0; here five of the twelve.
		assertEquals("[0, 1, 2, 3, 4] true,false 12", names(page, "items", "index") + " " + flags(page) + " " + page.getInt("count"));
		String fifth = id(page, "items", 4);
		// Backwards -3 from index 4 gives 2 to 4, the start item included, unlike the song view,
		// which leaves it out.
		JSONObject back = post(GUID, "/media/list.meta", new JSONObject(images).put("maxItems", -3).put("startId", fifth).toString()).json();
		assertEquals("[2, 3, 4] false,false", names(back, "items", "index") + " " + flags(back));
		// Ten forward from index 4 reach the end at 11, eight items, so the flags are false,true.
		JSONObject rest = post(GUID, "/media/list.meta", new JSONObject(images).put("maxItems", 10).put("startId", fifth).toString()).json();
		assertEquals("[4, 5, 6, 7, 8, 9, 10, 11] false,true", names(rest, "items", "index") + " " + flags(rest));
		// Starting at index 10 with maxItems -3 and backwardMaxItems 5, the test expects indexes 8
		// to 11.
		JSONObject end = post(GUID, "/media/list.meta", new JSONObject(images).put("maxItems", -3).put("backwardMaxItems", 5)
				.put("startId", id(rest, "items", 6)).toString()).json();
		assertEquals("[8, 9, 10, 11] false,true", names(end, "items", "index") + " " + flags(end));
		// MAYBE is not accepted as a status.
		assertError(400, "-604403", post(GUID, "/media/list.meta", selection("IMAGE", "MAYBE")));
	}

	@Test
	public void fileUrlsAndContentDevices() throws Exception {
		File photoa = new File(libraries, GUID + "/trip/photoa.jpg");
		// fileid answers contents/file/ plus the base64 path, with no leading slash.
		assertEquals("contents/file/" + base64(photoa.getPath()), post(GUID, "/media/fileid", "{\"file\":\"" + base64(photoa.getPath())
				+ "\"}").json().getString("url"));
		// A file it does not know is answered without url.
		assertFalse(post(GUID, "/media/fileid", "{\"file\":\"unknown\"}").json().has("url"));
		// fileInfo with device PC puts the given file after contents/file/ unchanged, while an
		// empty device is refused.
		assertEquals("contents/file/abc", post(GUID, "/media/fileInfo", "{\"file\":\"abc\",\"device\":\"PC\"}").json().getString("url"));
		assertError(400, "-606363", post(GUID, "/media/fileInfo", "{\"file\":\"abc\",\"device\":\"\"}"));
		String id = id(get(GUID, "/media/photo/images?sort=ATOZ&maxItems=1"), "images", 0);
		// getContentDevices gives the file name and lists the id together with the local peer id.
		JSONObject devices = post(GUID, "/media/getContentDevices", "{\"view\":\"IMAGE\",\"items\":[\"" + id + "\"]}").json();
		assertEquals("photoa.jpg [" + id + "] [" + AllSharePlayClient.getLocalPeerId() + "]", devices.getString("name") + " "
				+ names(devices, "peerlist", "id") + " " + names(devices, "peerlist", "peerId"));
		String doc = id(get(GUID, "/media/doc/files?sort=ATOZ&maxItems=1"), "files", 0);
		// For DOC the peer list carries the base64 path as uri.
		assertEquals("[" + base64(new File(libraries, GUID + "/docs/alpha.txt").getPath()) + "]", names(post(GUID,
				"/media/getContentDevices", "{\"view\":\"DOC\",\"items\":[\"" + doc + "\"]}").json(), "peerlist", "uri"));
		// Without a view the call is refused with 400.
		assertEquals(400, post(GUID, "/media/getContentDevices", "{\"items\":[\"" + id + "\"]}").status);
	}
}
