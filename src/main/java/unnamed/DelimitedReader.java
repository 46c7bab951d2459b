/*
 * readRecord takes the next non-blank line and splits it into values, using a flag that tracks
 * whether the scan is inside quotes. It keeps the values and their count until the next call, and
 * getValue reads them by index. Each record is one physical line.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads a delimited text file one record (line) at a time; a value may be wrapped in double quotes,
 * a quote inside one doubled. Blank lines are skipped.
 */
public final class DelimitedReader {
	private final BufferedReader reader;
	private final char delimiter;
	private final ArrayList<String> values = new ArrayList<String>();
	public int columnCount = 0;

	public DelimitedReader(String path, char delimiter) throws IOException {
		this.reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
		this.delimiter = delimiter;
	}

	/** Reads the next record; false at the end of the file. */
	public boolean readRecord() throws IOException {
		String line;
		do {
			line = this.reader.readLine();
			if (line == null)
				return false;
		} while (line.trim().length() == 0);
		this.values.clear();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			// Inside quotes a doubled quote gives one quote, and the second is skipped: "a""b"
			// reads as a"b.
			if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				value.append(c);
				i++;
			} else if (c == '"' && (quoted || value.length() == 0)) {
				quoted = !quoted;
			} else if (c == this.delimiter && !quoted) {
				this.values.add(value.toString());
				value.setLength(0);
			} else {
				value.append(c);
			}
		}
		// The last value has no delimiter after it, so it is added here: a,,b gives three values,
		// and a trailing delimiter gives an empty last value.
		this.values.add(value.toString());
		this.columnCount = this.values.size();
		return true;
	}

	public String getValue(int index) {
		// index must be below columnCount, or the list throws IndexOutOfBoundsException.
		return this.values.get(index);
	}

	public void close() {
		try {
			this.reader.close();
		} catch (IOException e) {
			// nothing left to read
		}
	}
}
