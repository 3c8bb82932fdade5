package pcloud.core.transfer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The files of one transfer request, one {@link ContentBean} each.
 */
public class ContentBatch {

	private final List<ContentBean> items = new ArrayList<ContentBean>();

	/**
	 * Reads the files of a request into beans with their local destination paths. Returns "OK" or an
	 * error code.
	 */
	public String prepare(JSONObject command, String mode, String groupId) {
		throw new UnsupportedOperationException("Download and action");
	}

	public List<ContentBean> getItems() {
		return items;
	}
}
