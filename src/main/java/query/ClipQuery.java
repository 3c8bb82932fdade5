package query;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import link.util.common.ClipType;

/**
 * The query rules of the media and file lists (parameters, sort orders) and what is told from a file
 * or device name.
 */
public class ClipQuery {

	/** The sort values of the lists. */
	private static final List<String> SORTS = Arrays.asList("RECENT", "OLD", "FILE_TYPE", "FILE_TYPE_DESC", "ATOZ",
			"ZTOA", "ASC_SIZE", "DESC_SIZE");
	/** The sort values that list from the last to the first. */
	private static final List<String> DESCENDING_SORTS = Arrays.asList("RECENT", "FILE_TYPE_DESC", "ZTOA",
			"DESC_SIZE");

	/** Checks the query values of a list ("songs", "albums", "images", ...): "OK" or an error code. */
	public static String validateParams(String category, int maxItems, String sort, String jumpIndex, String search,
			String searchAll) {
		throw new UnsupportedOperationException("Media library");
	}

	/** The library's sort criterion of a sort value; folderList selects the folder sort columns. */
	public static String getSortOrder(String sort, boolean folderList) {
		throw new UnsupportedOperationException("Media library");
	}

	public static boolean isDescending(String sort) {
		return sort != null && DESCENDING_SORTS.contains(sort.toUpperCase());
	}

	public static boolean isValidSort(String category, String sort) {
		return sort != null && SORTS.contains(sort.toUpperCase());
	}

	/** Whether a selection status is INCLUDE or EXCLUDE. */
	public static boolean isValidStatus(String category, String status) {
		return "INCLUDE".equalsIgnoreCase(status) || "EXCLUDE".equalsIgnoreCase(status);
	}

	/** The image format of a file, from its name. */
	public static ClipType clipTypeOf(String fileName) {
		throw new UnsupportedOperationException("Photos, videos and documents");
	}

	/** Whether a device id names a cloud source. */
	public static boolean isCloudSource(String peerId) {
		throw new UnsupportedOperationException("Photos, videos and documents");
	}

	/** Whether a device id names a remote source. */
	public static boolean isRemoteSource(String peerId) {
		throw new UnsupportedOperationException("Photos, videos and documents");
	}

	public static boolean isCloudDevice(String deviceType) {
		throw new UnsupportedOperationException("Download and action");
	}

	public static boolean isSharedDevice(String deviceType) {
		throw new UnsupportedOperationException("Download and action");
	}

	/** Whether a device signs in with the osp2 auth type. */
	public static boolean isOspDevice(String deviceId) {
		throw new UnsupportedOperationException("Download and action");
	}

	/** A free path beside filePath, for a file that must not overwrite another. */
	public static String renamedPath(String filePath) {
		throw new UnsupportedOperationException("Download and action");
	}

	/** The name that a transfer from the sender device is shown under. */
	public static String targetNameOf(String senderDeviceName) {
		throw new UnsupportedOperationException("Download and action");
	}

	/** Runs the installer at target, silently when asked, and waits for it. */
	public static void switchMode(String target, boolean enabled) throws IOException, InterruptedException {
		throw new UnsupportedOperationException("Device state");
	}
}
