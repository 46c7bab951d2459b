/*
 * On cancel, sets notification.spinnerDialog to null, the field ProgressSpinnerRunnable filled
 * when it showed the spinner.
 */
package unnamed;

import android.content.DialogInterface;

final class SpinnerCancelListener implements DialogInterface.OnCancelListener{
	private ProgressSpinnerRunnable owner;
	
	SpinnerCancelListener(ProgressSpinnerRunnable own)
	{
		this.owner = own;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		owner.notification.spinnerDialog = null;
	}
}
