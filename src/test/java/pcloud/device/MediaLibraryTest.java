/*
 * Builds a temporary library of twelve tagged WAV songs in two folders and shares it for one group
 * through the agent that the class setup starts. The tests then check the music views over HTTP:
 * songs, albums, artists, genres and folders, with their paging, sorting, searching and error
 * codes, plus item lists and deletion. The class setup must run first: it writes every song with
 * song(), then share() waits until the scan lists them all, so each test reads the same finished
 * scan. Tests that change data use their own groups and folders under the same temporary root,
 * which leaves GUID's twelve songs untouched.
 */
package pcloud.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue "Media library": the folder scan and the music views, through HTTP, on libraries of tagged WAV
 * files made here and shared with POST /folders/set.
 */
public class MediaLibraryTest extends ServiceTest {
	/**
	 * Group id under which the twelve songs are shared, and also the name of their folder under
	 * libraries.
	 */
	private static final String GUID = "music00001";
	/** Title, artist, album and genre of the songs of GUID: the first six in rock/, the others in jazz/. */
	private static final String[][] SONGS = { { "Alpha", "Anna", "First Light", "Rock" },
			{ "Bravo", "Anna", "First Light", "Rock" }, { "Charlie", "Anna", "First Light", "Rock" },
			{ "Delta", "Anna", "First Light", "Rock" }, { "echo", "Ben", "Second Wave", "Rock" },
			{ "Foxtrot", "Ben", "Second Wave", "Pop" }, { "Golf", "Ben", "Second Wave", "Pop" },
			{ "Hotel", "Ben", "Second Wave", "Pop" }, { "India", "Cleo", "Third Street", "Jazz" },
			{ "Juliet", "Cleo", "Third Street", "Jazz" }, { "Kilo", "Cleo", "Third Street", "Jazz" },
			{ "1999 Lima", "Cleo", "Third Street", "Jazz" } };
	/** jaudiotagger's logger, kept quiet while the songs are written. */
	private static final Logger tagLogger = Logger.getLogger("org.jaudiotagger");
	/**
	 * Temporary root holding the agent log and one folder per group; set by shareTheSongs and
	 * handed to stopAgent at the end.
	 */
	private static File libraries;
	/**
	 * Agent process from startAgent, kept so the teardown can stop it.
	 */
	private static Process agent;

	/** Starts the tray agent stand-in (POST /folders/set asks it for the OS user) and shares the songs. */
	@BeforeClass
	public static void shareTheSongs() throws Exception {
		// The static tagLogger field keeps this logger reachable, so the OFF level stays in force
		// while jaudiotagger reads and commits the tags below.
		tagLogger.setLevel(Level.OFF);
		libraries = Files.createTempDirectory("music").toFile();
		File log = new File(libraries, "agent.log");
		agent = startAgent(log);
		// Indexes 0 to 5 go to libraries/GUID/rock and 6 to 11 to libraries/GUID/jazz, six songs
		// each; the folder tests count on this split.
		File shared = new File(libraries, GUID);
		for (int i = 0; i < SONGS.length; i++)
			song(new File(shared, i < 6 ? "rock" : "jazz"), i, SONGS[i]);
		// Waits for all twelve songs, so no test runs against a half-built library.
		share(GUID, shared, SONGS.length);
	}

	@AfterClass
	public static void stopAgent() throws Exception {
		stopAgent(agent, libraries);
	}

	/** Writes track<n>.wav, a short silence tagged with title, artist, album and genre, year 2000+n, track n+1. */
	private static File song(File folder, int n, String... tags) throws Exception {
		// File names follow the index, not the title: Kilo, index 10, is track10.wav, as
		// scanReadsTheTagsAndEnds expects.
		File file = new File(folder, "track" + n + ".wav");
		// The length handed to wav grows with the index: for Kilo it is 2000 * 11 = 22000, and the
		// scan test expects a playing time of 2750 for that song.
		wav(file, 2000 * (n + 1));
		AudioFile audio = AudioFileIO.read(file);
		// A plain WAV has no tag yet, so one of the format's default type is created before the
		// fields are set.
		Tag tag = audio.getTagOrCreateAndSetDefault();
		tag.setField(FieldKey.TITLE, tags[0]);
		tag.setField(FieldKey.ARTIST, tags[1]);
		tag.setField(FieldKey.ALBUM, tags[2]);
		tag.setField(FieldKey.GENRE, tags[3]);
		// Year and track come from the index, so Kilo gets year 2010 and track 11.
		tag.setField(FieldKey.YEAR, String.valueOf(2000 + n));
		tag.setField(FieldKey.TRACK, String.valueOf(n + 1));
		// commit writes the tag into the file, and writing moves the modification time, so it has
		// to come before setLastModified.
		audio.commit();
		// Times one minute apart that grow with the index; the default song order, 1999 Lima (11),
		// Kilo (10), Juliet (9), matches newest first by these times.
		file.setLastModified(1500000000000L + n * 60000L);
		return file;
	}

	/** Signs the group in, shares the folder with POST /folders/set and waits until the scan has found the songs. */
	private static void share(String guid, File folder, int songs) throws Exception {
		share(guid, folder);
		// Polls every 100 ms, up to 100 times (about ten seconds), while the scan is still
		// building or fewer than songs are listed; maxItems=1 keeps each poll small, since only
		// totalCount is read. After the last try it returns without failing, so a slow scan shows
		// up as failed assertions in the tests.
		for (int i = 0; i < 100 && (get(guid, "/meta").getBoolean("IsOnBuilding")
				|| get(guid, "/media/music/songs?maxItems=1").getInt("totalCount") < songs); i++)
			Thread.sleep(100);
	}

	@Test
	public void scanReadsTheTagsAndEnds() throws Exception {
		// share() has already waited for the scan, so the building flag must be off by now.
		assertFalse(get(GUID, "/meta").getBoolean("IsOnBuilding"));
		// jumpIndex=K on the A to Z order lands on the first title starting with K, which is Kilo.
		JSONObject kilo = get(GUID, "/media/music/songs?sort=ATOZ&maxItems=1&jumpIndex=K").getJSONArray("songs").getJSONObject(0);
		assertEquals("Kilo", kilo.getString("songTitle"));
		// Every value here comes from song() and SONGS: index 10 gives year 2010, track 11 and
		// track10.wav.
		assertEquals("Cleo Third Street Jazz 2010 11 track10.wav audio/wav", kilo.getString("artist") + " "
				+ kilo.getString("albumTitle") + " " + kilo.getString("genre") + " " + kilo.getInt("year") + " "
				+ kilo.getInt("trackNo") + " " + kilo.getString("fileName") + " " + kilo.getString("mimeType"));
		assertEquals(2750, kilo.getLong("playingTime"));
		assertEquals(1, kilo.getJSONArray("peerIds").length());
		// The detail call takes the id from the list and names its fields title, artist and album
		// instead of songTitle and albumTitle.
		JSONObject detail = get(GUID, "/media/music/songs/" + kilo.getString("id"));
		assertEquals("Kilo Cleo Third Street", detail.getString("title") + " " + detail.getString("artist") + " "
				+ detail.getString("album"));
		// An unknown id answers an empty JSON object rather than an error status.
		assertEquals(0, get(GUID, "/media/music/songs/unknown").length());
	}

	@Test
	public void songsPageBothWaysSortAndSearch() throws Exception {
		// A to Z puts the digit title 1999 Lima first and places echo between Delta and Foxtrot,
		// so the order ignores case.
		JSONObject first = get(GUID, "/media/music/songs?sort=ATOZ&maxItems=5");
		assertEquals("[1999 Lima, Alpha, Bravo, Charlie, Delta]", names(first, "songs", "songTitle"));
		// The first page of five out of twelve expects the flags true,false, and the middle page
		// below expects false,false.
		assertEquals("true,false 12", flags(first) + " " + first.getInt("totalCount"));
		String delta = id(first, "songs", 4);
		// Giving the last id of a page as id returns the five songs after it; Delta itself is not
		// repeated.
		JSONObject next = get(GUID, "/media/music/songs?sort=ATOZ&maxItems=5&id=" + delta);
		assertEquals("[echo, Foxtrot, Golf, Hotel, India]", names(next, "songs", "songTitle"));
		assertEquals("false,false", flags(next));
		// A negative maxItems pages backwards: -3 from Delta gives the three songs before it,
		// Alpha to Charlie, again without Delta.
		JSONObject back = get(GUID, "/media/music/songs?sort=ATOZ&maxItems=-3&id=" + delta);
		assertEquals("[Alpha, Bravo, Charlie] false,false", names(back, "songs", "songTitle") + " " + flags(back));
		JSONObject jump = get(GUID, "/media/music/songs?sort=ZTOA&maxItems=5&jumpIndex=j");
		assertEquals("[Juliet, Kilo] false,true", names(jump, "songs", "songTitle") + " " + flags(jump));
		// Without sort the songs come newest first by the modification times song() set: indexes
		// 11, 10 and 9.
		assertEquals("[1999 Lima, Kilo, Juliet]", names(get(GUID, "/media/music/songs?maxItems=3"), "songs", "songTitle"));
		// search matches anywhere in the title and ignores case: LI hits 1999 Lima, Charlie and
		// Juliet, and totalCount counts only these three.
		JSONObject found = get(GUID, "/media/music/songs?sort=ATOZ&maxItems=5&search=LI");
		assertEquals("[1999 Lima, Charlie, Juliet] 3", names(found, "songs", "songTitle") + " " + found.getInt("totalCount"));
		// searchAll=ben narrows the list to Ben's songs (echo, Foxtrot, Golf, Hotel); of these
		// only Foxtrot and Hotel contain t, listed Z to A. Delta and Juliet also contain t but are
		// left out.
		assertEquals("[Hotel, Foxtrot]", names(get(GUID, "/media/music/songs?sort=ZTOA&maxItems=5&search=t&searchAll=ben"),
				"songs", "songTitle"));
		// maxItems 0 and 500 are refused with their own codes, and so is the unknown sort NEWEST.
		assertError(400, "-604320", call("GET", "/media/music/songs?maxItems=0", null, "GUID", GUID));
		assertError(400, "-604321", call("GET", "/media/music/songs?maxItems=500", null, "GUID", GUID));
		assertError(400, "-604322", call("GET", "/media/music/songs?maxItems=5&sort=NEWEST", null, "GUID", GUID));
	}

	@Test
	public void albumsAndTheirSongs() throws Exception {
		// Albums come by title: First Light, Second Wave, Third Street, each with one artist and
		// four songs.
		JSONObject first = get(GUID, "/media/music/albums?maxItems=2");
		assertEquals("[First Light, Second Wave] [Anna, Ben] [4, 4]", names(first, "albums", "title") + " "
				+ names(first, "albums", "artist") + " " + names(first, "albums", "numOfSongs"));
		// totalCount counts the three albums and totalSongCount the twelve songs in them.
		assertEquals("true,false 3 12", flags(first) + " " + first.getInt("totalCount") + " " + first.getInt("totalSongCount"));
		String wave = id(first, "albums", 1);
		// Paging after Second Wave leaves only Third Street.
		assertEquals("[Third Street]", names(get(GUID, "/media/music/albums?maxItems=2&id=" + wave), "albums", "title"));
		assertEquals("[Second Wave]", names(get(GUID, "/media/music/albums?maxItems=2&search=WAVE"), "albums", "title"));
		// Second Wave holds echo, Foxtrot, Golf and Hotel (indexes 4 to 7); three per page leaves
		// Hotel for the next page.
		JSONObject songs = get(GUID, "/media/music/albums/" + wave + "/songs?maxItems=3");
		assertEquals("[echo, Foxtrot, Golf] true,false 4", names(songs, "songs", "songTitle") + " " + flags(songs) + " "
				+ songs.getInt("totalCount"));
		JSONObject rest = get(GUID, "/media/music/albums/" + wave + "/songs?maxItems=3&id=" + id(songs, "songs", 2));
		assertEquals("[Hotel] false,true", names(rest, "songs", "songTitle") + " " + flags(rest));
		// An unknown album id answers an empty object, not an error.
		assertEquals(0, get(GUID, "/media/music/albums/unknown/songs?maxItems=3").length());
		// maxItems 301 is refused for albums, and maxItems 0 for an album's songs.
		assertError(400, "-604341", call("GET", "/media/music/albums?maxItems=301", null, "GUID", GUID));
		assertError(400, "-604350", call("GET", "/media/music/albums/" + wave + "/songs?maxItems=0", null, "GUID", GUID));
	}

	@Test
	public void artistsAndTheirSongs() throws Exception {
		JSONObject first = get(GUID, "/media/music/artists?maxItems=2");
		// Each artist has four songs on one album; totalCount counts the three artists.
		assertEquals("[Anna, Ben] [4, 4] [1, 1] true,false 3", names(first, "artists", "name") + " "
				+ names(first, "artists", "numOfSongs") + " " + names(first, "artists", "numOfAlbums") + " "
				+ flags(first) + " " + first.getInt("totalCount"));
		// After Ben only Cleo remains, so that page expects false,true.
		JSONObject last = get(GUID, "/media/music/artists?maxItems=2&id=" + id(first, "artists", 1));
		assertEquals("[Cleo] false,true", names(last, "artists", "name") + " " + flags(last));
		// search=cl matches only Cleo, and totalSongCount then counts just her four songs; the
		// same request is sent twice to read both values.
		assertEquals("[Cleo] 4", names(get(GUID, "/media/music/artists?maxItems=2&search=cl"), "artists", "name") + " "
				+ get(GUID, "/media/music/artists?maxItems=2&search=cl").getInt("totalSongCount"));
		// Cleo's songs Z to A, two per page: Kilo, then Juliet, with India and 1999 Lima left for
		// later pages.
		JSONObject songs = get(GUID, "/media/music/artists/" + id(last, "artists", 0) + "/songs?sort=ZTOA&maxItems=2");
		assertEquals("[Kilo, Juliet] true,false 4", names(songs, "songs", "songTitle") + " " + flags(songs) + " "
				+ songs.getInt("totalCount"));
		// A two-letter jumpIndex is refused, and so is a backward maxItems of -301.
		assertError(400, "-604363", call("GET", "/media/music/artists?maxItems=2&jumpIndex=AB", null, "GUID", GUID));
		assertError(400, "-604371", call("GET", "/media/music/artists/x/songs?maxItems=-301", null, "GUID", GUID));
	}

	@Test
	public void genresAndTheirSongs() throws Exception {
		// Genres come by name: Jazz (4), Pop (3: Foxtrot, Golf, Hotel) and Rock (5: Alpha to
		// echo), so Ben's album is split across two genres.
		JSONObject first = get(GUID, "/media/music/genres?maxItems=2");
		assertEquals("[Jazz, Pop] [4, 3] true,false 3 12", names(first, "genres", "name") + " "
				+ names(first, "genres", "numOfSongs") + " " + flags(first) + " " + first.getInt("totalCount") + " "
				+ first.getInt("totalSongCount"));
		JSONObject last = get(GUID, "/media/music/genres?maxItems=2&id=" + id(first, "genres", 1));
		assertEquals("[Rock] false,true", names(last, "genres", "name") + " " + flags(last));
		// search=o matches Pop and Rock, whose songs add up to 3 + 5 = 8.
		JSONObject found = get(GUID, "/media/music/genres?maxItems=5&search=o");
		assertEquals("[Pop, Rock] 8", names(found, "genres", "name") + " " + found.getInt("totalSongCount"));
		// Pages back by two within Rock from Delta, whose id is found with jumpIndex=D: Bravo and
		// Charlie come before it, Delta is left out, and totalCount is Rock's five songs.
		JSONObject songs = get(GUID, "/media/music/genres/" + id(last, "genres", 0) + "/songs?maxItems=-2&id="
				+ id(get(GUID, "/media/music/songs?sort=ATOZ&maxItems=1&jumpIndex=D"), "songs", 0));
		assertEquals("[Bravo, Charlie] false,false 5", names(songs, "songs", "songTitle") + " " + flags(songs) + " "
				+ songs.getInt("totalCount"));
		assertError(400, "-604380", call("GET", "/media/music/genres?maxItems=0", null, "GUID", GUID));
	}

	@Test
	public void foldersAndTheirSongs() throws Exception {
		// The folders are jazz and rock, jazz first; totalSongCount counts all twelve songs.
		JSONObject first = get(GUID, "/media/music/folders?maxItems=1");
		assertEquals("[jazz] true,false 2 12", names(first, "folders", "name") + " " + flags(first) + " "
				+ first.getInt("totalCount") + " " + first.getInt("totalSongCount"));
		// A folder's path is its full path on disk, as File builds it.
		assertEquals(new File(libraries, GUID + "/jazz").getPath(), first.getJSONArray("folders").getJSONObject(0).getString("path"));
		assertEquals("[rock]", names(get(GUID, "/media/music/folders?maxItems=1&id=" + id(first, "folders", 0)), "folders", "name"));
		assertEquals("[rock] 6", names(get(GUID, "/media/music/folders?maxItems=5&search=ROC"), "folders", "name") + " "
				+ get(GUID, "/media/music/folders?maxItems=5&search=ROC").getInt("totalSongCount"));
		// Jazz holds indexes 6 to 11; without a sort they come as 1999 Lima, Golf, Hotel, India,
		// then Juliet and Kilo, which is by title and not newest first like the plain song list.
		String jazz = "/media/music/folders/" + id(first, "folders", 0) + "/songs?maxItems=4";
		JSONObject songs = get(GUID, jazz);
		assertEquals("[1999 Lima, Golf, Hotel, India] true,false 6", names(songs, "songs", "songTitle") + " "
				+ flags(songs) + " " + songs.getInt("totalCount"));
		assertEquals("[Juliet, Kilo]", names(get(GUID, jazz + "&id=" + id(songs, "songs", 3)), "songs", "songTitle"));
		// Folder views give the same codes as the song list for maxItems 0 and an unknown sort.
		assertError(400, "-604320", call("GET", "/media/music/folders?maxItems=0", null, "GUID", GUID));
		assertError(400, "-604322", call("GET", jazz + "&sort=BIGGEST", null, "GUID", GUID));
	}

	/** The sorted titles of the itemList of a selection. */
	private static String itemList(String selection) throws Exception {
		// The selection is sent as the value of items; the 200 check uses the response body as its
		// failure message.
		Answer answer = call("POST", "/media/music/songs/itemList", "{\"items\":" + selection + "}", "GUID", GUID);
		assertEquals(answer.body, 200, answer.status);
		List<String> titles = new ArrayList<String>();
		for (Object item : answer.json().getJSONArray("itemList"))
			titles.add(((JSONObject) item).getString("title"));
		// Collections.sort uses plain String order, where capitals come before small letters, so
		// echo sorts after every other title and the expected lists end with it.
		Collections.sort(titles);
		return titles.toString();
	}

	@Test
	public void itemListSelectsByGroupAndSong() throws Exception {
		JSONObject albums = get(GUID, "/media/music/albums?maxItems=3");
		String echo = id(get(GUID, "/media/music/songs?sort=ATOZ&maxItems=1&jumpIndex=E"), "songs", 0);
		// ALBUM view: depth1 includes First Light whole, and depth2 adds only echo from Second
		// Wave, giving Anna's four songs plus echo.
		assertEquals("[Alpha, Bravo, Charlie, Delta, echo]", itemList("{\"view\":\"ALBUM\",\"depth1\":{\"status\":\"INCLUDE\",\"items\":[\""
				+ id(albums, "albums", 0) + "\"]},\"depth2\":[{\"id\":\"" + id(albums, "albums", 1)
				+ "\",\"status\":\"INCLUDE\",\"items\":[\"" + echo + "\"]}]}"));
		// ARTIST view: depth1 includes no artist, and depth2 takes Ben with echo excluded, leaving
		// Foxtrot, Golf and Hotel.
		assertEquals("[Foxtrot, Golf, Hotel]", itemList("{\"view\":\"ARTIST\",\"depth1\":{\"status\":\"INCLUDE\",\"items\":[]},"
				+ "\"depth2\":[{\"id\":\"" + id(get(GUID, "/media/music/artists?maxItems=2&search=ben"), "artists", 0)
				+ "\",\"status\":\"EXCLUDE\",\"items\":[\"" + echo + "\"]}]}"));
		// SONG view excluding echo keeps the other eleven; only the number of titles is checked.
		assertEquals(11, itemList("{\"view\":\"SONG\",\"depth1\":{\"status\":\"EXCLUDE\",\"items\":[\"" + echo + "\"]}}").split(",").length);
		// FOLDER view including rock gives its six songs, indexes 0 to 5.
		assertEquals("[Alpha, Bravo, Charlie, Delta, Foxtrot, echo]", itemList("{\"view\":\"FOLDER\",\"depth1\":{\"status\":\"INCLUDE\",\"items\":[\""
				+ id(get(GUID, "/media/music/folders?maxItems=1&search=rock"), "folders", 0) + "\"]}}"));
		JSONObject item = call("POST", "/media/music/songs/itemList", "{\"items\":{\"view\":\"SONG\",\"depth1\":{\"status\":"
				+ "\"INCLUDE\",\"items\":[\"" + echo + "\"]}}}", "GUID", GUID).json().getJSONArray("itemList").getJSONObject(0);
		// Each item carries a content URL under /contents/file/.
		assertTrue(item.getString("contentUrl").startsWith("/contents/file/"));
		// IMAGE is not a music view, and the song item list refuses it.
		assertError(400, "-608380", call("POST", "/media/music/songs/itemList",
				"{\"items\":{\"view\":\"IMAGE\",\"depth1\":{\"status\":\"INCLUDE\",\"items\":[]}}}", "GUID", GUID));
	}

	@Test
	public void deleteRemovesFilesFromDiskAndLibrary() throws Exception {
		// Deletion runs on its own group and folder, so GUID's twelve songs stay intact for the
		// other tests.
		File folder = new File(libraries, "musicdel01");
		// Only Alpha and Bravo, indexes 0 and 1, with the same tags as in GUID.
		File alpha = song(folder, 0, SONGS[0]);
		song(folder, 1, SONGS[1]);
		share("musicdel01", folder, 2);
		JSONObject before = get("musicdel01", "/media/music/songs?sort=ATOZ&maxItems=5");
		String selection = "{\"view\":\"SONG\",\"depth1\":{\"status\":\"INCLUDE\",\"items\":[\"" + id(before, "songs", 0) + "\"]}}";
		// The delete body is the selection itself, not wrapped in items as it is for itemList.
		Answer deleted = call("POST", "/media/music/songs/delete", selection, "GUID", "musicdel01");
		assertEquals("OK", deleted.json().getString("result"));
		// The file is gone from disk as well as from the library.
		assertFalse(alpha.exists());
		JSONObject after = get("musicdel01", "/media/music/songs?sort=ATOZ&maxItems=5");
		assertEquals("[Bravo] 1", names(after, "songs", "songTitle") + " " + after.getInt("totalCount"));
		assertTrue(after.getLong("musicRevision") > before.getLong("musicRevision"));
		// Repeating the selection after the song is gone answers 406 with its own code, while
		// status ALL is refused with 400.
		assertError(406, "-704331", call("POST", "/media/music/songs/delete", selection, "GUID", "musicdel01"));
		assertError(400, "-604333", call("POST", "/media/music/songs/delete", selection.replace("INCLUDE", "ALL"), "GUID", "musicdel01"));
	}

	@Test
	public void sharedFolderThatIsGoneAnswers704351() throws Exception {
		File folder = new File(libraries, "musicgone1");
		song(folder, 0, SONGS[0]);
		share("musicgone1", folder, 1);
		// The shared folder is removed after the scan, and the next song list answers with the
		// error code below.
		FileUtils.deleteDirectory(folder);
		assertError(400, "-704351", call("GET", "/media/music/songs?maxItems=5", null, "GUID", "musicgone1"));
	}

	@Test
	public void deviceListDropsTheEntriesOfDevicesItNoLongerNames() throws Exception {
		File folder = new File(libraries, "musicdev01");
		song(folder, 0, SONGS[0]);
		share("musicdev01", folder, 1);
		String path = "/media/music/songs?maxItems=5";
		// A device list naming peer-musicdev01 keeps the group's single song listed.
		assertEquals(200, call("POST", "/deviceList", "{\"deviceList\":[{\"peerId\":\"peer-musicdev01\"}]}", "GUID", "musicdev01").status);
		assertEquals(1, get("musicdev01", path).getInt("totalCount"));
		// Under the group short, an empty device list is refused.
		assertEquals(400, call("POST", "/deviceList", "{\"deviceList\":[]}", "GUID", "short").status);
		// A list that names only another peer drops the song from the count.
		assertEquals(200, call("POST", "/deviceList", "{\"deviceList\":[{\"peerId\":\"peer-other\"}]}", "GUID", "musicdev01").status);
		assertEquals(0, get("musicdev01", path).getInt("totalCount"));
	}
}
