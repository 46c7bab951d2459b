/*
 * Handles the single alert's button: dismisses the dialog, then reports success with value 0 to
 * the notification under the runner's callbackId.
 */
package unnamed;

import android.content.DialogInterface;

final class AlertOkListener implements DialogInterface.OnClickListener {
	private AlertDialogRunnable runner;
	
	AlertOkListener(AlertDialogRunnable runner)
	{
		this.runner = runner;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	        dialog.dismiss();
	        runner.notification.success(new PluginResult(PluginResultStatus.OK, 0) , runner.callbackId);
	}
}
