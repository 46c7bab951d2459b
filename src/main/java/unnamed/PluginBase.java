/*
 * Supplies default Plugin behaviour: stores the web view and activity it is given and leaves the
 * start, activity-result and message hooks empty. Pause, resume, destroy and isSynchronous are
 * final no-ops or false, so subclasses implement execute plus only the hooks they need, and the
 * send helpers pass JavaScript to the activity.
 */
package unnamed;

import android.content.Intent;
import android.webkit.WebView;

import com.renvovia.api.PhonegapActivity;

public abstract class PluginBase implements Plugin {
	public WebView webView;
	public PhonegapActivity activity;
	
	@Override
	public void onStart(){}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){}
	@Override
	public final void setWebView(WebView webView)
	{
		this.webView = webView;
	}
	@Override
	public void setActivity(PhonegapActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onMessage(String id, Object data){}

	/**
	 * Requires setActivity to have been called first; until then activity is null and this call
	 * throws.
	 */
	public final void sendSuccess(PluginResult result, String callbackId) {
		
		this.activity.sendJavascript(result.toSuccessCallbackString(callbackId));
	}
	
	@Override
	public boolean shouldOverrideUrl(String url)
	{
		return false;
	}
	
	@Override
	public final void onPause() {
	}

	public final void sendError(PluginResult result, String callbackId) {
		
		this.activity.sendJavascript(result.toErrorCallbackString(callbackId));
	}

	@Override
	public final void onResume() {
	}

	public final void sendJavascript(String statement)
	{
		this.activity.sendJavascript(statement);
	}

	@Override
	public final void onDestroy() {
	}
	
	@Override
	public final boolean isSynchronous()
	{
		return false;
	}
}
