/*
 * Reads the email subject and recipients from the report variables message_subject and
 * message_recipients once formatting has loaded them. Each getter first asks for the value with
 * updating off, then with updating on if that gives null. A variable that is not defined yields an
 * empty string.
 */
package unnamed;

import android.content.Context;

public final class EmailReportFormatter extends ReportFormatter {

	private static String SUBJECT_VAR = "message_subject";
	private static String RECIPIENTS_VAR = "message_recipients";

	public EmailReportFormatter(Context context) {
		super(context);
	}

	public final String getMessageSubject() {
		String result = "";

		if (getVariableManager() == null)
			return result;

		ReportVariable var = getVariableManager().getVariableByName(
				SUBJECT_VAR);
		if (var != null) {
			result = var.getValueAsString(false);
			if (result == null) {
				// use based on default from record
				result = var.getValueAsString(true);
			}
		}

		return result;
	}

	public final String getMessageRecipients() {
		String result = "";

		if (getVariableManager() == null)
			return result;

		ReportVariable var = getVariableManager().getVariableByName(
				RECIPIENTS_VAR);
		if (var != null) {
			result = var.getValueAsString(false);
			if (result == null) {
				// use based on default from record
				result = var.getValueAsString(true);
			}
		}

		return result;
	}
}
