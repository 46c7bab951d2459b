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
		// Stored in notification.b before configuring; the cancel listener sets that field back to
		// null.
		notification.b = new ProgressDialog(this.activity);
		notification.b.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		notification.b.setTitle(this.title);
		notification.b.setMessage(this.message);
        notification.b.setCancelable(true);
        // Progress runs from 0 to 100, so later values act as percentages; 50 fills half the bar.
        notification.b.setMax(100);
        notification.b.setProgress(0);
        notification.b.setOnCancelListener(new ProgressBarCancelListener(this));
        notification.b.show();
	}
}
