/*
 * Answers four commands from the hybrid app's web layer: it reports the installed app version,
 * shows a long or short toast, and returns the external storage path. execute compares the action
 * name with the command constants, builds a PluginResult and returns it. Toast work is handed to
 * the activity's UI thread rather than done directly, so execute returns before the toast appears.
 */
package com.renvovia.tracerplus.plugin.helpers;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.renvovia.api.PhonegapActivity;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.LongToastRunnable;
import unnamed.PluginBase;
import unnamed.PluginResult;
import unnamed.PluginResultStatus;
import unnamed.ShortToastRunnable;

public class TPHelpers_Plugin extends PluginBase
{
	// Debug Tag
	private static String TAG = "TPHelpers_Plugin";
	private static String GET_VERSION_NAME_COMMAND    = "GetVersionName";
	private static String LONG_TOAST_COMMAND          = "longtoast";
	private static String SHORT_TOAST_COMMAND         = "shorttoast";
	private static String GET_STORAGE_DIRECTORY_COMMAND    = "GetStorageDirectory";
	




	@Override
	public final PluginResult execute(String action, JSONArray args, String callbackId)
	{
		// This default is what gets returned when the action matches none of the four commands.
		PluginResult result = new PluginResult(PluginResultStatus.INVALID_ACTION);

		try
		{

			/**********************
			 ***_GET VERSION NAME
			 **********************/
			if (action.equals(GET_VERSION_NAME_COMMAND))
			{
				try
				{
					PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
					
					String versionName = info.versionName;
					int versionCode = info.versionCode;
					
					// The name and the code are joined with a dot, so versionName "2.1" and
					// versionCode 14 give "2.1.14".
					String version = versionName + "." + versionCode;
					
					result = new PluginResult(PluginResultStatus.OK, version);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					Log.d(TAG, "NameNotFoundException Exception:: " + e.getMessage());
					result = new PluginResult(PluginResultStatus.ERROR, e.getMessage());
				}
			}
			
			/***************
			 ***_LONG TOAST
			 ***************/
			else if (action.equals(LONG_TOAST_COMMAND))
			{
				// The toast payload is nested: args[0] is itself an array, and its first object
				// holds a "toast" object with a "text" string. If args[0] is not an array, the
				// cast throws and the outer catch returns ERROR.
				JSONArray arg = (JSONArray) args.get(0);
				
				try
				{
					final PhonegapActivity phonegapActivity    = activity;
					JSONObject properties   = arg.getJSONObject(0);
					JSONObject toast        = properties.getJSONObject("toast");
					final String text       = toast.getString("text");
					
					if (phonegapActivity != null)
					{
						// Toasts must be shown from the UI thread, so the runnable is queued there
						// because execute may be running on another thread.
						phonegapActivity.runOnUiThread(new LongToastRunnable(text, phonegapActivity));
					}
				}
				catch (Exception e)
				{
					Log.d(TAG, "PTS_Dialog constructor exception: " + e.getMessage());
				}
				// OK is returned even when parsing failed above, because the inner catch only
				// logs.
				result = new PluginResult(PluginResultStatus.OK, "Toast complete");
			}
			
			/****************
			 ***_SHORT TOAST
			 ****************/
			else if (action.equals(SHORT_TOAST_COMMAND))
			{
				JSONArray arg = (JSONArray) args.get(0);
				
				try
				{
					final PhonegapActivity phonegapActivity    = activity;
					JSONObject properties   = arg.getJSONObject(0);
					JSONObject toast        = properties.getJSONObject("toast");
					final String text       = toast.getString("text");
					
					if (phonegapActivity != null)
					{
						phonegapActivity.runOnUiThread(new ShortToastRunnable(text, phonegapActivity));
					}
				}
				catch (Exception e)
				{
					Log.d(TAG, "PTS_Dialog constructor exception: " + e.getMessage());
				}
				result = new PluginResult(PluginResultStatus.OK, "Toast complete");
			}
			
			
			/****************************
			 ***_GET Storage Directory
			 ****************************/
			else if (action.equals(GET_STORAGE_DIRECTORY_COMMAND))
			{
				// No mount state is checked here; only the path is returned.
				File sdCard       = Environment.getExternalStorageDirectory();
				String sdCardName = sdCard.getAbsolutePath();
				
				result = new PluginResult(PluginResultStatus.OK, sdCardName);
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "execute: Exception:: " + e.getMessage());
			// Any exception not handled inside a branch replaces the result with a generic ERROR
			// message.
			result = new PluginResult(PluginResultStatus.ERROR, "Unknown error processing registration code.");
		}
		return result;
	}
}
