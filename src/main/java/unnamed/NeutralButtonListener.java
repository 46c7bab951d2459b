/*
 * Handles the second (neutral) button of the multi-button alert: dismisses the dialog and reports
 * success with value 2 under the runner's callbackId.
 */
package unnamed;

import android.content.DialogInterface;

final class NeutralButtonListener implements DialogInterface.OnClickListener {
	private MultiButtonAlertRunnable runner;
	
	NeutralButtonListener(MultiButtonAlertRunnable runner)
	{
		this.runner = runner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        runner.notification.success(new PluginResult(PluginResultStatus.OK, 2), runner.callbackId);
     }
}
