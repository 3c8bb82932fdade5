package pcloud.core.metadata;

import java.io.IOException;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.core.store.TokenManager;
import pcloud.net.http.client.PeerHttpClient;

/**
 * The client of the storage gateway's metadata, for one group: the gateway is the one that the group's
 * POST /connection named (StorageGateway).
 */
public class MetadataClient {
	private static Logger logger = LoggerFactory.getLogger(MetadataClient.class);

	private final String groupId;

	private MetadataClient(String groupId) {
		this.groupId = groupId;
	}

	public static MetadataClient getInstance(String groupId) {
		return new MetadataClient(groupId);
	}

	/** The metadata of a storage item, GET {StorageGateway}/metadata/<fileId>?root=<rootId>, or null. */
	public MetadataEntry lookup(String rootId, String fileId) {
		String gateway = TokenManager.getInstance().getAccount(groupId).optString("StorageGateway", "");
		try {
			if (gateway.isEmpty()) {
				throw new IOException("the group " + groupId + " has no storage gateway");
			}
			String url = gateway + "/metadata/" + URLEncoder.encode(fileId, "UTF-8").replace("+", "%20")
					+ (rootId == null ? "" : "?root=" + URLEncoder.encode(rootId, "UTF-8"));
			return new MetadataEntry(PeerHttpClient.callJson("GET", url, null));
		} catch (IOException e) {
			logger.error("no metadata of " + fileId + ": " + e.getMessage());
			return null;
		}
	}
}
