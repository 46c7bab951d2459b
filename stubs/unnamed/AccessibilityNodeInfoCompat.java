// Stand-in for the support library's accessibility node info wrapper (outside code): holds the platform object.
package unnamed;

/**
 * Unlike the support library class, this holds only the wrapped object and has no node accessors.
 */
public final class AccessibilityNodeInfoCompat {
	private final Object info;

	public AccessibilityNodeInfoCompat(Object info) {
		this.info = info;
	}

	public Object getInfo() {
		return this.info;
	}
}
