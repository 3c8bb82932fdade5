package pcloud.core.store;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.system.PlayerSettings;

/**
 * The configuration of one group (its folders and settings), kept as JSON in the group's folder
 * groups/group-&lt;id&gt; of the data folder.
 */
public class ConfigStore {
	private static Logger logger = LoggerFactory.getLogger(ConfigStore.class);

	private final File folder;

	private ConfigStore(File folder) {
		this.folder = folder;
	}

	public static ConfigStore forUser(String groupId) {
		try {
			String name = "group-" + URLEncoder.encode(groupId == null ? "" : groupId, "UTF-8");
			return new ConfigStore(new File(new File(PlayerSettings.dataDir, "groups"), name));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The key that PUT /install must be given: the one in the file install.key of the data folder, where the local
	 * installer reads it. The first call makes the file, readable by this PC's user alone.
	 */
	public static synchronized long getKey() {
		Path file = Paths.get(PlayerSettings.dataDir, "install.key");
		try {
			if (!Files.exists(file)) {
				Files.createDirectories(file.getParent());
				FileAttribute<?>[] own = FileSystems.getDefault().supportedFileAttributeViews().contains("posix")
						? new FileAttribute<?>[] { PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")) }
						: new FileAttribute<?>[0];
				String key = String.valueOf(new SecureRandom().nextLong());
				Files.write(Files.createFile(file, own), key.getBytes(StandardCharsets.UTF_8));
			}
			return Long.parseLong(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim());
		} catch (IOException e) {
			throw new UncheckedIOException("cannot read or make " + file, e);
		}
	}

	/** The stored configuration, null when there is none. */
	public JSONObject getJson() {
		File file = new File(folder, "config.json");
		if (!file.isFile()) {
			return null;
		}
		try {
			return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			logger.error("cannot read " + file + ": " + e.getMessage());
			return null;
		}
	}

	public void save(JSONObject json) throws IOException {
		folder.mkdirs();
		Files.write(new File(folder, "config.json").toPath(), json.toString(2).getBytes(StandardCharsets.UTF_8));
	}

	/** The group's folder in the data folder. */
	public String getFolderPath() {
		return folder.getPath();
	}
}
