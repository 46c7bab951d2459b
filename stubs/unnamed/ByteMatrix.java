// Stand-in for the barcode library's byte matrix (outside code): a plain holder, bytes[row][col].
package unnamed;

/**
 * The fields are public and bytes starts null, whereas the library's constructor allocates the
 * array itself.
 */
public final class ByteMatrix {
	public int width;
	public int height;
	public byte[][] bytes;
}
