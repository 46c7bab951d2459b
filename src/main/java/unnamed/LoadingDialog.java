/*
 * Each call stores its value and posts the UI work to the main looper, so the work runs there in
 * call order. show builds the dialog from the latest title and message, and later calls to
 * setTitle or setMessage update it.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A sync progress dialog that may be driven from any thread: each call is posted to the UI thread.
 * dismiss closes it once the auto-close time has passed, so titles set meanwhile still show.
 */
public final class LoadingDialog {
	private final Context context;
	/**
	 * Bound to the main looper, so posted work runs on the UI thread whichever thread calls.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ProgressDialog dialog = null;
	private String title = "";
	private String message = "";
	private int autoCloseTime = 0;

	public LoadingDialog(Context context) {
		this.context = context;
	}

	public void setTitle(final String title) {
		this.title = title;
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				// Before show has run there is no dialog, and the stored title is the one show
				// will use.
				if (dialog != null)
					dialog.setTitle(title);
			}
		});
	}

	public void setMessage(final String message) {
		this.message = message;
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				if (dialog != null)
					dialog.setMessage(message);
			}
		});
	}

	/** How long, in milliseconds, the dialog stays after dismiss. */
	public void setAutoCloseTime(int milliseconds) {
		this.autoCloseTime = milliseconds;
	}

	public void show() {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				// Indeterminate and not cancelable, so only dismiss closes it.
				dialog = ProgressDialog.show(context, title, message, true, false);
			}
		});
	}

	public void dismiss() {
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (dialog != null)
					dialog.dismiss();
				// Clearing the field lets later title or message updates skip the closed dialog.
				dialog = null;
			}
		}, this.autoCloseTime);
	}
}
