/*
 * Report sections: the section being printed, and when each variable resets.
 */
package unnamed;

public enum FormatState {

	eFormatState_FormatHeader, 
	eFormatState_PageHeader, 
	eFormatState_Record, 
	eFormatState_PageFooter, 
	eFormatState_FormatFooter;
}
