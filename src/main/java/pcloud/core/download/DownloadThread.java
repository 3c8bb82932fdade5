package pcloud.core.download;

import java.io.File;
import java.util.Map;

import org.apache.http.client.HttpClient;

/**
 * Fetches a URL into a file in the background and hands the outcome to its {@link DownloadTask}.
 */
public class DownloadThread extends Thread {

	private final String url;
	private final File dest;
	/** The client for a peer, or null for a plain GET. */
	private final HttpClient client;
	private Map<String, String> headers;
	private DownloadTask handler;

	public DownloadThread(String url, File dest, HttpClient client) {
		this.url = url;
		this.dest = dest;
		this.client = client;
	}

	public DownloadThread(String url, File dest) {
		this(url, dest, null);
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public void setHandler(DownloadTask handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		throw new UnsupportedOperationException("Download and action");
	}

	/** Aborts the download, so that run ends. */
	public void cancel() {
		throw new UnsupportedOperationException("Download and action");
	}
}
