/*
 * Holds one device's identity, hardware details and licence state, and keeps the registration code
 * and operating mode in the registration table of SessionDatabase. Setting a device id immediately
 * reloads the stored code and mode for that id, so later setters override what the database held.
 * Licence checks pass the product code, device id and a nine-character registration code to
 * RegistrationValidator, while saves and unregistration insert or update the row keyed by device
 * id. Errors are logged and turned into false, 0 or null results rather than thrown.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import java.util.Vector;

import org.json.JSONObject;

public final class DeviceManager {
	private static String TAG = "TPDeviceMgr";	
	private static String PRODUCT_CODE = "PPT8";
	
	// JSON keys
	private static String DEVICE_INFO_KEY = "deviceinfo";
	private static String DEVICE_ID_KEY = "device_id";
	private static String DEVICE_MANUF_KEY = "device_manuf";
	private static String DEVICE_MODEL_KEY = "device_model";
	private static String DEVICE_OSTYPE_KEY = "device_ostype";
	private static String DEVICE_OSVERSION_KEY = "device_osversion";
	private static String DEVICE_SCREENH_KEY = "device_screenh";
	private static String DEVICE_SCREENW_KEY = "device_screenw";
	
	private Context context;
	
	/**
	 * Key for every database row and input to the validator; null until setDeviceId or
	 * initFromJson supplies it.
	 */
	private String deviceId;
	private String regCode;
	/**
	 * Starts as eomStandard, becomes eomProfessional when no stored row exists, and is otherwise
	 * set from the stored integer.
	 */
	private OperatingMode mode;
	private String manufacturer;
	private String model;
	private String osType;
	private String osVersion;
	/**
	 * Screen sizes stay 0 if the JSON lacks the key and become -1 if the value is not an integer
	 * string.
	 */
	private int screenHeight;
	private int screenWidth;
	
	public DeviceManager(Context mainContext)
	{	
		context = null;
		deviceId = null;
		regCode = null;
		mode = OperatingMode.eomStandard;
		manufacturer = "";
		model = "";
		osType = "";
		osVersion = "";
		screenHeight = 0;
		screenWidth = 0;
		
		context = mainContext;
	}
	
	/**
	 * Joins the package versionName and versionCode with a dot, e.g. "2.1" and 7 give "2.1.7";
	 * returns "n/a" if the package cannot be found.
	 */
	private String readTpVersion()
	{
		String val = "n/a";
		try
		{
	        PackageManager manager = context.getPackageManager();
	        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
	        String version = info.versionName;
	        version = version + "." + info.versionCode;
	        return version;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.d(TAG, "getTPVersion() Exception:: " + e.getMessage());			
		}
		return val;
	}

	private Boolean validateRegCode(){
		Boolean retval = false;
		try
		{
			// The validator subtracts 100000000 from the parsed code, so only nine-character codes
			// are passed on; anything else counts as unlicensed.
			if ((deviceId != null) && (deviceId.length() > 0) &&
					(regCode != null) && (regCode.length() == 9))
			{
				RegistrationValidator rv = new RegistrationValidator();
				retval = rv.validateRegistration(PRODUCT_CODE, deviceId, regCode, "1");
			}
				
		}
		catch (Exception e)
		{
			Log.d(TAG, "_validateRegCode: Exception:: " + e.getMessage());
		}
		return retval;
	}
	
	private int computeOperatingMode()
	{
		// 0 is returned if any step throws.
		int retval = 0;
		try
		{
			// With a usable code the mode bit is decoded from it without checking the code's
			// validity; otherwise the mode is reloaded from the database and mapped with
			// OperatingMode.codeOf.
			if ((deviceId != null) && (deviceId.length() > 0) &&
					(regCode != null) && (regCode.length() == 9))
			{
				RegistrationValidator rv = new RegistrationValidator();
				retval = rv.getOperatingModeFromRegistration(PRODUCT_CODE, deviceId, regCode);				
			}
			else
			{
				this.retrieveSettingsFromDb();
				retval = OperatingMode.codeOf(this.mode);
			}
				
		}
		catch (Exception e)
		{
			Log.d(TAG, "_validateRegCode: Exception:: " + e.getMessage());
		}
		return retval;
	}
	
	private Boolean saveToDb()
	{
		Boolean retval = false;
		try
		{
			SessionDatabase db = new SessionDatabase(this.context);
			
			if (!db.createRegistrationTable())
				retval = false;
			else
			{
				// Stores the mode as its enum ordinal; retrieveSettingsFromDb later passes that
				// stored integer to setMode.
				Vector<DbField> fields = new Vector<DbField>();
				
				DbField field = new DbField();
				field.name = SessionDatabase.COL_DEVICE_ID;
				field.value = this.deviceId;
				fields.add(field);
				
				field = new DbField();
				field.name = SessionDatabase.COL_OP_MODE;
				field.value = Integer.toString(this.mode.ordinal());
				fields.add(field);
				
				field = new DbField();
				field.name = SessionDatabase.COL_REG_CODE;
				field.value = this.regCode;
				fields.add(field);		
				
				Vector<DbField> filters = new Vector<DbField>();
				
				DbFilterField filterField = new DbFilterField();
				filterField.name = SessionDatabase.COL_DEVICE_ID;
				filterField.value = this.deviceId;				
				filters.add(filterField);
								
				// Acts as an upsert: a row with the same device id is updated, otherwise one is
				// inserted, and postData returning -1 marks a failed insert.
				if (db.getRecordCount(SessionDatabase.TABLE_REGISTRATION, filters, LogicalOperator.eftAnd) > 0)
				{
					retval = db.updateData(SessionDatabase.TABLE_REGISTRATION, fields, filters, LogicalOperator.eftAnd, false);
				}
				else
				{								
					retval = db.postData(SessionDatabase.TABLE_REGISTRATION, fields) != -1;
				}
				if (!retval)
				{
					Log.d(TAG, "Error saving registration code to DB.");
				}
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "_saveToDB: Exception: " + e.getMessage());
		}
		return retval;
	}
	
	
	private Boolean unregisterFromDb()
	{
		Boolean retval = false;
		try
		{
			SessionDatabase db = new SessionDatabase(this.context);
			
			if (!db.createRegistrationTable())
				retval = false;
			else
			{
				Vector<DbField> fields = new Vector<DbField>();
				
				DbField field = new DbField();
				field.name = SessionDatabase.COL_DEVICE_ID;
				field.value = this.deviceId;
				fields.add(field);
				
				field = new DbField();
				field.name = SessionDatabase.COL_OP_MODE;
				field.value = Integer.toString(this.mode.ordinal());
				fields.add(field);
				
				field = new DbField();
				field.name = SessionDatabase.COL_REG_CODE;
				// Writes an empty registration code but keeps the device id and current mode; the
				// in-memory regCode is left unchanged, so call loadSettings to refresh it.
				field.value = "";
				fields.add(field);		
				
				Vector<DbField> filters = new Vector<DbField>();
				
				DbFilterField filterField = new DbFilterField();
				filterField.name = SessionDatabase.COL_DEVICE_ID;
				filterField.value = this.deviceId;				
				filters.add(filterField);
				
				Log.d(TAG, "About to unregister: ");
				if (db.getRecordCount(SessionDatabase.TABLE_REGISTRATION, filters, LogicalOperator.eftAnd) > 0)
				{
					Log.d(TAG, "Attempting an update");
					retval = db.updateData(SessionDatabase.TABLE_REGISTRATION, fields, filters, LogicalOperator.eftAnd, false);
				}
				else
				{								
					retval = db.postData(SessionDatabase.TABLE_REGISTRATION, fields) != -1;
				}
				if (!retval)
				{
					Log.d(TAG, "Error saving registration code to DB.");
				}
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "_unregister: Exception: " + e.getMessage());
		}
		return retval;
	}
	
	private Boolean retrieveSettingsFromDb()
	{
		Boolean retval = false;
		SessionDatabase db = null;
		// Stays -1 if selectData is never reached, and is still handed to closeResultSet in the
		// finally block.
		int setId = -1;
		try
		{
			db = new SessionDatabase(this.context);
			
			if (!db.createRegistrationTable())
				retval = false;
			else
			{
						
				String[] fields = new String[] {SessionDatabase.COL_DEVICE_ID, SessionDatabase.COL_OP_MODE, SessionDatabase.COL_REG_CODE};	
				Vector<DbFilterField> filters = new Vector<DbFilterField>();
				
				DbFilterField filterField = new DbFilterField();
				filterField.name = SessionDatabase.COL_DEVICE_ID;
				filterField.value = this.deviceId;
				filterField.operator = FilterOperator.efoEqual;
				filters.add(filterField);			
				
				setId = db.selectData(SessionDatabase.TABLE_REGISTRATION, fields, filters, LogicalOperator.eftAnd);
				Cursor cursor = db.getResultSet(setId);
				// Only the first matching row is read; with no row the code is cleared and the
				// mode becomes eomProfessional, and either way the method reports true.
				if(cursor.moveToFirst())
				{
					this.regCode = cursor.getString(cursor.getColumnIndex(SessionDatabase.COL_REG_CODE));
					this.setMode(cursor.getInt(cursor.getColumnIndex(SessionDatabase.COL_OP_MODE)));
				}
				else
				{
					this.regCode = "";
					this.mode = OperatingMode.eomProfessional;
				}
				retval = true;
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "_retrieveSettingsFromDB: Exception: " + e.getMessage());
		}
		finally
		{
			if (db != null)
				db.closeResultSet(setId);
		}
		return retval;
	}
	
	
	// --------------- API
	public final String getDeviceId()
	{
		return deviceId;
	}
	
	public final void setMode(int intVal)
	{
		this.mode = OperatingMode.fromCode(intVal);
	}
	
	public final void setDeviceId(String val)
	{
		deviceId = val;
		// Reloading here overwrites regCode and mode, so a registration code must be set after the
		// device id, not before.
		this.retrieveSettingsFromDb();
	}
	
	public final void initFromJson(JSONObject deviceJson)
	{
		if (deviceJson != null)
		{
			try
			{
				// A missing deviceinfo object throws, is logged, and leaves every property
				// untouched; the device id is applied first, so its database reload happens before
				// the other fields are read.
				JSONObject jDevice = deviceJson.getJSONObject(DEVICE_INFO_KEY);
				if (jDevice.has(DEVICE_ID_KEY))
					this.setDeviceId(jDevice.getString(DEVICE_ID_KEY));
				if (jDevice.has(DEVICE_MANUF_KEY))
					manufacturer = jDevice.getString(DEVICE_MANUF_KEY);
				if (jDevice.has(DEVICE_MODEL_KEY))
					model = jDevice.getString(DEVICE_MODEL_KEY);
				if (jDevice.has(DEVICE_OSTYPE_KEY))
					osType = jDevice.getString(DEVICE_OSTYPE_KEY);
				if (jDevice.has(DEVICE_OSVERSION_KEY))
					osVersion = jDevice.getString(DEVICE_OSVERSION_KEY);
				
				try
				{
					// Screen sizes are read as strings and parsed in separate try blocks, so a bad
					// value only resets that one dimension to -1.
					if (jDevice.has(DEVICE_SCREENH_KEY))
						screenHeight = Integer.parseInt(jDevice.getString(DEVICE_SCREENH_KEY));	
				}
				catch (Exception e)
				{
					screenHeight = -1;
				}		
				try
				{
					if (jDevice.has(DEVICE_SCREENW_KEY))
						screenWidth =Integer.parseInt(jDevice.getString(DEVICE_SCREENW_KEY));
				}
				catch (Exception e)
				{
					screenWidth = -1;
				}				
			}
			catch (Exception e)
			{
				Log.d(TAG, "::initFromJSON():Error setting device properties: " +e.getMessage());		
			}
		}
	}
		
	public final String getRegCode()
	{
		return regCode;
	}
	
	public final void setRegCode(String regCodeVal)
	{
		this.regCode = regCodeVal;
	}

	public final String getManufacturer()
	{
		return manufacturer;
	}
	
	public final String getModel()
	{
		return model;
	}
	
	public final String getOsType()
	{
		return osType;
	}
	
	public final String getOsVersion()
	{
		return osVersion;
	}
	
	public final int getScreenHeight()
	{
		return screenHeight;
	}
	
	public final int getScreenWidth()
	{
		return screenWidth;
	}
	
	public final String getTpVersion()
	{
		// The local starts empty, so the package manager is queried on every call.
		String tpVersion = "";
		if (tpVersion.length() == 0)
			tpVersion = readTpVersion();			
		return tpVersion;
	}
	
	public final Boolean saveRegistration()
	{
		return saveToDb();	
	}
	
	public final Boolean isLicensed()
	{
		Boolean retval = false;
		try
		{
			retval = validateRegCode();
		}
		catch (Exception e)
		{
			Log.d(TAG, "_isLicensed: Exception: " + e.getMessage());
		}
		return retval;
	}
	
	public final int getOperatingMode()
	{
		int retval = -1;
		try
		{
			retval = computeOperatingMode();			
		}
		catch(Exception e)
		{
			Log.d(TAG, "getOperatingMode: Exception: " + e.getMessage());
		}
		return retval;
	}
	
	public final JSONObject getRegistrationStatus()
	{
		JSONObject retval = new JSONObject();
		try
		{
			// Mode is computed first; when no usable code is held this reloads the stored row,
			// which can supply the code that validateRegCode then checks. The result looks like
			// {"registered":true,"mode":1}, or null if putting a value fails.
			int mode = computeOperatingMode();
			boolean licensed = validateRegCode();
			Log.d(TAG, "getRegistrationStatus: Mode " + mode);
			retval.put("registered", licensed);
			retval.put("mode", mode);			
		}
		catch (Exception e)
		{
			retval = null;
			Log.d(TAG, "getRegistrationStatus: Exception: " + e.getMessage());
		}
		return retval;
	}
	
	public final Boolean unregister()
	{
		Boolean retval = false;
		try
		{
			return unregisterFromDb();
		}
		catch (Exception e)
		{
			Log.d(TAG, "unregister: Exception: " + e.getMessage());
		}
		return retval;
	}
	
	public final Boolean applyLicense()
	{
		Boolean retval = false;
		try
		{
			// Saves only after the code validates; the save result is ignored, so true means
			// valid, not stored.
			retval = validateRegCode();
			if (retval)
				saveToDb();
		}
		catch (Exception e)
		{
			Log.d(TAG, "applyLicense: Exception: " + e.getMessage());
		}
		return retval;
		
	}
	
	public final Boolean loadSettings()
	{
		// Returns true even when no row exists for the device, as long as the table could be
		// created and queried.
		return retrieveSettingsFromDb();		
	}
}
