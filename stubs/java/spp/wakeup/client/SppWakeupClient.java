// Stand-in for the push wake-up client library, which no package registry serves: only the members that
// this project calls, not the library itself.
package spp.wakeup.client;

public class SppWakeupClient {

	private static final SppWakeupClient instance = new SppWakeupClient();

	public static SppWakeupClient getInstance() {
		return instance;
	}

	public boolean isActive() {
		throw new UnsupportedOperationException("Cloud and peers");
	}

	/** Registers this PC for wake-up pushes with the push service behind the user portal. */
	public void register(String userPortal, String deviceId, String token, String groupId, String authService) {
		throw new UnsupportedOperationException("Cloud and peers");
	}

	public String getRegistrationId() {
		throw new UnsupportedOperationException("Cloud and peers");
	}
}
