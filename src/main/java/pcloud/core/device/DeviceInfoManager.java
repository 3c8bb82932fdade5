package pcloud.core.device;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONObject;

import link.util.system.MacAddressManager;
import pcloud.core.client.AllSharePlayClient;
import sconnect.system.OS;

/**
 * What this PC tells about itself: its device info, its capabilities and its name.
 */
public class DeviceInfoManager {

	/** This PC as the group sees it: name, peer id, MAC address, OS and settings. */
	public static JSONObject getDeviceInfo(String groupId) {
		JSONObject info = new JSONObject();
		info.put("name", getDeviceName());
		info.put("peerId", AllSharePlayClient.getLocalPeerId());
		info.put("macAddress", MacAddressManager.getMacAddress());
		info.put("os", OS.getType().name());
		info.put("osVersion", System.getProperty("os.version"));
		info.put("pcType", AllSharePlayClient.getPcType());
		info.put("powerSave", AllSharePlayClient.getPowerSaveMode());
		info.put("folderTraversalMode", AllSharePlayClient.getFolderTraversalMode(groupId));
		return info;
	}

	/** What this service offers: its media libraries, its file browser, downloads and local play. */
	public static JSONObject getCapabilities() {
		JSONObject capabilities = new JSONObject();
		capabilities.put("media", new JSONArray().put("music").put("photo").put("video").put("document"));
		capabilities.put("files", true);
		capabilities.put("download", true);
		capabilities.put("localPlay", true);
		return capabilities;
	}

	/** The host name of this PC. */
	public static String getDeviceName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			String name = System.getenv(OS.getType() == OS.OSType.Windows ? "COMPUTERNAME" : "HOSTNAME");
			return name == null ? "" : name;
		}
	}
}
