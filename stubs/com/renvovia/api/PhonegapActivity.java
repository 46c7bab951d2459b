// Stand-in for the PhoneGap-style web shell's activity contract (outside code, not part of this project).
package com.renvovia.api;

import android.app.Activity;

public abstract class PhonegapActivity extends Activity {

	/** Sends a JavaScript statement to the page; may be called from any thread. */
	public abstract void sendJavascript(String statement);
}
