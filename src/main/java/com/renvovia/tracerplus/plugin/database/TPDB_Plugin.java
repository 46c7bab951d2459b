/*
 * Serves a command-based plugin interface over a session database. execute() matches the command
 * name case-insensitively and usually unwraps args[0] as a JSON array of positional objects:
 * table, fields, where, limits, sort and TPCLive options. It passes that array to a private
 * worker, which reads those objects and calls SessionDatabase, UserValidator or
 * DataImporterExporter. These three helpers are created lazily and then reused, so settings pushed
 * into the shared importer/exporter remain until the next call overwrites them. Workers catch
 * their own exceptions, log them and return -1, 0, null or an empty string, and execute() turns
 * these into OK or ERROR plugin results.
 */
package com.renvovia.tracerplus.plugin.database;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PluginBase;
import unnamed.PluginResult;
import unnamed.PluginResultStatus;
import unnamed.LogicalOperator;
import unnamed.DataImporterExporter;
import unnamed.ExportFormat;
import unnamed.SessionDatabase;
import unnamed.FileUtils;
import unnamed.TcpSyncManager;
import unnamed.UserValidator;

/**
 * Plugin entry point; all public behaviour goes through execute(), and the other methods are
 * private workers or lazy getters.
 */
public class TPDB_Plugin extends PluginBase {

	private static String TAG = TPDB_Plugin.class.getSimpleName();
	/**
	 * Command names compared with equalsIgnoreCase in execute(), so "POST" and "post" select the
	 * same branch.
	 */
	private static String CMD_INIT = "init";
	private static String CMD_POST = "post";
	private static String CMD_UPDATE = "update";
	private static String CMD_SELECT = "select";
	private static String CMD_DELETE = "delete";
	private static String CMD_RECORD_COUNT = "recordcount";
	private static String CMD_NEXT_REC_ID = "nextrecid";
	private static String CMD_GET_TABLE_NAME = "getTableName";
	private static String CMD_GET_CONNECTION_STATUS = "getconnectionstatus";
	private static String CMD_VALIDATE_USER = "validateuser";
	private static String CMD_IMPORT = "import";
	private static String CMD_EXPORT = "export";
	private static String CMD_REFRESH_DEVICE_MGR = "refreshdevicemgr";

	/**
	 * JSON keys read from the positional request objects; most numeric values under them are sent
	 * as strings and parsed with Integer.parseInt.
	 */
	private static String KEY_TABLE = "table";
	private static String KEY_FIELDS = "fields";
	private static String KEY_TPCLIVE = "tpclive";
	private static String KEY_WHERE = "where";
	private static String KEY_TYPE = "type";
	private static String KEY_LIMITS = "limits";
	private static String KEY_SORT = "sort";
	private static String KEY_REQ_RECID = "req_recid";
	private static String KEY_SESSION_INDEX = "sessionindex";
	private static String KEY_NAME = "name";
	private static String KEY_USER = "user";
	private static String KEY_USERNAME = "username";
	private static String KEY_PASSWORD = "password";
	private static String KEY_IMPORT_DATA = "importdata";
	private static String KEY_EXPORT_DATA = "exportdata";
	private static String KEY_AUTO_IMPORT = "autoimport";
	private static String KEY_ARCHIVE = "archive";
	private static String KEY_DELIMITER = "delimiter";
	private static String KEY_REGISTERED = "registered";

	/**
	 * Formatted with a one-based session number: sessionindex 0 gives "S01_data", and exportData
	 * appends the extension that matches the chosen format.
	 */
	private static String SESSION_DATA_FORMAT = "S%02d_data";
	private static String TXT_EXTENSION = ".txt";
	private static String XML_EXTENSION = ".xml";
	private static String HTML_EXTENSION = ".html";

	/**
	 * Import file name for a whole session: sessionindex 2 is formatted as 3, giving
	 * "S03_data.txt".
	 */
	private static String DATA_FILE_FORMAT = "S%02d_data" + TXT_EXTENSION;
	private static String AUTO_DATA_FILE_FORMAT = "S%02d_data_auto" + TXT_EXTENSION;
	/**
	 * Import file name for one field table: sessionindex 0 and fieldindex 4 give "S01F05.txt"; the
	 * _auto variants are used when autoimport is true.
	 */
	private static String FIELD_FILE_FORMAT = "S%02dF%02d" + TXT_EXTENSION;
	private static String AUTO_FIELD_FILE_FORMAT = "S%02dF%02d_auto" + TXT_EXTENSION;

	/**
	 * Record cap given to the importer when an import request is not flagged "registered";
	 * registered imports pass -1 instead.
	 */
	private static int MAX_RECORDS = 5;

	/**
	 * Lazily created by the get* helpers below and kept for the life of the plugin instance.
	 */
	private SessionDatabase database = null;
	private UserValidator userValidator = null;
	private DataImporterExporter fileManager = null;

	public TPDB_Plugin() {
	}

	/*
	 * Post () --------------------------------------------------------- */
	private long postRecord(final JSONArray args) {

		// Holds the id returned by the database post, or -1 if an exception occurs or the table
		// object names no data kind this method handles.
		long retval = -1;
		JSONObject parent;
		JSONObject fieldsParent;
		JSONObject tableObj;
		JSONArray fields;
		JSONObject liveParent = null;

		// TPCLIVE parameters
		boolean tpcEnabled = false;
		int tpcHostId = -1;
		int tpcProfileId = -1;
		String tpcLiveGridId = "";

		try {
			// Elements 0, 1 and 2 are required: getJSONObject throws when any is missing or is not
			// an object, and the outer catch then returns -1.
			parent = args.getJSONObject(0);
			fieldsParent = args.getJSONObject(1);
			@SuppressWarnings("unused")
			JSONObject options = args.getJSONObject(2);
			// The fourth element is optional. Any failure reading it leaves liveParent null, so
			// the post goes ahead without TPCLive settings.
			try {
				if (args.length() >= 4)
					liveParent = args.getJSONObject(3);
			} catch (Exception e) {
			}
	
			tableObj = parent.getJSONObject(KEY_TABLE);
			fields = fieldsParent.getJSONArray(KEY_FIELDS);
			JSONObject tpcLiveObj = null;
			// If a fourth element exists but lacks "tpclive", getJSONObject throws and the whole
			// post returns -1 rather than ignoring it.
			if (liveParent != null)
				tpcLiveObj = liveParent.getJSONObject(KEY_TPCLIVE);
			
			SessionDatabase db = this.getDatabase();
	
			// Check for TPCLive flag setting:
			if (tpcLiveObj != null && tpcLiveObj.has("enabled")) {
				// TPCLive values arrive as strings. Boolean.parseBoolean gives true only for
				// "true", ignoring case. A non-numeric hostid or profileid makes parseInt throw,
				// so the post fails with -1.
				tpcEnabled = Boolean.parseBoolean(tpcLiveObj.getString("enabled"));
				if (tpcLiveObj.has("hostid"))
					tpcHostId = Integer.parseInt(tpcLiveObj.getString("hostid"));
				if (tpcLiveObj.has("profileid"))
					tpcProfileId = Integer.parseInt(tpcLiveObj.getString("profileid"));
				if (tpcLiveObj.has("livegrid_id"))
					tpcLiveGridId = tpcLiveObj.getString("livegrid_id");
			}
	
			// Check for session data flag
			if (tableObj.has(KEY_SESSION_INDEX)) {
				// "sessiondata" is checked before "blobdata", so it wins when both are present. If
				// a sessionindex is given with neither key, nothing is posted and -1 is returned.
				if (tableObj.has("sessiondata")) {
					int sessionIndex = Integer.parseInt(tableObj.getString(KEY_SESSION_INDEX));
					retval = db.postSessionData(sessionIndex, fields, tpcEnabled, tpcHostId, tpcProfileId, tpcLiveGridId, false);
				} else if (tableObj.has("blobdata")) {
					int sessionIndex = Integer.parseInt(tableObj.getString(KEY_SESSION_INDEX));
					// The blob table for the session is created before every blob post, so the
					// first post to a session needs no separate setup.
					db.createSessionBlobTable(sessionIndex, false);
					retval = db.postBlobData(sessionIndex, fields, false);
				}
			} else if (tableObj.has("appstatedata")) {
				// The app-state branch is reached only when no sessionindex is given; the state
				// table is created before the post.
				db.createSessionStateTable();
				retval = db.postAppStateData(fields);
			}
		} catch (Exception e) {
			Log.d(TAG, "Post Exception: " + e.getMessage());
			retval = -1L;
		}

		return retval;
	}

	/*
	 * Select () --------------------------------------------------------- */
	private JSONObject selectRecords(final JSONArray args) {

		// Holds the database result, with its "table" key then replaced by the current offset; it
		// stays null on any error or when neither a session index nor a name is supplied.
		JSONObject retval = null;

		// From plugin command
		JSONObject parent = null;
		JSONObject fieldsParent = null;
		JSONObject whereParent = null;
		JSONObject limitsParent = null;
		JSONObject sortParent = null;
		JSONObject tpcLiveParent = null;
		JSONObject tableObj = null;

		// From parent Object
		int sessionIndex = 1;
		String name = "";
		Boolean createUnsavedData = false;
		Boolean returnRowIndex = false;

		// Where clause objects
		JSONArray fields = null;
		JSONArray where = null;
		LogicalOperator andOr = LogicalOperator.eftAnd;

		// Limit arguments
		Integer offset = 0;
		Integer limit = 1;
		Integer reqRecId = -1;
		JSONObject limits = null;
		JSONArray sort = null;

		try {

			// All six positional elements are optional, but a present element that is not a JSON
			// object throws, and the method then returns null.
			if (args.length() > 0)
				parent = (JSONObject) args.getJSONObject(0);
			
			if (args.length() >= 2)
				fieldsParent = (JSONObject) args.getJSONObject(1);
			
			if (args.length() >= 3)
				whereParent = (JSONObject) args.getJSONObject(2);
	
			if (args.length() >= 4)
				limitsParent = (JSONObject) args.getJSONObject(3);
			
			if (args.length() >= 5)
				sortParent = (JSONObject) args.getJSONObject(4);
	
			if (args.length() >= 6)
				tpcLiveParent = (JSONObject) args.getJSONObject(5);

			// With no first element, tableObj stays null. The has() call below then throws inside
			// its own catch, and the later name lookup throws again, so the result is null.
			if (parent != null)
				tableObj = parent.getJSONObject(KEY_TABLE);

			// Get parameters from Table object:
			sessionIndex = -1;

			// getInt accepts a number or a numeric string; any failure leaves sessionIndex at -1,
			// so the request falls through to the lookup by table name.
			try {
				if (tableObj.has(KEY_SESSION_INDEX))
					sessionIndex = tableObj.getInt(KEY_SESSION_INDEX);
			} catch (Exception e) {
				Log.d(TAG, "_selectJSONArray: Unexpected value for Session Index: Exception: " + e.getMessage());
				sessionIndex = -1;
			}

			if (tableObj.has(KEY_NAME))
				name = tableObj.getString(KEY_NAME);
			if (tableObj.has("create"))
				createUnsavedData = tableObj.getBoolean("create");
			if (tableObj.has("returnrowindex"))
				returnRowIndex = tableObj.getBoolean("returnrowindex");

			if (fieldsParent != null)
				fields = fieldsParent.getJSONArray(KEY_FIELDS);

			if (whereParent != null)
				where = whereParent.getJSONArray(KEY_WHERE);

			// Get parameters from Limits Object:
			if (limitsParent != null)
				limits = limitsParent.getJSONObject(KEY_LIMITS);
			// Limits default to offset 0, limit 1 and req_recid -1. Each value is read as a string
			// and parsed, so "offset":"20" becomes 20.
			if (limits != null && limits.has("offset"))
				offset = Integer.parseInt(limits.getString("offset"));
			if (limits != null && limits.has("limit"))
				limit = Integer.parseInt(limits.getString("limit"));
			if (limits != null && limits.has(KEY_REQ_RECID))
				reqRecId = Integer.parseInt(limits.getString(KEY_REQ_RECID));

			// Get Sort field array and length:
			if (sortParent != null) {
				if (sortParent.has(KEY_SORT))
					sort = sortParent.getJSONArray(KEY_SORT);
			}

			// The where "type" is a numeric string turned into a LogicalOperator with fromIndex;
			// without it, conditions are combined with eftAnd.
			if (whereParent != null && whereParent.has(KEY_TYPE)) {
				int andOrVal = Integer.parseInt(whereParent.getString(KEY_TYPE));
				andOr = LogicalOperator.fromIndex(andOrVal);
			}
			
			JSONObject tpcLiveObj = null;
			// Unlike post and record count, a sixth element that lacks "tpclive" is tolerated
			// here: it is logged and the select continues without live options.
			if (tpcLiveParent != null) {
				try {
					tpcLiveObj = tpcLiveParent.getJSONObject(KEY_TPCLIVE);
				} catch (Exception e) {
					Log.d(TAG, "_selectJSONArray: TPCLive properties not found in JSON element.");
					tpcLiveObj = null;
				}
			}

			SessionDatabase db = this.getDatabase();
			if (db != null) {
				// A non-negative session index takes precedence over a table name when both are
				// supplied.
				if (sessionIndex >= 0)
					retval = db.selectSessionData(sessionIndex, fields, where, andOr, sort, offset, limit, tpcLiveObj, returnRowIndex, reqRecId);
				else if (name.length() > 0)
					retval = db.selectData(name, fields, where, andOr, sort, offset, limit, createUnsavedData, returnRowIndex, reqRecId);
				else
					Log.d(TAG, "_selectJSONArray: Unexpected result: Neither Session Index or Tablename supplied for SELECT request.");
	
				// Whatever "table" entry the database returned is overwritten: an offset of 10
				// yields "table":{"currentoffset":10} in the result.
				if (retval != null) {
					JSONObject record = new JSONObject();
					record.put("currentoffset", offset);
					retval.put("table", record);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "_selectJSONArray Exception: " + e.getMessage());
		}

		return retval;
	}

	/*
	 * Validate User () --------------------------------------------------------- */
	private JSONObject validateUser(final JSONArray args) {

		// Returns the validator's JSON result, or null if the user object, username or password is
		// missing; execute() reports null as OK with an empty string.
		JSONObject retval = null;

		JSONObject parent = null;
		JSONObject userObj = null;

		String username = "";
		String password = "";

		try {

			if (args.length() > 0)
				parent = (JSONObject) args.getJSONObject(0);
			if (parent != null)
				userObj = parent.getJSONObject(KEY_USER);

			username = userObj.getString(KEY_USERNAME);
			password = userObj.getString(KEY_PASSWORD);

			UserValidator userValidator = this.getUserValidator();
			retval = userValidator.validate(username, password);
			
		} catch (Exception e) {
			Log.d(TAG, "_validateUser Exception: " + e.getMessage());
		}

		return retval;
	}


	/*
	 * Import data from a delimited file.
	 * The "importdata" object supplies "sessionindex", "autoimport", "archive" and "delimiter",
	 * and optionally "registered", "customfile" and "fieldindex".
	 * With a field index, the file is imported into that field's table instead of the session table.
	 */
	private JSONObject importData(final JSONArray args) {

		// Holds {"filename": generated name} after a successful import; it stays null on a missing
		// directory, a failed import or any exception.
		JSONObject info = null;
		JSONObject importObj = null;
		JSONObject parent = null;

		boolean autoImport = false;
		boolean archive = false;
		boolean registered = false;

		String customFile = "";
		char delimiter = ',';
		int fileIndex = -1;
		int fieldIndex = -1;

		String importDir = null;
		String dataFile = null;
		String importPath = null;
		String targetName = null;

		boolean success = false;
		File dir = null;

		try {

			if (args.length() > 0)
				parent = (JSONObject) args.getJSONObject(0);
			if (parent != null)
				importObj = parent.getJSONObject(KEY_IMPORT_DATA);

			// autoimport, archive, delimiter and sessionindex are required; getBoolean or getInt
			// throws when one is missing, and the method returns null.
			autoImport = importObj.getBoolean(KEY_AUTO_IMPORT);
			archive = importObj.getBoolean(KEY_ARCHIVE);
			if (importObj.has(KEY_REGISTERED))
				registered = importObj.getBoolean(KEY_REGISTERED);
			else
				registered = false;
			if (importObj.has("customfile"))
				customFile = importObj.getString("customfile");
			// The delimiter is sent as a character code: 9 gives a tab and 44 gives a comma.
			delimiter = (char) importObj.getInt(KEY_DELIMITER);

			fileIndex = importObj.getInt(KEY_SESSION_INDEX);
			if (importObj.has("fieldindex"))
				fieldIndex = importObj.getInt("fieldindex");
			else
				fieldIndex = -1;

			// The manager is shared with exportData, so the record cap is set on every import
			// instead of relying on an earlier call's setting.
			DataImporterExporter manager = getFileManager();

			if (!registered)
				manager.setMaxRecords(MAX_RECORDS);
			else if (registered)
				manager.setMaxRecords(-1);

			// Create the appropriate import directory if it doesn't already exist:
			importDir = Environment.getExternalStorageDirectory() + DataImporterExporter.baseDir + FileUtils.getAppDirectory(this.activity) + DataImporterExporter.importDir;
			// The path is built by plain concatenation of storage root, baseDir, app directory and
			// importDir, so any separators must come from those values.
			dir = new File(importDir);
			// The media-scan broadcast is sent only when the directory had to be created; if
			// mkdirs fails, the method returns null before any import.
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					Log.d(TAG, "Failure creating dir: " + importDir);
					return info;
				} else {
					try {
						// A failed broadcast is only logged; the import continues.
						this.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
					} catch (Exception e) {
						Log.d(TAG, "_importData Broadcast Exception: " + e.getMessage());
					}
				}
			}

			// Without a field index, the whole session table is imported. For example,
			// sessionindex 0 reads "S01_data.txt", or "S01_data_auto.txt" when autoimport is set.
			if (fieldIndex == -1) {
				dataFile = String.format(DATA_FILE_FORMAT, fileIndex + 1);
				if (autoImport)
					dataFile = String.format(AUTO_DATA_FILE_FORMAT, fileIndex + 1);
				importPath = importDir.concat(dataFile);
				// A custom file replaces the whole import path, but the name reported back is
				// still the generated dataFile.
				if (customFile.length() > 0)
					importPath = customFile;
				targetName = SessionDatabase.getSessionTableName(fileIndex, false, null);
				// Archive and delimiter settings are pushed just before the import because the
				// shared manager keeps values from previous calls.
				manager.setArchiveAfterImport(archive);
				manager.setDelimiter(delimiter);
				success = manager.importFromFile(importPath, targetName);
			} else {
				// With a field index, the drop-down table for that field is filled instead.
				// Sessionindex 1 and fieldindex 2 read "S02F03.txt", and customfile is not
				// consulted on this path.
				dataFile = String.format(FIELD_FILE_FORMAT, fileIndex + 1, fieldIndex + 1);
				if (autoImport)
					dataFile = String.format(AUTO_FIELD_FILE_FORMAT, fileIndex + 1, fieldIndex + 1);
				importPath = importDir.concat(dataFile);
				targetName = SessionDatabase.getDDTableName(fileIndex, fieldIndex, false);
				manager.setArchiveAfterImport(archive);
				manager.setDelimiter(delimiter);
				success = manager.importDropDownFromFile(importPath, targetName);
			}

			// Only the generated file name is returned, never the full path or the custom file.
			if (success) {
				info = new JSONObject();
				info.put("filename", dataFile);
			}

		} catch (Exception e) {
			Log.d(TAG, "_importData Exception: " + e.getMessage());
		}

		return info;
	}


	/**
	 * <p>Implements the EXPORT_DATA interface call, using the parameters defined in its parameter array.</p>
	 * 
	 * <p>The "exportdata" object supplies "sessionindex", "appendtoexisting", "fieldnamesinheader",
	 * "deleteafterexport", "respectfilterfordelete", "wrapinquotes", "fileformat" and optionally "filename".
	 * The second and third elements hold the "fields" and "where" arrays.</p>
	 * 
	 * @param args
	 *            The export request in JSON form.
	 * @return a JSONObject holding the exported file name, or null on failure.
	 */
	private JSONObject exportData(final JSONArray args) {

		// Holds {"filename": name} on success; it stays null when directory creation fails, the
		// name resolves outside the export directory, or any step throws.
		JSONObject info = null;
		JSONObject exportObj = null;
		JSONObject parent = null;
		JSONObject fieldsParent = null;
		JSONObject whereParent = null;

		JSONArray fields = null;
		JSONArray where = null;

		boolean appendToExisting = false;
		boolean addFieldNamesAsFirstLine = false;
		boolean deleteAfterExport = false;
		boolean respectFilterForDelete = false;
		boolean wrapInQuotes = false;
		
		int delimiter = '\t';
		int sessionIndex = 0;

		String fileName = "";
		String exportDir = "";
		String exportFile = "";
		File dir = null;
		String fileFormat = "";
		ExportFormat exportFormat = ExportFormat.eDelimited;


		try {

			if (args.length() > 0)
				parent = (JSONObject) args.getJSONObject(0);
			if (args.length() >= 2)
				fieldsParent = (JSONObject) args.getJSONObject(1);
			if (args.length() >= 3)
				whereParent = (JSONObject) args.getJSONObject(2);

			if (parent != null)
				exportObj = parent.getJSONObject(KEY_EXPORT_DATA);
			if (fieldsParent != null)
				fields = fieldsParent.getJSONArray(KEY_FIELDS);
			if (whereParent != null)
				where = whereParent.getJSONArray(KEY_WHERE);

			// All six option keys here are required; a missing one throws, and the method returns
			// null.
			sessionIndex = exportObj.getInt(KEY_SESSION_INDEX);
			appendToExisting = exportObj.getBoolean("appendtoexisting");
			addFieldNamesAsFirstLine = exportObj.getBoolean("fieldnamesinheader");
			deleteAfterExport = exportObj.getBoolean("deleteafterexport");
			respectFilterForDelete = exportObj.getBoolean("respectfilterfordelete");
			wrapInQuotes = exportObj.getBoolean("wrapinquotes");
			exportFormat = ExportFormat.eDelimited;
			
			// Set associated file extension and format for type:
			fileName = String.format(SESSION_DATA_FORMAT, sessionIndex + 1);
			// Maps the format name, ignoring case, to delimiter, exporter format and extension.
			// "Comma" with sessionindex 0 gives "S01_data.txt" with commas. An unrecognised name
			// keeps tab, eDelimited and no extension, as "S01_data".
			fileFormat = exportObj.getString("fileformat");		
			if (fileFormat.equalsIgnoreCase("Tab")) {
				delimiter = '\t';
				fileName += TXT_EXTENSION;
			} else if (fileFormat.equalsIgnoreCase("Comma")) {
				delimiter = ',';
				fileName += TXT_EXTENSION;
				// "Comma" forces quoting on, while "CommaNoQuotes" keeps whatever "wrapinquotes"
				// requested.
				wrapInQuotes = true;
			} else if (fileFormat.equalsIgnoreCase("CommaNoQuotes")) {
				delimiter = ',';
				fileName += TXT_EXTENSION;
			} else if (fileFormat.equalsIgnoreCase("FixedWidth")) {
				delimiter = ',';
				exportFormat = ExportFormat.eFixedWidth;
				fileName += TXT_EXTENSION;
			} else if (fileFormat.equalsIgnoreCase("Xml")) {
				delimiter = ',';
				exportFormat = ExportFormat.eXml;
				fileName += XML_EXTENSION;
			} else if (fileFormat.equalsIgnoreCase("Html")) {
				delimiter = ',';
				exportFormat = ExportFormat.eHtml;
				fileName += HTML_EXTENSION;
			}

			// A non-empty "filename" replaces the whole generated name, extension included, so
			// callers must supply their own extension.
			if ((exportObj.has("filename")) && (exportObj.getString("filename") != null) && (exportObj.getString("filename").length() > 0))
				fileName = exportObj.getString("filename");

			// Create the appropriate export directory if it doesn't already exist:
			exportDir = Environment.getExternalStorageDirectory() + DataImporterExporter.baseDir + FileUtils.getAppDirectory(this.activity) + DataImporterExporter.exportDir;
			dir = new File(exportDir);
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					Log.d(TAG, "Failure creating dir: " + exportDir);
					return info;
				} else {
					try {
						this.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
					} catch (Exception e) {
						Log.d(TAG, "_exportData Broadcast Exception: " + e.getMessage());
					}
				}
			}

			// The target is checked after resolution. A name such as "../x.txt" resolves outside
			// the export directory, so the method returns null before any delete or write.
			exportFile = exportDir.concat(fileName);
			if (!isWithinDirectory(dir, new File(exportFile))) {
				Log.d(TAG, "Export file outside export dir: " + fileName);
				return info;
			}

			// If not appending to existing, delete the file if it already exists:
			if (!appendToExisting) {
				// Without append, an existing file is removed first so the export starts fresh;
				// the delete result is not checked.
				File file = new File(exportFile);
				if (file.exists())
					file.delete();
			}

			DataImporterExporter manager = getFileManager();
			// Every exporter setting is pushed before each export because the manager instance is
			// shared with imports and keeps old values.
			manager.setDelimiter((char) delimiter);
			manager.setQuoteStrings(wrapInQuotes);
			manager.setFormat(exportFormat);
			manager.setAppend(appendToExisting);
			boolean success = manager.exportToFile(exportFile, sessionIndex, fields, where, addFieldNamesAsFirstLine);
			// Rows are deleted only after a successful export, and the delete uses a newly
			// constructed SessionDatabase rather than the cached one.
			if ((success) && (deleteAfterExport)) {
				SessionDatabase db = new SessionDatabase(this.activity);
				// With respectfilterfordelete, only rows matching the export's where array are
				// removed; otherwise a null where is passed for the whole session.
				if (respectFilterForDelete)
					db.deleteSessionData(sessionIndex, where, LogicalOperator.eftAnd, false, false, -1, -1, null);
				else
					db.deleteSessionData(sessionIndex, null, LogicalOperator.eftAnd, false, false, -1, -1, null);
			}
			if (success) {
				info = new JSONObject();
				info.put("filename", fileName);
			}

		} catch (Exception e) {
			Log.d(TAG, "_exportData Exception: " + e.getMessage());
		}

		return info;
	}


	/*
	 * Returns the record count of a session table, filtered by the optional where array
	 * and TPCLive parameters; -1 on error.
	 */
	private int getRecordCount(final JSONArray args) {

		// Starts at 0, so an empty argument array returns 0 without touching the database; any
		// exception returns -1.
		int retval = 0;
		JSONObject parent = null;
		JSONObject liveParent = null;
		JSONObject whereParent = null;

		int sessionIndex = -1;
		JSONArray where = null;

		// TPCLIVE parameters
		boolean tpcEnabled = false;
		int tpcHostId = -1;
		int tpcProfileId = -1;
		String tpcLiveGridId = "";

		try {
			if (args.length() > 0)
				parent = (JSONObject) args.getJSONObject(0);
			
			if (parent != null) {
				if (args.length() >= 2)
					whereParent = (JSONObject) args.getJSONObject(1);
				if (args.length() >= 3)
					liveParent = (JSONObject) args.getJSONObject(2);

				JSONObject tableParent = null;
				JSONObject liveObj = null;
				if (parent != null)
					tableParent = parent.getJSONObject(KEY_TABLE);
				// sessionindex is required and read as a string, then parsed; a missing key or
				// non-numeric value gives -1.
				sessionIndex = Integer.parseInt(tableParent.getString(KEY_SESSION_INDEX));
				if (whereParent != null)
					where = whereParent.getJSONArray(KEY_WHERE);

				// Check for live connection parameters:
				if (liveParent != null) {
					// A third element without "tpclive" throws, and the count becomes -1.
					liveObj = liveParent.getJSONObject(KEY_TPCLIVE);
					if (liveObj != null) {
						// Each TPCLive key is read on its own, unlike post and update, where
						// hostid and friends are read only when "enabled" is present.
						if (liveObj.has("enabled"))
							tpcEnabled = Boolean.parseBoolean(liveObj.getString("enabled"));
						if (liveObj.has("hostid"))
							tpcHostId = Integer.parseInt(liveObj.getString("hostid"));
						if (liveObj.has("profileid"))
							tpcProfileId = Integer.parseInt(liveObj.getString("profileid"));
						if (liveObj.has("livegrid_id"))
							tpcLiveGridId = liveObj.getString("livegrid_id");
					}
				}

				// Access SessionDb
				SessionDatabase db = this.getDatabase();
				retval = db.getSessionRecordCount(sessionIndex, where, tpcEnabled, tpcHostId, tpcProfileId, tpcLiveGridId);
			}
		} catch (Exception e) {
			Log.d(TAG, "_getRecordCount: Exception:: " + e.getMessage());
			retval = -1;
		}

		return retval;
	}

	
	/**
	 * Helper method; returns true if the given file resolves to a location inside the given directory.
	 */
	private static boolean isWithinDirectory(final File baseDir, final File file) throws IOException {
		// Canonical paths resolve ".." segments and symbolic links. The trailing separator stops
		// "/data/export" from matching "/data/exportOld/a.txt". An IOException propagates to
		// exportData's catch, which returns null.
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Helper method; returns the session database object, creating it on first use.
	 */
	private SessionDatabase getDatabase() {

		// Created once and reused by every command, so all commands share one SessionDatabase
		// instance.
		if (this.database == null)
			this.database = new SessionDatabase(this.activity);

		return this.database;
	}

	
	/**
	 * <p>
	 * Helper method; returns a String name of the table that corresponds to the incoming arguments, an empty String if not found.
	 * </p>
	 *
	 */
	private static String getTableName(final JSONArray args) {

		// Static; reads the sessionindex string from args[0].table and asks SessionDatabase for
		// the session table name. It returns "" when the key is absent or any step throws.
		String retval = "";
		JSONObject parent = null;
		Integer sessionIndex = -1;
		try {
			if (args.length() > 0)
				parent = (JSONObject) args.getJSONObject(0);
			JSONObject record = null;
			if (parent != null)
				record = parent.getJSONObject(KEY_TABLE);
			if ((record != null) && (record.has(KEY_SESSION_INDEX))) {
				sessionIndex = Integer.parseInt(record.getString(KEY_SESSION_INDEX));
				retval = SessionDatabase.getSessionTableName(sessionIndex, false, null);
			}
		} catch (Exception e) {
			retval = "";
			Log.d(TAG, "_getTableName: Exception:: " + e.getMessage());
		}

		return retval;
	}


	/**
	 * Helper method: Returns appropriate UserValidator instance.
	 */
	private UserValidator getUserValidator() {
		// Created on first use and reused; the init command calls initialize() on this same
		// instance.
		if (this.userValidator == null)
			this.userValidator = new UserValidator(this.activity);
		return this.userValidator;
	}


	/**
	 * Passes the session index and increment to the database's insertSessionRecord and returns its
	 * result: 0 when args or sessionindex are absent, -1 on any exception.
	 */
	private long getLastRecId(final JSONArray args) {

		long retval = 0L;
		JSONObject parent = null;

		try {
			if (args.length() > 0)
				parent = (JSONObject) args.getJSONObject(0);
			if (parent != null) {
				JSONObject tableObj = parent.getJSONObject(KEY_TABLE);
				if (tableObj != null) {
					int sessionIndex = -1;
					if (tableObj.has(KEY_SESSION_INDEX)) {
						sessionIndex = Integer.parseInt(tableObj.getString(KEY_SESSION_INDEX));
						// The increment defaults to 1 and is read from "incrementamount" as a
						// string, so "5" passes 5.
						int increment = 1;
						if (tableObj.has("incrementamount"))
							increment = Integer.parseInt(tableObj.getString("incrementamount"));
						retval = this.getDatabase().insertSessionRecord(sessionIndex, increment);
					}
				}
			}
		} catch (Exception e) {
			retval = -1L;
			Log.d(TAG, "_getLastRecId: Exception:: " + e.getMessage());
		}
		return retval;
	}

	/**
	 * Helper method: gets (and creates if necessary) File Manager instance.
	 */
	private DataImporterExporter getFileManager() {
		// Shared by importData and exportData; settings such as delimiter, append and record cap
		// persist between calls until reset.
		if (this.fileManager == null)
			this.fileManager = new DataImporterExporter(this.activity);
		return this.fileManager;
	}

	/**
	 * Helper method: gets TPCLive status information from SessionDatabase.
	 */
	private JSONObject getTpcLiveStatus() {

		// Returns the database's TPCLive connection status, or null on exception; execute()
		// reports null or an empty object as ERROR.
		JSONObject retval = null;
		try {
			SessionDatabase db = this.getDatabase();
			if (db != null)
				retval = db.getTPCLiveConnectionStatus();
		} catch (Exception e) {
			Log.d(TAG, "_getCurrentTPCLiveStatus: Exception: " + e.getMessage());
		}
		return retval;

	}

	/**
	 * Executes the EXEC subcommand request.
	 * 
	 * @param command
	 *            The action to execute.
	 * @param args
	 *            The exec() arguments in JSON form.
	 * @param callbackId
	 * @return the result of the action, or null if the command is unknown or returns nothing.
	 */
	@Override
	public final PluginResult execute(final String command, final JSONArray args, final String callbackId) {

		// Stays null for the refreshdevicemgr branch and for unknown commands, so those return no
		// result at all.
		PluginResult plugResult = null;

		try {

			if (command.equalsIgnoreCase(CMD_INIT)) {
				// Init expects args[0] to be an array and reads its elements 0 (connection), 1
				// (hosts) and 3 (sync sessions).
				JSONArray initData = args.getJSONArray(0);
				// Every init failure after this point is only logged; init always answers OK with
				// 0 once args[0] is an array.
				try {
					// Drop all currently-active TPCLive temp tables:
					SessionDatabase db = this.getDatabase();
					if (db != null) {
						// Live temp tables are dropped and connections closed before the new
						// connection, host and session settings are loaded.
						db.dropAllTPCLiveTempTables();
						db.closeTPCLiveConnections();
					}

					JSONObject jsonConnection = initData.getJSONObject(0);
					JSONObject jsonHosts = initData.getJSONObject(1);
					JSONObject jsonSyncMgr = initData.getJSONObject(3);

					if (db != null)
						db.getDeviceManager().initFromJson(jsonConnection);
					
					TcpSyncManager liveSyncMgr = db.getTPCLiveSyncMgr();
					if (liveSyncMgr != null) {
						liveSyncMgr.loadHosts(jsonHosts);
						liveSyncMgr.loadSessions(jsonSyncMgr);

					}

					try {
						// Clears local data for each session listed in the sync settings. An entry
						// {"session":[{"sessionindex":2}]} clears session 2. A malformed entry
						// stops the loop with a logged JSONException.
						if (jsonSyncMgr.has("sessions")) {
							JSONArray sessions = jsonSyncMgr.getJSONArray("sessions");
							int count = sessions.length();
							for (int index = 0; index < count; index++) {
								JSONObject current = sessions.getJSONObject(index);
								int sessionIndex = current.getJSONArray("session").getJSONObject(0).getInt(KEY_SESSION_INDEX);
								// The database field was assigned by the getDatabase() call at the
								// start of this block.
								database.deleteAllSessionData(sessionIndex, false, null);
							}
						}
					} catch (JSONException e) {
						Log.d(TAG, "_initSessionTables: " + e.getMessage());
					}
					// The validator is initialized last, after the database has been reset.
					UserValidator uv = this.getUserValidator();
					uv.initialize();
				} catch (Exception e) {
					Log.d(TAG, "Exception during DB Init: " + e.getMessage());
				}

				plugResult = new PluginResult(PluginResultStatus.OK, 0);

			} else if (command.equalsIgnoreCase(CMD_REFRESH_DEVICE_MGR)) {
				SessionDatabase db = this.getDatabase();
				// Reloads device-manager settings; no plugin result is created for this command.
				db.getDeviceManager().loadSettings();
				
			} else if (command.equalsIgnoreCase(CMD_POST)) {
				// args[0] must be a JSONArray; any other type throws, and the outer catch answers
				// ERROR.
				JSONArray data = (JSONArray) args.get(0);
				long result = postRecord(data);
				// Answers OK even when postRecord returns -1, so callers must check the id.
				plugResult = new PluginResult(PluginResultStatus.OK, result);

			} else if (command.equalsIgnoreCase(CMD_UPDATE)) {
				JSONArray data = (JSONArray) args.get(0);

				// The result starts as OK and becomes ERROR only when an exception escapes the
				// block below.
				plugResult = new PluginResult(PluginResultStatus.OK);
				// The label lets the append-if-not-found path leave the block right after posting,
				// skipping the update.
				updateBlock:
				try {
					JSONObject parent;
					JSONObject fieldsParent;
					JSONObject whereParent;
					JSONObject tableObj;

					JSONArray fields;
					JSONArray where;
					JSONObject liveParent = null;

					// TPCLIVE parameters
					boolean tpcEnabled = false;
					int tpcHostId = -1;
					int tpcProfileId = -1;
					String tpcLiveGridId = "";
					
					// Update needs the table, fields and where objects at elements 0 to 2; the
					// fourth element with TPCLive options is optional.
					parent = data.getJSONObject(0);
					fieldsParent = data.getJSONObject(1);
					whereParent = data.getJSONObject(2);
					try {
						if (data.length() >= 4)
							liveParent = data.getJSONObject(3);
					} catch (Exception e) {
					}
										
					tableObj = parent.getJSONObject(KEY_TABLE);
					fields = fieldsParent.getJSONArray(KEY_FIELDS);
					where = whereParent.getJSONArray(KEY_WHERE);
					JSONObject tpcLiveObj = null;
					if (liveParent != null)
						tpcLiveObj = liveParent.getJSONObject(KEY_TPCLIVE);


					int sessionIndex = -1;
					String name = "";
					boolean appendIfNotFound = false;
					boolean recordUpdateEnabled = false;
					
					// Get TPCLive parameters, if any:
					if (tpcLiveObj != null && tpcLiveObj.has("enabled")) {
						tpcEnabled = Boolean.parseBoolean(tpcLiveObj.getString("enabled"));
						if (tpcLiveObj.has("hostid"))
							tpcHostId = Integer.parseInt(tpcLiveObj.getString("hostid"));
						if (tpcLiveObj.has("profileid"))
							tpcProfileId = Integer.parseInt(tpcLiveObj.getString("profileid"));
						if (tpcLiveObj.has("livegrid_id"))
							tpcLiveGridId = tpcLiveObj.getString("livegrid_id");
					}

					if (tableObj.has(KEY_SESSION_INDEX))
						sessionIndex = Integer.parseInt(tableObj.getString(KEY_SESSION_INDEX));
					if (tableObj.has("appendifnotfound"))
						appendIfNotFound = tableObj.getBoolean("appendifnotfound");
					if (tableObj.has("recordupdateenabled"))
						recordUpdateEnabled = tableObj.getBoolean("recordupdateenabled");
					if (tableObj.has(KEY_NAME))
						name = tableObj.getString(KEY_NAME);

					SessionDatabase db = this.getDatabase();
					// With TPCLive enabled and a session index, deleteAllSessionData is called
					// with the live flag and grid id before any count or update.
					if (sessionIndex >= 0 && tpcEnabled)
						db.deleteAllSessionData(sessionIndex, tpcEnabled, tpcLiveGridId);
					
					// If append-if-not-found-set, check for existing records.
					// If no records are found, call post(). Otherwise, update will be called.
					if (appendIfNotFound) {
						// When no matching rows exist, the same data array is posted instead. Its
						// where object at element 2 fills postRecord's required third element. The
						// post result is discarded, and the answer stays OK.
						int count = 0;
						if (sessionIndex >= 0)
							count = db.getSessionRecordCount(sessionIndex, where, tpcEnabled, tpcHostId, tpcProfileId, tpcLiveGridId);
						else if ((name.length() > 0) && (db.doesTableExist(name)))
							count = db.getRecordCount(name, where);
						if (count <= 0 ) {
							this.postRecord(data);
							break updateBlock;
						}
					}
					
					// Updates are logged only when both "recordupdateenabled" and TPCLive are on.
					boolean logUpdates = false;
					if (recordUpdateEnabled)
						logUpdates = tpcEnabled;
					
					// Branch order matches post: sessiondata, then blobdata, then appstatedata.
					// The last needs a table name, and a failed state update posts a new state
					// record.
					if (tableObj.has("sessiondata")) {
						db.updateSessionData(sessionIndex, fields, where, LogicalOperator.eftAnd, tpcEnabled, tpcHostId, tpcProfileId, tpcLiveGridId, false, logUpdates);
					} else if (tableObj.has("blobdata")) {
						db.createSessionBlobTable(sessionIndex, false);
						db.updateBlobData(sessionIndex, fields, where, LogicalOperator.eftAnd, false);
					} else if (tableObj.has("appstatedata") && name.length() > 0) {
						db.createSessionStateTable();
						boolean success = db.updateData(name, fields, where, LogicalOperator.eftAnd);
						if (!success) {  // None available: create a new record at this point.
							Log.d(TAG, "State data update failed--Posting new record");
							db.postAppStateData(fields);            
						}
					}
				} catch (Exception e) {
					Log.d(TAG, "_updateJSONArray: Exception: " + e.getMessage());
					plugResult = new PluginResult(PluginResultStatus.ERROR);
				}

			} else if (command.equalsIgnoreCase(CMD_SELECT) == true) {
				// A null or empty select result is reported as ERROR rather than as OK with no
				// data.
				JSONArray data = (JSONArray) args.get(0);
				JSONObject results = selectRecords(data);
				// Pass back JSON object:
				if ((results != null) && (results.length() > 0))
					plugResult = new PluginResult(PluginResultStatus.OK, results);
				else
					plugResult = new PluginResult(PluginResultStatus.ERROR);
			} else if (command.equalsIgnoreCase(CMD_DELETE)) {
				// Delete reads elements 0 and 2 (table and where); element 3 with TPCLive options
				// is optional, and any failure reading it leaves liveParent null.
				JSONArray data = (JSONArray) args.get(0);
				try {
					// Delete by table name, or by session index (optionally by record key).
					JSONObject parent;
					JSONObject whereParent;
					JSONObject liveParent;
					JSONObject tableObj;

					JSONArray where = null;
					JSONObject liveObj = null;
					
					parent = data.getJSONObject(0);
					whereParent = data.getJSONObject(2);
					try {
						liveParent = data.getJSONObject(3); 
					} catch (Exception e) {
						liveParent = null;
					}
										
					tableObj = parent.getJSONObject(KEY_TABLE);
					
					where = whereParent.getJSONArray(KEY_WHERE);
					
					// Get TPCLive parameters, if any:
					boolean tpcEnabled = false;
					int tpcHostId = -1;
					int tpcProfileId = -1;
					String tpcLiveGridId = "";
					if (liveParent != null)
						liveObj = liveParent.getJSONObject(KEY_TPCLIVE);
					if (liveObj != null) {
						if (liveObj.has("enabled"))
							tpcEnabled = Boolean.parseBoolean(liveObj.getString("enabled"));
						if (liveObj.has("hostid"))
							tpcHostId = Integer.parseInt(liveObj.getString("hostid"));
						if (liveObj.has("profileid"))
							tpcProfileId = Integer.parseInt(liveObj.getString("profileid"));
						if (liveObj.has("livegrid_id"))
							tpcLiveGridId = liveObj.getString("livegrid_id");
					}
					
					
					// Defaults to deleting by where conditions; "bykey" switches the session
					// delete to record-key mode.
					Boolean byRecID = false;
					// If not supported, catch (normal table) and call where delete . . .
					try {
						// A table name takes precedence over a session index. If neither key is
						// present, nothing is deleted, yet the command still answers OK.
						if (tableObj.has(KEY_NAME)) {
							String name = tableObj.getString(KEY_NAME);
							SessionDatabase db = this.getDatabase();
							db.deleteData(name, where, LogicalOperator.eftAnd);
						} else if (tableObj.has(KEY_SESSION_INDEX)) {
							int sessionIndex = tableObj.getInt(KEY_SESSION_INDEX);
							if (tableObj.has("bykey"))
								byRecID = tableObj.getBoolean("bykey");
							SessionDatabase db = this.getDatabase();
							db.deleteSessionData(sessionIndex, where, LogicalOperator.eftAnd, byRecID, tpcEnabled, tpcHostId, tpcProfileId, tpcLiveGridId);
						}
					} catch (Exception e) {
						// Any failure in the first attempt is retried by name after creating the
						// field table; without a "name" key, getString throws here and the command
						// answers ERROR.
						String name = tableObj.getString(KEY_NAME);
						SessionDatabase db = this.getDatabase();
						db.createSessionFieldTable(name);
						db.deleteData(name, where, LogicalOperator.eftAnd);
					}
					plugResult = new PluginResult(PluginResultStatus.OK, true);
				} catch (Exception e) {
					Log.d(TAG, "_deleteJSONArray Exception: " + e.getMessage());
					plugResult = new PluginResult(PluginResultStatus.ERROR);
				}
			} else if (command.equalsIgnoreCase(CMD_RECORD_COUNT)) {
				// Accepts either args[0] as the positional array or args itself, so [[{...}]] and
				// [{...}] both work.
				int count = getRecordCount(args.optJSONArray(0) != null ? args.getJSONArray(0) : args);
				plugResult = new PluginResult(PluginResultStatus.OK, count);
			} else if (command.equalsIgnoreCase(CMD_GET_TABLE_NAME)) {
				JSONArray data = (JSONArray) args.get(0);
				String tableName = getTableName(data);
				plugResult = new PluginResult(PluginResultStatus.OK, tableName);
			} else if (command.equalsIgnoreCase(CMD_NEXT_REC_ID)) {
				JSONArray data = (JSONArray) args.get(0);
				// The long id is cast to int, so only its low 32 bits reach the caller; the error
				// value -1 survives the cast.
				int recordId = (int) getLastRecId(data);
				plugResult = new PluginResult(PluginResultStatus.OK, recordId);
			} else if (command.equalsIgnoreCase(CMD_GET_CONNECTION_STATUS)) {
				JSONObject results = this.getTpcLiveStatus();
				// Pass back JSON object:
				if ((results != null) && (results.length() > 0))
					plugResult = new PluginResult(PluginResultStatus.OK, results);
				else
					plugResult = new PluginResult(PluginResultStatus.ERROR);
			} else if (command.equalsIgnoreCase(CMD_VALIDATE_USER)) {
				JSONArray data = (JSONArray) args.get(0);
				JSONObject results = validateUser(data);
				// A failed validation still answers OK, with an empty string in place of the
				// result object; import and export below follow the same rule.
				if (results != null)
					plugResult = new PluginResult(PluginResultStatus.OK, results);
				else
					plugResult = new PluginResult(PluginResultStatus.OK, "");
			} else if (command.equalsIgnoreCase(CMD_IMPORT)) {
				JSONArray data = (JSONArray) args.get(0);
				JSONObject results = importData(data);
				if (results != null)
					plugResult = new PluginResult(PluginResultStatus.OK, results);
				else
					plugResult = new PluginResult(PluginResultStatus.OK, "");
			} else if (command.equalsIgnoreCase(CMD_EXPORT)) {
				JSONArray data = (JSONArray) args.get(0);
				JSONObject results = exportData(data);
				if (results != null)
					plugResult = new PluginResult(PluginResultStatus.OK, results);
				else
					plugResult = new PluginResult(PluginResultStatus.OK, "");
			} else {
				// error
				Log.d(TAG, "Invalid Command received.");
			}

		} catch (Exception e) {
			// Catches failures outside the per-command handlers, such as a non-array args[0], and
			// answers ERROR.
			Log.d(TAG, "execute: Exception:: " + e.getMessage());
			plugResult = new PluginResult(PluginResultStatus.ERROR);
		}

		return plugResult;
	}

}
