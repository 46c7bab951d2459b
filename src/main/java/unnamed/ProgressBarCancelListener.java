/*
 * On cancel, sets notification.progressDialog to null so the stored reference no longer points at
 * the cancelled dialog.
 */
package unnamed;

import android.content.DialogInterface;

final class ProgressBarCancelListener implements DialogInterface.OnCancelListener {
	private ProgressBarRunnable owner;
	
	ProgressBarCancelListener(ProgressBarRunnable own)
	{
		this.owner = own;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		owner.notification.progressDialog = null;
	}
}
