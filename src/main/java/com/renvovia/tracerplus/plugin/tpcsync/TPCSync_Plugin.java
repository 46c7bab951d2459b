/*
 * Bridges script calls from the web page to one TcpSyncManager, which is created lazily and kept
 * in a field. execute dispatches on a case-insensitive action name. "init" feeds connection, host
 * and session JSON into the manager and reads the feedback options. "refreshdevicemgr" reloads the
 * device manager's settings. "sync" builds a progress dialog and then runs _doSync. Run init
 * before sync: otherwise showFeedback and autoCloseTimeMs keep their defaults, and the manager has
 * no hosts or connection loaded.
 */
package com.renvovia.tracerplus.plugin.tpcsync;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.LoadingDialog;
import unnamed.PluginBase;
import unnamed.PluginResult;
import unnamed.PluginResultStatus;
import unnamed.TcpSyncManager;

public class TPCSync_Plugin extends PluginBase {
	
	private static String	logTag					= "TPCSync_Plugin";
	private static String 	ACTION_INIT 			= "init";
	private static String 	ACTION_SYNC				= "sync";
	private static String 	ACTION_REFRESH_DEVICE_MGR = "refreshdevicemgr";
	
	private static String 	KEY_TPC_FEEDBACK 		= "tpcfeedback";
	private static String	KEY_SHOW_FEEDBACK		= "showfeedback";
	private static String 	KEY_AUTO_CLOSE_TIME		= "autoclosetime";
	private static String	KEY_TPC_HOST_ID			= "tpchostid";
	private static String 	KEY_TPC_PROFILE_ID		= "tpcprofileid";

	private TcpSyncManager syncMgr	= null;
	private LoadingDialog 	loadingDialog = null;
	
	/**
	 * Defaults used until an init call supplies tpcfeedback values; autoCloseTimeMs is in
	 * milliseconds.
	 */
	private boolean			showFeedback 	= true;
	private int				autoCloseTimeMs = 5000;
	
	@SuppressWarnings("unused")
	private Boolean _doSync(JSONArray jsonArgs) {
		Boolean	retVal = false;
		try {
			if (jsonArgs == null)
				return retVal;

			JSONObject jsonHeader = null;
			JSONObject jsonSyncSession = null;
			JSONObject jsonSyncFilters =null;
			// Positions 0 and 1 are required. If either is missing or lacks its key, a
			// JSONException is thrown and caught below, so the sync reports false without
			// contacting the manager.
			int hostId = jsonArgs.getJSONObject(0).getInt(KEY_TPC_HOST_ID);
			int profileId = jsonArgs.getJSONObject(1).getInt(KEY_TPC_PROFILE_ID);
			// Positions 2 to 4 are optional and stay null when the array is shorter. A null
			// session or filter object is passed on to the manager unchanged.
			if (jsonArgs.length() > 2)
				jsonHeader = jsonArgs.getJSONObject(2);
			if (jsonArgs.length() > 3)
				jsonSyncSession = jsonArgs.getJSONObject(3);
			if (jsonArgs.length() > 4)
				jsonSyncFilters = jsonArgs.getJSONObject(4);

			TcpSyncManager syncMgr = getSyncMgr();
			if (syncMgr != null) {
				// The dialog built by the sync action goes to the manager before the request, so
				// the manager can report progress on it during doSyncRequest.
				syncMgr.setProgressDialog(loadingDialog);
				syncMgr.loadSessions(jsonSyncSession);
				syncMgr.loadSyncFilters(jsonSyncFilters);
				retVal = syncMgr.doSyncRequest(hostId, profileId);
			}
		}
		catch(Exception ex) {
			Log.d(logTag, "_doSync: Exception: " + ex.getMessage());
			retVal = false;
		}
		return retVal;
	}
	
	private TcpSyncManager getSyncMgr() {
		try {
			// The manager is built on first use and reused afterward. If construction throws, the
			// field stays null, callers must check for null, and the next call tries again.
			if (syncMgr == null)
				syncMgr = new TcpSyncManager(this.activity);
		}
		catch(Exception ex) {
			syncMgr = null;
			Log.d(logTag, "Error creating Sync Mgr: " + ex.getMessage());
		}
		return syncMgr;
	}

	@Override
	public final PluginResult execute(String action, JSONArray args, String callbackId) {
		// Only the sync action and the exception path assign a result, so init and
		// refreshdevicemgr return null.
		PluginResult	result = null;
		try {
			if (action.equalsIgnoreCase(ACTION_INIT))	{
				// init expects args[0] to be an array of five objects in this order: connection,
				// hosts, header, sessions, feedback. A missing entry throws before the manager is
				// touched, and the failure is only logged.
				JSONArray jsonArgs = args.getJSONArray(0);
				try {
					JSONObject jsonConnection = jsonArgs.getJSONObject(0);
					JSONObject jsonHosts = jsonArgs.getJSONObject(1);
					JSONObject jsonHeader = jsonArgs.getJSONObject(2);
					JSONObject jsonSyncMgr = jsonArgs.getJSONObject(3);
					JSONObject jsonFeedback = jsonArgs.getJSONObject(4);

					TcpSyncManager 	syncMgr = getSyncMgr();
					if (syncMgr != null) {
						syncMgr.getDeviceManager().initFromJson(jsonConnection);
						syncMgr.loadHosts(jsonHosts);
						syncMgr.loadSessions(jsonSyncMgr);
					}
					if (jsonFeedback != null) {
						JSONObject jsonFeedbackDetails = jsonFeedback.getJSONObject(KEY_TPC_FEEDBACK);
						if (jsonFeedbackDetails.has(KEY_SHOW_FEEDBACK)) {
							showFeedback = jsonFeedbackDetails.getBoolean(KEY_SHOW_FEEDBACK);
						}
						if (jsonFeedbackDetails.has(KEY_AUTO_CLOSE_TIME)) {
							// The page gives the auto-close time in seconds. For example,
							// autoclosetime 3 becomes 3000 ms.
							autoCloseTimeMs = jsonFeedbackDetails.getInt(KEY_AUTO_CLOSE_TIME) * 1000;
						}
					}
				}
				catch(Exception ex) {
					Log.d(logTag, "Error during _initSyncMgr: " + ex.getMessage());
				}
			}
			else if (action.equalsIgnoreCase(ACTION_REFRESH_DEVICE_MGR)) {
				TcpSyncManager syncMgr = getSyncMgr();
				syncMgr.getDeviceManager().loadSettings();
			}
			else if (action.equalsIgnoreCase(ACTION_SYNC)) {
				// A fresh dialog is built for every sync and replaces the previous reference. Its
				// auto-close time is set whether or not it is shown.
				loadingDialog = new LoadingDialog(this.activity);
				loadingDialog.setMessage("Syncing...");
				loadingDialog.setTitle("");
				loadingDialog.setAutoCloseTime(autoCloseTimeMs);

				if (showFeedback) {
					loadingDialog.show();
				}
				// args[0] must be a JSONArray. A failed cast or a missing entry lands in the outer
				// catch and produces an ERROR result.
				Boolean bSuccess = _doSync((JSONArray)args.get(0));
				result = bSuccess ? new PluginResult(PluginResultStatus.OK) : new PluginResult(PluginResultStatus.ERROR);
			}
		}
		catch(Exception ex) {
			Log.d(logTag, "execute: Exception: " + ex.getMessage());
			result = new PluginResult(PluginResultStatus.ERROR);
		}

		return result;
	}
}
