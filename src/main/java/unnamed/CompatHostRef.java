/*
 * Holds the AccessibilityDelegateCompat that an API 14 bridge forwards to; it is set once.
 */
package unnamed;

public final class CompatHostRef {
	final AccessibilityDelegateCompat host;

	CompatHostRef(AccessibilityDelegateCompat host) {
		this.host = host;
	}
}
