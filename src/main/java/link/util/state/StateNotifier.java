package link.util.state;

/**
 * Tells the parts of this program that wait for it that the connection state changed.
 */
public class StateNotifier {

	private static final StateNotifier instance = new StateNotifier();

	public static StateNotifier getInstance() {
		return instance;
	}

	public void onConnected() {
		throw new UnsupportedOperationException("Device state");
	}
}
