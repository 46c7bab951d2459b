/*
 * When run, shows a fixed long toast on the given activity, but only if the carried string is
 * non-null and non-empty; the string itself never appears in the message.
 */
package unnamed;

import android.widget.Toast;

import com.renvovia.api.PhonegapActivity;

final class ErrorToastRunnable implements Runnable {
    private final String data;
    private final PhonegapActivity activity;

    ErrorToastRunnable(String data, PhonegapActivity activity) {
        this.data = data;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.data != null && this.data.length() > 0) {
            Toast.makeText(this.activity, "Error transferring live data. Check server.", Toast.LENGTH_LONG).show();
        }
    }
}
