package query;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.common.ClipType;
import pcloud.core.client.AllSharePlayClient;
import pcloud.core.peer.PeerChecker;
import pcloud.core.store.TokenManager;
import pcloud.db.MediaDatabase;

/**
 * The query rules of the media and file lists (parameters, sort orders) and what is told from a file
 * or device name.
 */
public class ClipQuery {

	private static Logger logger = LoggerFactory.getLogger(ClipQuery.class);

	/** The sort values of the lists. */
	private static final List<String> SORTS = Arrays.asList("RECENT", "OLD", "FILE_TYPE", "FILE_TYPE_DESC", "ATOZ",
			"ZTOA", "ASC_SIZE", "DESC_SIZE");
	/** The sort values that list from the last to the first. */
	private static final List<String> DESCENDING_SORTS = Arrays.asList("RECENT", "FILE_TYPE_DESC", "ZTOA",
			"DESC_SIZE");

	/** The first error code of each list; the next codes follow it in the last hex digit. */
	private static final Map<String, String> ERROR_CODES = new HashMap<String, String>();

	static {
		String[] codes = { "songs -604320", "albums -604340", "artists -604360", "genres -604380",
				"images -6043A0", "clips -6043C0", "document -604410" };
		for (String code : codes) {
			ERROR_CODES.put(code.split(" ")[0], code.split(" ")[1]);
		}
	}

	/**
	 * Checks the query values of a list ("songs", "albums", "images", ...): "OK" or an error code, the
	 * list's first code for a missing maxItems, +1 for a maxItems beyond 300 either way, +2 for an
	 * unknown sort, +3 for a jumpIndex that is not one letter or '#'.
	 */
	public static String validateParams(String category, int maxItems, String sort, String jumpIndex, String search,
			String searchAll) {
		int error = maxItems == 0 ? 0 : Math.abs(maxItems) > 300 ? 1 : sort != null && !isValidSort(category, sort) ? 2
				: jumpIndex != null && !jumpIndex.isEmpty() && !jumpIndex.matches("\\p{L}|#") ? 3 : -1;
		if (error < 0) {
			return "OK";
		}
		String first = ERROR_CODES.get(category);
		return first.substring(0, first.length() - 1) + Integer.toHexString(error).toUpperCase();
	}

	/**
	 * The library's sort criterion of a sort value (see MediaDatabase.page): date, size, type, title;
	 * folderList selects the folder sort columns, name for title and type.
	 */
	public static String getSortOrder(String sort, boolean folderList) {
		String value = sort == null ? "" : sort.toUpperCase();
		return value.equals("RECENT") || value.equals("OLD") ? "date"
				: value.endsWith("_SIZE") ? "size"
				: folderList ? "name" : value.startsWith("FILE_TYPE") ? "type" : "title";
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

	/** The image format of a file, from its name: DEFAULT for a name that names none. */
	public static ClipType clipTypeOf(String fileName) {
		String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toUpperCase();
		for (ClipType type : ClipType.values()) {
			if (type.name().equals(extension.equals("JPG") ? "JPEG" : extension)) {
				return type;
			}
		}
		return ClipType.DEFAULT;
	}

	/** Whether a device id names a cloud source: one that no device list of the groups names. */
	public static boolean isCloudSource(String peerId) {
		return !MediaDatabase.isListedDevice(peerId);
	}

	/** Whether a device id names a remote source: a peer that this PC does not reach directly. */
	public static boolean isRemoteSource(String peerId) {
		return !PeerChecker.isDirectPeer(peerId);
	}

	/** Whether the device is another peer that presence lists for the group of the connection. */
	public static boolean isCloudDevice(String deviceType) {
		return AllSharePlayClient.getPeerNames(AllSharePlayClient.getRemoteGroupId()).containsKey(deviceType);
	}

	/** Whether the device is one that a device list posted to POST /deviceList names. */
	public static boolean isSharedDevice(String deviceType) {
		return MediaDatabase.isListedDevice(deviceType);
	}

	/** Whether a device signs in with the osp2 auth type: an account of this PC with its peer id has authType 0 or 2. */
	public static boolean isOspDevice(String deviceId) {
		try {
			for (String guid : TokenManager.getInstance().getAccountIds()) {
				JSONObject account = TokenManager.getInstance().getAccount(guid);
				if (deviceId.equals(account.optString("peerId"))) {
					int type = account.optInt("authType", 1);
					return type == 0 || type == 2;
				}
			}
		} catch (IOException e) {
			logger.error("cannot read the accounts: " + e.getMessage());
		}
		return false;
	}

	/** A free path beside filePath, for a file that must not overwrite another: "name (n).ext". */
	public static String renamedPath(String filePath) {
		String base = FilenameUtils.removeExtension(filePath);
		String extension = FilenameUtils.getExtension(filePath);
		for (int n = 1;; n++) {
			String path = base + " (" + n + ")" + (extension.isEmpty() ? "" : "." + extension);
			if (!new File(path).exists()) {
				return path;
			}
		}
	}

	/** The name that a transfer from the sender device is shown under: the name presence lists it with, else its id. */
	public static String targetNameOf(String senderDeviceName) {
		String name = AllSharePlayClient.getPeerNames(AllSharePlayClient.getRemoteGroupId()).get(senderDeviceName);
		return name == null ? senderDeviceName : name;
	}

	/** Runs the installer at target, with the silent flag /S when asked, and waits for it. */
	public static void switchMode(String target, boolean enabled) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>(Arrays.asList(target));
		if (enabled) {
			command.add("/S");
		}
		logger.info("run installer " + command);
		int exit = new ProcessBuilder(command).inheritIO().start().waitFor();
		logger.info("installer " + target + " ended with " + exit);
	}
}
