package unnamed;

import android.util.Log;

final class SendBlockThread extends Thread
{
	private BluetoothClient client;
	private final String data;
	volatile boolean sent = false;
	//
	SendBlockThread(BluetoothClient client, String data)
	{
		super();
		this.client = client;
		this.data = data;
	}
	//
	@Override
	public final void run()
	{
        try
        {
        	// The output stream is fetched again for each block. The text is encoded with the
        	// platform default charset. Failures are logged and leave sent false.
        	this.client.outputStream = this.client.socket.getOutputStream();
        	this.client.outputStream.write(this.data.getBytes());
        	this.sent = true;
        }
        catch (Exception e)
        {
        	Log.e(BluetoothClient.logTag, "Exe ", e);
        }
	}
}
