/*
 * Carries a text label and three floats across Android Parcel boundaries. writeToParcel writes the
 * text and then the three floats, and the protected Parcel constructor reads them back in that
 * same order. CREATOR is the static factory the framework uses to rebuild instances.
 */
package app.device2;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelPoint implements Parcelable {


    @Override
    public int describeContents() {
        // No file descriptors are among the contents, so no special flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A field added here must be read at the matching position in the Parcel constructor, or
        // every later value shifts.
        parcel.writeString(text);
        parcel.writeFloat(firstValue);
        parcel.writeFloat(secondValue);
        parcel.writeFloat(thirdValue);
    }

    private float firstValue;
    private float secondValue;
    private float thirdValue;
    private String text;

    protected ParcelPoint(Parcel in) {
        // Read back in the order written by writeToParcel
        text = in.readString();
        firstValue = in.readFloat();
        secondValue = in.readFloat();
        thirdValue = in.readFloat();
    }

    public ParcelPoint(String text, float firstValue, float secondValue, float thirdValue) {
        this.text = text;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
    }

    public static final Parcelable.Creator<ParcelPoint> CREATOR = new Parcelable.Creator<ParcelPoint>() {

        @Override
        public ParcelPoint createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which must stay in step with the field order of
            // writeToParcel.
            return new ParcelPoint(in);
        }

        @Override
        public ParcelPoint[] newArray(int size) {
            return new ParcelPoint[size];
        }
    };
}
