/*
 * Builds reports from session or table data and sends them to a TCP printer, a Bluetooth printer,
 * an email or an SMS. Every execute call first deletes the temp files listed by the previous
 * report. It then does one of two things: init sets up the database's device manager and live sync
 * manager, while print or message creates a formatter, sets mode and runs doSendReport.
 * doSendReport reads positional JSON settings, queries SessionDatabase for a cursor, renders the
 * rows with the formatter and sends the output according to mode and type. The fields report,
 * mode, printerType and reportType are written by execute and doSendReport and read later in the
 * same call, so calls must not overlap.
 */
package com.renvovia.tracerplus.plugin.reporter;

import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.BluetoothClient;
import unnamed.EmailReportFormatter;
import unnamed.FileUtils;
import unnamed.LogicalOperator;
import unnamed.PluginBase;
import unnamed.PluginResult;
import unnamed.PluginResultStatus;
import unnamed.ReportFormatter;
import unnamed.ReportObserver;
import unnamed.SessionDatabase;
import unnamed.TcpPrinterClient;
import unnamed.TcpSyncManager;

/***
 * Name:     TPReporter_Plugin
 */
public class TPReporter_Plugin extends PluginBase implements ReportObserver
{
	private static String TAG = "TPReporter_Plugin";
	private static String INIT_COMMAND      = "init";
	private static String PRINT_COMMAND     = "print";
	private static String MESSAGE_COMMAND   = "message";

	private static String TABLE_KEY            = "table";
	private static String PRINTER_KEY          = "printer";
	private static String MESSAGE_KEY          = "message";
	private static String FIELDS_KEY           = "fields";
	private static String FIELD_KEY            = "field";
	private static String TPCLIVE_KEY		   = "tpclive";
	private static String REGISTERED_KEY	   = "registered";
	private static String WHERE_KEY            = "where";
	private static String SEARCH_TYPE_KEY      = "type";
	private static String LIMITS_KEY           = "limits";
	private static String LIMIT_KEY            = "limit";
	private static String SORT_KEY             = "sort";
	private static String OFFSET_KEY           = "offset";
	private static String ORDER_KEY            = "order";
	private static String NAME_KEY             = "name";
	private static String CREATE_KEY           = "create";
	private static String SESSION_INDEX_KEY    = "sessionindex";
	private static String SYSTEM_FOLDER_KEY    = "systemfolder";
	private static String REPORT_KEY           = "report";
	private static String CONN_TYPE_KEY        = "conntype";
	private static String IP_ADDR_KEY          = "ipaddr";
	private static String PORT_KEY             = "port";
	private static String BT_PAIR_NAME_KEY     = "btpairname";
	private static String REPORT_TYPE_KEY      = "type";

	private static String ACCOUNT_KEY          = "account";
	private static String RECIPIENTS_KEY       = "recipients";
	private static String AS_ATTACHMENT_KEY    = "asattachment";
	private static String ATTACHMENT_FILE_KEY  = "attchfilename";
	private static String SUBJECT_KEY		   = "subject";


	/**
	 * Connection types come from the "conntype" setting; any other value renders the report but
	 * sends it nowhere.
	 */
	private static int PRINTER_TYPE_PRINTER     = 1;
	private static int PRINTER_TYPE_BLUETOOTH   = 2;

	/**
	 * Message mode; print mode is 0.
	 */
	private static int MODE_MESSAGE = 1;

	/**
	 * Created on first use by getDatabase and kept for the plugin's lifetime.
	 */
	private SessionDatabase database    = null;
	/**
	 * Replaced on every print or message call. Before it is replaced, execute uses the previous
	 * instance's printLines to delete that report's temp files.
	 */
	private ReportFormatter report      = null;
	private int mode                    = 0;   // 0=PRINT, 1=MESSAGE
	private int printerType             = PRINTER_TYPE_PRINTER; // 1=PRINTER, 2=BLUETOOTH
	private int reportType              = 0;   // 0=email, other=SMS


	/**
	 * Returns true if every step finished without throwing, including when the query matched no
	 * rows and nothing was sent, and false after any exception. Expected positions in args: 0
	 * table, 1 printer, 2 message, 3 fields, 4 where, 5 limits, 6 sort, 7 tpclive. Each entry
	 * wraps its settings under its own key, e.g. {"table": {...}}.
	 */
	private Boolean doSendReport(JSONArray args)
	{
		Cursor cursor = null;
		Boolean retval = false;

		try
		{
			JSONObject jsTable      = args.length() > 0 ? args.getJSONObject(0) : null;
			JSONObject jsPrinter    = args.length() >= 2 ? args.getJSONObject(1) : null;
			JSONObject jsMessage    = args.length() >= 3 ? args.getJSONObject(2) : null;
			JSONObject jsWhere      = args.length() >= 5 ? args.getJSONObject(4) : null;
			JSONObject jsFields     = args.length() >= 4 ? args.getJSONObject(3) : null;
			JSONObject jsLimits     = args.length() >= 6 ? args.getJSONObject(5) : null;
			JSONObject jsSort       = args.length() >= 7 ? args.getJSONObject(6) : null;
			JSONObject jsTPCLive	= args.length() >= 8 ? args.getJSONObject(7) : null;

			// Without a table entry, tableObj is null. The inner catch below absorbs that for the
			// session index, but the name lookup that follows then throws, so the call returns
			// false.
			JSONObject tableObj     = jsTable != null ? jsTable.getJSONObject(TABLE_KEY) : null;
			// -1 means no session. In that case a non-empty table name is used, and if there is
			// none, the report is printed from the field list alone.
			int sessionIndex      = -1;
			try
			{
				if (tableObj.has(SESSION_INDEX_KEY)) sessionIndex = tableObj.getInt(SESSION_INDEX_KEY);
			}
			catch (Exception e)
			{
				Log.d(TAG, "_doSendReport: Unexpected value for Session Index: Exception: " + e.getMessage());
				// A non-integer index falls back to -1, so the table-name path is tried instead.
				sessionIndex = -1;
			}

			String tableName      = tableObj.has(NAME_KEY) ? tableObj.getString(NAME_KEY) : "";
			Boolean createFlag    = tableObj.has(CREATE_KEY) ? tableObj.getBoolean(CREATE_KEY) : false;

			String printerSystemFolder                        = "";
			String printerReportName                          = "";
			String printerBtPairName                          = "";
			String printerIPAddr                              = "";
			int printerPort                                   = 0;
			Boolean bPrinterRegistered                        = false;
			String messageAccount                             = "";
			String messageRecipients                          = "";
			Boolean messageAsAttachment                       = false;
			String messageAttachmentFileName                  = "message.txt";
			String messageSubject 							  = "";
			Boolean messageRegistered                         = false;

			String reportDir = "";
			if (mode == 0)
			{
				// Print mode needs a printer entry at position 1; without one, printer is null,
				// the next line throws and the call returns false.
				JSONObject printer = jsPrinter != null ? jsPrinter.getJSONObject(PRINTER_KEY) : null;
				if (printer.has(SYSTEM_FOLDER_KEY)) printerSystemFolder = printer.getString(SYSTEM_FOLDER_KEY);
				if (printer.has(REPORT_KEY)) printerReportName = printer.getString(REPORT_KEY);
				// Written to the field, so the value from this call decides the transport chosen
				// further down.
				printerType = printer.has(CONN_TYPE_KEY) ? printer.getInt(CONN_TYPE_KEY) : PRINTER_TYPE_PRINTER;
				if (printer.has(IP_ADDR_KEY)) printerIPAddr = printer.getString(IP_ADDR_KEY);

				if (printer.has(PORT_KEY))
				{
					try
					{
						printerPort = printer.getInt(PORT_KEY);
					}
					catch (Exception e)
					{
						// An unparsable port falls back to 0 instead of failing the whole report.
						printerPort = 0;    
					}
				}

				if (printer.has(BT_PAIR_NAME_KEY)) printerBtPairName = printer.getString(BT_PAIR_NAME_KEY);
				if (printer.has(REGISTERED_KEY)) bPrinterRegistered = printer.getBoolean(REGISTERED_KEY);

				// For example, folder "/sdcard/rpt" and report "inv" give "/sdcard/rpt//inv".
				reportDir = printerSystemFolder + "//" + printerReportName;
			}

			else if (mode == MODE_MESSAGE)
			{
				JSONObject message = jsMessage != null ? jsMessage.getJSONObject(MESSAGE_KEY) : null;

				if (message.has(SYSTEM_FOLDER_KEY)) printerSystemFolder = message.getString(SYSTEM_FOLDER_KEY);
				if (message.has(REPORT_KEY)) printerReportName = message.getString(REPORT_KEY);
				// Type 0 selects email; any other value selects SMS.
				reportType = message.has(REPORT_TYPE_KEY) ? message.getInt(REPORT_TYPE_KEY) : 0;
				if (message.has(ACCOUNT_KEY)) messageAccount = message.getString(ACCOUNT_KEY);
				if (message.has(RECIPIENTS_KEY)) messageRecipients = message.getString(RECIPIENTS_KEY);
				if (message.has(AS_ATTACHMENT_KEY)) messageAsAttachment = message.getBoolean(AS_ATTACHMENT_KEY);
				if (message.has(ATTACHMENT_FILE_KEY)) messageAttachmentFileName = message.getString(ATTACHMENT_FILE_KEY);
				// Rejects attachment names that resolve outside the formatter's temp directory
				// before any file is written. The IOException ends the call with false.
				if (messageAsAttachment) checkInDirectory(report.getTempDirectory(), messageAttachmentFileName);
				if (message.has(SUBJECT_KEY)) messageSubject = message.getString(SUBJECT_KEY);
				if (message.has(REGISTERED_KEY)) messageRegistered = message.getBoolean(REGISTERED_KEY);

				reportDir = printerSystemFolder + "//" + printerReportName;
			}


			// Initialize binary attachments:
			JSONArray fields = null;
			if (jsFields != null)
			{
				fields = jsFields.getJSONArray(FIELDS_KEY);
				// The formatter is given the field list before it prints.
				report.initBinaryAttachments(fields);
			}

			// Get `where` JSONArray:
			JSONArray whereClause = null;
			if (jsWhere != null) whereClause = jsWhere.getJSONArray(WHERE_KEY);

			// Get `limits` clause:
			// Defaults for limits
			Integer offset = 0;
			// With these defaults, only the first matching row is used unless a limits entry says
			// otherwise. Limit values are read as strings and parsed, so a non-numeric value fails
			// the call.
			Integer limit  = 1;

			JSONObject limitClause  =  null;      
			if (jsLimits != null) limitClause = jsLimits.getJSONObject(LIMITS_KEY);

			if (limitClause != null && limitClause.has(OFFSET_KEY))  offset = Integer.parseInt(limitClause.getString(OFFSET_KEY));
			if (limitClause != null && limitClause.has(LIMIT_KEY))   limit  = Integer.parseInt(limitClause.getString(LIMIT_KEY));

			// Get `sort` element
			JSONObject sort = null;
			if (jsSort != null) sort = jsSort.getJSONObject(SORT_KEY);

			LogicalOperator lop = LogicalOperator.eftAnd;
			// Sort text is "field order", e.g. "name DESC". If only an order is given, the result
			// has a leading space, e.g. " DESC".
			String sorting = "";
			if (sort != null)
			{
				if (sort.has(FIELD_KEY)) sorting += sort.getString(FIELD_KEY);
				if (sort.has(ORDER_KEY)) sorting += " " + sort.getString(ORDER_KEY);
			}

			// The search type is read from the where entry itself, as a string holding an operator
			// index; AND applies when it is absent.
			if (jsWhere != null && jsWhere.has(SEARCH_TYPE_KEY))
			{
				String logical = jsWhere.getString(SEARCH_TYPE_KEY);
				lop = LogicalOperator.fromIndex( Integer.parseInt(logical) );
			}
			
			JSONObject tpcLiveEnabled = null;
			Boolean bLiveEnabled = false;
			if (jsTPCLive != null)
			{
				try
				{
					tpcLiveEnabled = jsTPCLive.getJSONObject(TPCLIVE_KEY);
					// A missing or non-boolean "enabled" leaves live mode off. A missing tpclive
					// key is caught here and does not fail the report.
					if( tpcLiveEnabled != null && tpcLiveEnabled.has("enabled") ) bLiveEnabled = tpcLiveEnabled.getBoolean("enabled");
				}
				catch( Exception e )
				{
					tpcLiveEnabled = null;
					Log.d(TAG, "_doSendReport: TPCLive properties not found in JSON element.");
				}
			}

			// The blob table is chosen from the session index and the live flag, and must be set
			// before print is called.
			report.blobTableName = SessionDatabase.getBlobTableName( sessionIndex, bLiveEnabled );
			
			// Unregistered printer or message settings run the report in demo mode
			report.demoMode    = (mode == MODE_MESSAGE ? messageRegistered : bPrinterRegistered) != false ? false : true;

			// There are three paths: a session query, a named-table query, or a print built from
			// the field list with no cursor.
			SessionDatabase db = getDatabase();
			if (db != null)
			{
				if (sessionIndex >= 0)
				{
					cursor = db.selectSessionDataCursor(sessionIndex, fields, whereClause, lop, sorting, offset, limit, tpcLiveEnabled);
					// An empty cursor means nothing is rendered or sent, but the method still
					// returns true.
					if (!cursor.isAfterLast())
					{
						report.print(reportDir, cursor);

						if (mode == 0)
						{
							if (printerType == PRINTER_TYPE_PRINTER)
							{
								TcpPrinterClient p = new TcpPrinterClient();
								p.setIpAddress(printerIPAddr);
								p.setPort(printerPort);
								// The whole rendered output is sent in one call, then the
								// connection is closed.
								p.sendData(report.output.toString());
								p.disconnect();
							}
							else if (printerType == PRINTER_TYPE_BLUETOOTH)
							{
								BluetoothClient btClient = new BluetoothClient();

								// Each Bluetooth step runs only if the previous one succeeded.
								// disconnect is always called.
								Boolean success = btClient.connectToNamedDevice(printerBtPairName);
								if (success) success = btClient.connect(false);
								if (success)
								{
									success = btClient.sendData(report.output.toString());
								}

								btClient.disconnect();
							}
						}

						else if (mode == MODE_MESSAGE)
						{
							if (reportType == 0) //Email only
							{
								String recipients = ((EmailReportFormatter)report).getMessageRecipients() != "" ?
										((EmailReportFormatter)report).getMessageRecipients() :
											messageRecipients;
								String subject	  = ((EmailReportFormatter)report).getMessageSubject() != "" ?
										((EmailReportFormatter)report).getMessageSubject() :
											messageSubject;
								String message    = report.output.toString();

								if (messageAsAttachment == true)
								{
									// The path is the temp directory and the name joined as plain
									// strings, which is the same path checkInDirectory checked
									// earlier.
									String filename = report.getTempDirectory() + messageAttachmentFileName;

									File file = new File(filename);
									BufferedWriter writer = new BufferedWriter(new FileWriter(file));
									writer.write(report.output.toString());
									writer.flush();
									writer.close();

									// The file path joins printLines, which serves both as the
									// attachment list for sendEmail and as the list execute
									// deletes on the next call. The body is cleared so the text
									// goes only as the attachment.
									report.addPrintLine(filename);
									message = "";
								}

								FileUtils.sendEmail(activity, recipients, subject, message, report.printLines);
							}

							else
							{
								Log.d(TAG, "Sending SMS");
								SmsManager smsManager = SmsManager.getDefault();
								// The PendingIntent broadcasts "SMS_SENT" once the message is
								// sent. SMS always uses the recipients from the message settings.
								PendingIntent sentPI = PendingIntent.getBroadcast(activity, 0, new Intent("SMS_SENT"), 0);
								
								smsManager.sendTextMessage(messageRecipients, null, report.output.toString(), sentPI, null);
							}
						}


						Log.d(TAG, "Generated Report: " + report.output.toString());
					}
				}
				else if (tableName.length() > 0)
				{
					// The named-table path also passes createFlag through to selectDataCursor.
					cursor = db.selectDataCursor(tableName, fields, whereClause, lop, sorting, offset, limit, createFlag);
					if (!cursor.isAfterLast())
					{
						report.print(reportDir, cursor);

						if (mode == 0)
						{
							if (printerType == PRINTER_TYPE_PRINTER)
							{
								TcpPrinterClient p = new TcpPrinterClient();
								p.setIpAddress(printerIPAddr);
								p.setPort(printerPort);
								p.sendData(report.output.toString());
								p.disconnect();
							}

							else if (printerType == PRINTER_TYPE_BLUETOOTH)
							{
								BluetoothClient btClient = new BluetoothClient();

								Boolean success = btClient.connectToNamedDevice(printerBtPairName);
								if (success) success = btClient.connect(false);
								if (success)
								{
									success = btClient.sendData(report.output.toString());
								}

								btClient.disconnect();
							}
						}

						else if (mode == MODE_MESSAGE)
						{
							if (reportType == 0) //Email only
							{
								String recipients = ((EmailReportFormatter)report).getMessageRecipients() != "" ?
										((EmailReportFormatter)report).getMessageRecipients() :
											messageRecipients;
								String subject    = ((EmailReportFormatter)report).getMessageSubject() != "" ?
										((EmailReportFormatter)report).getMessageSubject() :
											messageSubject;
								String message    = report.output.toString();

								if (messageAsAttachment == true)
								{
									String filename = report.getTempDirectory() + messageAttachmentFileName; 

									File file = new File(filename);
									BufferedWriter writer = new BufferedWriter(new FileWriter(file));
									writer.write(report.output.toString());
									writer.flush();
									writer.close();

									report.addPrintLine(filename);
									message = "";
								}

								FileUtils.sendEmail(activity, recipients, subject, message, report.printLines);
							}
							else
							{
								Log.d(TAG, "Sending SMS");
								SmsManager smsManager = SmsManager.getDefault();
								PendingIntent sentPI = PendingIntent.getBroadcast(activity, 0, new Intent("SMS_SENT"), 0);
								
								smsManager.sendTextMessage(messageRecipients, null, report.output.toString(), sentPI, null);
							}
						}
					}
				}
				else
				{
					// With no session and no table, the formatter renders from the field list
					// alone, and the output is sent the same way as in the other paths.
					report.print(reportDir, fields);

					if (mode == 0)
					{
						if (printerType == PRINTER_TYPE_PRINTER)
						{
							TcpPrinterClient p = new TcpPrinterClient();
							p.setIpAddress(printerIPAddr);
							p.setPort(printerPort);
							p.sendData(report.output.toString());
							p.disconnect();
						}

						else if (printerType == PRINTER_TYPE_BLUETOOTH)
						{
							BluetoothClient btClient = new BluetoothClient();

							Boolean success = btClient.connectToNamedDevice(printerBtPairName);
							if (success) success = btClient.connect(false);
							if (success)
							{
								success = btClient.sendData(report.output.toString());
							}

							btClient.disconnect();
						}
					}

					else if (mode == MODE_MESSAGE)
					{
						if (reportType == 0) //Email only
						{
							String recipients = ((EmailReportFormatter)report).getMessageRecipients() != "" ?
									((EmailReportFormatter)report).getMessageRecipients() :
										messageRecipients;
							String subject    = ((EmailReportFormatter)report).getMessageSubject() != "" ?
									((EmailReportFormatter)report).getMessageSubject() :
										messageSubject;
							String message    = report.output.toString();

							if (messageAsAttachment == true)
							{
								String filename = report.getTempDirectory() + messageAttachmentFileName; 

								File file = new File(filename);
								BufferedWriter writer = new BufferedWriter(new FileWriter(file));
								writer.write(report.output.toString());
								writer.flush();
								writer.close();

								report.addPrintLine(filename);
								message = "";
							}

							FileUtils.sendEmail(activity, recipients, subject, message, report.printLines);
						}
						else
						{
							Log.d(TAG, "Sending SMS");
							SmsManager smsManager = SmsManager.getDefault();
							PendingIntent sentPI = PendingIntent.getBroadcast(activity, 0, new Intent("SMS_SENT"), 0);
							
							smsManager.sendTextMessage(messageRecipients, null, report.output.toString(), sentPI, null);
						}
					}

					Log.d(TAG, "Generated Report: " + report.output.toString());
				}
			}

			retval = true;
		}

		catch (Exception e)
		{
			Log.d(TAG, "_doSendReport Exception: " + e.getMessage());
			retval = false;
		}
		finally
		{
			// The cursor is closed in every outcome, including after an exception.
			if (cursor != null) cursor.close();
		}


		return retval;
	}


	/**
	 * Builds the canonical path of directory plus name and requires it to start with the canonical
	 * base directory followed by a separator. If directory does not end in a separator, its last
	 * segment counts as a filename prefix, so the base becomes its parent; an empty directory
	 * means the current working directory. For example, "/tmp/rep/" with "../x.txt" resolves to
	 * "/tmp/x.txt", which does not start with "/tmp/rep/", so the method throws.
	 */
	private static void checkInDirectory(String directory, String name) throws IOException
	{
		String path = new File(directory + name).getCanonicalPath();
		File dir = new File(directory.length() > 0 ? directory : ".");
		if (directory.length() > 0 && !directory.endsWith(File.separator) && !directory.endsWith("/"))
		{
			dir = dir.getAbsoluteFile().getParentFile();
		}
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) base += File.separator;
		if (!path.startsWith(base))
		{
			throw new IOException("Invalid attachment file name: " + name);
		}
	}


	/**
	 * Creates the database on the first call and returns the same instance after that.
	 */
	private SessionDatabase getDatabase()
	{
		if (database == null)
		{
			database = new SessionDatabase(activity);
		}

		return database;
	}


	@Override
	public final PluginResult execute(String action, JSONArray args, String callbackId)
	{
		PluginResult pluginResult = null;

		try
		{
			// Delete the temporary files left by the previous report:
			if (report != null)
			{
				try
				{
					// These are the previous report's files. The cleanup runs before every
					// command, including init and unknown actions.
					Vector files = report.printLines;
					if (files != null)
					{
						for (int i = 0, size = files.size(); i < size; i++)
						{
							String printFileName = (String) files.get(i);
							File temp = new File(printFileName);

							// A failed delete is ignored.
							if (temp.exists()) temp.delete();
						}
					}
				}
				catch (Exception e)
				{
					Log.d(TAG, "_cleanup Exception: " + e.getMessage());
				}
			}


			if (action.equalsIgnoreCase(INIT_COMMAND))
			{
				// For init, args[0] is an array holding the connection at 0, the hosts at 1 and
				// the sync sessions at 3; index 2 is not read.
				args = args.getJSONArray(0);

				try
				{
					SessionDatabase db      = getDatabase();
					JSONObject jsonConnection = args.getJSONObject(0);
					JSONObject jsonHosts      = args.getJSONObject(1);
					JSONObject jsonSyncMgr    = args.getJSONObject(3);
					
					if(db != null)
					{
						db.getDeviceManager().initFromJson(jsonConnection);
					}
					
					TcpSyncManager liveSyncMgr = db.getTPCLiveSyncMgr();
					
					if(liveSyncMgr != null)
					{
						// Hosts are loaded before sessions.
						liveSyncMgr.loadHosts(jsonHosts);
						liveSyncMgr.loadSessions(jsonSyncMgr);
					}
					pluginResult = new PluginResult(PluginResultStatus.OK, 0);
				}
				catch (Exception e)
				{
					Log.d(TAG, "Exception during _initReporter: " + e.getMessage());
					pluginResult = new PluginResult(PluginResultStatus.ERROR);
				}
			}

			else if (action.equalsIgnoreCase(PRINT_COMMAND))
			{
				// A new formatter on each print means the output starts empty for every report.
				report = new ReportFormatter(activity);
				report.addObserver(this);

				// mode must be set before doSendReport, which reads it to choose the printer or
				// message settings.
				mode = 0; //Print mode
				Boolean result = doSendReport( (JSONArray) args.get(0) );

				pluginResult = result ? 
						new PluginResult(PluginResultStatus.OK, result.booleanValue()) : 
							new PluginResult(PluginResultStatus.ERROR);
			}

			else if (action.equalsIgnoreCase(MESSAGE_COMMAND))
			{
				// Message mode uses the email formatter; the casts to EmailReportFormatter in
				// doSendReport depend on this.
				report = new EmailReportFormatter(activity);
				report.addObserver(this);

				mode = MODE_MESSAGE; //Message mode
				Boolean result = doSendReport( (JSONArray) args.get(0) );
				pluginResult = result ? 
						new PluginResult(PluginResultStatus.OK, result.booleanValue()) : 
							new PluginResult(PluginResultStatus.ERROR);
			}

			else
			{
				// An unknown action leaves pluginResult null, and that null is returned.
				Log.d(TAG, "Invalid Command received.");
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "execute: Exception:: " + e.getMessage());
			// Any other exception, such as args[0] not being an array, yields ERROR.
			pluginResult = new PluginResult(PluginResultStatus.ERROR);
		}
		return pluginResult;
	}
}
