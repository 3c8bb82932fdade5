package pcloud.core.download;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.net.http.client.PeerHttpClient;

/**
 * Synchronous GET of a URL (the web or a peer) into a file.
 */
public class FileDownloader {
	private static Logger logger = LoggerFactory.getLogger(FileDownloader.class);

	/** False when the download failed. */
	public static boolean download(String url, File dest) {
		return get(url, dest);
	}

	/** The same, authenticated with the storage account's access token (a bearer token). */
	public static boolean downloadWithToken(String url, File dest, long mtime, String accessToken, String accessTokenSecret) {
		return get(url, dest, "Authorization", "Bearer " + accessToken);
	}

	private static boolean get(String url, File dest, String... headers) {
		if (url == null) {
			logger.error("no URL to download " + dest.getName() + " from");
			return false;
		}
		try {
			PeerHttpClient.download(url, dest, headers);
			return true;
		} catch (IOException | IllegalArgumentException e) {
			logger.error("cannot download " + url + ": " + e.getMessage());
			return false;
		}
	}
}
