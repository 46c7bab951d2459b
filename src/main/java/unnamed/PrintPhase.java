/*
 * Whether var elements are being defined or printed with their values.
 */
package unnamed;

public enum PrintPhase {

	ePrintProcess_Vars, 
	ePrintProcess_PrinterData;
}
