// Stand-in for the PhoneGap-style web shell's notification plugin (outside code, not part of this project):
// alerts, confirms, a spinner and a progress bar, drawn by the project's runnables.
package com.renvovia;

import android.app.ProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.AlertDialogRunnable;
import unnamed.MultiButtonAlertRunnable;
import unnamed.PluginBase;
import unnamed.PluginResult;
import unnamed.PluginResultStatus;
import unnamed.ProgressBarRunnable;
import unnamed.ProgressSpinnerRunnable;

public class Notification extends PluginBase {
	/** The spinner shown by activityStart; null when none shows. */
	public ProgressDialog spinnerDialog;
	/** The progress bar shown by progressStart; null when none shows. */
	public ProgressDialog progressDialog;

	/**
	 * alert [message, title, button]; confirm [message, title, "label1,label2,label3"];
	 * activityStart and progressStart [title, message]; progressValue [percent]; activityStop, progressStop.
	 * Alert and confirm answer when a button is pressed.
	 */
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		try {
			if (action.equals("alert") || action.equals("confirm")) {
				if (action.equals("alert"))
					activity.runOnUiThread(new AlertDialogRunnable(activity, args.getString(0), args.getString(1), args.getString(2), this, callbackId));
				else
					activity.runOnUiThread(new MultiButtonAlertRunnable(activity, args.getString(0), args.getString(1), args.getString(2).split(","), this, callbackId));
				PluginResult result = new PluginResult(PluginResultStatus.NO_RESULT);
				result.setKeepCallback(true);
				return result;
			}
			if (action.equals("activityStart"))
				activity.runOnUiThread(new ProgressSpinnerRunnable(this, activity, args.getString(0), args.getString(1)));
			else if (action.equals("progressStart"))
				activity.runOnUiThread(new ProgressBarRunnable(this, activity, args.getString(0), args.getString(1)));
			else if (action.equals("progressValue")) {
				final int value = args.getInt(0);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null)
							progressDialog.setProgress(value);
					}
				});
			} else if (action.equals("activityStop")) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (spinnerDialog != null)
							spinnerDialog.dismiss();
						spinnerDialog = null;
					}
				});
			} else if (action.equals("progressStop")) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null)
							progressDialog.dismiss();
						progressDialog = null;
					}
				});
			} else
				return new PluginResult(PluginResultStatus.INVALID_ACTION);
			return new PluginResult(PluginResultStatus.OK);
		} catch (JSONException e) {
			return new PluginResult(PluginResultStatus.JSON_EXCEPTION, e.getMessage());
		}
	}

	/** Answers the page's callback with a button's result. */
	public void success(PluginResult result, String callbackId) {
		sendSuccess(result, callbackId);
	}
}
