package pcloud.core.peer;

import java.util.HashMap;
import java.util.Map;

import pcloud.core.client.AllSharePlayClient;
import pcloud.db.MediaDatabase;

/**
 * Tells which peers this PC reaches directly, and finds the storage provider of a peer. A storage provider
 * is a peer of the group that presence lists under the provider's name.
 */
public class PeerChecker {

	private final String providerName;

	private PeerChecker(String providerName) {
		this.providerName = providerName;
	}

	/**
	 * Whether this PC reaches the peer directly, without the relay: a peer that a device list posted
	 * to POST /deviceList names.
	 */
	public static boolean isDirectPeer(String peerId) {
		return MediaDatabase.isListedDevice(peerId);
	}

	/** The storage provider name of a peer: the name that presence lists it with for the group of the connection, or null. */
	public static String getPeerName(String peerId) {
		return AllSharePlayClient.getPeerNames(AllSharePlayClient.getRemoteGroupId()).get(peerId);
	}

	/** The checker of a storage provider, or null for no name. */
	public static PeerChecker find(String providerName) {
		return providerName == null || providerName.isEmpty() ? null : new PeerChecker(providerName);
	}

	/** The peer id of the group at this storage provider: the peer that presence lists under its name, or null. */
	public String resolvePeerId(String userId) {
		Map<String, String> peers = userId == null ? new HashMap<String, String>() : AllSharePlayClient.getPeerNames(userId);
		for (Map.Entry<String, String> peer : peers.entrySet()) {
			if (providerName.equals(peer.getValue())) {
				return peer.getKey();
			}
		}
		return null;
	}
}
