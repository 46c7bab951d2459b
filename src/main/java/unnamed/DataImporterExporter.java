/*
 * Copies session data between the app's database and files on storage. exportToFile reads a
 * session table through a SessionDatabase cursor and writes it as delimited, fixed-width, HTML or
 * XML text; Signature and Image columns become file names, and their stored blobs are copied into
 * a bin folder. importFromFile and importDropDownFromFile read a delimited file with
 * DelimitedReader, empty the target table and post each row back through SessionDatabase. The
 * setters change instance fields that later calls read, so they must be called before the export
 * or import they should affect.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class DataImporterExporter
{
	public static String baseDir = "/tracerplus";
	public static String exportDir = "/data/exported/";
	public static String importDir = "/data/for_import/";
	
	/**
	 * Sub-folder made inside the export file's own directory, which receives copied signature and
	 * image files.
	 */
	private static String binDir = "/bin/";
	
	/**
	 * Filled with the key value, sessionId + 1 and column index + 1, then given an extension: key
	 * "A7", session 0 and column 2 give "KA7S001F003.bmp" for a signature.
	 */
	private static String imageNameFormat = "K%sS%03dF%03d";
	private static String signatureExtension = ".bmp";
	private static String imageExtension = ".jpg";


	private Context context = null;
	/**
	 * Shared by the CsvWriter on export and the DelimitedReader on import.
	 */
	private char delimiter = '\t';
	private boolean archiveAfterImport = false;
	/**
	 * Read only by the delimited format, where it sets both text quoting and auto-quoting.
	 */
	private boolean quoteStrings = false;
	private boolean append = false;
	private ExportFormat format = ExportFormat.eDelimited;
	/**
	 * A negative value means no limit; any value of 0 or more is checked only after a record has
	 * been handled.
	 */
	private int maxRecords = -1;
	
	public DataImporterExporter(Context contextIn)
	{
		context = contextIn;
	}
	
	/**
	 * Renames the file to the path that FileUtils.getArchivePath gives, then asks the media
	 * scanner to rescan external storage; any exception is logged and swallowed.
	 */
	private void archiveFile(String filePath)
	{
		try {
	    	String archiveFilePath = FileUtils.getArchivePath(filePath);
			File oldFile = new File(filePath);
	    	File newFile = new File(archiveFilePath);
			oldFile.renameTo(newFile);
			
	    	Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
		                   Uri.parse("file://" + Environment.getExternalStorageDirectory()));
	    	context.sendBroadcast(scanIntent);
	    	
		}
		catch (Exception e) {
			Log.d("PTS_ImporterExporter", "_archiveImportFile: Exception: " + e.getMessage());
		}

	}
	public final void setDelimiter(char val) {
		delimiter = val;
	}
	
	public final void setMaxRecords(int val) {
		maxRecords = val;
	}
	
	public final void setFormat(ExportFormat val) {
		format = val;
	}
	
	public final void setArchiveAfterImport(boolean val) {
		archiveAfterImport = val;
	}
	
	
	/**
	 * Entry 0 of headers describes the key column, which is read but not written out; entries 1..n
	 * describe the exported columns, matched to cursor columns 1..n. Returns false when the cursor
	 * is null or when any step throws.
	 */
	public final boolean exportToFile(String path, int sessionId, JSONArray headers, JSONArray filterfields, boolean isFreshExport)
	{
		//setup the export file stream
		BufferedWriter out = null;
		CsvWriter writer = null;
		Cursor dataCursor = null;
		try
		{
			int size = headers.length();
			
			// An existing file at path suppresses the header row when appending to it.
			boolean appendExists = new File(path).exists();
			if (appendExists && append)
				isFreshExport = false;
			
			Document doc = null;
			Element rootElement = null;
			int i = 0;
			
			// Delimited, fixed-width and HTML output are streamed to the file as it goes, while
			// XML is built in memory and written only at the end.
			if (format == ExportFormat.eDelimited)
			{
				writer = new CsvWriter(path);
				writer.settings.delimiter = delimiter;
				writer.settings.useTextIdentifier = quoteStrings;
				writer.settings.textIdentifier = '\"';
				writer.settings.autoQuote = quoteStrings;
				writer.append = append;
			}
			else if (format == ExportFormat.eFixedWidth) {
				out = new BufferedWriter(new FileWriter(path, append));
			}
			else if (format == ExportFormat.eHtml) {
				out = new BufferedWriter(new FileWriter(path, append));
			}
		    else if (format == ExportFormat.eXml)
		    {
		    	DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
				// When appending to an existing XML file, its tree is loaded so that the new
				// Transfer element lands under the same root.
				if (append && appendExists) {
					doc = docBuilder.parse(new File(path));
					if (doc != null) {
						rootElement = doc.getDocumentElement();
					}
				}
				else 
					doc = docBuilder.newDocument();
		    }
			
			SessionDatabase db = new SessionDatabase(context);
			String sessionTableName = SessionDatabase.getSessionTableName(sessionId, false, null);
			dataCursor = db.selectDataCursor(sessionTableName, headers, filterfields, LogicalOperator.eftAnd, "", -1, -1, false);
	
			Element transferElement = null;
			if (dataCursor != null)
			{
				// One slot per exported column, header 0 being left out; an empty headers array
				// gives a negative size, which throws and ends the export as false.
				String[] values = new String[size - 1];
	
			    // The same timestamp is stamped into the HTML summary table and the XML Transfer
			    // element.
			    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			    Date date = new Date();
			    String dateString= sdf.format(date);
			   
			    if (format == ExportFormat.eDelimited)
				{
					if (isFreshExport)
					{
						for (i = 0; i < values.length; ++i)
						{
							JSONObject colObj = headers.getJSONObject(i+1);
							if (colObj.has("displayname"))
								values[i] = colObj.getString("displayname");
						}
						writer.writeRecord(values);
					}
				}
			    else if (format == ExportFormat.eFixedWidth)
			    {
			    	if (isFreshExport)
			    	{
			    		String outString = "";
						// Only columns that carry a width appear, each padded out to that width.
						for (i = 0; i < values.length; ++i)
						{
							JSONObject colObj = headers.getJSONObject(i+1);
							if (colObj.has("width"))
							{
								int width = colObj.getInt("width");
								if (colObj.has("displayname"))
									outString += FileUtils.padString(colObj.getString("displayname"), width, " ");
							}
						}
						out.write(outString);
						out.newLine();
			    	}
			    }
				else if (format == ExportFormat.eHtml)
				{
					// The HTML page head and the column-name row are written on every call,
					// whatever isFreshExport says.
					out.write("<html>");
					
					out.write("<head><title>Portable Technology Solutions Datafile: " + path + "</title></head>");
					out.write("<body bgcolor=\"#FFFFFF\">");
					
					out.write("<table bgcolor=\"#000000\" width=\"100%\"  border=\"0\" cellspacing=\"1\" cellpadding=\"1\">");
					out.write("<tr bgcolor=\"#b0b0b0\">");
					out.write("<td  align=\"right\" width=\"10%\">Transfer Date&nbsp;</td>");
					out.write("<td bgcolor=\"#FFFFFF\">" + dateString + "</td></tr>");
					out.write("<tr bgcolor=\"b0b0b0\">");
					out.write("<td  align=\"right\" width=\"10%\">Total Records&nbsp;</td>");
					// Reports the full cursor count, even when maxRecords stops the export
					// earlier.
					out.write("<td bgcolor=\"#FFFFFF\">" + dataCursor.getCount() + "</td></tr>");
					out.write("</table>");
					
					out.write("<table width=\"100%\" bgcolor=\"#000000\" cellspacing=\"1\" cellpadding=\"1\">");
					
				
					out.write("<tr>");
					for (i = 0; i < values.length; ++i)
					{
						JSONObject colObj = headers.getJSONObject(i+1);
						if (colObj.has("displayname"))
							out.write("<td align=\"center\" bgcolor=\"#b0b0b0\">" + colObj.getString("displayname") + "</td>");
						
					}
					out.write("</tr>");
				}
				else if (format == ExportFormat.eXml)
				{
					// Null both for a new document and when the parsed file had no root, so a
					// TracerPlusData root is created.
					if (rootElement == null)
					{
						rootElement = doc.createElement("TracerPlusData");
						doc.appendChild(rootElement);
					}
					// Each call adds one Transfer element, so appended XML files collect one
					// Transfer per export.
					transferElement = doc.createElement("Transfer");
					
					Attr attr = doc.createAttribute("Date");
					attr.setValue(dateString);
					transferElement.setAttributeNode(attr);
					rootElement.appendChild(transferElement);
					
					Element totalRecords = doc.createElement("TotalRecords");
					totalRecords.appendChild(doc.createTextNode(Integer.toString(dataCursor.getCount())));
					transferElement.appendChild(totalRecords);
				}

			    
			    dataCursor.moveToFirst();
			    int recordCount = 0;
			    while (!dataCursor.isAfterLast())
			    {
			    	// Column 0 holds the key; it names the binary files and looks up blobs but is
			    	// never written itself.
			    	String keyValue = dataCursor.getString(0);
					for (i = 0; i < values.length; ++i)
					{
						values[i] = dataCursor.getString(i+1);
						
						JSONObject colObj = headers.getJSONObject(i+1);
						if (colObj.has("fieldtype"))
						{
							String fieldtype = colObj.getString("fieldtype");
							
					    	if (fieldtype.equalsIgnoreCase("Signature") ||
					    		fieldtype.equalsIgnoreCase("Image"))
					    	{
					    		//a Signature or Image column gets a file name built from the keyValue;
					    		//the stored blob is copied into the bin directory next to the export file.
					    		//
								String expPath = FileUtils.getDirectory(path);
								// The bin folder sits beside the export file, not under the base
								// directories above.
								String binPath = expPath + binDir;
					
								File binFile = new File(binPath);
								if (!binFile.exists())
								{
									boolean result = binFile.mkdirs();
									if (!result) {
										Log.d("PTS_ImporterExporter", "Failure creating dir: " + binPath);
										// Skips only this column, which keeps the raw database
										// value it was given.
										continue;
									}
									
									try {
								    	Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,           
								                   Uri.parse("file://" + Environment.getExternalStorageDirectory()));
								    	context.sendBroadcast(scanIntent);
								    }
								    catch (Exception e) {
								    	Log.d("PTS_ImporterExporter", "exportToFile file check broadcast exception " + e.getMessage());
								    }
								}
								
								String binName = String.format(imageNameFormat, keyValue, sessionId + 1, i + 1);
								if (fieldtype.equalsIgnoreCase("Signature"))
									binName += signatureExtension;
								else if (fieldtype.equalsIgnoreCase("Image"))
									binName += imageExtension;

								// The exported cell holds the generated file name, not the
								// database value.
								values[i] = binName;
	
								// The blob is looked up by the zero-based column index i, while
								// the file name uses i + 1; nothing is copied when the lookup
								// returns null or an empty name.
								String blobName = db.getBlobForKey(SessionDatabase.getBlobTableName(sessionId, false), keyValue, i);
								if ((blobName != null) && (blobName.length() > 0))
									FileUtils.copyFile(blobName, binPath, binName);
					    	}
						}
					}
					
					if (format == ExportFormat.eDelimited)
					{
						writer.writeRecord(values);
					}
					else if (format == ExportFormat.eFixedWidth)
					{
						// Columns without a width are left out of the row, matching the header row
						// above.
						String outString = "";
						for (i = 0; i < values.length; ++i)
						{
							JSONObject colObj = headers.getJSONObject(i+1);
							if (colObj.has("width"))
							{
								int width = colObj.getInt("width");
								outString += FileUtils.padString(values[i], width, " ");
							}
						}
						out.write(outString);
						out.newLine();
					}
					else if (format == ExportFormat.eHtml) {
						out.write("<tr>\n");
			
						for (i = 0; i < values.length; ++i) {
							out.write("<td bgcolor=\"#FFFFFF\">" + values[i] + "</td>\n");
						}
			
						out.write("</tr>\n");
						
					}
					else if (format == ExportFormat.eXml) {
						Element recordElement = doc.createElement("Record");
						transferElement.appendChild(recordElement);
						for (i = 0; i < values.length; ++i) {
							JSONObject colObj = headers.getJSONObject(i+1);
							
							// The element is named after displayname with spaces removed; a column
							// without displayname throws a JSONException, and the whole export
							// returns false.
							Element fieldElement = doc.createElement(colObj.getString("displayname").replace(" ", ""));
							String data = "";
							if (values[i] != null)
								data = values[i];

							fieldElement.appendChild(doc.createTextNode(data));
							recordElement.appendChild(fieldElement);

							
						}
					}
					dataCursor.moveToNext();
					
					++recordCount;
					// Stops after maxRecords rows; the HTML or XML closing still runs after the
					// break.
					if ((maxRecords >= 0) && (recordCount >= maxRecords))
						break;
			    }

			    if (format == ExportFormat.eHtml)
			    {
					out.write("</table>");
					out.write("</body>");
					out.write("</html>");
			    }
			    else if (format == ExportFormat.eXml)
			    {
			    	// write the content into xml file
					TransformerFactory transformerFactory = TransformerFactory.newInstance();
					Transformer transformer = transformerFactory.newTransformer();
					DOMSource source = new DOMSource(doc);
					// Writes the whole tree back to path, replacing the file's contents with the
					// loaded plus new data.
					StreamResult result = new StreamResult(new File(path));
					transformer.transform(source, result);
			    }
			    
			    return true;
			}
			else
				return false;
		}
		catch (Exception e)
		{
			Log.d("PTS_ImporterExporter", "exportToFile: Exception: " + e.getMessage());
			return false;
		}
		finally
		{
			//close the datacursor
			if (dataCursor != null)
				dataCursor.close();
			
			//close our stream
			try
			{
				// Closing happens even after an exception, so a half-written file is still
				// flushed.
				if (writer != null) {
					writer.outputStream.flush();
					writer.close();
				}
				if (out != null) {
					out.flush();
					out.close();
				}
			}
			catch (Exception e)
			{
				Log.d("PTS_ImporterExporter", "exportToFile: Exception: " + e.getMessage());
				// A return in finally overrides the try's result, so a close failure turns a
				// successful export into false.
				return false;
			}
			
			//let the media scanner pick up the exported file
			try {
				// Lets the media scanner rescan external storage so that the new files become
				// visible.
				Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
		                   Uri.parse("file://" + Environment.getExternalStorageDirectory()));
				context.sendBroadcast(scanIntent);
			} catch (Exception e) {
				Log.d("PTS_ImporterExporter", "exportToFile: finally broadcast Exception: " + e.getMessage());
			}

		}
	}
	
	/**
	 * Replaces the contents of tableName with the rows of a delimited file; returns false when the
	 * file is missing, the table can't be created or any step throws, and the file is archived
	 * only on success if archiveAfterImport is set.
	 */
	public final boolean importFromFile(String path, String tableName)
	{
		DelimitedReader reader = null;
		try
		{
			File f = new File(path);
			if (f.exists())
			{
				reader = new DelimitedReader(path, delimiter);
				
				SessionDatabase purger = new SessionDatabase(context);
				Vector<DbField> record = new Vector<DbField>();
				// The table must exist or be creatable before any rows are removed.
				if (purger.createSessionFieldTable(tableName))
				{
					// Existing rows are removed first, so the import replaces the contents of the
					// table instead of adding to them.
					purger.deleteTableRows(tableName);
					
					int recordCount = 0;
					while (reader.readRecord())
					{
						record = new Vector<DbField>();
						for (int i = 0; i < reader.columnCount; ++i)
						{
							DbField field = new DbField();
							// Columns are named by position: source column 0 becomes "field1",
							// column 1 becomes "field2", and so on.
							field.name = "field" + Integer.toString(i + 1);
							field.index = i;
							field.value = reader.getValue(i);
							
							record.add(field);
						}
						purger.postData(tableName, record);
						
						++recordCount;
						if ((maxRecords >= 0) && (recordCount >= maxRecords))
							break;
					}
					
					if (archiveAfterImport)
						archiveFile(path);
					
					return true;
				}
				else
				{
					Log.d("PTS_ImporterExporter", "Failed creating session table for import.");
					return false;
				}
			}
			else
				return false;
		}
		catch (Exception e)
		{
			Log.d("PTS_ImporterExporter", "importFromFile: Exception: " + e.getMessage());
			return false;
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
	}

	public final void setQuoteStrings(boolean val) {
		quoteStrings = val;
	}
	
	/**
	 * Works like importFromFile, but targets a drop-down table, mapping column 0 to the display
	 * value and column 1 to the first filter value.
	 */
	public final boolean importDropDownFromFile(String path, String tableName)
	{
		DelimitedReader reader = null;
		try
		{
			File f = new File(path);
			if (f.exists())
			{
				reader = new DelimitedReader(path, delimiter);
				
				SessionDatabase purger = new SessionDatabase(context);
				Vector<DbField> record = new Vector<DbField>();
				// Uses the drop-down table layout in place of the session field layout.
				if (purger.createDDTable(tableName))
				{
					purger.deleteTableRows(tableName);
					
					int recordCount = 0;
					while (reader.readRecord())
					{
						record = new Vector<DbField>();
						for (int i = 0; i < reader.columnCount; ++i)
						{
							DbField field = new DbField();
							
							//only the first two columns are imported
							if (i == 0) {
								field.name = SessionDatabase.COL_DISPLAY_VALUE;
							}
							else if (i == 1) {
								field.name = SessionDatabase.COL_FILTER_VALUE_1;
							}
							else
								continue;

							// Keeps the source column position, so the filter value carries index
							// 1.
							field.index = i;
							field.value = reader.getValue(i);
							
							record.add(field);
						}
						purger.postData(tableName, record);
						
						++recordCount;
						if ((maxRecords >= 0) && (recordCount >= maxRecords))
							break;

					}
					
					if (archiveAfterImport)
						archiveFile(path);
					
					return true;
				}
				else
				{
					Log.d("PTS_ImporterExporter", "Failed creating drop down table for import.");
					return false;
				}
			}
			else
				return false;
		}
		catch (Exception e)
		{
			Log.d("PTS_ImporterExporter", "importDropDownFromFile: Exception: " + e.getMessage());
			return false;
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
	}
	public final void setAppend(boolean val) {
		append = val;
	}

}
