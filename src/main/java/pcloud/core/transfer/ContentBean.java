package pcloud.core.transfer;

/**
 * One file of a transfer from cloud storage: where it is in the storage and where it goes on this PC.
 */
public class ContentBean {

	private final String groupId;
	private String providerName;
	private String providerAccount;
	private String command;
	private String userId;
	private long fileSize;
	/** The path or id of the item in the storage. */
	private String path;
	/** The local destination path. */
	private String filePath;
	/** "ON" or "OFF". */
	String rotation;
	/** Degrees. */
	double orientation;
	/** "WxH". */
	String resize;
	String sourceId;
	private String authType;
	String fileId;
	private String storageType;
	/** The storage account's access token. */
	private String token;
	/** The action of the request, e.g. OPEN_CONTENT. */
	String action;

	public ContentBean(String groupId) {
		this.groupId = groupId;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public void setProviderAccount(String providerAccount) {
		this.providerAccount = providerAccount;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setRotation(String rotation) {
		this.rotation = rotation;
	}

	public void setOrientation(double orientation) {
		this.orientation = orientation;
	}

	public void setResize(String resize) {
		this.resize = resize;
	}

	public String getSourceId() {
		return sourceId;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public String getFileId() {
		return fileId;
	}

	public void setToken(String token) {
		this.token = token;
	}

	String getToken() {
		return token;
	}

	String getPath() {
		return path;
	}

	String getGroupId() {
		return groupId;
	}

	String getProviderName() {
		return providerName;
	}

	String getProviderAccount() {
		return providerAccount;
	}

	public void setStorageType(String storageType) {
		this.storageType = storageType;
	}
}
