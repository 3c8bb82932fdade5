package pcloud.core.file;

import java.io.File;
import java.util.List;

public class DirectoryHelper {

	private static final DirectoryHelper instance = new DirectoryHelper();

	public static DirectoryHelper getInstance() {
		return instance;
	}

	/** The drives of this PC, as /files/mycomputer lists them. */
	public static List listRoots(boolean withSize, boolean withHidden) {
		throw new UnsupportedOperationException("File browser");
	}

	/** Deletes the folder and all that it holds. */
	public boolean deleteDirectory(File directory) {
		throw new UnsupportedOperationException("File browser");
	}
}
