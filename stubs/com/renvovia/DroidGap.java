// Stand-in for the PhoneGap-style web shell's activity (outside code, not part of this project): a WebView
// whose page calls the plugins through the JavaScript interface "PluginManager".
package com.renvovia;

import android.os.Bundle;
import android.webkit.WebView;

import com.renvovia.api.PhonegapActivity;

import unnamed.PluginManager;

public class DroidGap extends PhonegapActivity {
	public WebView b;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.b = new WebView(this);
		this.b.getSettings().setJavaScriptEnabled(true);
		setContentView(this.b);
		this.b.addJavascriptInterface(new PluginManager(this, this.b), "PluginManager");
	}

	/** Loads a URL into the web view. */
	public void a(String url) {
		this.b.loadUrl(url);
	}

	@Override
	public void c(final String statement) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				b.loadUrl("javascript:" + statement);
			}
		});
	}
}
