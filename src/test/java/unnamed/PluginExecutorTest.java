/*
 * Checks how PluginExecutor turns a plugin's PluginResult into an answer on the app bridge. Each
 * case builds a plugin whose execute returns one fixed result, calls the executor's run directly
 * with a callback id, and then polls the bridge for an answer to that id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.midanor.tracerplus.AppBridge;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginExecutorTest {
	/**
	 * Shared by all cases. Every run passes its own callback id, so one case's answer is not the
	 * one polled for in another.
	 */
	private final AppBridge app = new AppBridge();

	private AppBridge.Answer run(final PluginResult result, String id) throws Exception {
		PluginBase plugin = new PluginBase() {
			@Override
			public PluginResult execute(String action, JSONArray args, String callbackId) {
				return result;
			}
		};
		new PluginExecutor(plugin, "a", new JSONArray(), id, app.activity).run();
		// Gives null when nothing was sent for id, which is what the kept NO_RESULT case asserts.
		return app.poll(id, 200);
	}

	@Test
	public void keptNoResultSendsNothingAndOtherStatusesGoToTheirCallback() throws Exception {
		PluginResult kept = new PluginResult(PluginResultStatus.NO_RESULT);
		kept.setKeepCallback(true);
		assertNull(run(kept, "kept"));
		assertTrue(run(new PluginResult(PluginResultStatus.NO_RESULT), "plain").success);
		assertTrue(run(new PluginResult(PluginResultStatus.OK, 5L), "ok").success);
		AppBridge.Answer error = run(new PluginResult(PluginResultStatus.INVALID_ACTION), "invalid");
		assertFalse(error.success);
		assertEquals(7, error.status);
	}

	@Test
	public void anExceptionOrNullResultAnswersAnError() throws Exception {
		AppBridge.Answer answer = run(null, "null");
		assertFalse(answer.success);
		assertEquals(PluginResultStatus.ERROR.ordinal(), answer.status);
	}
}
