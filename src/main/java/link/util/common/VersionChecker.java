package link.util.common;

import java.io.IOException;

import org.json.JSONObject;

import pcloud.net.http.client.PeerHttpClient;

/**
 * Compares this build's version with what the version server names. The version server answers a GET of its
 * URL with {"version": latest, "minimumVersion": the oldest that clients accept, "installer": the URL of the
 * update, relative to the server's URL}.
 */
public class VersionChecker {

	/** The version of this build, as pom.xml names it. */
	public static final String CURRENT = "2.0.0.0";

	/** What the version server at the URL names. */
	public static JSONObject fetch(String versionServer) throws IOException {
		return PeerHttpClient.callJson("GET", versionServer, null);
	}

	/** Whether this build is the latest version that the version server at the URL names, or newer. */
	public static boolean isUpToDate(String versionServer) throws Exception {
		return compare(CURRENT, fetch(versionServer).getString("version")) >= 0;
	}

	/** Whether this build is older than the minimum version of latest. */
	public static boolean isForceUpdateRequired(VersionInfo latest) throws Exception {
		return compare(CURRENT, latest.toString()) < 0;
	}

	/** Compares two dotted versions number by number; a missing number counts as 0. */
	static int compare(String a, String b) {
		String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}
}
