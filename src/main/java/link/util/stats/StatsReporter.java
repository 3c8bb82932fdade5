/*
 * Logs each usage record as one info line, with its twelve fields joined by commas in parameter
 * order, through one shared instance.
 */
package link.util.stats;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage records, written to the log.
 */
public class StatsReporter {
	private static Logger logger = LoggerFactory.getLogger(StatsReporter.class);

	private static final StatsReporter instance = new StatsReporter();

	public static StatsReporter getInstance() {
		return instance;
	}

	public void report(String dstDevice, String srcDevice, String mediaType, String runOSD, String playMode,
			String errorCode, String curCount, String totalCount, String reserved, String networkState,
			String nicChangeState, String contentTotal) {
		// String.join writes a null field as the text null, so the field's place in the line is
		// kept.
		logger.info("usage: " + String.join(",", dstDevice, srcDevice, mediaType, runOSD, playMode, errorCode,
				curCount, totalCount, reserved, networkState, nicChangeState, contentTotal));
	}
}
