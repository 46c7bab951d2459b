/*
 * Converts licence modes to and from their stored codes.
 */
package unnamed;

/**
 * The licence's operating mode; its ordinal is the code stored in the Registration table.
 * A code of no known mode reads as eomUnknown.
 */
public enum OperatingMode {
	eomStandard,
	eomProfessional,
	eomUnknown;

	public static OperatingMode fromCode(int code) {
		// The bound is eomUnknown's ordinal, so codes 0 and 1 map to their mode, and 2 or more, or
		// a negative code, give eomUnknown.
		return (code >= 0 && code < eomUnknown.ordinal()) ? values()[code] : eomUnknown;
	}

	public static int codeOf(OperatingMode mode) {
		return mode.ordinal();
	}
}
