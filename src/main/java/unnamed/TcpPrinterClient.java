/*
 * Keeps one socket open across sendData calls, so successive print jobs reuse it until disconnect.
 */
package unnamed;

import android.util.Log;

import java.net.Socket;

/**
 * A network printer's TCP connection: sendData opens the socket to the printer when none is open and
 * writes the text; disconnect closes it.
 */
public final class TcpPrinterClient extends Connection {
	private static String logTag = "PTS_TcpPrinterClient";
	private String ipAddress = "";
	private int port = 0;
	private Socket socket = null;

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public Boolean sendData(String data) {
		try {
			if (this.socket == null)
				this.socket = new Socket(this.ipAddress, this.port);
			return writeToStream(this.socket.getOutputStream(), data);
		} catch (Exception e) {
			Log.d(logTag, "sendData: Exception: " + e.getMessage());
			return false;
		}
	}

	@Override
	public Boolean disconnect() {
		try {
			if (this.socket != null)
				this.socket.close();
			// Setting the field to null makes the next sendData open a new connection.
			this.socket = null;
			return true;
		} catch (Exception e) {
			Log.d(logTag, "disconnect: Exception: " + e.getMessage());
			return false;
		}
	}
}
