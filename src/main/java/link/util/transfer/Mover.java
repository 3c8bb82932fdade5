package link.util.transfer;

import java.io.File;
import java.net.URL;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.common.VersionChecker;
import link.util.system.PlayerSettings;
import link.util.type.MoveType;
import pcloud.core.store.TokenManager;
import pcloud.net.http.client.PeerHttpClient;
import query.ClipQuery;

/**
 * Fetches and runs an installer: the update that the version server names, or the codec installer at the
 * codec server's URL.
 */
public class Mover {
	private static Logger logger = LoggerFactory.getLogger(Mover.class);

	/**
	 * Fetches and runs the update (CONNECT) or the codec installer (OTHER) from the servers of the group's
	 * connection (key is its session key), silently when asked; true when it ran. The update is kept at the
	 * default install path, which PUT /install runs when it names none.
	 */
	public static boolean move(MoveType type, boolean silent, String key) {
		JSONObject account = TokenManager.getInstance().getAccount(key);
		try {
			String url;
			File installer;
			if (type == MoveType.CONNECT) {
				String server = account.getString("VersionServer");
				url = new URL(new URL(server), VersionChecker.fetch(server).getString("installer")).toString();
				installer = new File(PlayerSettings.defaultInstallPath);
			} else {
				url = account.getString("CodecServer");
				installer = new File(PlayerSettings.cacheDir, "codec-installer");
			}
			logger.info("fetch the installer " + url);
			PeerHttpClient.download(url, installer);
			installer.setExecutable(true);
			ClipQuery.switchMode(installer.getPath(), silent);
			return true;
		} catch (Exception e) {
			logger.error("cannot fetch and run the " + type + " installer of " + key + ": " + e.getMessage());
			return false;
		}
	}
}
