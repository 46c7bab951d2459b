/*
 * Maps a type name case-insensitively: "General" gives dtGeneral, "Number" gives dtNumeric, any
 * other name gives dtDateTime, and null gives dtGeneral.
 */
package unnamed;

public enum FieldDataType {
	dtGeneral, 
	dtNumeric, 
	dtDateTime;

	public static FieldDataType fromName(String name)
	{
		FieldDataType result = dtGeneral;
		try {
			if (name.equalsIgnoreCase("General"))
				result = dtGeneral;
			else if (name.equalsIgnoreCase("Number"))
				result = dtNumeric;
			else
				result = dtDateTime;
		} 
		catch (Exception ex) {
			result = dtGeneral;
		}
		return result;		
	}			
}
