package pcloud.core.download;

import java.io.File;

/**
 * Synchronous GET of a URL (the web or a peer) into a file.
 */
public class FileDownloader {

	/** False when the download failed. */
	public static boolean download(String url, File dest) {
		throw new UnsupportedOperationException("Download and action");
	}

	/** The same, authenticated with the storage account's token. */
	public static boolean downloadWithToken(String url, File dest, long mtime, String accessToken, String accessTokenSecret) {
		throw new UnsupportedOperationException("Download and action");
	}
}
