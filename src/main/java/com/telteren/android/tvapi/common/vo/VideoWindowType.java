/*
 * Parcelable value that carries a video window rectangle as four ints: left, top, width and
 * height, each 0 by default. writeToParcel and the Parcel constructor must use the same field
 * order, and CREATOR rebuilds instances from a Parcel through that constructor.
 */
package com.telteren.android.tvapi.common.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoWindowType implements Parcelable{

    public int left = 0;
    public int top = 0;
    public int width = 0;
    public int height = 0;

    public VideoWindowType() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order left, top, width, height must match the read order in
        // VideoWindowType(Parcel).
        dest.writeInt(left);
        dest.writeInt(top);
        dest.writeInt(width);
        dest.writeInt(height);
    }
    public VideoWindowType(Parcel source){
        this.left = source.readInt();
        this.top = source.readInt();
        this.width = source.readInt();
        this.height = source.readInt();
    }
    /**
     * Required by the Parcelable contract to unmarshal instances and typed arrays.
     */
    public static final Parcelable.Creator<VideoWindowType> CREATOR = new Parcelable.Creator<VideoWindowType>(){

        @Override
        public VideoWindowType createFromParcel(Parcel source) {
            return new VideoWindowType(source);
        }

        @Override
        public VideoWindowType[] newArray(int size) {
            return new VideoWindowType[size];
        }
    };
}
