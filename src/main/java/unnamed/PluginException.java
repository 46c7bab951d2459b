/*
 * Checked exception for plugin failures that carries only a message.
 */
package unnamed;

public final class PluginException extends Exception {
	public PluginException(String message){
		super(message);
	}
}
