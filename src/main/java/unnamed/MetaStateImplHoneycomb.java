/*
 * Hands both queries to KeyEvent's static meta-state helpers, which do their own normalization and
 * sided-key handling.
 */
package unnamed;

import android.view.KeyEvent;

/**
 * Meta state API that delegates to android.view.KeyEvent.
 */
final class MetaStateImplHoneycomb implements MetaStateHelper {

    @Override
    public boolean hasShift(int metaState) {
        // True only when shift is the only modifier KeyEvent considers pressed.
        return KeyEvent.metaStateHasModifiers(metaState, KeyEvent.META_SHIFT_ON);
    }

    @Override
    public boolean hasNoModifiers(int metaState) {
        return KeyEvent.metaStateHasNoModifiers(metaState);
    }

}
