/*
 * Implementation for API 14 and up. The shared delegate is a fresh View.AccessibilityDelegate, and
 * each method casts the Object argument back to that type and calls the matching platform method.
 * newBridge wraps the compat in a CompatHostRef for an AccessibilityDelegateBridgeIcs.
 * getNodeProvider and performAction are not overridden here, so they keep the base results of null
 * and false; the JellyBean subclass supplies them.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

class AccessibilityDelegateCompatIcs extends AccessibilityDelegateCompatBase {
	@Override
	public final Object createDelegate() {
		// Declared final, so the JellyBean subclass creates the shared delegate the same way.
		return new View.AccessibilityDelegate();
	}

	@Override
	public Object newBridge(AccessibilityDelegateCompat compat) {
		CompatHostRef ref = new CompatHostRef(compat);
		return new AccessibilityDelegateBridgeIcs(ref);
	}

	@Override
	public final void sendEvent(Object delegate, View host, int eventType) {
		((View.AccessibilityDelegate) delegate).sendAccessibilityEvent(host, eventType);
	}

	@Override
	public final void onInitializeNodeInfo(Object delegate, View host, AccessibilityNodeInfoCompat info) {
		// The platform method takes the raw AccessibilityNodeInfo, so the compat wrapper is
		// unwrapped through getInfo first.
		AccessibilityNodeInfo unwrapped = (AccessibilityNodeInfo) info.getInfo();
		((View.AccessibilityDelegate) delegate).onInitializeAccessibilityNodeInfo(host, unwrapped);
	}

	@Override
	public final boolean dispatchPopulateEvent(Object delegate, View host, AccessibilityEvent event) {
		return ((View.AccessibilityDelegate) delegate).dispatchPopulateAccessibilityEvent(host, event);
	}

	@Override
	public final boolean requestSendEvent(Object delegate, ViewGroup host, View child, AccessibilityEvent event) {
		// The compat's requestSendEvent maps onto the platform's onRequestSendAccessibilityEvent.
		return ((View.AccessibilityDelegate) delegate).onRequestSendAccessibilityEvent(host, child, event);
	}

	@Override
	public final void onInitializeEvent(Object delegate, View host, AccessibilityEvent event) {
		((View.AccessibilityDelegate) delegate).onInitializeAccessibilityEvent(host, event);
	}

	@Override
	public final void onPopulateEvent(Object delegate, View host, AccessibilityEvent event) {
		((View.AccessibilityDelegate) delegate).onPopulateAccessibilityEvent(host, event);
	}

	@Override
	public final void sendEventUnchecked(Object delegate, View host, AccessibilityEvent event) {
		((View.AccessibilityDelegate) delegate).sendAccessibilityEventUnchecked(host, event);
	}
}
