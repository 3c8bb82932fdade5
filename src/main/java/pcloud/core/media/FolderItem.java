package pcloud.core.media;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * A folder of the media library with the items inside it.
 */
public class FolderItem extends MediaEntry {

	private String name;
	private int numOfImages;
	private int numOfVideos;
	private int docCount;
	private List<String> thumbnailUris = new ArrayList<String>();

	public String getName() {
		return name;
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

	/**
	 * One page of the items of this folder, paged as MediaDatabase.getItems. The last three arguments
	 * are false, null and false at every call site.
	 */
	public List<MediaItem> query(String sortOrder, boolean descending, String id, String jumpIndex, int maxItems,
			boolean filtered, String filter, boolean option) {
		throw new UnsupportedOperationException("Media library");
	}

	/** The number of items of this folder; the arguments are false and null at every call site. */
	public int countItems(boolean filtered, String filter) {
		throw new UnsupportedOperationException("Media library");
	}
}
