// Stand-in for the barcode library's options type (outside code); its one use is an unread field.
package unnamed;

public final class Options {
}
