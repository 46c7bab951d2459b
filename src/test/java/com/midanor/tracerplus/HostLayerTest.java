/*
 * Checks the app's host layer through AppBridge: the start page and WebView settings, dispatch by
 * service and action name, and the Notification, Helpers and NetworkManager services. Calls that
 * answer at once use call. A dialog answers only after a button press, so those tests use send,
 * check with poll that nothing has come back yet, press the button through the Robolectric
 * shadows, then await the answer. A new bridge is made before every test.
 */
package com.midanor.tracerplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.webkit.WebSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HostLayerTest {
	private AppBridge app;

	@Before
	public void start() {
		app = new AppBridge();
	}

	@Test
	public void appStartsOnItsPageWithItsSettings() {
		// The page is loaded from the app's bundled assets.
		assertEquals("file:///android_asset/www/index.html", shadowOf(app.webView).getLastLoadedUrl());
		WebSettings settings = app.webView.getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.getBuiltInZoomControls());
		assertTrue(settings.supportZoom());
		// Script in a file page may not reach other origins.
		assertFalse(settings.getAllowUniversalAccessFromFileURLs());
	}

	@Test
	public void unknownServiceOrActionAnswersAnError() throws Exception {
		AppBridge.Answer answer = app.call("NoSuchService", "x", "[]");
		assertFalse(answer.success);
		// An unknown service and an unknown action fail with different status codes.
		assertEquals(9, answer.status);
		answer = app.call("TPHelpers_Plugin", "NoSuchAction", "[]");
		assertFalse(answer.success);
		assertEquals(7, answer.status);
	}

	@Test
	public void licenceDatabaseSyncAndReportPluginsAnswerThroughTheBridge() throws Exception {
		// Each plugin is reachable through the bridge by its service name.
		assertEquals(false, app.call("TPLicense_Plugin", "IsLicensed", "[[{\"DeviceId\":\"DEV1\"}]]").message);
		assertEquals("Session1", app.call("TPDB_Plugin", "getTableName", "[[{\"table\":{\"sessionindex\":\"0\"}}]]").message);
		assertFalse(app.call("TPCSync_Plugin", "nosuchaction", "[]").success);
		assertEquals(0, app.call("TPReporter_Plugin", "init", "[[{\"deviceinfo\":{}},{\"tpchosts\":[]},{},{\"sessions\":[]}]]").message);
	}

	@Test
	public void helpersVersionToastsAndStorage() throws Exception {
		AppBridge.Answer answer = app.call("TPHelpers_Plugin", "GetVersionName", "[]");
		assertTrue(answer.success);
		assertEquals(1, answer.status);
		assertEquals("1.0.1", answer.message);

		// The answer is a fixed text; the shown text is read back through ShadowToast.
		assertEquals("Toast complete", app.call("TPHelpers_Plugin", "longtoast", "[[{\"toast\":{\"text\":\"long one\"}}]]").message);
		assertEquals("long one", ShadowToast.getTextOfLatestToast());
		assertEquals("Toast complete", app.call("TPHelpers_Plugin", "shorttoast", "[[{\"toast\":{\"text\":\"short one\"}}]]").message);
		assertEquals("short one", ShadowToast.getTextOfLatestToast());

		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
				app.call("TPHelpers_Plugin", "GetStorageDirectory", "[]").message);
	}

	@Test
	public void toastWithoutArgumentsAnswersAnError() throws Exception {
		AppBridge.Answer answer = app.call("TPHelpers_Plugin", "longtoast", "[]");
		assertFalse(answer.success);
		// With no toast argument, the call fails with this fixed message.
		assertEquals("Unknown error processing registration code.", answer.message);
	}

	@Test
	public void alertAnswersZeroOnlyWhenItsButtonIsPressed() throws Exception {
		// The arguments are the message, the title and the button label.
		String id = app.send("Notification", "alert", "[\"Saved\",\"Note\",\"OK\"]");
		// The dialog is still open, so nothing answers within 300 ms.
		assertNull(app.poll(id, 300));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Note", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppBridge.Answer answer = app.await(id);
		assertTrue(answer.success);
		assertEquals(0, answer.message);
	}

	@Test
	public void confirmAnswersTheNumberOfTheButtonPressed() throws Exception {
		// The buttons are pressed in label order Yes, No, Cancel, and each answers its one-based
		// place.
		int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
		for (int i = 0; i < 3; i++) {
			String id = app.send("Notification", "confirm", "[\"Delete?\",\"Confirm\",\"Yes,No,Cancel\"]");
			assertNull(app.poll(id, 200));
			ShadowAlertDialog.getLatestAlertDialog().getButton(buttons[i]).performClick();
			assertEquals(i + 1, app.await(id).message);
		}
	}

	@Test
	public void spinnerAndProgressBarStartUpdateStopAndCancel() throws Exception {
		// Status 1 marks a successful call.
		assertEquals(1, app.call("Notification", "activityStart", "[\"Wait\",\"Loading\"]").status);
		ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		app.call("Notification", "activityStop", "[]");
		assertFalse(spinner.isShowing());

		app.call("Notification", "progressStart", "[\"Copy\",\"Copying\"]");
		ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(bar.isShowing());
		app.call("Notification", "progressValue", "[50]");
		assertEquals(50, bar.getProgress());
		app.call("Notification", "progressStop", "[]");
		assertFalse(bar.isShowing());

		app.call("Notification", "progressStart", "[\"Copy\",\"Copying\"]");
		bar = (ProgressDialog) ShadowDialog.getLatestDialog();
		// After the user cancels the bar, value and stop calls still succeed but the cancelled bar
		// is not updated.
		bar.cancel();
		assertTrue(app.call("Notification", "progressValue", "[70]").success);
		assertEquals(0, bar.getProgress());
		assertTrue(app.call("Notification", "progressStop", "[]").success);
	}

	@Test
	public void networkTypeAndItsChangesComeBackOnTheKeptCallback() throws Exception {
		String id = app.send("NetworkManager", "getConnectionInfo", "[]");
		AppBridge.Answer answer = app.await(id);
		// keepCallback holds the id open, so later network changes arrive on it; the statement is
		// the failure message.
		assertTrue(answer.statement, answer.keepCallback);
		// The test environment's default network is reported as cellular.
		assertEquals("cellular", answer.message);

		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		app.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		assertEquals("wifi", app.await(id).message);
		// A change broadcast with no network info reports "none".
		app.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("none", app.await(id).message);
	}
}
