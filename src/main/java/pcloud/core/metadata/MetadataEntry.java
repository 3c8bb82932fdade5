package pcloud.core.metadata;

import org.json.JSONObject;

/**
 * The metadata of one storage item, e.g. "MediaType".
 */
public class MetadataEntry {

	private final JSONObject fields;

	public MetadataEntry(JSONObject fields) {
		this.fields = fields;
	}

	/** The value of a field, or null. */
	public Object get(String key) {
		return fields.opt(key);
	}
}
