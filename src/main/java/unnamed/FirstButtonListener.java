/*
 * Handles the first (positive) button of the multi-button alert: dismisses the dialog and reports
 * success with value 1 under the runner's callbackId.
 */
package unnamed;

import android.content.DialogInterface;

final class FirstButtonListener implements DialogInterface.OnClickListener {
	private MultiButtonAlertRunnable runner;
	
	FirstButtonListener(MultiButtonAlertRunnable runner)
	{
		this.runner = runner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        runner.notification.success(new PluginResult(PluginResultStatus.OK, 1), runner.callbackId);
    }
}
