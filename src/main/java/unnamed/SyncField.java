/*
 * Adds sync metadata to DbField's name and index. The metadata can be set one value at a time, or
 * read together from a JSON object whose datatype and fieldtype strings go through
 * DataType.fromString and FieldType.fromString.
 */
package unnamed;

import android.util.Log;

import org.json.JSONObject;

/**
 * A field definition that also carries a field type, data type and visibility. The defaults are
 * text, general and visible.
 */
public final class SyncField extends DbField {
	private static String NAME_KEY			= "name";
	private static String INDEX_KEY 		= "index";
	private static String DATATYPE_KEY 		= "datatype";
	private static String FIELDTYPE_KEY	 	= "fieldtype";
	
	private FieldType fieldType = FieldType.ftText;
	private DataType syncDataType = DataType.dtGeneral;
	private boolean syncVisible = true;
	
	public final void setDataType(DataType val) {
		syncDataType = val;
	}
	
	/**
	 * Keys that are absent keep their current values. A null argument changes nothing. If a value
	 * has the wrong type, keys read before it stay applied and the rest are skipped.
	 */
	public final void initFromJson(JSONObject data)
	{
		if (data != null) 
		{
			try {
				if (data.has(NAME_KEY))
					name = data.getString(NAME_KEY);
				if (data.has(INDEX_KEY))
					index = data.getInt(INDEX_KEY);
				
				if (data.has(DATATYPE_KEY)) { 
					String val = data.getString(DATATYPE_KEY);
					// What an unknown string maps to is up to DataType; any exception it throws
					// lands in the catch below.
					syncDataType = DataType.fromString(val);
				}
				
				if (data.has(FIELDTYPE_KEY)) { 
					String val = data.getString(FIELDTYPE_KEY);
					fieldType = FieldType.fromString(val);
				}

			}
			catch (Exception e) {
				// The error is only logged, so the caller cannot tell that the JSON was applied in
				// part.
				Log.d("PTS_TPDBField", "initFromJson: Exception: " + e.getMessage());
			}
		}
	}
		
	

	public final void setFieldType(FieldType val) {
		fieldType = val;
	}
	
	public final void setVisible(boolean val) {
		syncVisible = val;
	}
	
	public final FieldType getFieldType() {
		return fieldType;
	}
	
	public final DataType getDataType() {
		return syncDataType;
	}
	
	
	public final boolean isVisible() {
		return syncVisible;
	}		
}
