package unnamed;

public final class NoOpHelper {
    static {
        new Object();
    }

    public static void noOp() {}

    public static int zero() { return 0; }
}
