/*
 * Maps a type name from settings text to a column data type.
 */
package unnamed;

public enum DataType
{
	dtGeneral,
	dtNumeric,
	dtDateTime;

	/**
	 * Any text other than General or Number gives dtDateTime; null throws and falls back to
	 * dtGeneral.
	 */
	public static DataType fromString(String val) {
		DataType result = dtGeneral;
		try {
			if (val.equalsIgnoreCase("General"))
				result = DataType.dtGeneral;
			else if (val.equalsIgnoreCase("Number"))
				result = DataType.dtNumeric;
			else
				result = DataType.dtDateTime; 
		}
		catch (Exception e) {
			result = DataType.dtGeneral;
		}
		return result;
	}
}
