/*
 * Loads the page bundled under the APK's www assets into the web view inherited from DroidGap,
 * then tunes that view's settings: it blocks universal access from file URLs on API 16 and up, and
 * it turns on zoom with controls, starting zoomed out.
 */
package com.midanor.tracerplus;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;

import com.renvovia.DroidGap;

public class TracerPlusActivity extends DroidGap {

	@TargetApi(16)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.loadUrl("file:///android_asset/www/index.html");
		
		WebSettings webSetting = appView.getSettings();
		
		// setAllowUniversalAccessFromFileURLs exists only from API 16, so the call is guarded, and
		// @TargetApi(16) on the method covers it for lint.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {	
			webSetting.setAllowUniversalAccessFromFileURLs(false);
		}
		webSetting.setNavDump(false);
		webSetting.setBuiltInZoomControls(true);
		webSetting.setSupportZoom(true);
		webSetting.setDefaultZoom(WebSettings.ZoomDensity.FAR);
	
	}
}
