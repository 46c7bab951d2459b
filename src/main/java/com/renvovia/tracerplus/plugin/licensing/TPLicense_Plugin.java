/*
 * Sends licensing commands to a DeviceManager. Each call reads a device id, and optionally an
 * operating mode and a registration code, from objects at fixed positions in args[0]. It then
 * creates a new DeviceManager bound to the activity and that id and runs the one action requested.
 * No state is kept in the plugin between calls, and an action that matches nothing returns a null
 * result.
 */
package com.renvovia.tracerplus.plugin.licensing;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.DeviceManager;
import unnamed.PluginBase;
import unnamed.PluginResult;
import unnamed.PluginResultStatus;
import unnamed.SessionDatabase;

public class TPLicense_Plugin extends PluginBase
{	
	private static String TAG = "TPLicense_Plugin";
	private static String IS_LICENSED_COMMAND   = "IsLicensed";
	private static String SET_OP_MODE_COMMAND   = "SetOpMode";
	private static String APPLY_LICENSE_COMMAND = "ApplyLicense";
	private static String GET_OP_MODE_COMMAND   = "GetOpMode";
	private static String GET_REG_STATUS_COMMAND= "GetRegStatus";
	private static String UNREGISTER_COMMAND	= "Unregister";

	@Override
	public final PluginResult execute(String action, JSONArray args, String callbackId)
	{
		// This stays null when the action matches none of the six commands.
		PluginResult pluginResult = null;

		try
		{
			// These empty defaults remain when the optional second and third entries are absent.
			String deviceId = "";
			String opMode   = "";
			String regCode  = "";
			
			// Extract parameters from `args` JSONArray:
			JSONArray arg = args.length() > 0 ? (JSONArray) args.get(0) : null;
			// The array must have at least one entry. With an empty args, arg is null, this call
			// throws, and the outer catch returns ERROR "Unknown Error.".
			JSONObject obj1 = arg.getJSONObject(0);
			if (obj1 != null) deviceId = obj1.getString(SessionDatabase.COL_DEVICE_ID);

			// Positions are fixed: index 0 holds the device id, index 1 the mode and index 2 the
			// registration code. A two-element array supplies the id and the mode but leaves
			// regCode as "".
			if(arg.length() >= 2)
			{
				// Extract operating mode from second item in `arg`
				JSONObject obj2 = arg.getJSONObject(1);
				if (obj2 != null) opMode = obj2.getString(SessionDatabase.COL_OP_MODE);
			}

			if(arg.length() >= 3)
			{
				// Extract registration code from third item in `arg`
				JSONObject obj3 = arg.getJSONObject(2);
				if (obj3 != null) regCode = obj3.getString(SessionDatabase.COL_REG_CODE);
			}
			
			// A fresh manager is created on every call, so each action sees only the id passed
			// with it.
			DeviceManager devMgr = new DeviceManager(activity);
			devMgr.setDeviceId(deviceId);
			
			if( action.equals(APPLY_LICENSE_COMMAND) )
			{
				// opMode must parse as an integer. The "" default throws NumberFormatException, so
				// ApplyLicense and SetOpMode need at least two entries.
				devMgr.setMode(Integer.parseInt(opMode));
				devMgr.setRegCode(regCode);
				
				if(devMgr.applyLicense())
				{
					pluginResult = new PluginResult(PluginResultStatus.OK);
				}
				else
				{
					pluginResult = new PluginResult(PluginResultStatus.ERROR, "Invalid Registration Code.");
				}
			}
					
			else if( action.equals(SET_OP_MODE_COMMAND) )
			{
				devMgr.setMode(Integer.parseInt(opMode));
				
				if(devMgr.saveRegistration())
				{
					pluginResult = new PluginResult(PluginResultStatus.OK);
				}
				else
				{
					pluginResult = new PluginResult(PluginResultStatus.ERROR, "Error saving Operating Mode.");
				}
			}
			
			else if( action.equals(IS_LICENSED_COMMAND) )
			{
				// Both branches build the same OK result with the boolean, so an unlicensed device
				// is reported as success carrying false, not as an error.
				Boolean result = devMgr.isLicensed();
				pluginResult = result ?
						new PluginResult(PluginResultStatus.OK, result.booleanValue()) :
						new PluginResult(PluginResultStatus.OK, result.booleanValue());
			}
			
			else if( action.equals(GET_OP_MODE_COMMAND) )
			{
				int mode = devMgr.getOperatingMode();
				
				// Only modes 0 and 1 pass through. Any other value, such as 5, is reported as OK
				// with -1.
				pluginResult = (mode == 1 || mode == 0) ?
						new PluginResult(PluginResultStatus.OK, mode) :
						new PluginResult(PluginResultStatus.OK, -1);
			}
			
			else if( action.equals(GET_REG_STATUS_COMMAND) )
			{
				JSONObject jsonobjRegStatus = devMgr.getRegistrationStatus();
				
				// A missing status is reported as OK with -1, not as an error.
				pluginResult = (jsonobjRegStatus != null ) ?
						new PluginResult(PluginResultStatus.OK, jsonobjRegStatus) :
						new PluginResult(PluginResultStatus.OK, -1);
			}
			
			else if( action.equals(UNREGISTER_COMMAND) )
			{
				// The Boolean is unboxed below, so a null return would reach the outer catch.
				Boolean result = devMgr.unregister();
				
				pluginResult = new PluginResult(PluginResultStatus.OK, result.booleanValue());
			}
		}

		catch (Exception e)
		{
			pluginResult = new PluginResult(PluginResultStatus.ERROR, "Unknown Error.");
			Log.d(TAG, "execute: Exception: " + e.getMessage());
		}
		return pluginResult;
	}

}
