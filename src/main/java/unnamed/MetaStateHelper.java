/*
 * Two queries on a key event's meta-state bits, answered either by evaluating the bits directly or
 * by calling KeyEvent.
 */
package unnamed;

/**
 * Helper for accessing meta states.
 */
interface MetaStateHelper {

    boolean hasShift(int metaState);

    boolean hasNoModifiers(int metaState);

}
