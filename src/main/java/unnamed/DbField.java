/*
 * Describes one database column or filter value: name, column type, data type, key flag,
 * visibility and a string value. It can be built empty, from a name, type and key flag, or from
 * JSON, and getSqlType maps the column type to a SQL type keyword.
 */
package unnamed;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DbField {
	public String        name;
	public String        label;
	public int           index;
	public ColumnType    type;
	public FieldDataType dataType;
	Boolean  primaryKey;
	
	public Boolean       visible;
	
	public String        value;
	
	
	public DbField()
	{
		this.name      = "";
		this.label     = "";
		// -1 means no index is set; the JSON constructor replaces it only when field_index or
		// f_idx is present.
		this.index     = -1;
		this.type      = ColumnType.ftString;
		this.dataType  = FieldDataType.dtGeneral;
		this.primaryKey = false;
		this.visible   = false;
	}
	
	public DbField(String name, ColumnType type, Boolean primaryKey)
	{
		this();
		this.name       = name;
		this.type       = type;
		this.dataType   = FieldDataType.dtGeneral;
		this.primaryKey = primaryKey;
	}

	public DbField(JSONObject json)
	{
		this();
		if (json != null)
		{
			try {
				// Keys are read in order name, value, index; if name is missing getString throws,
				// the catch prints it, and value and index keep their defaults.
				this.name = json.getString("name");
				this.value = json.getString("value");
				// field_index takes precedence when both keys are present.
				if (json.has("field_index"))
					this.index = json.getInt("field_index");
				else if (json.has("f_idx"))
					this.index = json.getInt("f_idx");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}	
	
	final String getSqlType() {
		String rs = "";
		
		try {
			// A null type throws inside the switch and is caught, giving ""; a constant with no
			// case here also leaves "".
			switch (type){
			case ftString:
				rs = "TEXT";
				break;
		
			case ftInteger:
				rs = "INTEGER";
				break;
		
			case ftReal:
				rs = "REAL";
				break;
		
			case ftText:
				rs = "TEXT";
				break;
			}
		} 
		catch (Exception ex) {
			Log.d("PTS_DBField", "_getDBFieldTypeAsString: unknown exception");
			rs = "";
		}
		return rs;
	}
	
	public final void setIntValue(int use)
	{
		value = use + "";
	}
	
	public final void setLongValue(long use)
	{
		value = use + "";
	}
	
	public final void setDataType(String newType)
	{
		dataType = FieldDataType.fromName(newType);
	}		
}
