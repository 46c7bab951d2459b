/*
 * Platform View.AccessibilityDelegate created on API 16 and up. It forwards every callback to the
 * AccessibilityDelegateCompat reached through CompatHostRefJellyBean, so that object's overridable
 * methods see the platform's calls. Node info is wrapped into AccessibilityNodeInfoCompat on the
 * way in. A compat node provider is unwrapped to the platform object on the way out.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

public final class AccessibilityDelegateBridge extends View.AccessibilityDelegate {
	/**
	 * Set once in the constructor and never reassigned. Every callback reads host through it.
	 */
	private CompatHostRefJellyBean delegateCompat;

	public AccessibilityDelegateBridge(CompatHostRefJellyBean ref) {
		this.delegateCompat = ref;
	}

	@Override
	public final boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
		return this.delegateCompat.host.dispatchPopulateAccessibilityEvent(host, event);
	}

	@Override
	public final AccessibilityNodeProvider getAccessibilityNodeProvider(View host) {
		AccessibilityNodeProviderCompat provider = this.delegateCompat.host.getNodeProvider(host);
		// A null compat provider maps to null. Otherwise the wrapped platform provider is
		// returned, cast back from Object.
		return (provider != null) ? (AccessibilityNodeProvider) provider.getProvider() : null;
	}

	@Override
	public final void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
		this.delegateCompat.host.onInitializeAccessibilityEvent(host, event);
	}

	@Override
	public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
		// A new compat wrapper is made on every call, because compat code works only with
		// AccessibilityNodeInfoCompat and the platform passes the raw object.
		this.delegateCompat.host.onInitializeAccessibilityNodeInfo(host, new AccessibilityNodeInfoCompat(info));
	}

	@Override
	public final void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
		this.delegateCompat.host.onPopulateAccessibilityEvent(host, event);
	}

	@Override
	public final boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
		// The platform's onRequestSendAccessibilityEvent maps onto the compat's
		// requestSendAccessibilityEvent, and its boolean is returned unchanged.
		return this.delegateCompat.host.requestSendAccessibilityEvent(host, child, event);
	}

	@Override
	public final boolean performAccessibilityAction(View host, int action, Bundle args) {
		return this.delegateCompat.host.performAccessibilityAction(host, action, args);
	}

	@Override
	public final void sendAccessibilityEvent(View host, int eventType) {
		this.delegateCompat.host.sendAccessibilityEvent(host, eventType);
	}

	@Override
	public final void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
		this.delegateCompat.host.sendAccessibilityEventUnchecked(host, event);
	}
}
