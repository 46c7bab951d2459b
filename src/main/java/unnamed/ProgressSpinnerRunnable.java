package unnamed;

import android.app.ProgressDialog;

import com.renvovia.Notification;
import com.renvovia.api.PhonegapActivity;

public final class ProgressSpinnerRunnable implements Runnable {
	final Notification notification;
	private PhonegapActivity activity;
	private String title;
	private String message;

	
	public ProgressSpinnerRunnable(Notification noti, PhonegapActivity act, String title, String message)
	{
		this.notification = noti;
		this.activity = act;
		this.title = title;
		this.message = message;
	}

	@Override
	public final void run() {
		// Keeps the dialog in notification.spinnerDialog; the two true flags make it indeterminate and
		// cancelable, and cancelling clears the field.
		notification.spinnerDialog = ProgressDialog.show(this.activity, this.title , 
                    this.message, true, true,   
                    new SpinnerCancelListener(this));		
	}
}
