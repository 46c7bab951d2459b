/*
 * Mutable 500-char array with a separate fill count starting at zero.
 */
package unnamed;

final class LargeCharBuffer {
    public char[] buffer;
    public int length;

    public LargeCharBuffer() {
        this.length = 0;
        this.buffer = new char[500];
    }
}
