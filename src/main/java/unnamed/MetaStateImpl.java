/*
 * Answers meta-state queries by bit arithmetic alone. normalizeMetaState sets the plain shift or
 * alt bit when either sided bit is present and masks to the modifier bits. hasShift then removes
 * the sided shift bits and requires exactly META_SHIFT_ON to remain. For example,
 * META_SHIFT_LEFT_ON alone gives true, while adding META_ALT_LEFT_ON also sets META_ALT_ON and
 * gives false.
 */
package unnamed;

import static android.view.KeyEvent.META_ALT_LEFT_ON;
import static android.view.KeyEvent.META_ALT_ON;
import static android.view.KeyEvent.META_ALT_RIGHT_ON;
import static android.view.KeyEvent.META_SHIFT_LEFT_ON;
import static android.view.KeyEvent.META_SHIFT_ON;
import static android.view.KeyEvent.META_SHIFT_RIGHT_ON;

/**
 * Meta state API that evaluates the modifier bits itself.
 */
final class MetaStateImpl implements MetaStateHelper {

    // Shift, alt and sym bits, both plain and sided.
    private static final int META_MODIFIER_MASK = 0xf7;

    // The requested modifiers are always META_SHIFT_ON, so only that bit is tested.
    private static int filterModifiers(int metaState, int modifiers, int left, int right) {
        boolean pressed = (modifiers & META_SHIFT_ON) != 0;
        int leftRight = left | right;
        boolean pressedLeftRight = (leftRight & META_SHIFT_ON) != 0;
        // When shift is requested, both sided shift bits are cleared, so a left or right shift
        // compares equal to plain META_SHIFT_ON. The method throws if a sided mask itself carries
        // META_SHIFT_ON.
        if (pressed) {
            if (pressedLeftRight) {
                throw new IllegalArgumentException("bad arguments");
            }
            metaState &= ~leftRight;
        } else {
            if (pressedLeftRight) {
                metaState &= ~modifiers;
            }
        }
        return metaState;
    }

    private static int normalizeMetaState(int metaState) {
        // The plain bit is added before masking, so sided-only input still counts as that
        // modifier.
        if ((metaState & (META_SHIFT_LEFT_ON | META_SHIFT_RIGHT_ON)) != 0)
            metaState |= META_SHIFT_ON;
        if ((metaState & (META_ALT_LEFT_ON | META_ALT_RIGHT_ON)) != 0)
            metaState |= META_ALT_ON;
        metaState &= META_MODIFIER_MASK;
        return metaState;
    }

    @Override
    public boolean hasShift(int metaState) {
        metaState = normalizeMetaState(metaState) & META_MODIFIER_MASK;
        metaState = MetaStateImpl.filterModifiers(metaState, META_SHIFT_ON, META_SHIFT_LEFT_ON, META_SHIFT_RIGHT_ON);
        metaState = MetaStateImpl.filterModifiers(metaState, META_ALT_ON, META_ALT_LEFT_ON, META_ALT_RIGHT_ON);
        // True only when shift is the sole modifier left; any alt or sym bit makes the state
        // unequal.
        return metaState == META_SHIFT_ON;
    }

    @Override
    public boolean hasNoModifiers(int metaState) {
        // Sided bits survive the mask, so any shift, alt or sym bit, plain or sided, makes this
        // false.
        return (normalizeMetaState(metaState) & META_MODIFIER_MASK) == 0;
    }

}
