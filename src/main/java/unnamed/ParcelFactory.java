/*
 * A single static entry that wraps a parcel and an optional class loader in a new
 * ParcelableWrapper; both creators call it.
 */
package unnamed;

import android.os.Parcel;

public final class ParcelFactory {
	public static Object create(Parcel source, ClassLoader cl)
	{
		return new ParcelableWrapper(source, cl);
	}
}
