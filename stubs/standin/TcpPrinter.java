// Stand-in for a network (TCP) printer, a device this machine lacks (not part of this project): it listens on
// a port of this machine and writes every byte it receives to a file, or to its output.
// Run on its own: java stubs/standin/TcpPrinter.java PORT [FILE]
package standin;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Clients are served one at a time and their bytes are stored exactly as received, never
 * interpreted or answered, unlike a printer, which renders the data and may reply.
 */
public final class TcpPrinter implements Runnable {
	private final ServerSocket server;
	private final OutputStream out;

	/** Listens on port (0: a free one) of the loopback address; what arrives goes to out. */
	public TcpPrinter(int port, OutputStream out) throws Exception {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.out = out;
		Thread thread = new Thread(this, "tcp-printer");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return this.server.getLocalPort();
	}

	public void close() throws Exception {
		this.server.close();
	}

	@Override
	public void run() {
		byte[] buffer = new byte[4096];
		while (!this.server.isClosed()) {
			try (Socket client = this.server.accept(); InputStream in = client.getInputStream()) {
				for (int n; (n = in.read(buffer)) > 0; ) {
					synchronized (this.out) {
						this.out.write(buffer, 0, n);
						this.out.flush();
					}
				}
			} catch (Exception e) {
				// closed, or the client went away: wait for the next one
			}
		}
	}

	public static void main(String[] args) throws Exception {
		OutputStream out = args.length > 1 ? new FileOutputStream(args[1], true) : System.out;
		TcpPrinter printer = new TcpPrinter(Integer.parseInt(args[0]), out);
		System.err.println("TCP printer stand-in listening on 127.0.0.1:" + printer.getPort());
		Thread.currentThread().join();
	}
}
