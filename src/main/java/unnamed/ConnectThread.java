/*
 * Worker thread that cancels discovery, creates an RFCOMM socket to the client's device with the
 * serial-port UUID, and connects it. It stores the socket on the client before connecting and only
 * logs failures.
 */
package unnamed;

import android.util.Log;

final class ConnectThread extends Thread
{
	private BluetoothClient client;
	//
	ConnectThread(BluetoothClient client)
	{
		super();
		this.client = client;
	}
	//
	@Override
	public final void run()
	{
        try
        {
            this.client.adapter.cancelDiscovery();
            this.client.socket = this.client.device.createRfcommSocketToServiceRecord(BluetoothClient.sppUuid);
            this.client.socket.connect();
        }
        catch (Exception e)
        {
        	Log.e(BluetoothClient.logTag, "PTS BT ", e);
        }
	}
}
