/*
 * Worker thread that closes a BluetoothClient's connection after a 1.5 s pause. It closes the
 * output stream first and then the socket, each in its own try, so a failure on one still lets the
 * other close. After that it clears the client's socket and adapter fields.
 */
package unnamed;

import android.util.Log;

final class DisconnectThread extends Thread
{
	private BluetoothClient client;
	//
	DisconnectThread(BluetoothClient client)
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
        	Thread.sleep(1500);
        	try
        	{
	        	if (this.client.outputStream != null)
	        	{
	        		this.client.outputStream.close();
	        		this.client.outputStream = null;
	        	}
        	}
        	catch (Exception e)
        	{
        		Log.e(BluetoothClient.logTag, "PTS BT ", e);
        	}
        	//
        	try
        	{
	        	if (this.client.socket != null)
	        	{
	        		this.client.socket.close();
	        	}
        	}
        	catch (Exception e)
        	{
        	}
        	//
        	this.client.socket = null;
        	this.client.adapter = null;
        }
        catch (Exception e)
        {
        	Log.e(BluetoothClient.logTag, "PTS BT ", e);
        }
	}
}
