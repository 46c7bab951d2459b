/*
 * Holds one report variable configured from the attributes of an XML element. These give its kind
 * (db, calc, const, param, fieldstate or binary), its data type, source column, format string,
 * optional start value and reset point. A db variable refreshes from whichever source is set,
 * either a Cursor row or a JSON array of name/value objects. A calc variable refreshes from a
 * PtsFunction built from a child formula element. A blob variable instead writes its stored data
 * to a temp file and yields that file's path. getValueAsString refreshes on request and then
 * formats the value, and getValueAsInt and getValueAsDouble convert between the string, int and
 * double fields.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ReportVariable
{
	// Variable type names
	private static String dbType = "db";
	private static String calcType = "calc";
	private static String constType = "const";
	private static String paramType = "param";
	private static String fieldStateType = "fieldstate";
	private static String binaryType = "binary";
	// Data type names
	private static String stringType = "string";
	private static String intType = "int";
	private static String doubleType = "double";
	private static String dateType = "date";
	//
	private Context context = null;
	/**
	 * Passed on to each PtsFunction built for a calc formula.
	 */
	private VariableManager manager = null;
	//
	private VarType varType = VarType.eDB;
	private VarDataType dataType = VarDataType.eString;
	private String name = null;
	private String formatString = null;
	/**
	 * Stays null unless a formula element loads; refreshing a calc variable without one logs the
	 * exception and keeps the previous value.
	 */
	private PtsFunction formula = null;
	/**
	 * Kept as format header when the reseton attribute is missing or not one of the five known
	 * words.
	 */
	private FormatState resetOn = FormatState.eFormatState_FormatHeader;
	//
	// Data sources used to refresh db variables
	//
	private Cursor cursor = null;
	/**
	 * Created on the first blob read and reused afterwards.
	 */
	private SessionDatabase blobHelper = null;
	private JSONArray jsonArray = null;
	private String tableName =  null;
	private String sourceColumn = null;
	/**
	 * Text of the value attribute, kept so reloadValue can parse it again.
	 */
	private String rawValue = null;
	/**
	 * Set only by markAsBlob; switches getValueAsString to the temp-file branch.
	 */
	private boolean isBlob = false;
	private String fileSuffix = null;
	//
	// Current value of the variable
	//
	private String stringValue = null;
	/**
	 * Only the field that matches dataType is updated; the other two keep their defaults or older
	 * values.
	 */
	private int intValue = 0;
	private double doubleValue = 0;
	//
	//Variable methods
	//
	public ReportVariable(Context context, VariableManager manager)
	{
		this.context = context;
		this.manager = manager;
	}
	
	private void loadCalcFromXml(Node calcNode)
	{
		Node formulaNode = null;
		PtsFunction tempFunc = null;
		//
		try
		{				
			if (calcNode != null)
			{
				NodeList nl = calcNode.getChildNodes();
				if ( (nl != null) && (nl.getLength() > 0) )
				{
					for (int x=0; x<nl.getLength(); x++)
					{
						formulaNode = nl.item(x);
						// Every formula child is tried, so the last one that loads wins, and one
						// that fails to load leaves any earlier formula in place.
						if ( (formulaNode != null) && (formulaNode.getNodeType() == Node.ELEMENT_NODE) && (formulaNode.getNodeName().equalsIgnoreCase("formula")) )
						{
							tempFunc = new PtsFunction(this.context, this.manager, this);
							if (tempFunc.loadFromXml(formulaNode))
							{
								this.formula = tempFunc;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.d("PTS_Variable", "_loadCalcTypeFromXml: Exception: " + e.getMessage());
		}
		//
		return;
	}
	
	private void setValueFromString(String str)
	{
		try
		{
			// eDate has no case, so a date variable stores nothing here. A parse failure such as
			// "12a" for an int is logged and keeps the old number, and a null str for a string
			// variable stores null.
			switch (this.dataType)
			{
				case eString:
					this.stringValue = str;
					break;
				case eInt:
					this.intValue = Integer.parseInt(str);
					break;
				case eDouble:
					this.doubleValue = Double.parseDouble(str);
					break;
			}
		}
		catch (Exception e)
		{
			Log.d("PTS_Variable", "_setValueFromString: Exception: " + e.getMessage());
		}
	}
	
	private String getValue()
	{
		// A cursor takes priority over the JSON array when both are set. With neither, the empty
		// result fails to parse for int and double variables, which then keep their old value.
		String retVal = "";
		//
		if (this.cursor != null)
		{
			retVal = this.getValueFromDb();
		}
		else if(this.jsonArray != null)
		{
			retVal = this.getValueFromJson();
		}
		
		return retVal;
	}
		
	private String getValueFromDb()
	{
		String retVal = "";
		//
		if (this.cursor != null)
		{
			try
			{
				int col_idx = this.cursor.getColumnIndex(this.sourceColumn);
				// getColumnIndex gives -1 for an unknown column, so the range check leaves the
				// empty result.
				if ( (col_idx >= 0) && (col_idx < this.cursor.getColumnCount()) )
				{
					retVal = this.cursor.getString(col_idx);
				}	
			}
			catch (Exception e)
			{
				Log.d("PTS_Variable", "_getValue_FromDB: Exception: " + e.getMessage());
				e.printStackTrace();
			}
		}
		
		return retVal;
	}
	
	private String getValueFromJson()
	{
		String retVal = "";
		
		if(this.jsonArray == null)
		{
			return retVal;
		}
		
		Integer length = this.jsonArray.length();
		JSONObject subObject;
		
		try {
			for(int i = 0; i < length; i++)
			{
				// Returns the value of the first object whose "name" matches the source column
				// ignoring case, e.g. [{"name":"Qty","value":"5"}] yields "5" for source "Qty".
				// Objects missing either key are skipped, and an element that is not an object
				// ends the scan with "".
				subObject = this.jsonArray.getJSONObject(i);
				if(subObject == null)
				{
					continue;
				}
				
				if(!subObject.has("name") || !subObject.has("value"))
				{
					continue;
				}
				
				if(subObject.getString("name").equalsIgnoreCase(this.sourceColumn))
				{
					retVal = subObject.getString("value");
					break;
				}
			}
		} catch (Exception e) {
			Log.d("PTS_Variable", "_getValueFromJson: Exception: " + e.getMessage());
		}
		
		return retVal;
	}
	
	/**
	 * The blob branch returns a file path. Otherwise a refresh first reloads the stored value when
	 * asked, and then the value is formatted for its data type.
	 */
	public final String getValueAsString(boolean refresh)
	{
		String retVal = "";
		//
		if (this.isBlob == true)
		{
			if (this.blobHelper == null)
			{
				this.blobHelper = new SessionDatabase(this.context);
			}
			//
			if (this.blobHelper != null)
			{
				try
				{
					// The refresh flag is not used on this branch; with no cursor set, the result
					// stays empty.
					if (this.cursor != null)
					{
						int id_idx = this.cursor.getColumnIndex(SessionDatabase.RECORD_ID);
						int col_idx = this.cursor.getColumnIndex(this.sourceColumn);
						// The record id comes from the RECORD_ID column, and the blob lookup
						// passes the cursor column index minus one.
						String rec_id = this.cursor.getString(id_idx);
						String encoded = this.blobHelper.getBlobForKey(this.tableName, rec_id, col_idx - 1);
						//
						String fileFolder = Environment.getExternalStorageDirectory() + "/tracerplus" +
							FileUtils.getAppDirectory(this.context) +
							"/data/temp/";
						// E.g. column index 3, record id 42 and suffix ".jpg" give IMG_3_42.jpg.
						// The path is returned only if the save completes; any exception yields
						// "".
						String fileName = "IMG_" + col_idx + "_" + rec_id + this.fileSuffix;
						retVal = fileFolder + fileName;
						//
						FileUtils.saveToFile(encoded, fileFolder, fileName);
					}
				}
				catch (Exception e)
				{
					Log.d("PTS_Variable", "getValue_AsString: Blob failure: " + e.getMessage());
					retVal = "";
				}
			}
		}
		else
		{
			// Only db variables, which read their source again, and calc variables, which run
			// their formula again, change here; other kinds keep the value they were loaded with.
			if (refresh == true)
			{
				switch (this.dataType)
				{
					case eString:
						try
						{
							switch (this.varType)
							{
								case eDB:
									// get the value and convert it to the data type
									this.setValueFromString(this.getValue());
									break;
								case eCalc:
									this.stringValue = this.formula.getString();
									break;
								default:
									break;
							}
						}
						catch (Exception e)
						{
							Log.d("PTS_Variable", "_refreshStringValue: Exception: " + e.getMessage());
						}
						break;
					case eInt:
						try
						{
							switch (this.varType)
							{
							case eDB:
								// get the value and convert it to the data type
								this.setValueFromString(this.getValue());
								break;
							case eCalc:
								this.intValue = this.formula.getInt();
								break;
							default:
								break;
							}
						}
						catch (Exception e)
						{
							Log.d("PTS_Variable", "_refreshIntValue: Exception: " + e.getMessage());
						}
						break;
					case eDouble:
						try
						{
							switch (this.varType)
							{
							case eDB:
								// get the value and convert it to the data type
								this.setValueFromString(this.getValue());
								break;
							case eCalc:
								this.doubleValue = this.formula.getDouble();
								break;
							default:
								break;
							}
						}
						catch (Exception e)
						{
							Log.d("PTS_Variable", "_refreshDoubleValue: Exception: " + e.getMessage());
						}
						break;
				}
			}
			//
			retVal = this.stringValue;
			// first need to determine whether there is a format property
			boolean doFormat = this.formatString != null;
			//
			try
			{
				// formatString is a java.util.Formatter pattern, e.g. "%05d" turns int 42 into
				// "00042". A pattern that does not fit the type throws, is logged, and leaves the
				// plain stringValue, which is also what eDate returns.
				switch (this.dataType)
				{
				case eString:
					retVal = doFormat ? String.format(this.formatString, this.stringValue) : this.stringValue;
					break;
				case eInt:
					retVal = doFormat ? String.format(this.formatString, this.intValue) : String.valueOf(this.intValue);
					break;
				case eDouble:
					retVal = doFormat ? String.format(this.formatString, this.doubleValue) : String.valueOf(this.doubleValue);
					break;
				}
			}
			catch (Exception e)
			{
				Log.d("PTS_Variable", "getValue_AsString: Exception: " + e.getMessage());
			}
		}
		//
		return retVal;
	}
	
	//
	public final void setCursor(Cursor c)
	{
		this.cursor = c;
	}
	
	public final void setFileSuffix(String suffix) {
		this.fileSuffix = suffix;
	}
	
	public final void setJsonArray(JSONArray jsonArray)	
	{
		this.jsonArray = jsonArray;
	}
	
	public final void loadFromXml(Node node)
	{
		Node item = null;
		String temp = null;
		//
		if (node != null)
		{
			try
			{
				// Each attribute is optional, and a missing or unknown type or datatype keeps the
				// current setting.
				item = node.getAttributes().getNamedItem("name");
				if (item != null)
				{
					this.name = item.getNodeValue();
				}
				//
				// now get type
				//
				item = node.getAttributes().getNamedItem("type");
				if (item != null)
				{
					temp = item.getNodeValue();
					if (temp != null)
					{
						try
						{
							if (temp.equalsIgnoreCase(this.dbType))
							{
								this.varType = VarType.eDB;
							}
							else if (temp.equalsIgnoreCase(this.calcType))
							{
								this.varType = VarType.eCalc;
							}
							else if (temp.equalsIgnoreCase(this.constType))
							{
								this.varType = VarType.eConst;
							}
							else if (temp.equalsIgnoreCase(this.paramType))
							{
								this.varType = VarType.eParam;
							}
							else if (temp.equalsIgnoreCase(this.fieldStateType))
							{
								this.varType = VarType.eFieldState;
							}
							else if (temp.equalsIgnoreCase(this.binaryType))
							{
								this.varType = VarType.eBinary;
							}
						}
						catch (Exception e)
						{
							Log.d("PTS_Variable", "_setVarType: Exception: " + e.getMessage());
						}
					}
					//
					if (this.varType == VarType.eCalc)
					{
						// A formula is read only when the type is calc, from the children of this
						// same element.
						this.loadCalcFromXml(node);
					}
				}
				//
				// now get datatype
				//
				item = node.getAttributes().getNamedItem("datatype");
				if (item != null)
				{
					temp = item.getNodeValue();
					if (temp != null)
					{
						try
						{
							if (temp.equalsIgnoreCase(this.stringType))
							{
								this.dataType = VarDataType.eString;
							}
							else if (temp.equalsIgnoreCase(this.intType))
							{
								this.dataType = VarDataType.eInt;
							}
							else if (temp.equalsIgnoreCase(this.doubleType))
							{
								this.dataType = VarDataType.eDouble;
							}
							else if (temp.equalsIgnoreCase(this.dateType))
							{
								this.dataType = VarDataType.eDate;
							}
						}
						catch (Exception e)
						{
							Log.d("PTS_Variable", "_setVarType: Exception: " + e.getMessage());
						}
					}
				}
				//
				// source column
				//
				item = node.getAttributes().getNamedItem("source");
				if (item != null)
				{
					// The first letter is upper-cased, e.g. "qty" becomes "Qty". An empty source
					// makes substring throw, which skips every attribute after this one.
					this.sourceColumn = item.getNodeValue();
					//
					this.sourceColumn = this.sourceColumn.substring(0, 1).toUpperCase() + this.sourceColumn.substring(1);
				}
				// now format string
				//
				item = node.getAttributes().getNamedItem("formatstring");
				if (item != null)
				{
					this.formatString = item.getNodeValue();
				}
				//
				// value (optional... if supplied, then use it to set the value)
				//
				item = node.getAttributes().getNamedItem("value");
				// This is read after datatype, so it is parsed with the final type, e.g. datatype
				// int and value "7" give intValue 7.
				if (item != null)
				{
					// save a copy of the raw string
					this.rawValue = item.getNodeValue();
					this.setValueFromString(this.rawValue);
				}
				//
				// now reset on
				//
				item = node.getAttributes().getNamedItem("reseton");
				if (item != null)
				{
					temp = item.getNodeValue();
					if (temp != null)
					{
						try
						{
							if (temp.equalsIgnoreCase("formatheader"))
							{
								this.resetOn = FormatState.eFormatState_FormatHeader;
							}
							else if (temp.equalsIgnoreCase("pageheader"))
							{
								this.resetOn = FormatState.eFormatState_PageHeader;
							}
							else if (temp.equalsIgnoreCase("record"))
							{
								this.resetOn = FormatState.eFormatState_Record;
							}
							else if (temp.equalsIgnoreCase("pagefooter"))
							{
								this.resetOn = FormatState.eFormatState_PageFooter;
							}
							else if (temp.equalsIgnoreCase("formatfooter"))
							{
								this.resetOn = FormatState.eFormatState_FormatFooter;
							}
						}
						catch (Exception e)
						{
							Log.d("PTS_Variable", "_setResetOn: Exception: " + e.getMessage());
						}
					}
				}
			}
			catch (Exception e)
			{
				Log.d("PTS_Variable", "loadFromXml: Exception: " + e.getMessage());
			}
		}
	}
	
	//
	// Whether the underlying field has been marked as a blob
	//
	public final boolean isBlob()
	{
		return this.isBlob;
	}
	
	public static void initStatics()
	{
	}
	
	public final void markAsBlob()
	{
		this.isBlob = true;
	}
	
	public final void setTableName(String value)
	{
		this.tableName = value;
	}
	
	public final String getSourceColumn()
	{
		return this.sourceColumn;
	}
	
	public final String getName()
	{
		return this.name;
	}
	
	public final int getValueAsInt()
	{
		// Starts from intValue, which a failed parse returns. Strings must be whole numbers
		// ("12.5" fails), doubles are truncated toward zero (12.9 gives 12), and eDate returns
		// intValue.
		int retVal = this.intValue;
		//
		try
		{
			switch (this.dataType)
			{
				case eString:
					retVal = Integer.parseInt(this.stringValue);
					break;
				case eInt:
					retVal = this.intValue;
					break;
				case eDouble:
					retVal = (int) this.doubleValue;
					break;
			}
		}
		catch (Exception e)
		{
			Log.d("PTS_Variable", "getValue_AsInt: Exception: " + e.getMessage());
		}
		//
		return retVal;
	}
	
	//
	public final double getValueAsDouble()
	{
		// A string that does not parse returns doubleValue, and int values convert exactly.
		double retVal = this.doubleValue;
		//
		try
		{
			switch (this.dataType)
			{
				case eString:
					retVal = Double.parseDouble(this.stringValue);
					break;
				case eInt:
					retVal = this.intValue;
					break;
				case eDouble:
					retVal = this.doubleValue;
					break;
			}
		}
		catch (Exception e)
		{
			Log.d("PTS_Variable", "getValue_AsDouble: Exception: " + e.getMessage());
		}
		//
		return retVal;
	}
	//
	public final FormatState getResetOn()
	{
		return this.resetOn;
	}
	//
	public final void reloadValue()
	{
		// With no value attribute rawValue is null, which sets a string variable to null and fails
		// to parse for int and double, leaving those unchanged.
		this.setValueFromString(this.rawValue);
		return;
	}
}
