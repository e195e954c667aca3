package parcel;

import android.os.Parcelable;

/**
 * A Parcelable that writes itself in the safe-parcel layout of safeparcel.ParcelWriter and is read
 * back by safeparcel.ParcelReader.
 */
public interface Codec extends Parcelable {
}
