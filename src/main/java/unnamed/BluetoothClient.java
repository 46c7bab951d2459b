/*
 * Sends text to a bonded Bluetooth device over an RFCOMM serial-port socket. connectToNamedDevice
 * has to run first, because it picks the device from the adapter's bonded set. connect then runs a
 * ConnectThread that opens the socket. sendData splits text into blocks, and a SendBlockThread
 * writes each one. disconnect hands the closing to a DisconnectThread. Those helper threads read
 * and write this object's package-visible adapter, device, socket and outputStream fields
 * directly, so these fields are state shared between the caller's thread and the worker threads.
 * receiveData only logs and returns 0.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.util.Log;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public final class BluetoothClient extends Connection
{
	// Members
	//
	static String logTag = "PTS_BTClient";
	//
	// UUID for serial port service is:
	//		00001101-0000-1000-8000-00805F9B34FB
	//
	static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	//
	BluetoothAdapter adapter = null;
	/**
	 * Raw set refilled on each connectToNamedDevice call when an adapter exists; entries are cast
	 * to BluetoothDevice while scanning.
	 */
	private Set bondedDevices = null;
	/**
	 * Chosen by connectToNamedDevice; connect starts nothing while this is null.
	 */
	BluetoothDevice device = null;
	/**
	 * Set by ConnectThread and cleared by DisconnectThread; sendData writes only while it is
	 * non-null.
	 */
	BluetoothSocket socket = null;
	/**
	 * Holds the stream last fetched by a SendBlockThread; DisconnectThread closes it before
	 * closing the socket.
	 */
	OutputStream outputStream = null;
	//
	public BluetoothClient()
	{
	}
	//
	@Override
	public final int receiveData(int timeout)
	{
		Log.d(logTag, "PTS BT PTS_BTClient::::receiveData-->This is not implemented yet since not needed at the moment");
		int retVal = 0;
		//
		return retVal;
	}
	
	@Override
	public final Boolean disconnect()
	{
		Boolean retVal = false;
		try
		{
			// The worker sleeps 1.5 s before closing anything, so true here means only that the
			// thread started, not that the socket is closed yet.
			Thread t = new DisconnectThread(this);
			t.start();
			retVal = true;
		}
		catch (Exception e)
		{
			Log.d(BluetoothClient.logTag, "PTS BT disconnect: Exception: " + e.getMessage());
			retVal = false;
		}
		//
		return retVal;
	}
	
	@Override
	public final Boolean connect(Boolean timeoutEnabled)
	{
		Boolean retVal = false;
		try
		{
			// With no device chosen, no thread is started and false is returned.
			if (this.device != null)
			{
				try
				{
					Thread t = new ConnectThread(this);
					t.start();
					// join returns when the thread ends or after 10 s, whichever comes first, and
					// retVal becomes true in both cases.
					t.join(10000);
					retVal = true;
				}
				catch (Exception ex)
				{
					Log.e(BluetoothClient.logTag, "PTS BT ", ex);
				}
			}
		}
		catch (Exception e)
		{
			Log.d(BluetoothClient.logTag, "PTS BT connect: Exception: " + e.getMessage());
			retVal = false;
		}
		//
		return retVal;
	}
	//
	public final Boolean connectToNamedDevice(String deviceName)
	{
		// Looper.prepare throws if the thread already has a Looper, so it is called only when
		// myLooper returns null.
		Boolean retVal = false;
		try
		{
			// Prepare a looper for the calling thread
			//
			if (Looper.myLooper() == null) Looper.prepare();
			//
			this.adapter = BluetoothAdapter.getDefaultAdapter();
			if (this.adapter != null)
			{
				this.bondedDevices = this.adapter.getBondedDevices();
			}
			// device is not cleared before the search, so a device chosen by an earlier call stays
			// selected and true is returned even when nothing in the set matches.
			if ( (this.bondedDevices != null) && (this.bondedDevices.size() > 0) )
			{
				Iterator it = this.bondedDevices.iterator();
				while (it.hasNext())
				{
					BluetoothDevice d = (BluetoothDevice) it.next();
					// A null or empty name takes the first device the set yields; otherwise the
					// first case-insensitive match wins, e.g. "printer" matches a device named
					// "PRINTER".
					if ( (deviceName != null) && (deviceName.length() > 0) )
					{
						if (deviceName.equalsIgnoreCase(d.getName()) == true)
						{
							// find based on the name
							Log.d(logTag, "PTS BT: Looking for: " + deviceName + " found: " + d.getName());
							this.device = d;
							break;
						}
					}
					else
					{
						// Otherwise get the first paired one...
						this.device = d;
						break;
					}
				}
			}
			//
			retVal = (this.device != null);
			//
			if (retVal == true)
			{
				Log.d(logTag, "PTS BT: "	 + this.device.getName() + "---" + this.device.getAddress());
			}
		}
		catch (Exception e)
		{
			Log.d(BluetoothClient.logTag, "PTS BT initialize: Exception: " + e.getMessage());
			retVal = false;
		}
		//
		return retVal;
	}
	@Override
	public final Boolean sendData(String aCmd)
	{
		boolean retVal = false;
		try
		{
			if (this.socket != null)
			{
				int datalen = aCmd.length();
				int x = 0;
				// Text is sent in 128-char blocks, with a 300 ms pause before each one and a wait
				// of up to 10 s per block. For example, 300 chars go out as 128, 128 and 44. A
				// null socket sends nothing; a block that is not written stops the send.
				int blocksize = 128;
				String temps;
				// An interrupt during the 300 ms sleep escapes to the outer catch and returns
				// false, while one during join is caught below.
				while (x < datalen)
                {
					// Pause between blocks
					Thread.sleep(300);
                    if ((datalen - x) < blocksize)
                    {
                        blocksize = (datalen - x);
                    }
                    temps = aCmd.substring(x, x + blocksize);
                    //
                    try
                    {
                        SendBlockThread t = new SendBlockThread(this, temps);
                        t.start();
                        t.join(10000);
                        if (!t.sent) break;
                    }
                    catch (InterruptedException e)
                    {
                    	// After an interrupted wait the loop still adds blocksize to x and moves
                    	// to the next block.
                    	Log.d(BluetoothClient.logTag, "PTS PT _doBlockSend: Exception: " + e.getMessage());
                    }
                    //
                    x += blocksize;
                }
				// True only if every block moved x forward, e.g. 300 chars with the third block
				// unsent stop at x = 256 and return false; empty text sends nothing and returns
				// true.
				retVal = (x >= datalen);
			}
		}
		catch (Exception e)
		{
			Log.d(BluetoothClient.logTag, "PTS BT sendData: Exception: " + e.getMessage());
			retVal = false;
		}
		//
		return retVal;
	}
}
