/*
 * Handles the third (negative) button of the multi-button alert: dismisses the dialog and reports
 * success with value 3 under the runner's callbackId.
 */
package unnamed;

import android.content.DialogInterface;

final class NegativeButtonListener implements DialogInterface.OnClickListener {
	private MultiButtonAlertRunnable runner;
	
	NegativeButtonListener(MultiButtonAlertRunnable runner)
	{
		this.runner = runner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        runner.notification.success(new PluginResult(PluginResultStatus.OK, 3), runner.callbackId);
     }
}
