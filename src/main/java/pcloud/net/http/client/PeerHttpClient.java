package pcloud.net.http.client;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The HTTP client for other peers of the group.
 */
public class PeerHttpClient extends DefaultHttpClient {

	/**
	 * The URL of a path on a peer of the group: its address, then port (":8080" or ""), then pathAndQuery.
	 */
	public static String buildUrl(String peerId, String groupId, String port, String pathAndQuery) {
		throw new UnsupportedOperationException("Cloud and peers");
	}
}
