/*
 * Holds the AccessibilityDelegateCompat that AccessibilityDelegateBridge forwards to; it is set
 * once.
 */
package unnamed;

public final class CompatHostRefJellyBean {
	final AccessibilityDelegateCompat host;

	CompatHostRefJellyBean(AccessibilityDelegateCompat host) {
		this.host = host;
	}
}
