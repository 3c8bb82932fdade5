package link.util.common;

public class DebugLog {

	/** Whether debug logging is on; PUT /logInfo sets it. */
	public static boolean enabled = false;
}
