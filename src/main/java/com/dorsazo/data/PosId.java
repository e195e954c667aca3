/*
 * A parcelable pair of a name and a version, written as tagged fields 1 and 2 and read back by
 * CREATOR through the Parcel constructor. equals compares both fields; hashCode uses only the
 * name.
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
public class PosId implements Codec {
    public final String name;
    /**
     * version can be changed after construction and takes no part in hashCode, so changing it
     * changes equality but not the hash.
     */
    public int version;

    public PosId(String name, int version) {
        this.name = name;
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

        PosId posId = (PosId) o;
        return version == posId.version &&
            Objects.equals(name, posId.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The header position from beginHeader lets endHeader record the length of the fields.
        int i = ParcelWriter.beginHeader(dest);
        ParcelWriter.writeString(dest, 1, name);
        ParcelWriter.writeInt(dest, 2, version);
        ParcelWriter.endHeader(dest, i);
    }

    /**
     * Fields may arrive in any order and unknown ids are skipped. A missing name gives "" and a
     * missing version gives 0. A read that stops short of or past the header end throws a
     * ParseException.
     */
    protected PosId(Parcel in) {
        int i = ParcelReader.readHeaderEnd(in);
        String t_name = "";
        int t_version = 0;
        while (in.dataPosition() < i) {
            int header = ParcelReader.readFieldHeader(in);
            switch (ParcelReader.getFieldId(header)) {
                case 1: {
                    t_name = ParcelReader.readString(in, header);
                    break;
                }
                case 2: {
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
        version = t_version;
    }

    public static final Parcelable.Creator<PosId> CREATOR = new Parcelable.Creator() {
        public PosId createFromParcel(Parcel in) {
            return new PosId(in);
        }

        public PosId[] newArray(int size) {
            return new PosId[size];
        }
    };
}
