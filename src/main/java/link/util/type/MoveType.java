package link.util.type;

/**
 * What Mover fetches and runs: CONNECT the update of this program, OTHER the codec installer.
 */
public enum MoveType {
	CONNECT, OTHER
}
