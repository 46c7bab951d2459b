/*
 * Forwards each received connectivity broadcast to NetworkManager.reportChange, together with the
 * manager given at construction.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renvovia.NetworkManager;

public final class NetworkReceiver extends BroadcastReceiver {
	private NetworkManager manager;
	
	public NetworkReceiver(NetworkManager accel){
		this.manager = accel;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		// getParcelableExtra returns null when the intent lacks this extra, and the value is
		// passed on as is.
		NetworkInfo info = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		
		NetworkManager.reportChange(this.manager, info);
	}
	
}
