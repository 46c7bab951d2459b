/*
 * Writer that turns text into debug log lines under a fixed tag. Characters build up until a
 * newline, which logs the buffered line without the newline. flush and close log any partial line,
 * and empty lines are never logged.
 */
package unnamed;

import android.util.Log;

import java.io.Writer;

public final class LogWriter extends Writer {
	private final String tag;
	private StringBuilder buffer = new StringBuilder(128);

	public LogWriter(final String tag) {
		this.tag = tag;
	}

	@Override
	public final void close() {
		flushBuffer();
	}

	@Override
	public final void flush() {
		flushBuffer();
	}

	@Override
	public final void write(final char[] buf, final int offset, final int count) {
		for (int i = 0; i < count; i++) {
			final char c = buf[offset + i];
			if (c == '\n') {
				flushBuffer();
			} else {
				this.buffer.append(c);
			}
		}
	}

	private void flushBuffer() {
		if (this.buffer.length() > 0) {
			Log.d(this.tag, this.buffer.toString());
			this.buffer.delete(0, this.buffer.length());
		}
	}
}
