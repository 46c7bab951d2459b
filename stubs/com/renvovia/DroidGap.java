// Stand-in for the PhoneGap-style web shell's activity (outside code, not part of this project): a WebView
// whose page calls the plugins through the JavaScript interface "PluginManager".
package com.renvovia;

import android.os.Bundle;
import android.webkit.WebView;

import com.renvovia.api.PhonegapActivity;

import unnamed.PluginManager;

public class DroidGap extends PhonegapActivity {
	public WebView appView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.appView = new WebView(this);
		this.appView.getSettings().setJavaScriptEnabled(true);
		setContentView(this.appView);
		this.appView.addJavascriptInterface(new PluginManager(this, this.appView), "PluginManager");
	}

	/** Loads a URL into the web view. */
	public void loadUrl(String url) {
		this.appView.loadUrl(url);
	}

	@Override
	public void sendJavascript(final String statement) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				appView.loadUrl("javascript:" + statement);
			}
		});
	}
}
