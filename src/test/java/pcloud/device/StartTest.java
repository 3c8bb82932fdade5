/*
 * Checks the running service over HTTP through the ServiceTest helpers: the connection answers 503
 * until one is made, keep-alive answers OK for any body, registration is refused with one result
 * code for POST and another for PUT, and the log-capture calls write their start and end marks
 * into logs/device.log in the data folder.
 */
package pcloud.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Issue "Build and start": the service starts and answers under /api/pCloud/device/. */
public class StartTest extends ServiceTest {

	@Test
	public void connectionIsUnavailableBeforeOneIsMade() throws Exception {
		assertEquals(503, call("GET", "/connection", null).status);
	}

	@Test
	public void keepAliveAnswersOk() throws Exception {
		Answer answer = call("PUT", "/connection/keepAlive", "{\"any\":[1,2]}");
		assertEquals(200, answer.status);
		assertEquals("OK", answer.json().getString("result"));
	}

	@Test
	public void registrationIsRefused() throws Exception {
		Answer post = call("POST", "/registration", "{}");
		assertEquals(400, post.status);
		assertEquals("-601310", post.json().getString("result"));
		Answer put = call("PUT", "/registration", "{\"id\":\"x\"}");
		assertEquals(400, put.status);
		assertEquals("-601311", put.json().getString("result"));
	}

	@Test
	public void logCaptureMarksTheLog() throws Exception {
		assertEquals(200, call("PUT", "/logCaptureStart", null).status);
		assertEquals(200, call("PUT", "/logCaptureEND", null).status);
		// dataDir is set by the first call to base(), which the two PUTs above make, so it is not
		// null when this line reads it.
		String log = read(new File(dataDir, "logs/device.log"));
		assertTrue(log.contains("Log Capture Start"));
		assertTrue(log.contains("Log Capture END"));
	}
}
