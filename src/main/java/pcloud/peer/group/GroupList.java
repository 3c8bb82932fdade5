package pcloud.peer.group;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import pcloud.core.store.TokenManager;

/**
 * The ids of the groups that this PC belongs to: the groups whose accounts signed in on it.
 */
public class GroupList {

	private static volatile List<String> groupIds = new ArrayList<String>();

	/** Reads the groups again. */
	public static void init() throws IOException {
		groupIds = TokenManager.getInstance().getAccountIds();
	}

	public static void fill(Vector<String> ids) {
		ids.addAll(groupIds);
	}
}
