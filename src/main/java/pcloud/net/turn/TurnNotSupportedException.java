package pcloud.net.turn;

/**
 * A peer can be reached only through a TURN relay, which is not supported.
 */
public class TurnNotSupportedException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
