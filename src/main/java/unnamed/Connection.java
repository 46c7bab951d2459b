/*
 * Base type for connections. Its connect, disconnect, sendData and receiveData only log and return
 * false or 0, and subclasses such as BluetoothClient override them. It also provides a static
 * helper that prints a string to a stream and reports write errors, and a BufferedReader that is
 * created once and then reused. A reusable char buffer is read forward through readPosition.
 * ensureBuffer, readBuffer and reset share the buffer, bufferSize and readPosition state, and
 * reset drops the buffer and zeroes both counters.
 */
package unnamed;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

// Handles basic connection type operations
public class Connection
{
	//
	private static String logTag = "PTS_Connection";
	/**
	 * Kept in seconds; getTimeoutMs multiplies by 1000, so the default yields 1000 ms.
	 */
	private static int defaultTimeoutSeconds = 1;
	private static int defaultBufferSize = 8192;
	//
	private int timeoutSeconds = Connection.defaultTimeoutSeconds;
	int bufferSize = Connection.defaultBufferSize;
	/**
	 * Subtracted from bufferSize when the reader is created, which shrinks that reader's buffer.
	 */
	protected int charCount = 0;
	private int readPosition = 0;
	//
	private char[] buffer = null;
	//
	protected BufferedReader reader = null;
	//
	public Connection()
	{
		Boolean serializeData = false;
	}

	protected static Boolean writeToStream(OutputStream aOutputStream, String aData)
	{
		Boolean retVal = false;
		//
		try
		{
			PrintWriter out = new PrintWriter(aOutputStream, false);
			out.print(aData);
			out.flush();
			// PrintWriter swallows IOExceptions, so checkError after flush is how a failed write
			// shows up in the result.
			retVal = !out.checkError();
		}
		catch (Exception e)
		{
			Log.d(Connection.logTag, "_writeToStream: Exception: " + e.getMessage());
			retVal = false;
		}
		//
		return retVal;
	}
	
	public static void initStatics()
	{
	}
	
	public int receiveData(int timeout)
	{
		Log.d(Connection.logTag, "PTS_Connection::receiveData-->This method needs to be overridden");
		int retVal = 0;
		//
		return retVal;
	}
	
	protected final BufferedReader getBufferedReader(InputStream aStream)
	{		
		try
		{
			if (this.reader == null)
			{
				// The reader is built once and then reused, so later calls ignore the stream
				// passed in, and reset does not clear it. With the defaults its buffer is 8192 - 0
				// = 8192 chars; a size of zero or less makes the constructor throw, and then null
				// is returned.
				this.reader = new BufferedReader(new InputStreamReader(aStream), this.bufferSize - this.charCount);
			}
		}
		catch (Exception e)
		{
			Log.d(Connection.logTag, "_getBufferedReader():Exception: " + e.getMessage());
			return null;
		}
		//
		return this.reader;
	}	
	
	public Boolean disconnect()
	{
		Log.d(Connection.logTag, "PTS_Connection::disconnect-->This method needs to be overridden");
		return false;
	}
	
	public Boolean connect(Boolean flag)
	{
		Log.d(Connection.logTag, "PTS_Connection::connect-->This method needs to be overridden");
		return false;
	}
	
	public Boolean sendData(String xmlVariable)
	{
		Log.d(Connection.logTag, "PTS_Connection::sendData-->This method needs to be overridden");
		return false;
	}
	
	// Data buffer manipulation
	//
	// Only reallocates the buffer if the buffer is null or too small
	public final char[] ensureBuffer(int size)
	{
		// If size is invalid, reset the buffer size to the default
		//
		if (size < 0)
		{
			this.bufferSize = Connection.defaultBufferSize;
		}
		//
		if ( (this.buffer == null) || (size > this.bufferSize) )
		{
			// Buffer is null or too small, so need to reallocate
			this.bufferSize = size;
			// A new array discards the old contents, e.g. with bufferSize 8192 a request for 10000
			// gives a fresh 10000-char array, while a request for 100 returns the existing one.
			this.buffer = new char[this.bufferSize];
		}
		//
		return this.buffer;
	}
	//
	public final int getTimeoutMs()
	{
		int retVal = 0;
		//
		retVal = this.timeoutSeconds * 1000;
		//
		return retVal;
	}
	//
	public final char[] readBuffer(int length)
	{
		char[] readBuffer = null;
		//
		try
		{
			// Copies length chars starting at the current read position
			char[] buffer = this.ensureBuffer(length);
			// Copies chars from readPosition to readPosition + length, e.g. two calls of length 10
			// return chars 0-9 and then 10-19. A range past the array's end throws, which returns
			// null and leaves readPosition unchanged.
			String temp = String.copyValueOf(buffer, this.readPosition, length);
			readBuffer = temp.toCharArray();
			// Update
			this.readPosition += length;
		}
		catch (Exception e)
		{
			Log.d(Connection.logTag, "readBuffer:Exception: " + e.getMessage());
			readBuffer = null;
		}
		//
		return readBuffer;
	}
	//
	public final int getCharCount()
	{
		return this.charCount;
	}
	//
	public final void reset()
	{
		// The next ensureBuffer call allocates a fresh array; the reader is left as it is.
		this.buffer = null;
		this.charCount = 0;
		this.readPosition = 0;
		return;
	}
}
