package link.util.state;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells the parts of this program that wait for it that the connection state changed. No part waits for
 * it yet: the change is logged.
 */
public class StateNotifier {
	private static Logger logger = LoggerFactory.getLogger(StateNotifier.class);

	private static final StateNotifier instance = new StateNotifier();

	public static StateNotifier getInstance() {
		return instance;
	}

	public void onConnected() {
		logger.info("this PC is connected");
	}
}
