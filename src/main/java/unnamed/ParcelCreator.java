/*
 * Parcelable.Creator without class-loader support. Every parcel goes to ParcelFactory with a null
 * loader, and arrays are typed ParcelableWrapper[] to match what the factory returns.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelCreator implements Parcelable.Creator {
	private ParcelFactory factory;

	public ParcelCreator(final ParcelFactory factory) {
		this.factory = factory;
	}

	@Override
	public final Object createFromParcel(final Parcel parcel) {
		return this.factory.create(parcel, null);
	}

	@Override
	public final Object[] newArray(final int size) {
		return new ParcelableWrapper[size];
	}
}
