/*
 * Holds one key and its value as two package-visible strings.
 */
package unnamed;

public final class StringPair
{
	String key;
	String value;

	public StringPair(String key, String value)
	{
		super();
		this.key = key;
		this.value = value;
	}
}
