/*
 * Builds and shows an alert with a title, a message and one positive button when run. The stored
 * notification and callbackId are package-visible so AlertOkListener can report the button press
 * back through the same notification.
 */
package unnamed;

import android.app.AlertDialog;

import com.renvovia.Notification;
import com.renvovia.api.PhonegapActivity;

public final class AlertDialogRunnable implements Runnable {
	final Notification notification;
	private PhonegapActivity activity;
	private String message;
	private String title;
	private String buttonLabel;
	final String callbackId;
	
	public AlertDialogRunnable(PhonegapActivity activity, String message, String title, String buttonLabel, Notification notification, String callbackId)
	{
		this.activity = activity;
		this.message = message;
		this.title = title;
		this.buttonLabel = buttonLabel;
		this.notification = notification;
		this.callbackId = callbackId;
	}
	
	@Override
	public final void run() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this.activity);
		dlg.setMessage(this.message);
		dlg.setTitle(this.title);
		// Not cancelable, so the back key cannot close the dialog without the button callback
		// firing.
		dlg.setCancelable(false);
		dlg.setPositiveButton(this.buttonLabel,new AlertOkListener(this));
		dlg.create();
		dlg.show();
	}
}
