/*
 * Two stateless stubs: noOp does nothing, and zero always returns 0.
 */
package unnamed;

public final class NoOpHelper {
    public static void noOp() {}

    public static int zero() { return 0; }
}
