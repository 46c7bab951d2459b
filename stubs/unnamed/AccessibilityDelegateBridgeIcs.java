// Stand-in for the support library's ICS accessibility bridge (outside code): forwards each platform call to the compat host.
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

public final class AccessibilityDelegateBridgeIcs extends View.AccessibilityDelegate {
	private final CompatHostRef ref;

	public AccessibilityDelegateBridgeIcs(CompatHostRef ref) {
		this.ref = ref;
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
		return this.ref.host.dispatchPopulateAccessibilityEvent(host, event);
	}

	@Override
	public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
		this.ref.host.onInitializeAccessibilityEvent(host, event);
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
		this.ref.host.onInitializeAccessibilityNodeInfo(host, new AccessibilityNodeInfoCompat(info));
	}

	@Override
	public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
		this.ref.host.onPopulateAccessibilityEvent(host, event);
	}

	@Override
	public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
		return this.ref.host.requestSendAccessibilityEvent(host, child, event);
	}

	@Override
	public void sendAccessibilityEvent(View host, int eventType) {
		this.ref.host.sendAccessibilityEvent(host, eventType);
	}

	@Override
	public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
		this.ref.host.sendAccessibilityEventUnchecked(host, event);
	}
}
