/*
 * Defines what a plugin must provide: execute runs a named action with JSON arguments and a
 * callback id and returns a PluginResult, alongside hooks for the web view, activity, messages,
 * URL handling and lifecycle. PluginExecutor calls execute and sends the result.
 */
package unnamed;

import android.content.Intent;
import android.webkit.WebView;

import com.renvovia.api.PhonegapActivity;

import org.json.JSONArray;

public interface Plugin {

	public PluginResult execute(String action, JSONArray args, String callbackId);
	public void onStart();
	
	public abstract void onActivityResult(int requestCode, int resultCode, Intent intent);

	public void setWebView(WebView webView);
	public void setActivity(PhonegapActivity activity);
	public void onMessage(String id, Object data);
	public boolean shouldOverrideUrl(String url);
	public boolean isSynchronous();
	
	public void onPause();
	public void onResume();
	public void onDestroy();
}
