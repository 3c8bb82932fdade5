package link.util.transfer;

import link.util.type.MoveType;

public class Mover {

	/**
	 * Fetches and runs the update (CONNECT) or the codec installer (OTHER); true when it is done.
	 */
	public static boolean move(MoveType type, boolean silent, String key) {
		throw new UnsupportedOperationException("Cloud and peers");
	}
}
