/*
 * Runs one plugin action and sends its outcome to the activity as JavaScript, either a success or
 * an error callback for callbackId.
 */
package unnamed;

import com.renvovia.api.PhonegapActivity;

import org.json.JSONArray;

final class PluginExecutor implements Runnable {
	private Plugin plugin;
	private String action;
	private JSONArray args;
	private String callbackId;
	private PhonegapActivity activity;
	
	PluginExecutor(Plugin plugin, String action, JSONArray args, String callbackId, PhonegapActivity a)
	{
		this.plugin = plugin;
		this.action = action;
		this.args = args;
		this.callbackId = callbackId;
		this.activity = a;
	}

	@Override
	public void run() {
		try{
			PluginResult result = this.plugin.execute(this.action, this.args, this.callbackId);
			int type = result.getStatus();
			// Nothing is sent for NO_RESULT with keep-callback set, leaving the callback open;
			// otherwise OK or NO_RESULT goes to success and any other status goes to error.
			if (!((type == PluginResultStatus.NO_RESULT.ordinal()) && result.getKeepCallback()))
				if ((type == PluginResultStatus.OK.ordinal()) || (type == PluginResultStatus.NO_RESULT.ordinal()))
					this.activity.sendJavascript(result.toSuccessCallbackString(callbackId));
				else
					this.activity.sendJavascript(result.toErrorCallbackString(callbackId));
		}
		catch (Exception e)
		{
			// Any exception from execute, including a null result failing at getStatus, becomes an
			// ERROR callback carrying the exception message.
			PluginResult r = new PluginResult(PluginResultStatus.ERROR , e.getMessage());
			this.activity.sendJavascript(r.toErrorCallbackString(callbackId));
		}
	}
}
