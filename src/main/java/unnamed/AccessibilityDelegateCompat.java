/*
 * Chooses one implementation when the class loads, based on the SDK level, and routes every
 * accessibility call through it together with nativeKey. nativeKey is a single plain platform
 * delegate, or null below API 14, and it supplies the default behavior. Each instance also gets a
 * bridge from the same implementation: AccessibilityDelegateBridge on API 16 and up, the Ics
 * bridge on 14 and 15, and null below that. The bridge calls back into this instance, so its
 * overridable methods reach the platform.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

/**
 * Helper for accessing {@link View.AccessibilityDelegate} on older platform
 * versions.
 */
public class AccessibilityDelegateCompat {
	/**
	 * Shared by every instance. It must be created after impl is chosen in the static block,
	 * because createDelegate is called on impl.
	 */
	private static final Object nativeKey;
	private static AccessibilityDelegateCompatBase impl;
	private Object bridge;

	static {
		if (Build.VERSION.SDK_INT >= 16) {
			impl = new AccessibilityDelegateCompatJellyBean();
		} else if (Build.VERSION.SDK_INT >= 14) {
			impl = new AccessibilityDelegateCompatIcs();
		} else {
			impl = new AccessibilityDelegateCompatBase();
		}

		nativeKey = AccessibilityDelegateCompat.impl.createDelegate();
	}

	public AccessibilityDelegateCompat() {
		// The bridge holds a reference back to this instance. getBridge hands out that same object
		// for the instance's whole life.
		this.bridge = AccessibilityDelegateCompat.impl.newBridge(this);
	}

	/**
	 * The static entry points act on nativeKey and ignore any instance. Below API 14 they do
	 * nothing or return the base defaults (null, false, or true for requestSend).
	 */
	public static AccessibilityNodeProviderCompat getNodeProvider(View host) {
		return AccessibilityDelegateCompat.impl.getNodeProvider(nativeKey, host);
	}

	public static void sendAccessibilityEvent(View host, int eventType) {
		AccessibilityDelegateCompat.impl.sendEvent(nativeKey, host, eventType);
	}

	public static void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
		AccessibilityDelegateCompat.impl.sendEventUnchecked(nativeKey, host, event);
	}

	public static boolean requestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
		return AccessibilityDelegateCompat.impl.requestSendEvent(nativeKey, host, child, event);
	}

	public static boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
		return AccessibilityDelegateCompat.impl.dispatchPopulateEvent(nativeKey, host, event);
	}

	public static void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
		AccessibilityDelegateCompat.impl.onPopulateEvent(nativeKey, host, event);
	}

	final Object getBridge() {
		return this.bridge;
	}

	/**
	 * The instance methods are the ones meant to be overridden. By default they run the platform
	 * delegate's own behavior through nativeKey.
	 */
	public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
		AccessibilityDelegateCompat.impl.onInitializeNodeInfo(nativeKey, host, info);
	}

	public boolean performAccessibilityAction(View host, int action, Bundle args) {
		return AccessibilityDelegateCompat.impl.performAction(nativeKey, host, action, args);
	}

	public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
		AccessibilityDelegateCompat.impl.onInitializeEvent(nativeKey, host, event);
	}
}
