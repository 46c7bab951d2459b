/*
 * Adds a comparison operator to a DbField, defaulting to efoEqual and replaced from the JSON
 * "operator" key when present; a failed read is logged and keeps the default.
 */
package unnamed;

import android.util.Log;

import org.json.JSONObject;

public final class DbFilterField extends DbField {
	public FilterOperator  operator;	
	
	public DbFilterField()
	{
		this.operator = FilterOperator.efoEqual;
	}
	
	public DbFilterField(JSONObject val)
	{
		super(val);
		this.operator = FilterOperator.efoEqual;
		try
		{
			if (val.has("operator"))
				setOperator(val.getString("operator"));				
		}
		catch(Exception ex)
		{
			Log.d("PTS_DBFilterield", "PTS_DBFilterField: Exception: " + ex.getMessage());			
		}
	}
	
	public final void setOperator(String newOperator)
	{
		this.operator = FilterOperator.fromName(newOperator);
	}	
	
}
