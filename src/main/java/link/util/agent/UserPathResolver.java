package link.util.agent;

import java.io.File;

import sconnect.system.OS;

/**
 * The shell folders of the user that this service runs for: the base folder (the user's home), and the
 * picture, music, video and document folders in it under their default names.
 */
public class UserPathResolver {

	private String basePath;
	private String picturePath;
	private String songPath;
	private String videoPath;
	private String documentPath;

	private UserPathResolver() {
		basePath = System.getProperty("user.home");
		picturePath = basePath + File.separator + "Pictures";
		songPath = basePath + File.separator + "Music";
		videoPath = basePath + File.separator + (OS.getType() == OS.OSType.MAC_OS_X ? "Movies" : "Videos");
		documentPath = basePath + File.separator + "Documents";
	}

	/** The folders of the user, for the group's GET /files/getSystemPath. */
	public static UserPathResolver forUser(String groupId) {
		return new UserPathResolver();
	}

	/** The folders of the user, for the default folder of the device. */
	public static UserPathResolver forDevice(String deviceName) {
		return new UserPathResolver();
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
