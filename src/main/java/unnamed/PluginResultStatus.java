/*
 * The order of these kinds sets the numbers the page receives.
 */
package unnamed;

/**
 * Status of a plugin's answer; the page gets its ordinal as the status number.
 */
public enum PluginResultStatus {
	NO_RESULT,
	OK,
	CLASS_NOT_FOUND_EXCEPTION,
	ILLEGAL_ACCESS_EXCEPTION,
	INSTANTIATION_EXCEPTION,
	MALFORMED_URL_EXCEPTION,
	IO_EXCEPTION,
	INVALID_ACTION,
	JSON_EXCEPTION,
	ERROR
}
