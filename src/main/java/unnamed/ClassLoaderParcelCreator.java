/*
 * Parcelable.ClassLoaderCreator that hands each Parcel to ParcelFactory. It passes the platform's
 * class loader, or null from the one-argument overload. The arrays it allocates are
 * ParcelableWrapper[], matching the objects the factory builds.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ClassLoaderParcelCreator implements
		Parcelable.ClassLoaderCreator {
	private final ParcelFactory factory;

	public ClassLoaderParcelCreator(final ParcelFactory factory) {
		this.factory = factory;
	}

	@Override
	public final Object createFromParcel(final Parcel parcel) {
		return this.factory.create(parcel, null);
	}

	@Override
	public final Object createFromParcel(final Parcel parcel,
			final ClassLoader classLoader) {
		return this.factory.create(parcel, classLoader);
	}

	@Override
	public final Object[] newArray(final int size) {
		return new ParcelableWrapper[size];
	}
}
