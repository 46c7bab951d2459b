/*
 * Public mutable CSV reading options: comma separator, double-quote, '#' comments, one skipped
 * line.
 */
package unnamed;

public final class CsvReaderSettings {
    public boolean strictQuotes = false;
    public boolean trimWhitespace = true;
    public char quoteChar = '\"';
    public char commentChar = '#';
    public char separatorChar = ',';
    public int skipLines = 1;
}
