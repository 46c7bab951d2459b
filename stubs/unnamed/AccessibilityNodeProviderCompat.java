// Stand-in for the support library's accessibility node provider wrapper (outside code): holds the platform object.
package unnamed;

/**
 * Unlike the support library provider, this has no node creation, search or action methods.
 */
public final class AccessibilityNodeProviderCompat {
	private final Object provider;

	public AccessibilityNodeProviderCompat(Object provider) {
		this.provider = provider;
	}

	public Object getProvider() {
		return this.provider;
	}
}
