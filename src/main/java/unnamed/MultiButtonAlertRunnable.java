/*
 * Shows an alert that cannot be cancelled, with up to three buttons taken from the labels array,
 * and reports which one was pressed. Each button listener reads notification and callbackId from
 * this runner to send its result.
 */
package unnamed;

import android.app.AlertDialog;

import com.renvovia.Notification;
import com.renvovia.api.PhonegapActivity;

public final class MultiButtonAlertRunnable implements Runnable {
	final Notification notification;
	private PhonegapActivity activity;
	private String message;
	private String title;
	private String[] buttons;
	final String callbackId;
	
	public MultiButtonAlertRunnable(PhonegapActivity activity, String message, String title, String[] buttons, Notification noti, String callbackId)
	{
		this.activity = activity;
		this.message = message;
		this.title = title;
		this.buttons = buttons;
		this.notification = noti;
		this.callbackId = callbackId;
	}

	@Override
	public final void run() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this.activity);
		dlg.setMessage(this.message);
		dlg.setTitle(this.title);
		dlg.setCancelable(false);
        	// Labels map by position: index 0 to positive (result 1), 1 to neutral (result 2), 2
        	// to negative (result 3); labels past the third are ignored and an empty array shows
        	// no button.
        	if (buttons.length > 0)
        		dlg.setPositiveButton(this.buttons[0], new FirstButtonListener(this));
        	if (buttons.length > 1)
        		dlg.setNeutralButton(this.buttons[1], new NeutralButtonListener(this));
        	if (buttons.length > 2)
        		dlg.setNegativeButton(this.buttons[2], new NegativeButtonListener(this));
        	dlg.create();
        	dlg.show();
	}
}
