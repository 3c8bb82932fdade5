package pcloud.core.device;

import org.json.JSONObject;

/**
 * What this PC tells about itself: its device info, its capabilities and its name.
 */
public class DeviceInfoManager {

	public static JSONObject getDeviceInfo(String groupId) {
		throw new UnsupportedOperationException("Device state");
	}

	public static JSONObject getCapabilities() {
		throw new UnsupportedOperationException("Device state");
	}

	public static String getDeviceName() {
		throw new UnsupportedOperationException("Device state");
	}
}
