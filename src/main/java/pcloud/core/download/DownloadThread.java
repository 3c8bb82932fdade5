/*
 * Runs a GET of url into dest on its own thread, through the given client or a new PeerHttpClient,
 * then tells its DownloadTask whether the file came whole. cancel may be called from another
 * thread: it sets a volatile flag and aborts the request, so a cancelled download ends as failed
 * and is not logged as an error. run reads headers and handler, so set them before start.
 */
package pcloud.core.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.net.http.client.PeerHttpClient;

/**
 * Fetches a URL into a file in the background and hands the outcome to its {@link DownloadTask}.
 */
public class DownloadThread extends Thread {
	private static Logger logger = LoggerFactory.getLogger(DownloadThread.class);

	private final String url;
	private final File dest;
	/** The client for a peer, or null for a plain GET. */
	private final HttpClient client;
	private Map<String, String> headers;
	private DownloadTask handler;
	private volatile HttpGet request;
	private volatile boolean cancelled;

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
		// The finally block shuts down this client's connection manager, a passed-in client too.
		HttpClient http = client != null ? client : new PeerHttpClient();
		boolean done = false;
		try {
			request = new HttpGet(url);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					request.setHeader(header.getKey(), header.getValue());
				}
			}
			// A cancel that came before request was set found nothing to abort, so this check
			// skips the call.
			if (!cancelled) {
				HttpResponse response = http.execute(request);
				if (response.getStatusLine().getStatusCode() != 200) {
					throw new IOException("status " + response.getStatusLine().getStatusCode());
				}
				dest.getParentFile().mkdirs();
				try (InputStream in = response.getEntity().getContent()) {
					Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				// A cancel during the copy makes the result false even if the copy finished.
				done = !cancelled;
			}
		} catch (Exception e) {
			if (!cancelled) {
				logger.error("cannot download " + url + ": " + e.getMessage());
			}
		} finally {
			http.getConnectionManager().shutdown();
		}
		if (handler != null) {
			handler.finished(done);
		}
	}

	/** Aborts the download, so that run ends. */
	public void cancel() {
		cancelled = true;
		// One read of the volatile field, so the null check and abort use the same request.
		HttpGet running = request;
		if (running != null) {
			running.abort();
		}
	}
}
