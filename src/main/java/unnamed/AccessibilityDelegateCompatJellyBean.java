/*
 * Implementation for API 16 and up. It adds the calls that exist there: node providers and
 * accessibility actions. Its bridge is AccessibilityDelegateBridge, built around a
 * CompatHostRefJellyBean.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeProvider;

final class AccessibilityDelegateCompatJellyBean extends AccessibilityDelegateCompatIcs {
	@Override
	public final AccessibilityNodeProviderCompat getNodeProvider(Object delegate, View host) {
		AccessibilityNodeProvider to = ((View.AccessibilityDelegate) delegate).getAccessibilityNodeProvider(host);
		// Returns null rather than a wrapper around null, so callers can test the compat result
		// directly.
		if (to != null)
			return new AccessibilityNodeProviderCompat(to);
		return null;
	}

	@Override
	public final Object newBridge(AccessibilityDelegateCompat compat) {
		CompatHostRefJellyBean ref = new CompatHostRefJellyBean(compat);
		return new AccessibilityDelegateBridge(ref);
	}

	@Override
	public final boolean performAction(Object delegate, View host, int action, Bundle args) {
		return ((View.AccessibilityDelegate) delegate).performAccessibilityAction(host, action, args);
	}
}
