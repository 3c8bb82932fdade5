package link.util.system;

import java.util.HashSet;

/**
 * The MAC address that identifies this PC, and the one that the push wake-up service was given.
 */
public class MacAddressManager {

	/** Whether the MAC address given by POST /deviceId is used while the wake-up client is not active. */
	public static boolean sppEnabled = false;

	private static String sppMacAddress;

	public static String getSppMacAddress() {
		return sppMacAddress;
	}

	public static void setSppMacAddress(String mac) {
		sppMacAddress = mac;
	}

	/** The chosen MAC address in lowercase, "" when this PC has none. */
	public static String getMacAddress() {
		throw new UnsupportedOperationException("Device state");
	}

	public static void setMacAddress(String mac) {
		throw new UnsupportedOperationException("Device state");
	}

	public static void clearMacAddress() {
		throw new UnsupportedOperationException("Device state");
	}

	/** The MAC addresses of all network cards of this PC, in lowercase. */
	public static HashSet<String> getMacAddressSet() {
		throw new UnsupportedOperationException("Device state");
	}
}
