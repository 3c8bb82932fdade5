package link.util.agent;

/**
 * The shell folders of the logged-in user: the base folder, and the picture, music, video and document
 * folders.
 */
public class UserPathResolver {

	private String basePath;
	private String picturePath;
	private String songPath;
	private String videoPath;
	private String documentPath;

	public static UserPathResolver forUser(String groupId) {
		throw new UnsupportedOperationException("File browser");
	}

	public static UserPathResolver forDevice(String deviceName) {
		throw new UnsupportedOperationException("File browser");
	}

	public String getBasePath() {
		return basePath;
	}

	public String getPicturePath() {
		return picturePath;
	}

	public String getSongPath() {
		return songPath;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public String getDocumentPath() {
		return documentPath;
	}
}
