/*
 * Builds each record as one line in memory, quoting values as Settings says, and writes it to a
 * buffered UTF-8 writer on the file. Nothing is sure to reach the file until the buffer fills or
 * close runs.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes delimited records, one a line, to a file opened at once for appending (the exporter deletes
 * the old file first when it does not append).
 */
public final class CsvWriter {
	public static final class Settings {
		public char delimiter = ',';
		/** Values are wrapped in textIdentifier, an identifier inside one doubled. */
		public boolean useTextIdentifier = true;
		public char textIdentifier = '"';
		/** With useTextIdentifier: every value wrapped; without it only those holding a delimiter, identifier or line break. */
		public boolean autoQuote = true;
	}

	public final Settings settings = new Settings();
	public boolean append = true;
	public final Writer outputStream;

	public CsvWriter(String path) throws IOException {
		// UTF-8 is used whatever the platform charset is.
		this.outputStream = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, true), StandardCharsets.UTF_8));
	}

	/** Writes one record; a null value is written empty. */
	public void writeRecord(String[] values) throws IOException {
		StringBuilder line = new StringBuilder();
		String identifier = String.valueOf(this.settings.textIdentifier);
		for (int i = 0; i < values.length; i++) {
			String value = values[i] == null ? "" : values[i];
			if (i > 0)
				line.append(this.settings.delimiter);
			// With the defaults and autoQuote off: a,b is written "a,b", say "hi" is written "say
			// ""hi""", and ab stays ab.
			if (this.settings.useTextIdentifier && (this.settings.autoQuote || value.indexOf(this.settings.delimiter) >= 0
					|| value.contains(identifier) || value.contains("\n") || value.contains("\r")))
				line.append(identifier).append(value.replace(identifier, identifier + identifier)).append(identifier);
			else
				line.append(value);
		}
		// Every line ends with \n alone, on any platform.
		this.outputStream.write(line.append('\n').toString());
	}

	public void close() throws IOException {
		this.outputStream.close();
	}
}
