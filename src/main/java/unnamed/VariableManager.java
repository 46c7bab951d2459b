/*
 * Stores report variables in a Vector created on first add and finds them by name. An add returns
 * the new index, or -1 if it fails. A lookup scans in insertion order for the first
 * case-insensitive name match, and gives null when there is no list, no match, or a null name.
 */
package unnamed;

import android.util.Log;

import java.util.Vector;

public final class VariableManager
{
	Vector variables = null;
	
	// Variable Manager
	public VariableManager()
	{
	}	
	
	public final int addVariable(ReportVariable v)
	{
		int retVal = -1;
		//
		if (this.variables == null)
		{
			this.variables = new Vector();
		}
		if (this.variables.add(v) == true)
		{
			retVal = this.variables.size() - 1;
		}
		//
		return retVal;
	}
	
	// Looks up a variable by name, ignoring case
	public final ReportVariable getVariableByName(String name)
	{
		ReportVariable retVal = null;
		//
		if (this.variables == null)
		{
			retVal = null;
		}
		else
		{
			try
			{
				int count = this.variables.size();
				for (int i = 0; i < count; i++)
				{
					retVal = (ReportVariable) this.variables.get(i);
					if ( (retVal != null) && (retVal.getName() != null) && (retVal.getName().equalsIgnoreCase(name) == true) )
					{
						// Found it
						break;
					}
					else
					{
						// Clearing retVal on each miss keeps the last entry checked from being
						// returned when nothing matches.
						retVal = null;
					}
				}
			}
			catch (Exception e)
			{
				Log.d("PTS_VariableMgr", "getVariableByName: Exception: " + e.getMessage());
				retVal = null;
			}
		}
		//
		return retVal;
	}
}
