package unnamed;

import android.widget.Toast;

import com.renvovia.api.PhonegapActivity;

/**
 * Shows message as a short toast. A null or empty message shows nothing. Toast needs a thread with
 * a Looper to run on.
 */
public final class ShortToastRunnable implements Runnable
{
	// Members
	private final String message;
	private final PhonegapActivity activity;
	//
	public ShortToastRunnable(final String message, final PhonegapActivity activity)
	{
		this.message = message;
		this.activity = activity;
	}
	//
	@Override
	public final void run()
	{
		if ( (this.message != null) && (this.message.length() > 0) )  
		{
			Toast.makeText(this.activity, this.message, Toast.LENGTH_SHORT).show();
		}
	}
}
