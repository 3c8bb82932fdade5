package pcloud.core.metadata;

/**
 * The client of the storage gateway's metadata, for one group.
 */
public class MetadataClient {

	private final String groupId;

	private MetadataClient(String groupId) {
		this.groupId = groupId;
	}

	public static MetadataClient getInstance(String groupId) {
		return new MetadataClient(groupId);
	}

	/** The metadata of a storage item, or null. */
	public MetadataEntry lookup(String rootId, String fileId) {
		throw new UnsupportedOperationException("Download and action");
	}
}
