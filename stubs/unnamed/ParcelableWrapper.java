// Stand-in for the support library's parcelable wrapper (outside code): keeps the parcel and class loader it was made from.
package unnamed;

import android.os.Parcel;

public final class ParcelableWrapper {
	final Parcel parcel;
	final ClassLoader classLoader;

	public ParcelableWrapper(Parcel parcel, ClassLoader classLoader) {
		this.parcel = parcel;
		this.classLoader = classLoader;
	}
}
