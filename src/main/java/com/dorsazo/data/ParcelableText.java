/*
 * Writes one string inside a header-delimited block and reads it back, so field ids the reader
 * does not know are skipped instead of breaking the read.
 */
package com.dorsazo.data;

import safeparcel.ParcelReader;
import safeparcel.ParcelWriter;
import parcel.Codec;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A text sent over binder in the tagged-field form of Caller (field 1 = text).
 */
public class ParcelableText implements Codec {
    public final String text;

    public ParcelableText(String text) {
        this.text = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // beginHeader's return value is handed back to endHeader, which closes the block the field
        // was written into.
        int i = ParcelWriter.beginHeader(dest);
        ParcelWriter.writeString(dest, 1, text);
        ParcelWriter.endHeader(dest, i);
    }

    protected ParcelableText(Parcel in) {
        // Returns where this object's block ends; the loop reads fields until that position.
        int i = ParcelReader.readHeaderEnd(in);
        // A block without field 1 leaves text empty, never null.
        String t_text = "";
        while (in.dataPosition() < i) {
            int header = ParcelReader.readFieldHeader(in);
            if (ParcelReader.getFieldId(header) == 1) {
                t_text = ParcelReader.readString(in, header);
            } else {
                // Fields other than 1 are skipped by their own header, so the position stays
                // aligned with the next field.
                ParcelReader.skipField(in, header);
            }
        }
        // A field that ran past the block end leaves the position beyond it, and the read fails
        // instead of using misaligned data.
        if (in.dataPosition() != i) {
            throw new ParcelReader.ParseException(i, in);
        }
        text = t_text;
    }

    /**
     * The creator lets the Parcelable machinery rebuild instances through the protected
     * constructor and allocate typed arrays.
     */
    public static final Parcelable.Creator<ParcelableText> CREATOR = new Parcelable.Creator<ParcelableText>() {
        public ParcelableText createFromParcel(Parcel in) {
            return new ParcelableText(in);
        }

        public ParcelableText[] newArray(int size) {
            return new ParcelableText[size];
        }
    };
}
