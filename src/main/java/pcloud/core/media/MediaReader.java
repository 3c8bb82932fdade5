package pcloud.core.media;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;
import java.util.logging.Level;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import link.util.system.MimeTypes;
import link.util.system.PlayerSettings;
import pcloud.data.ExifUtil;

/**
 * Reads a media file into a library item: the tags of music files (jaudiotagger), the EXIF of images
 * and the size and length of videos (metadata-extractor); what they do not give comes from the file
 * name and dates.
 */
public class MediaReader {

	private static Logger logger = LoggerFactory.getLogger(MediaReader.class);

	/** The logger of jaudiotagger, kept so that it stays quiet. */
	private static final java.util.logging.Logger TAG_LOGGER = java.util.logging.Logger.getLogger("org.jaudiotagger");

	static {
		TAG_LOGGER.setLevel(Level.OFF);
	}

	/** The item of a media file of this PC, or null when the file is no media of the library. */
	public static MediaItem read(File file) {
		String fileName = file.getName();
		String mimeType = MimeTypes.mimeTypeOf(fileName);
		if (mimeType.equals(MimeTypes.UNKNOWN) || !file.isFile()) {
			return null;
		}
		MediaItem item = new MediaItem();
		String path = file.getAbsolutePath();
		item.id = DigestUtils.md5Hex(path);
		item.contentId = item.id;
		item.path = path;
		item.alternatePath = path;
		item.uri = "contents/file/" + Base64.encodeBase64URLSafeString(path.getBytes(StandardCharsets.UTF_8));
		item.fileName = fileName;
		item.name = fileName;
		item.title = FilenameUtils.getBaseName(fileName);
		item.mimeType = mimeType;
		item.mediaType = mimeType.startsWith("audio/") ? MediaType.MUSIC : mimeType.startsWith("image/")
				? MediaType.IMAGE : mimeType.startsWith("video/") ? MediaType.VIDEO : MediaType.DOCUMENT;
		item.size = file.length();
		item.modifiedDate = file.lastModified();
		item.recordedDate = item.modifiedDate;
		try {
			item.createdDate = Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis();
			if (item.mediaType == MediaType.MUSIC) {
				readTags(file, item);
			} else if (item.mediaType != MediaType.DOCUMENT) {
				readMetadata(file, item);
			}
		} catch (Exception e) {
			logger.info("no metadata read from " + path + ": " + e);
		}
		if (item.mediaType == MediaType.MUSIC) {
			item.album = or(item.album, "Unknown");
			item.artist = or(item.artist, "Unknown");
			item.genre = or(item.genre, "Unknown");
			item.albumId = MediaEntry.groupId(MediaType.ALBUM, item.album);
		}
		if (item.mediaType == MediaType.IMAGE || item.mediaType == MediaType.VIDEO) {
			item.thumbnail = "media/thumbnail/" + item.id;
		}
		item.resolution = item.width > 0 ? item.width + "x" + item.height : "";
		item.indexLetter = MediaEntry.indexLetterOf(item.title);
		return item;
	}

	private static void readTags(File file, MediaItem item) throws Exception {
		AudioFile audio = AudioFileIO.read(file);
		item.duration = Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000);
		org.jaudiotagger.tag.Tag tag = audio.getTag();
		if (tag == null) {
			return;
		}
		item.thumbnail = tag.getFirstArtwork() == null ? null : "media/thumbnail/" + item.id;
		item.title = or(tag.getFirst(FieldKey.TITLE), item.title);
		item.artist = tag.getFirst(FieldKey.ARTIST);
		item.album = tag.getFirst(FieldKey.ALBUM);
		item.genre = tag.getFirst(FieldKey.GENRE);
		item.composer = tag.getFirst(FieldKey.COMPOSER);
		item.year = leadingNumber(tag.getFirst(FieldKey.YEAR));
		item.trackNo = leadingNumber(tag.getFirst(FieldKey.TRACK));
	}

	/** Width, height, orientation and date taken of images; width, height and length of videos. */
	private static void readMetadata(File file, MediaItem item) throws Exception {
		Metadata metadata = ImageMetadataReader.readMetadata(file);
		for (Directory directory : metadata.getDirectories()) {
			for (Tag tag : directory.getTags()) {
				String name = tag.getTagName();
				if (item.width == 0 && (name.equals("Image Width") || name.equals("Width"))) {
					item.width = directory.getInt(tag.getTagType());
				} else if (item.height == 0 && (name.equals("Image Height") || name.equals("Height"))) {
					item.height = directory.getInt(tag.getTagType());
				} else if (item.duration == 0 && name.equals("Duration in Seconds")) {
					item.duration = Math.round(directory.getDouble(tag.getTagType()) * 1000);
				}
			}
		}
		item.orientation = ExifUtil.readOrientation(file);
		ExifSubIFDDirectory exif = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
		Date taken = exif == null ? null : exif.getDateOriginal();
		if (taken != null) {
			item.recordedDate = taken.getTime();
		}
	}

	/**
	 * The bytes of the thumbnail of an item of this PC: an image's own, a song's embedded cover, or one frame of a
	 * video, made with ffmpeg once and kept in the cache folder.
	 */
	public static byte[] readThumbnail(MediaItem item) throws Exception {
		File file = new File(item.path);
		if (item.mediaType == MediaType.MUSIC) {
			return AudioFileIO.read(file).getTag().getFirstArtwork().getBinaryData();
		}
		if (item.mediaType == MediaType.VIDEO) {
			file = new File(PlayerSettings.cacheDir, "frame_" + item.id + "_" + item.modifiedDate + ".jpg");
			synchronized (MediaReader.class) {
				if (!file.isFile()) {
					new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-ss", String.valueOf(item.duration / 10000.0),
							"-i", item.path, "-frames:v", "1", file.getPath()).inheritIO().start().waitFor();
				}
			}
		}
		return Files.readAllBytes(file.toPath());
	}

	private static String or(String value, String fallback) {
		return value == null || value.trim().isEmpty() ? fallback : value.trim();
	}

	/** The number that a tag such as "3/12" or "2001-05-02" starts with; 0 when none. */
	private static int leadingNumber(String value) {
		int end = 0;
		while (value != null && end < value.length() && Character.isDigit(value.charAt(end))) {
			end++;
		}
		return end == 0 || end > 9 ? 0 : Integer.parseInt(value.substring(0, end));
	}
}
