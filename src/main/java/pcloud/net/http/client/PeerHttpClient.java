package pcloud.net.http.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.core.relay.RelayService;

/**
 * The HTTP client for other peers of the group and for the cloud servers: it gives up on a peer that does
 * not answer within seconds.
 */
public class PeerHttpClient extends DefaultHttpClient {
	private static Logger logger = LoggerFactory.getLogger(PeerHttpClient.class);

	public PeerHttpClient() {
		HttpConnectionParams.setConnectionTimeout(getParams(), 5000);
		HttpConnectionParams.setSoTimeout(getParams(), 60000);
	}

	/**
	 * The URL of a path on a peer of the group: the address that the peer registered with the group's presence
	 * server, then pathAndQuery; null when presence does not list the peer. The port that the caller names
	 * (":8080", or "" for the relay) stands for the peer's service, which is reached at its registered port.
	 */
	public static String buildUrl(String peerId, String groupId, String port, String pathAndQuery) {
		try {
			JSONArray peers = RelayService.listPeers(groupId);
			for (int i = 0; i < peers.length(); i++) {
				JSONObject peer = peers.getJSONObject(i);
				if (peer.getString("peerId").equals(peerId)) {
					return "http://" + peer.getString("host") + ":" + peer.getInt("port") + pathAndQuery;
				}
			}
			logger.error("presence does not list the peer " + peerId + " of " + groupId);
		} catch (IOException e) {
			logger.error("cannot list the peers of " + groupId + ": " + e.getMessage());
		}
		return null;
	}

	/**
	 * Sends a request with a JSON body (none when null) and headers given as name, value pairs, and answers
	 * the JSON of the answer ({} when empty).
	 * @throws HttpResponseException when the status is not 2xx; its reason phrase holds the body
	 */
	public static JSONObject callJson(final String method, String url, JSONObject body, String... headers)
			throws IOException {
		HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
			@Override
			public String getMethod() {
				return method;
			}
		};
		try {
			request.setURI(new URI(url));
		} catch (URISyntaxException e) {
			throw new MalformedURLException(e.getMessage());
		}
		for (int i = 0; i + 1 < headers.length; i += 2) {
			request.setHeader(headers[i], headers[i + 1]);
		}
		if (body != null) {
			request.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
		}
		PeerHttpClient client = new PeerHttpClient();
		try {
			HttpResponse response = client.execute(request);
			String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			int status = response.getStatusLine().getStatusCode();
			if (status / 100 != 2) {
				throw new HttpResponseException(status, text);
			}
			return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/** Fetches the URL into the file; headers are given as name, value pairs. */
	public static void download(String url, File file, String... headers) throws IOException {
		PeerHttpClient client = new PeerHttpClient();
		try {
			HttpGet get = new HttpGet(url);
			for (int i = 0; i + 1 < headers.length; i += 2) {
				get.setHeader(headers[i], headers[i + 1]);
			}
			HttpResponse response = client.execute(get);
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new HttpResponseException(response.getStatusLine().getStatusCode(), "cannot fetch " + url);
			}
			file.getParentFile().mkdirs();
			try (InputStream in = response.getEntity().getContent()) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
