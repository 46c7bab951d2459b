/*
 * Creates and shows a cancelable horizontal progress dialog with the given title and message,
 * keeping it in notification.progressDialog so it can be reached through the notification.
 * ProgressBarCancelListener reads notification from this runner to clear the field.
 */
package unnamed;

import android.app.ProgressDialog;

import com.renvovia.Notification;
import com.renvovia.api.PhonegapActivity;

public final class ProgressBarRunnable implements Runnable {
	final Notification notification;
	private PhonegapActivity activity;
	private String title;
	private String message;
	
	public ProgressBarRunnable(Notification noti, PhonegapActivity act, String title, String message)
	{
		this.notification = noti;
		this.activity = act;
		this.title = title;
		this.message = message;
	}
	
	@Override
	public final void run() {
		// Stored in notification.progressDialog before configuring; the cancel listener sets that field back to
		// null.
		notification.progressDialog = new ProgressDialog(this.activity);
		notification.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		notification.progressDialog.setTitle(this.title);
		notification.progressDialog.setMessage(this.message);
        notification.progressDialog.setCancelable(true);
        // The range runs from 0 to 100 and starts at 0, so progress works as a percentage; for
        // example, setProgress(50) fills half the bar.
        notification.progressDialog.setMax(100);
        notification.progressDialog.setProgress(0);
        // Attached before show, so any cancel after the dialog appears clears the field.
        notification.progressDialog.setOnCancelListener(new ProgressBarCancelListener(this));
        notification.progressDialog.show();
	}
}
