/*
 * Turns an XML format file, plus either a database cursor or a JSON array of name/value records,
 * into report text collected in output. print stores the source and calls processDocument, which
 * parses the file, builds report variables from the single definevars element and keeps the
 * sections of the single printerdata element. doGenerateReport then writes the format header, the
 * pages and the format footer. Each page is a page header, up to maxRecordsPerPage records and a
 * page footer, and entering any section reloads the variables tied to it. printPhase decides
 * whether a var element defines a variable or prints its value. File paths of blob images are
 * collected in printLines.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReportFormatter {

	/**
	 * Passed to every ReportVariable and used for the app directory in getTempDirectory.
	 */
	private Context context = null;
	private String filePath = "";
	private Document document = null;
	/**
	 * Section elements taken from printerdata. Any that stays null is skipped during generation,
	 * because each process method returns early on null.
	 */
	private Node formatHeaderNode = null;
	private Node pageHeaderNode = null;
	private Node recordNode = null;
	private Node pageFooterNode = null;
	private Node formatFooterNode = null;
	/**
	 * Records printed between one page header and page footer. Only max_records_per_page in the
	 * format header changes it, and the JSON path always prints one record per page.
	 */
	private int maxRecordsPerPage = 1;

	/**
	 * Report text collects here in document order. It is created on the first append, so it stays
	 * null if nothing was printed.
	 */
	public StringBuffer output = null;

	/**
	 * Source for the cursor overload of print. Whenever it is non-null, page generation and
	 * variable printing use it ahead of jsonData.
	 */
	private Cursor cursor = null;
	public String blobTableName = null;
        
	/**
	 * Records for the JSON overload, each expected to have name and value, and optionally blob and
	 * blobext.
	 */
	private JSONArray jsonData = null;
        
	private VariableManager variableManager = null;
	private Vector observers = null;
	/**
	 * StringPair entries of field name and file extension, filled by initBinaryAttachments. It
	 * must be filled before print for any variable to be marked as a blob.
	 */
	private Vector binaryAttachments = null;

	/**
	 * Full paths of the image files produced while printing blob variables, in the order they were
	 * printed.
	 */
	public Vector printLines = null;
	
	/**
	 * While true, every printed variable value gets the demo marker appended.
	 */
	public boolean demoMode = true;

	/**
	 * Vars while definevars is read, and PrinterData from the moment printerdata is processed.
	 * processVariableElement branches on it.
	 */
	private PrintPhase printPhase = PrintPhase.ePrintProcess_Vars;
	private FormatState formatState = FormatState.eFormatState_FormatHeader;

	public ReportFormatter(Context context) {
		this.context = context;
	}

	/**
	 * Each time a section starts, every variable whose reset section equals it is reloaded.
	 * Records enter the Record state once per record, so record-scoped variables reload on every
	 * row. Before a manager exists nothing is reset.
	 */
	private void changeFormatState(FormatState newState) {
		formatState = newState;
		if (variableManager != null) {
			VariableManager manager = variableManager;
			FormatState state = formatState;
			// reset every variable that belongs to the new section
			try {
				if (manager.variables != null) {
					int count = manager.variables.size();
					for (int i = 0; i < count; i++) {
						ReportVariable var = (ReportVariable) manager.variables.get(i);
						if (var != null && var.getResetOn() == state) {
							var.reloadValue();
						}
					}
				}
			} catch (Exception ex) {
				// A failure stops the remaining resets for this section but does not stop
				// printing.
				Log.d("PTS_VariableMgr",
						"resetVarsForSection: Exception: " + ex.getMessage());
			}
		}
	}

	/**
	 * Runs in the Vars phase and passes every child of definevars to processVariableElement, which
	 * ignores anything not named var. It returns true when definevars has at least one child, even
	 * if some variables failed. An empty definevars returns false, which aborts the whole print.
	 */
	private boolean processVariablesSection(Node node) {
		boolean result = false;

		printPhase = PrintPhase.ePrintProcess_Vars;
		if (node == null || !node.getNodeName().equalsIgnoreCase("definevars")) {
			return result;
		}

		try {
			NodeList list = node.getChildNodes();
			if (list != null && list.getLength() > 0) {
				for (int i = 0; i < list.getLength(); i++) {
					Node varNode = list.item(i);
					processVariableElement(varNode);
				}
				return true;
			}
		} catch (Exception ex) {
			Log.d("PTS_ReportFormat",
					"_processVariablesSection: Exception: " + ex.getMessage());
		}
		return result;
	}

	/**
	 * Created lazily, so callers, including EmailReportFormatter, never get null.
	 */
	protected final VariableManager getVariableManager() {
		if (variableManager == null) {
			variableManager = new VariableManager();
		}
		return variableManager;
	}

	/**
	 * Compares the variable's source column with the attachment field names, ignoring case, and
	 * returns the first match. With no attachments or no match it returns null, and an exception
	 * such as a null key is logged and also gives null.
	 */
	private StringPair getBinaryAttachmentByName(String sourceColumn) {

		if (binaryAttachments == null)
			return null;

		try {
			int count = binaryAttachments.size();
			if (count <= 0)
				return null;

			for (int i = 0; i < count; i++) {
				StringPair pair = (StringPair) binaryAttachments.get(i);
				if (pair.key.equalsIgnoreCase(sourceColumn)){
					return pair;
				}
			}
		} catch (Exception ex) {
			Log.d("PTS_ReportFormat",
					"getVarAttachmentByName: Exception: " + ex.getMessage());
		}
		// no match found
		return null;
	}

	/**
	 * In the Vars phase it builds a ReportVariable from the element and registers it. In the
	 * PrinterData phase it looks up the variable by its name attribute, works out its text and
	 * appends that to output. Elements not named var are ignored and return false.
	 */
	private boolean processVariableElement(Node node) {

		boolean result = false;

		if (node == null || !node.getNodeName().equalsIgnoreCase("var")) {
			return result;
		}

		try {
			if (node.getAttributes() == null
					|| node.getAttributes().getLength() < 0) {
				return result;
			}
			Node nodeVarName = node.getAttributes().getNamedItem("name");
			Node nodeDisablePrint = node.getAttributes().getNamedItem(
					"disableprint");
			Node nodeDoUpdate = node.getAttributes().getNamedItem("doupdate"); 
			// A new variable takes the cursor and jsonData that are current when it is defined, so
			// print must set the source before processDocument runs.
			if (printPhase.equals(PrintPhase.ePrintProcess_Vars)) {
				ReportVariable rptVar = new ReportVariable(context,
						getVariableManager());
				rptVar.loadFromXml(node);
				rptVar.setCursor(cursor);
                                rptVar.setJsonArray(jsonData);
				rptVar.setTableName(blobTableName);
				// handle a blob
				if (binaryAttachments != null) {
					StringPair pair = getBinaryAttachmentByName(rptVar
							.getSourceColumn());
					if (pair != null) {
						rptVar.markAsBlob();
						// do inits
						ReportVariable.initStatics();
						rptVar.setFileSuffix(pair.value);
					}
				}
				getVariableManager().addVariable(rptVar);
			} else if (printPhase == PrintPhase.ePrintProcess_PrinterData) {
				// Without a name attribute nothing is printed, not even an empty string.
				if (nodeVarName == null)
					return result;
				String varName = nodeVarName.getNodeValue();
				String text = "";
				if (cursor != null) {
					ReportVariable var = getVariableManager()
							.getVariableByName(varName);
					if (var != null) {
						// doupdate defaults to true, and only the value 0 turns updating off.
						boolean doUpdate = true;
						if (nodeDoUpdate != null)
							doUpdate = !nodeDoUpdate.getNodeValue()
									.equalsIgnoreCase("0");
						text = var.getValueAsString(doUpdate);
						// add a print line for the blob
						if (var.isBlob()) {
							addPrintLine(text);
							text = FileUtils.resolvePath(text);
						}
					}
				} else if (jsonData != null) {
                                    
					// The first JSON record whose name equals the variable's source column,
					// ignoring case, supplies the text. If none matches, the text stays empty.
					Integer recordCount = 0;
					if (jsonData != null)
						recordCount = jsonData.length();
					
					ReportVariable var = getVariableManager()
							.getVariableByName(varName);
					if (var != null) {
						for (int i = 0; i < recordCount; i++) {
							JSONObject record = jsonData.getJSONObject(i);
							if (record != null) {
								if (record.has("name")
										&& record.has("value")) {
									String sourceCol = var.getSourceColumn();
									String name = record.getString("name");
									if (sourceCol
											.equalsIgnoreCase(name)) {
										text = record.getString("value");
										// if the value is actually a binary blob
										// it's path will be in "value", with a
										// blob flag set true
										// and the file extension will be in
										// "blobext"
										if (record.has("blob")
												&& record.getBoolean("blob")
												&& record.has("blobext")) {

											// grab the file extension
											String ext = record
													.getString("blobext");
											// get a file name to put the image
											// into (path + filename)
											String sDestDir = getTempDirectory();
											// The file name uses the record index: index 3 with
											// blobext .png gives IMG_3.png. The report prints only
											// this name, while printLines gets the full path.
											String sDestFile = "IMG_" + i + ext;
											String sFullDest = sDestDir
													+ sDestFile;
											// copy the file from it's source to
											// the report directory
											FileUtils.copyFile(text, sDestDir,
													sDestFile);
											text = sDestFile;
											// add a print line for the image
											addPrintLine(sFullDest);
										} // end blob handling
										// Only the first matching record is used.
										break;
									}
								}
							}
						}
					}
				}

				// disableprint 1 suppresses output only. The value has already been fetched and
				// any blob print line already added.
				boolean disablePrint = false;
				if (nodeDisablePrint != null) {
					disablePrint = nodeDisablePrint.getNodeValue()
							.equalsIgnoreCase("1");
				}
				if (!disablePrint) {
					// For example, value 12 prints as 12**DEMO MODE**.
					if (demoMode) {
						text += "**DEMO MODE**";
					}
					appendReportData(text);
				}
			}

			// True even when nothing was printed because no variable or record matched.
			result = true;
		} catch (Exception ex) {
			Log.d("PTS_ReportFormat",
					"_processVariableSection: Exception: " + ex.getMessage());
		}

		return result;
	}

	public final void addObserver(ReportObserver observer) {
		if (observers == null) {
			observers = new Vector();
		}
		// Observers are kept in registration order, and duplicates are not filtered.
		observers.addElement(observer);
	}

	private void notifyObservers() {

		if (observers == null || observers.isEmpty())
			return;

		Enumeration observerEnum = observers.elements();
		while (observerEnum.hasMoreElements()) {
			observerEnum.nextElement();
		}

	}

	/**
	 * Returns false for null so handlers can pass node values straight through. The buffer is
	 * created on first use.
	 */
	private boolean appendReportData(String data) {
		boolean result = false;

		try {
			if (data == null) {
				return result;
			}
			if (output == null) {
				output = new StringBuffer();
			}
			output.append(data);
			result = true;
		} catch (Exception ex) {
			Log.d("PTS_ReportFormat",
					"_doPrintReportData: Exception: " + ex.getMessage());
		}

		return result;
	}

	/**
	 * Switches to the PrinterData phase and stores each section element by name, ignoring case. A
	 * later duplicate section replaces an earlier one, and unknown names are skipped. An empty
	 * printerdata returns false, which makes processDocument fail.
	 */
	private boolean processPrinterDataElement(Node node) {
		boolean result = true;

		printPhase = PrintPhase.ePrintProcess_PrinterData;
		if (node == null || !node.getNodeName().equalsIgnoreCase("printerdata")) {
			return false;
		}

		try {
			NodeList list = node.getChildNodes();
			if (list != null && list.getLength() > 0) {
				for (int i = 0; i < list.getLength(); i++) {
					Node subNode = list.item(i);
					if (subNode == null
							|| subNode.getNodeType() != Node.ELEMENT_NODE)
						continue;
					if (subNode.getNodeName().equalsIgnoreCase("formatheader")) {
						formatHeaderNode = subNode;
					} else if (subNode.getNodeName().equalsIgnoreCase(
							"pageheader")) {
						pageHeaderNode = subNode;
					} else if (subNode.getNodeName().equalsIgnoreCase("record")) {
						recordNode = subNode;
					} else if (subNode.getNodeName().equalsIgnoreCase(
							"pagefooter")) {
						pageFooterNode = subNode;
					} else if (subNode.getNodeName().equalsIgnoreCase(
							"formatfooter")) {
						formatFooterNode = subNode;
					}
				}// end for loop
			} else {
				return false;
			}
		} catch (Exception ex) {
			Log.d("PTS_ReportFormat", "_processElement_PrinterData: Exception: "
					+ ex.getMessage());
			return false;
		}

		return result;
	}

	/**
	 * Parses filePath and removes whitespace-only text nodes, because processSectionChildren would
	 * otherwise print the file's indentation and line breaks as report text. On failure the error
	 * is logged and the document field is returned unchanged, which is null on the first run.
	 */
	private Document initXmlReportDocument() {
		try {
			File formatSpecFile = new File(filePath);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			document = builder.parse(formatSpecFile);

			// remove any leftover empty nodes as they will only confuse us
			XPath xp = XPathFactory.newInstance().newXPath();
			NodeList nl = (NodeList) xp.evaluate("//text()[normalize-space(.)='']", document,
					XPathConstants.NODESET);

			// loop over the nodes and get rid of them
			for (int i = 0; i < nl.getLength(); ++i) {
				Node node = nl.item(i);
				node.getParentNode().removeChild(node);
			}

			// Merges adjacent text nodes, so one literal run reaches processTextNode or
			// processHexElement as a single node.
			document.getDocumentElement().normalize();
		} catch (Exception ex) {
			Log.d("PTS_ReportFormat",
					"_initXmlReportDocument: Exception: " + ex.getMessage());
		}
		return document;
	}

	/**
	 * Walks the section's direct children in order: var, asc and br elements and text nodes each
	 * append to output. Other elements are ignored and not descended into. Each handler catches
	 * its own errors, so one failing child does not stop the walk.
	 */
	private boolean processSectionChildren(Node sectionNode) {
		boolean result = false;
		if (sectionNode == null) {
			return result;
		}

		try {
			NodeList list = sectionNode.getChildNodes();
			if (list == null || list.getLength() <= 0) {
				return result;
			}

			for (int n = 0; n < list.getLength(); n++) {
				Node subNode = list.item(n);
				if (subNode != null) {
					if (subNode.getNodeType() == Node.ELEMENT_NODE) {
						if (subNode.getNodeName().equalsIgnoreCase("var")) {
							processVariableElement(subNode);
						} else if (subNode.getNodeName()
								.equalsIgnoreCase("asc")) {
							processAscElement(subNode);
						} else if (subNode.getNodeName().equalsIgnoreCase("br")) {
							processBrElement(subNode);
						}

					} else if (subNode.getNodeType() == Node.TEXT_NODE) {
						processTextNode(subNode);
					}
				}
			}// end for loop

			result = true;
		} catch (Exception ex) {
			Log.d("PTS_ReportFormat",
					"_processElement_PrinterData_Section: Exception: "
							+ ex.getMessage());
		}

		return result;
	}

	/**
	 * Succeeds only when the root is named format, exactly one definevars yields variables, and
	 * exactly one printerdata yields its sections. getElementsByTagName matches names exactly and
	 * searches the whole tree, so these two elements must be lowercase, unlike the
	 * case-insensitive checks elsewhere.
	 */
	private boolean processDocument() {
		// The labelled block works as an early exit: every break lands on the final return false.
		nodeloop: {
			boolean result = false;

			document = initXmlReportDocument();
			if (document == null) {
				break nodeloop;
			}

			try {
				Node formatNode = document.getDocumentElement();
				if (formatNode != null
						&& formatNode.getNodeName().equalsIgnoreCase("format")) {
					NodeList defineVarsList = document
							.getElementsByTagName("definevars");
					if (defineVarsList == null
							|| defineVarsList.getLength() <= 0
							|| defineVarsList.getLength() > 1
							|| !processVariablesSection(defineVarsList.item(0))) {
						break nodeloop;
					}

					NodeList printerDataList = document
							.getElementsByTagName("printerdata");
					if (printerDataList != null
							&& printerDataList.getLength() > 0
							&& printerDataList.getLength() <= 1
							&& processPrinterDataElement(printerDataList.item(0))) {
						result = true;
					}
				}
			} catch (Exception ex) {
				Log.d("PTS_ReportFormat",
						"_processDocument: Exception: " + ex.getMessage());
			}

			return result;
		}
		return false;
	}

	/**
	 * max_records_per_page is read here, so this must run before any page is generated. A
	 * non-numeric value or one below 1 falls back to 1, and a missing attribute keeps the current value.
	 */
	private boolean processFormatHeader(Node node) {
		boolean result = false;
		if (node == null) {
			return result;
		}

		try {
			changeFormatState(FormatState.eFormatState_FormatHeader);
			if (node.getAttributes() != null) {
				Node maxRecordsAttr = node.getAttributes().getNamedItem(
						"max_records_per_page");
				if (maxRecordsAttr != null) {
					try {
						// parseInt rejects surrounding spaces, so " 3" falls back to 1 while "3"
						// gives three records per page.
						maxRecordsPerPage = Integer.parseInt(maxRecordsAttr
								.getNodeValue());
						if (maxRecordsPerPage <= 0) maxRecordsPerPage = 1;
					} catch (Exception ex) {
						// invalid value, fall back to one record per page
						maxRecordsPerPage = 1;
					}
				}
			}

			processSectionChildren(node);
			result = true;
		} catch (Exception ex) {
			Log.d("PTS_ReportFormat",
					"_processElement_FormatHeader: Exception: "
							+ ex.getMessage());
		}

		return result;
	}

	/**
	 * Prints the format header once, then pages until the cursor is past its last row, then the
	 * format footer. generateFormatPage advances the cursor, and this loop relies on it ending
	 * past the last row. An empty cursor reports isAfterLast at once, so no page is printed. JSON
	 * data gets a single page.
	 */
	private void doGenerateReport() {

		processFormatHeader(formatHeaderNode);
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					generateFormatPage();
					ReportEvent reportEvent = ReportEvent.eRecordComplete;
					notifyObservers();
				}
				// The format footer runs with the cursor on the last row rather than past it.
				cursor.moveToLast();
			} else if (jsonData != null) {
				generateFormatPage();
				ReportEvent reportEvent = ReportEvent.eRecordComplete;
				notifyObservers();
			}
		} catch (Exception ex) {
			Log.d("PTS_ReportFormat",
					"_doGenerateReport: Exception: " + ex.getMessage());
		}

		processFormatFooter(formatFooterNode);
	}

	private boolean processPageHeader(Node node) {
		boolean result = false;
		if (node == null) {
			return result;
		}

		try {
			// Page-header variables reload once per page.
			changeFormatState(FormatState.eFormatState_PageHeader);
			processSectionChildren(node);
			result = true;
		} catch (Exception ex) {
			Log.d("PTS_ReportFormat",
					"_processElement_PageHeader: Exception: " + ex.getMessage());
		}

		return result;
	}

	/**
	 * Prints one page: the page header, then up to maxRecordsPerPage records with the cursor
	 * moving after each, then the page footer. For example, 5 rows at 2 per page give pages of
	 * rows 0–1, 2–3 and 4. On the third page moveToNext fails after row 4 and the loop stops
	 * early.
	 */
	private void generateFormatPage() {

		boolean recordsDone = false;
		boolean cursorMoved = false;
		try {

			processPageHeader(pageHeaderNode);

			for (int i = 0; i < maxRecordsPerPage; i++) {

				if (cursor != null) {
					processRecord(recordNode);
					cursorMoved = cursor.moveToNext();
					if (!cursorMoved) {// end of set
						recordsDone = true;
						break;
					}
				} else if (jsonData != null) {
					// JSON data has no row position, so exactly one record is printed per page.
					processRecord(recordNode);
					break;
				}
			}

			// After the last row the cursor is past the end, so it moves back and the page footer
			// runs on a valid row.
			if (recordsDone)
				cursor.moveToLast();

			processPageFooter(pageFooterNode);
			
			// Moving past the end again makes isAfterLast true in doGenerateReport. Without it,
			// the last page would be generated forever.
			if(recordsDone)
				cursor.moveToNext();
			
		} catch (Exception ex) {
			Log.d("PTS_ReportFormat",
					"_generateFormatPage: Exception: " + ex.getMessage());
		}
	}

	private boolean processRecord(Node node) {
		boolean result = false;
		if (node == null) {
			return result;
		}

		try {
			// Re-entered for every record, not once per page.
			changeFormatState(FormatState.eFormatState_Record);
			processSectionChildren(node);
			result = true;
		} catch (Exception ex) {
			Log.d("PTS_ReportFormat",
					"_processElement_Record: Exception: " + ex.getMessage());
		}

		return result;
	}

	private boolean processPageFooter(Node node) {
		boolean result = false;
		if (node == null) {
			return result;
		}

		try {
			// Page-footer variables reload once per page, after its records.
			changeFormatState(FormatState.eFormatState_PageFooter);
			processSectionChildren(node);
			result = true;
		} catch (Exception ex) {
			Log.d("PTS_ReportFormat",
					"_processElement_PageFooter: Exception: " + ex.getMessage());
		}

		return result;
	}

	private boolean processFormatFooter(Node node) {
		boolean result = false;

		if (node == null) {
			return result;
		}

		try {
			// Format-footer variables reload once, after all pages.
			changeFormatState(FormatState.eFormatState_FormatFooter);
			processSectionChildren(node);
			result = true;
		} catch (Exception ex) {
			Log.d("PTS_ReportFormat",
					"_processElement_FormatFooter: Exception: "
							+ ex.getMessage());
		}

		return result;
	}

	/**
	 * Text children are decoded as hex and appended. The first element child stops processing and
	 * returns false, though text before it has already been printed.
	 */
	private boolean processAscElement(Node node) {
		boolean result = false;
		if (node == null) {
			return result;
		}

		try {
			NodeList list = node.getChildNodes();
			if (list == null || list.getLength() <= 0) {
				return result;
			}

			for (int n = 0; n < list.getLength(); n++) {
				Node subNode = list.item(n);
				if (subNode != null) {
					if (subNode.getNodeType() == Node.ELEMENT_NODE) {
						return result;
					} else if (subNode.getNodeType() == Node.TEXT_NODE) {
						processHexElement(subNode);
					}
				}
			}// end for loop

			result = true;
		} catch (Exception ex) {
			Log.d("PTS_ReportFormat",
					"_processElement_Asc: Exception: " + ex.getMessage());
		}

		return result;
	}

	private boolean processBrElement(Node node) {
		boolean result = false;
		if (node == null) {
			return result;
		}

		try {
			// Each br appends a CR LF pair, and its content and attributes are ignored.
			appendReportData("\r\n");
			result = true;
		} catch (Exception ex) {
			Log.d("PTS_ReportFormat",
					"_processElement_Br: Exception: " + ex.getMessage());
		}

		return result;
	}

	private boolean processTextNode(Node node) {
		boolean result = false;
		if (node == null) {
			return result;
		}

		try {
			// Only real content gets here, since whitespace-only nodes were removed when the file
			// was loaded.
			appendReportData(node.getNodeValue());
			result = true;
		} catch (Exception ex) {
			Log.d("PTS_ReportFormat",
					"_processElement_Text: Exception: " + ex.getMessage());
		}

		return result;
	}

	/***
	 * Decodes a string of two-digit hex codes into characters and appends them.
	 */
	private boolean processHexElement(Node node) {
		boolean result = false;
		if (node == null) {
			return result;
		}

		try {
			String hex = node.getNodeValue();
			if (hex == null) {
				return result;
			}

			StringBuilder stringbuilder = new StringBuilder();
			// Reads two characters at a time: 4142 gives characters with codes 0x41 and 0x42. An
			// odd length or a non-hex pair throws, and since the catch sits outside the loop,
			// nothing from that node is appended.
			for (int i = 0; i < hex.length(); i += 2) {
				String s = hex.substring(i, i + 2);
				int n = Integer.parseInt(s, 16);
				stringbuilder.append((char) n);
			}

			appendReportData(stringbuilder.toString());
			result = true;
		} catch (Exception ex) {
			Log.d("PTS_ReportFormat",
					"_processElement_Hex: Exception: " + ex.getMessage());
		}

		return result;
	}

	/**
	 * Keeps only entries that have both the blob flag and blobext with the flag true, and skips
	 * the rest. It must run before print, because variables are matched against these entries when
	 * definevars is read. A malformed entry, such as one without name, ends the loop and keeps the
	 * entries already added.
	 */
	public final void initBinaryAttachments(JSONArray bfArray) {

		if (bfArray == null)
			return;
		try {
			Integer count = bfArray.length();
			if (count <= 0)
				return;
			for (int i = 0; i < count; i++) {
				JSONObject rec = bfArray.getJSONObject(i);
				String field_name = rec.getString("name");
				boolean blob = false;
				String blob_ext = ".bmp"; // default if not specified
				if (rec.has(SessionDatabase.COL_BLOB)
						&& rec.has("blobext")) {
					blob = rec.getBoolean(SessionDatabase.COL_BLOB);
					blob_ext = rec.getString("blobext");
				}

				if (blob) {
					if (binaryAttachments == null)
						binaryAttachments = new Vector();
					StringPair attPair = new StringPair(field_name, blob_ext);
					binaryAttachments.add(attPair);
				}
			}

		} catch (Exception ex) {
			Log.d("PTS_ReportFormat",
					"initBinaryFieldAttachments: Exception: "
							+ ex.getMessage());
		}

	}

	/**
	 * Builds a temp folder path under external storage that ends in a slash, creating the folder
	 * if missing. It returns an empty string when creation fails.
	 */
	public final String getTempDirectory() {

		// verify directory
		String sFullDir = Environment.getExternalStorageDirectory() + "/tracerplus"
				+ FileUtils.getAppDirectory(this.context) + "/data/temp/";

		try {
			File f = new File(sFullDir);
			if (!f.exists()) {
				// doesn't exist, make it
				if (!f.mkdirs()) {
					Log.d("PTS_ReportFormat",
							"Failure creating dir: " + sFullDir);
					sFullDir = "";
				}
			}

		} catch (Exception ex) {

		}

		return sFullDir;
	}

	public final void addPrintLine(String line) {
		if (printLines == null)
			printLines = new Vector();

		// The list is created on first use and keeps lines in the order they were added.
		printLines.add(line);

	}

	/***
	 * @param filePath
	 * @param cursor
	 */
	public final boolean print(String filePath, Cursor cursor) {
		// Returns true when the format file parsed and both definevars and printerdata were
		// accepted. Errors during generation are only logged and do not change the result.
		boolean result = false;
		try {
			this.filePath = filePath;
			this.cursor = cursor;
			result = processDocument();
			if (result) {
				doGenerateReport();
			}
			ReportEvent reportEvent = ReportEvent.eFormatComplete;
			notifyObservers();
		} catch (Exception ex) {
			Log.d("PTS_ReportFormat",
					"print: Exception: " + ex.getMessage());
			result = false;
		}

		return result;
	}
        
        /***
         * @param filePath
         * @param data 
         */
        public final boolean print(String filePath, JSONArray data) {
            // Same flow as the cursor overload, with JSON records as the source. Generation and
            // variable printing prefer the cursor field whenever it is non-null.
            boolean result = false;
		try {
			this.filePath = filePath;
			this.jsonData = data;
			result = processDocument();
			if (result) {
				doGenerateReport();
			}
			ReportEvent reportEvent = ReportEvent.eFormatComplete;
			notifyObservers();
		} catch (Exception ex) {
			Log.d("PTS_ReportFormat",
					"print: Exception: " + ex.getMessage());
			result = false;
		}

		return result;
            
        }
        

}
