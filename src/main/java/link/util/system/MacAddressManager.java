package link.util.system;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The MAC address that identifies this PC, and the one that the push wake-up service was given.
 * Addresses are written in lowercase hex pairs joined by colons.
 */
public class MacAddressManager {
	private static Logger logger = LoggerFactory.getLogger(MacAddressManager.class);

	/** Whether the MAC address given by POST /deviceId is used while the wake-up client is not active. */
	public static boolean sppEnabled = false;

	private static String sppMacAddress;

	/** The chosen address, null until one is chosen from the network cards. */
	private static String macAddress;

	public static String getSppMacAddress() {
		return sppMacAddress;
	}

	public static void setSppMacAddress(String mac) {
		sppMacAddress = mac;
	}

	/** The chosen MAC address in lowercase, "" when this PC has none. */
	public static synchronized String getMacAddress() {
		if (macAddress == null) {
			List<String> up = macs(true);
			List<String> all = macs(false);
			macAddress = !up.isEmpty() ? up.get(0) : !all.isEmpty() ? all.get(0) : "";
		}
		return macAddress;
	}

	public static synchronized void setMacAddress(String mac) {
		macAddress = mac == null ? null : mac.toLowerCase();
	}

	public static synchronized void clearMacAddress() {
		macAddress = null;
	}

	/** The MAC addresses of all network cards of this PC, in lowercase. */
	public static HashSet<String> getMacAddressSet() {
		return new HashSet<String>(macs(false));
	}

	/** The addresses of the network cards other than the loopback, of those that are up when upOnly. */
	private static List<String> macs(boolean upOnly) {
		List<String> macs = new ArrayList<String>();
		try {
			for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] address = nic.getHardwareAddress();
				if (nic.isLoopback() || address == null || address.length == 0 || (upOnly && !nic.isUp())) {
					continue;
				}
				StringBuilder mac = new StringBuilder();
				boolean zero = true;
				for (byte b : address) {
					mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02x", b));
					zero &= b == 0;
				}
				if (!zero) {
					macs.add(mac.toString());
				}
			}
		} catch (SocketException e) {
			logger.error("cannot list the network cards: " + e.getMessage());
		}
		return macs;
	}
}
