/*
 * Completion events for one record and for the whole format.
 */
package unnamed;

public enum ReportEvent {

	eRecordComplete, 
	eFormatComplete;
}
