/*
 * Boots the activity under Robolectric and drives its PluginManager, which the web view holds as a
 * JavaScript interface, the way the page would. send hands a call with a fresh id to exec. poll
 * then runs the main looper and watches the web view's last loaded URL for a javascript: statement
 * naming that id, and parses it into an Answer. Once a statement is taken, the URL is set to
 * about:blank so it is not matched twice. Only the last loaded URL is visible, so calls are
 * awaited one at a time.
 */
package com.midanor.tracerplus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import unnamed.PluginManager;

/** Starts the app as Android does and plays the page's part: calls a plugin through the bridge and reads the answer. */
public final class AppBridge {
	public final TracerPlusActivity activity;
	public final WebView webView;
	private final PluginManager bridge;
	/**
	 * Counter behind the callback ids; it starts at 0, so the first call sent gets number 1.
	 */
	private int nextId;

	/** A callback statement sent to the page. */
	public static final class Answer {
		public final String statement;
		public final boolean success;
		public final int status;
		public final Object message;
		public final boolean keepCallback;

		Answer(String statement) throws Exception {
			this.statement = statement;
			// Any statement that does not start with the success callback, the error callback
			// included, reads as failure.
			this.success = statement.startsWith("PhoneGap.callbackSuccess(");
			// Takes the JSON between the "'," after the callback id and the closing ");": for
			// X('S.1',{"status":1,...}); the result is {"status":1,...}.
			JSONObject json = new JSONObject(statement.substring(statement.indexOf("',") + 2, statement.lastIndexOf(");")));
			this.status = json.getInt("status");
			this.message = json.get("message");
			this.keepCallback = json.getBoolean("keepCallback");
		}
	}

	public AppBridge() {
		// setup() runs create, start and resume, so the web view and its bridge exist once this
		// returns.
		this.activity = Robolectric.buildActivity(TracerPlusActivity.class).setup().get();
		this.webView = this.activity.appView;
		this.bridge = (PluginManager) shadowOf(this.webView).getJavascriptInterface("PluginManager");
	}

	/** The plugin the bridge made for service (null before its first call). */
	public Object plugin(String service) throws Exception {
		// The map of created plugins is private to PluginManager, so it is read by reflection; it
		// gains an entry on each service's first exec.
		java.lang.reflect.Field plugins = PluginManager.class.getDeclaredField("plugins");
		plugins.setAccessible(true);
		return ((java.util.Map<?, ?>) plugins.get(this.bridge)).get(service);
	}

	/** Sends the call and returns the id its answer will carry. */
	public String send(String service, String action, String args) {
		// Ids are service-qualified and unique within this bridge because the counter is shared:
		// if the third call sent is to Foo, it gets Foo.3.
		String id = service + "." + (++this.nextId);
		this.bridge.exec(service, action, id, args);
		return id;
	}

	/** Calls service.action with args (a JSON array) and waits for its answer. */
	public Answer call(String service, String action, String args) throws Exception {
		return await(send(service, action, args));
	}

	/** Waits for the next statement for id, running the main looper meanwhile. */
	public Answer await(String id) throws Exception {
		Answer answer = poll(id, 30000);
		if (answer == null)
			throw new AssertionError("no answer for " + id);
		return answer;
	}

	/** The next statement for id within millis, or null; a statement is taken only once. */
	public Answer poll(String id, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			// Runs whatever is queued on the main looper before looking, so work posted for the
			// web view has loaded by the time the URL is checked.
			shadowOf(Looper.getMainLooper()).idle();
			String url = shadowOf(this.webView).getLastLoadedUrl();
			// Matching on ('id', keeps S.1 from matching an answer meant for S.10.
			if (url != null && url.startsWith("javascript:") && url.contains("('" + id + "',")) {
				// Blanking the URL marks the statement as taken, so a later poll for the same id
				// waits for a new statement, such as a further keepCallback answer.
				this.webView.loadUrl("about:blank");
				return new Answer(url.substring("javascript:".length()));
			}
			// A short sleep lets plugin threads run between looper passes.
			Thread.sleep(2);
		} while (System.currentTimeMillis() < end);
		return null;
	}
}
