package pcloud.core.transfer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import link.util.system.PlayerSettings;

/**
 * The files of one transfer request, one {@link ContentBean} each.
 */
public class ContentBatch {

	private final List<ContentBean> items = new ArrayList<ContentBean>();

	/**
	 * Reads the files of a request (Files[].Name, ID, Size; SPName, UserID, token, authType, currentTab,
	 * action) into beans whose local destination is the download folder. Returns "OK" or an error code.
	 */
	public String prepare(JSONObject command, String mode, String groupId) {
		JSONArray files = command.getJSONArray("Files");
		for (int i = 0; i < files.length(); i++) {
			JSONObject file = files.getJSONObject(i);
			ContentBean bean = new ContentBean(groupId);
			bean.setProviderName(command.getString("SPName"));
			bean.setProviderAccount(command.getString("UserID"));
			bean.setToken(command.optString("token"));
			bean.setAuthType(command.optString("authType"));
			bean.setStorageType(command.optString("currentTab"));
			bean.fileId = bean.sourceId = file.getString("ID");
			bean.setPath(bean.fileId);
			bean.setFileSize(file.optLong("Size"));
			bean.setFilePath(new File(PlayerSettings.downloadPath, FilenameUtils.getName(file.getString("Name"))).getAbsolutePath());
			bean.action = command.optString("action");
			items.add(bean);
		}
		return "OK";
	}

	public List<ContentBean> getItems() {
		return items;
	}
}
