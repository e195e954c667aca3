/*
 * A parcelable caller value made of a name, a style string and a version, stored in the
 * tagged-field parcel format. writeToParcel writes fields 1 to 3 inside a header. The Parcel
 * constructor reads tagged fields in any order up to the header end, and CREATOR rebuilds
 * instances through it. equals compares all three fields, while hashCode uses only the name.
 */
package com.dorsazo.data;

import safeparcel.ParcelReader;
import safeparcel.ParcelWriter;
import parcel.Codec;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.Objects;

@Keep
public class Caller implements Codec {
    /**
     * Named style strings; nothing in this class checks style against them.
     */
    public static final String FREE_TOTAL = "freetotal";
    public static final String STYLE_BIG_SMALL = "bigsmall";
    public static final String STYLE_DISHES_SORT = "dishesSort";
    public static final String STYLE_SOLD_OUT_MENU = "menuSoldOut";
    public static final String STYLE_READY_WAIT = "waitready";
    public static final String STYLE_DISTURB = "disturb";

    // caller entity's name
    public String name;

    public final String style;

    public final int version;

    public Caller(String name, String style, int version) {
        this.name = name;
        this.style = style;
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Caller caller = (Caller) o;
        return version == caller.version &&
            Objects.equals(name, caller.name) && Objects.equals(style, caller.style);
    }

    @Override
    public int hashCode() {
        // Only the name is hashed; objects that are equal always share a name, so this stays
        // consistent with equals.
        return name.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // beginHeader returns the header position, and endHeader uses it to record the length of
        // the fields written in between.
        int i = ParcelWriter.beginHeader(dest);
        ParcelWriter.writeString(dest, 1, name);
        ParcelWriter.writeString(dest, 2, style);
        ParcelWriter.writeInt(dest, 3, version);
        ParcelWriter.endHeader(dest, i);
    }

    /**
     * A missing field keeps its default, so a parcel holding only field 1 "A" gives Caller("A",
     * "", 0). Unknown field ids are skipped. If reading does not end exactly at the header end, a
     * ParseException is thrown.
     */
    protected Caller(Parcel in) {
        int i = ParcelReader.readHeaderEnd(in);
        String t_name = "";
        String t_style = "";
        int t_version = 0;
        while (in.dataPosition() < i) {
            int header = ParcelReader.readFieldHeader(in);
            switch (ParcelReader.getFieldId(header)) {
                case 1: {
                    t_name = ParcelReader.readString(in, header);
                    break;
                }
                case 2: {
                    t_style = ParcelReader.readString(in, header);
                    break;
                }
                case 3: {
                    t_version = ParcelReader.readInt(in, header);
                    break;
                }
                default: {
                    ParcelReader.skipField(in, header);
                    break;
                }
            }
        }
        if (in.dataPosition() != i) {
            throw new ParcelReader.ParseException(i, in);
        }
        name = t_name;
        style = t_style;
        version = t_version;
    }

    public static final Parcelable.Creator<Caller> CREATOR = new Parcelable.Creator() {
        public Caller createFromParcel(Parcel in) {
            return new Caller(in);
        }

        public Caller[] newArray(int size) {
            return new Caller[size];
        }
    };
}
