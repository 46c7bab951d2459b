/*
 * Builds a debug string through CommonUtils.appendObjectInfo: the class's simple name, '{' and the
 * identity hash in hex. It then adds a fixed " id=0" and the closing brace that appendObjectInfo
 * leaves open, giving text like "ObjectInfo{1b6d3586 id=0}".
 */
package unnamed;

public final class ObjectInfo {

	  /**
	   * Returns a string describing the object, never returns null.
	   *
	   * @return A string describing this object
	   */
	  @Override
	  public final String toString() {
	         StringBuilder buf = new StringBuilder(64);

	         // Append basic object identification info
	         CommonUtils.appendObjectInfo(this, buf);

	         // Append the id
	         buf.append(" id=").append(0);

	         buf.append("}");

	         return(buf.toString());
	  }
}
