/*
 * Lists the kinds of input field, with conversions from names to values and from values to numeric
 * codes.
 */
package unnamed;

public enum FieldType
{
	ftText,
	ftDropDown,
	ftCheckbox,
	ftVariable,
	ftSignature,
	ftCalculated,
	ftImage;

	/**
	 * The codes run 0 to 4 and then jump to 7 and 8; null matches no branch, so it returns 0, the
	 * same code as ftText.
	 */
	static public int getTypeCode (FieldType fieldType) {
		int result = 0;
		try {
			if (fieldType == FieldType.ftText) 
				result = 0;
			else if (fieldType == FieldType.ftDropDown) 
				result = 1;
			else if (fieldType == FieldType.ftCheckbox) 
				result = 2;
			else if (fieldType == FieldType.ftVariable) 
				result = 3;
			else if (fieldType == FieldType.ftSignature) 
				result = 4;
			else if (fieldType == FieldType.ftCalculated) 
				result = 7;
			else if (fieldType == FieldType.ftImage) 
				result = 8;
		}
		catch (Exception e) { }
		return result;
	}

	/**
	 * Matching ignores case, so "checkbox" gives ftCheckbox; unknown text gives ftText, and null
	 * throws inside the try and also ends as ftText.
	 */
	public static FieldType fromString(String val) {
		FieldType result = FieldType.ftText;
		try {
			if (val.equalsIgnoreCase("Text"))
				result = FieldType.ftText;
			else if (val.equalsIgnoreCase("DropDown"))
				result = FieldType.ftDropDown;
			else if (val.equalsIgnoreCase("CheckBox"))
				result = FieldType.ftCheckbox;
			else if (val.equalsIgnoreCase("Variable"))
				result = FieldType.ftVariable;
			else if (val.equalsIgnoreCase("Signature"))
				result = FieldType.ftSignature;
			else if (val.equalsIgnoreCase("Calculated"))
				result = FieldType.ftCalculated; 
			else if (val.equalsIgnoreCase("Image"))
				result = FieldType.ftImage; 
			else
				result = FieldType.ftText; 
		}
		catch (Exception e) {
			result = FieldType.ftText;
		}
		return result;
	}
	

}
