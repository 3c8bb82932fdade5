package pcloud.core.peer;

import pcloud.db.MediaDatabase;

/**
 * Tells which peers this PC reaches directly, and finds the storage provider of a peer.
 */
public class PeerChecker {

	/**
	 * Whether this PC reaches the peer directly, without the relay: a peer that a device list posted
	 * to POST /deviceList names.
	 */
	public static boolean isDirectPeer(String peerId) {
		return MediaDatabase.isListedDevice(peerId);
	}

	/** The storage provider name of a peer. */
	public static String getPeerName(String peerId) {
		throw new UnsupportedOperationException("Download and action");
	}

	/** The checker of a storage provider, or null. */
	public static PeerChecker find(String providerName) {
		throw new UnsupportedOperationException("Download and action");
	}

	/** The peer id of a user at this storage provider. */
	public String resolvePeerId(String userId) {
		throw new UnsupportedOperationException("Download and action");
	}
}
