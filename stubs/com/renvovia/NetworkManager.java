// Stand-in for the PhoneGap-style web shell's network plugin (outside code, not part of this project):
// answers the connection type and reports each change through the kept callback.
package com.renvovia;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;

import unnamed.NetworkReceiver;
import unnamed.PluginBase;
import unnamed.PluginResult;
import unnamed.PluginResultStatus;

public class NetworkManager extends PluginBase {
	private String callbackId;
	private NetworkReceiver receiver;

	/** getConnectionInfo: the connection type now ("wifi", "ethernet", "cellular" or "none"), then each change. */
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		if (!action.equals("getConnectionInfo"))
			return new PluginResult(PluginResultStatus.INVALID_ACTION);
		this.callbackId = callbackId;
		if (this.receiver == null) {
			this.receiver = new NetworkReceiver(this);
			activity.registerReceiver(this.receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		return typeResult(manager.getActiveNetworkInfo());
	}

	/** Reports a connectivity change to the page. */
	public static void reportChange(NetworkManager manager, NetworkInfo info) {
		if (manager.callbackId != null)
			manager.sendSuccess(typeResult(info), manager.callbackId);
	}

	private static PluginResult typeResult(NetworkInfo info) {
		String type = (info == null || !info.isConnected()) ? "none"
				: info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi"
				: info.getType() == ConnectivityManager.TYPE_ETHERNET ? "ethernet" : "cellular";
		PluginResult result = new PluginResult(PluginResultStatus.OK, type);
		result.setKeepCallback(true);
		return result;
	}
}
