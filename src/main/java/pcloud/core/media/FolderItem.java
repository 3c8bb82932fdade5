package pcloud.core.media;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import pcloud.db.MediaDatabase;

/**
 * A folder of the media library with the items inside it.
 */
public class FolderItem extends MediaEntry {

	private int numOfImages;
	private int numOfVideos;
	private int docCount;
	private List<String> thumbnailUris = new ArrayList<String>();

	/** The folder at path with the library items right inside it. */
	public FolderItem(String id, String path, List<MediaItem> items) {
		super(id, new File(path).getName(), items);
		this.path = path;
		for (MediaItem item : items) {
			numOfImages += item.getMediaType() == MediaType.IMAGE ? 1 : 0;
			numOfVideos += item.getMediaType() == MediaType.VIDEO ? 1 : 0;
			docCount += item.getMediaType() == MediaType.DOCUMENT ? 1 : 0;
			if (item.getThumbnail() != null) {
				thumbnailUris.add(item.getThumbnail());
			}
		}
		try {
			BasicFileAttributes attributes = Files.readAttributes(new File(path).toPath(), BasicFileAttributes.class);
			createdDate = attributes.creationTime().toMillis();
			modifiedDate = attributes.lastModifiedTime().toMillis();
		} catch (IOException e) {
			// a folder that is gone keeps no dates
		}
	}

	public int getNumOfImages() {
		return numOfImages;
	}

	public int getNumOfVideos() {
		return numOfVideos;
	}

	public int getDocCount() {
		return docCount;
	}

	/** The thumbnail uris of the first items of the folder, at most max of them. */
	public JSONArray getThumbnailUris(int max) {
		return new JSONArray(thumbnailUris.subList(0, Math.min(Math.max(max, 0), thumbnailUris.size())));
	}


	/** One page of the images of this folder, as {@link #query}. */
	public List<MediaItem> getImages(String sortOrder, boolean descending, String id, String jumpIndex, int maxItems,
			boolean filtered, String filter, boolean option) {
		return MediaDatabase.page(members(MediaType.IMAGE), sortOrder, descending, id, jumpIndex, maxItems);
	}

	public int getImageCount(boolean filtered, String filter) {
		return numOfImages;
	}

	/** One page of the videos of this folder, as {@link #query}. */
	public List<MediaItem> getClips(String sortOrder, boolean descending, String id, String jumpIndex, int maxItems,
			boolean filtered, String filter, boolean option) {
		return MediaDatabase.page(members(MediaType.VIDEO), sortOrder, descending, id, jumpIndex, maxItems);
	}

	public int getClipCount(boolean filtered, String filter) {
		return numOfVideos;
	}

	/** One page of the documents of this folder, as {@link #query}. */
	public List<MediaItem> getDocs(String sortOrder, boolean descending, String id, String jumpIndex, int maxItems,
			boolean filtered, String filter, boolean option) {
		return MediaDatabase.page(members(MediaType.DOCUMENT), sortOrder, descending, id, jumpIndex, maxItems);
	}

	public int getDocTotal(boolean filtered, String filter) {
		return docCount;
	}
}
