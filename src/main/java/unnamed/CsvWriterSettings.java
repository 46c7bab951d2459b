/*
 * Package-private mutable CSV writing options; unlike the reader defaults, strictQuotes is on and
 * every field is quoted.
 */
package unnamed;

final class CsvWriterSettings {
    public char quoteChar = '\"';
    public boolean strictQuotes = true;
    public boolean trimWhitespace = true;
    public char separatorChar = ',';
    public boolean quoteAllFields = true;
    public boolean allowNulls = true;
    public boolean ignoreEmptyLines = true;
    public int skipLines = 1;

    public CsvWriterSettings() {
    }
}
