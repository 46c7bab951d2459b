/*
 * The constructor reads every plugin element of the plugins XML resource into a map from service
 * to class. exec resolves a service to its single plugin, created by reflection on first use, and
 * starts a new thread running PluginExecutor with the parsed arguments. Failures before that
 * thread starts, such as an unknown service or malformed JSON, go straight back to the page as an
 * error callback with status ERROR.
 */
package unnamed;

import android.content.res.XmlResourceParser;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.renvovia.api.PhonegapActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

/**
 * The page's bridge to the plugins: res/xml/plugins.xml names the class of each service; each plugin
 * is created once, given the activity and web view, and each call runs on a thread of its own.
 */
public final class PluginManager {
	private final PhonegapActivity activity;
	private final WebView webView;
	private final HashMap<String, String> classNames = new HashMap<String, String>();
	private final HashMap<String, Plugin> plugins = new HashMap<String, Plugin>();

	public PluginManager(PhonegapActivity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
		XmlResourceParser xml = activity.getResources().getXml(
				activity.getResources().getIdentifier("plugins", "xml", activity.getPackageName()));
		try {
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next())
				if (event == XmlPullParser.START_TAG && xml.getName().equals("plugin"))
					this.classNames.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
		} catch (Exception e) {
			throw new IllegalStateException("plugins.xml", e);
		}
	}

	/** Runs action of service with the JSON array argsJson; the answer goes to callbackId. */
	@JavascriptInterface
	public void exec(String service, String action, String callbackId, String argsJson) {
		try {
			new Thread(new PluginExecutor(getPlugin(service), action, new JSONArray(argsJson), callbackId, this.activity)).start();
		} catch (Exception e) {
			// The exception text becomes the quoted message, so the page's error callback sees,
			// for example, the ClassNotFoundException naming the service.
			this.activity.sendJavascript(new PluginResult(PluginResultStatus.ERROR, e.toString()).toErrorCallbackString(callbackId));
		}
	}

	/**
	 * Synchronized so that two first calls for one service arriving together share a single
	 * instance.
	 */
	private synchronized Plugin getPlugin(String service) throws Exception {
		Plugin plugin = this.plugins.get(service);
		if (plugin == null) {
			String className = this.classNames.get(service);
			if (className == null)
				throw new ClassNotFoundException("Unknown service: " + service);
			plugin = (Plugin) Class.forName(className).getDeclaredConstructor().newInstance();
			// The activity and web view are set before the plugin is stored, so no other call can
			// get it half set up.
			plugin.setActivity(this.activity);
			plugin.setWebView(this.webView);
			this.plugins.put(service, plugin);
		}
		return plugin;
	}
}
