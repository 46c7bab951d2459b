/*
 * Each constructor turns its payload into JSON text at once. getJSONString only splices status,
 * message and keepCallback into one object, and the two callback methods wrap that object in a
 * call naming the callback id for the page to run.
 */
package unnamed;

import org.json.JSONObject;

/**
 * A plugin's answer: a status, a payload kept as JSON text, and whether the page keeps the
 * callback for later answers.
 */
public final class PluginResult {
	private final PluginResultStatus status;
	private final String message;
	private boolean keepCallback = false;

	public PluginResult(PluginResultStatus status) {
		this.status = status;
		// No payload is sent as JSON null.
		this.message = "null";
	}

	public PluginResult(PluginResultStatus status, String message) {
		this.status = status;
		// Strings are quoted and escaped as JSON: he said "hi" becomes "he said \"hi\"".
		this.message = message == null ? "null" : JSONObject.quote(message);
	}

	public PluginResult(PluginResultStatus status, int message) {
		this.status = status;
		this.message = Integer.toString(message);
	}

	public PluginResult(PluginResultStatus status, long message) {
		this.status = status;
		this.message = Long.toString(message);
	}

	public PluginResult(PluginResultStatus status, boolean message) {
		this.status = status;
		this.message = Boolean.toString(message);
	}

	public PluginResult(PluginResultStatus status, JSONObject message) {
		this.status = status;
		// The object's text is taken now, so changes made to it later are not sent.
		this.message = message.toString();
	}

	public int getStatus() {
		// The status number is the enum ordinal: OK is 1 and ERROR is 9.
		return this.status.ordinal();
	}

	public boolean getKeepCallback() {
		return this.keepCallback;
	}

	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}

	public String getJSONString() {
		return "{\"status\":" + getStatus() + ",\"message\":" + this.message + ",\"keepCallback\":" + this.keepCallback + "}";
	}

	public String toSuccessCallbackString(String callbackId) {
		// The id goes between single quotes as it is, so it must not contain a quote.
		return "PhoneGap.callbackSuccess('" + callbackId + "'," + getJSONString() + ");";
	}

	public String toErrorCallbackString(String callbackId) {
		return "PhoneGap.callbackError('" + callbackId + "'," + getJSONString() + ");";
	}
}
