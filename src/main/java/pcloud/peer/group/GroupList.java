package pcloud.peer.group;

import java.util.Vector;

/**
 * The ids of the groups that this PC belongs to.
 */
public class GroupList {

	public static void init() {
		throw new UnsupportedOperationException("Cloud and peers");
	}

	public static void fill(Vector<String> groupIds) {
		throw new UnsupportedOperationException("Cloud and peers");
	}
}
