/*
 * Mutable 50-char array with a separate fill count starting at zero.
 */
package unnamed;

final class SmallCharBuffer {
    public char[] buffer;
    public int length;

    public SmallCharBuffer() {
        this.length = 0;
        this.buffer = new char[50];
    }
}
