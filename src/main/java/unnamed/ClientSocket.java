/*
 * Holds one TCP socket to the configured address and port. connect builds it and disconnect drops
 * it, which also clears the reader and buffered chars kept by Connection. Outgoing text goes
 * through Connection's writeToStream. A message is assembled by calling read until charCount
 * reaches the expected length; readPayload then takes the chars and resets for the next message.
 * Socket errors are logged and returned as false or -1 rather than thrown.
 */
package unnamed;

import android.util.Log;

import java.io.BufferedReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * The sync client's TCP connection to the desktop server: text goes out as written, and each message
 * is read into the connection's buffer until its announced length has arrived.
 */
public final class ClientSocket extends Connection {
	private static String logTag = "PTS_ClientSocket";
	private String serverAddress = "";
	private int port = 0;
	private Socket socket = null;

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** Opens the socket; reads then wait at most the connection's timeout. */
	@Override
	public Boolean connect(Boolean timeoutEnabled) {
		try {
			this.socket = new Socket();
			// With timeoutEnabled false the connect waits without limit, since a timeout of 0
			// means that in Socket.connect.
			this.socket.connect(new InetSocketAddress(this.serverAddress, this.port), timeoutEnabled ? getTimeoutMs() : 0);
			// The read timeout applies either way; it is what makes read return 0 on a quiet
			// socket.
			this.socket.setSoTimeout(getTimeoutMs());
			return true;
		} catch (Exception e) {
			Log.d(logTag, "connect: Exception: " + e.getMessage());
			// A failed connect leaves socket null, so a later sendData throws inside its try and
			// returns false.
			disconnect();
			return false;
		}
	}

	public Boolean send(String data) {
		return sendData(data);
	}

	@Override
	public Boolean sendData(String data) {
		try {
			return writeToStream(this.socket.getOutputStream(), data);
		} catch (Exception e) {
			Log.d(logTag, "sendData: Exception: " + e.getMessage());
			return false;
		}
	}

	public void close() {
		disconnect();
	}

	@Override
	public Boolean disconnect() {
		try {
			if (this.socket != null)
				this.socket.close();
			this.socket = null;
			// The reader was built over this socket's stream, so it is dropped with the socket.
			this.reader = null;
			reset();
			return true;
		} catch (Exception e) {
			Log.d(logTag, "disconnect: Exception: " + e.getMessage());
			return false;
		}
	}

	/** Plain TCP keeps no session between connections: nothing to clear. */
	public static void clearSessionCache() {
	}

	public long getTimeout() {
		return getTimeoutMs();
	}

	/**
	 * Reads toward a message of length chars: returns the chars newly received (0 when none came
	 * within the timeout, -1 when the connection is gone), never more than length in all.
	 */
	public int read(int length) {
		char[] buffer = ensureBuffer(length);
		try {
			BufferedReader in = getBufferedReader(this.socket.getInputStream());
			// Asks only for the chars still missing, so a message is never overrun: with length
			// 100 and 60 held, at most 40 go into buffer[60..99].
			int count = in.read(buffer, this.charCount, length - this.charCount);
			// A -1 at end of stream is returned as it is and leaves charCount unchanged.
			if (count > 0)
				this.charCount += count;
			return count;
		} catch (SocketTimeoutException e) {
			return 0;
		} catch (Exception e) {
			Log.d(logTag, "read: Exception: " + e.getMessage());
			return -1;
		}
	}

	/** The message's length chars; the buffer is then cleared for the next message. */
	public char[] readPayload(int length) {
		char[] payload = readBuffer(length);
		reset();
		return payload;
	}
}
