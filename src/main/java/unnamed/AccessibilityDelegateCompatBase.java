/*
 * Fallback implementation used below API 14, where there is no platform delegate. createDelegate
 * and newBridge return null, event methods do nothing, and queries return fixed answers.
 * Subclasses override these methods to cast the Object delegate to View.AccessibilityDelegate.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

class AccessibilityDelegateCompatBase {
	public Object createDelegate() {
		return null;
	}

	public Object newBridge(AccessibilityDelegateCompat compat) {
		return null;
	}

	public void sendEvent(Object delegate, View host, int eventType) {
	}

	public void onInitializeNodeInfo(Object delegate, View host, AccessibilityNodeInfoCompat info) {
	}

	public boolean performAction(Object delegate, View host, int action, Bundle args) {
		// No action is ever handled on this path.
		return false;
	}

	public boolean dispatchPopulateEvent(Object delegate, View host, AccessibilityEvent event) {
		return false;
	}

	public AccessibilityNodeProviderCompat getNodeProvider(Object delegate, View host) {
		return null;
	}

	public boolean requestSendEvent(Object delegate, ViewGroup host, View child, AccessibilityEvent event) {
		// Returns true, so on this path a parent never blocks a child's event.
		return true;
	}

	public void onInitializeEvent(Object delegate, View host, AccessibilityEvent event) {
	}

	public void onPopulateEvent(Object delegate, View host, AccessibilityEvent event) {
	}

	public void sendEventUnchecked(Object delegate, View host, AccessibilityEvent event) {
	}
}
