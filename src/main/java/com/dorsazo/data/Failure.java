/*
 * Wraps one nullable text message as a Parcelable that travels as UTF-8 bytes. The static
 * initializer looks up Parcel's writeBlob and readBlob once, and a null Method means that path is
 * skipped. writeToParcel tries writeBlob and falls back to writeByteArray, and the Parcel
 * constructor mirrors this with readBlob and createByteArray. A parcel written by one path has to
 * be read by the matching one, so both ends depend on the same lookup result.
 */
package com.dorsazo.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Method;
import java.nio.charset.Charset;

public class Failure implements Parcelable {
    /**
     * One shared charset, so encoding and decoding always agree on UTF-8.
     */
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    private static final Method readBlobMethod;
    private static final Method writeBlobMethod;
    // Parcel's blob methods are hidden, so look them up reflectively
    static {
        Method rb = null;
        try { rb = Parcel.class.getMethod("readBlob"); } catch (Throwable ignored) {}
        readBlobMethod = rb;
        Method wb = null;
        try { wb = Parcel.class.getMethod("writeBlob", byte[].class); } catch (Throwable ignored) {}
        writeBlobMethod = wb;
    }

    public Failure(String text) {
        this.text = text;
    }

    public String text;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null text becomes a null array, which lets null survive the round trip.
        byte[] binText = (text == null ? null : text.getBytes(UTF8_CHARSET));
        boolean onWriteBlob = false;
        if (writeBlobMethod != null) {
            // If invoke throws, onWriteBlob stays false and the plain byte-array write runs
            // instead.
            try { writeBlobMethod.invoke(dest, binText); onWriteBlob = true; } catch (Throwable ignored) {}
        }
        if (!onWriteBlob) {
            dest.writeByteArray(binText);
        }
    }

    protected Failure(Parcel in) {
        byte[] binText = null;
        boolean onReadBlob = false;
        if (readBlobMethod != null) {
            try { binText = (byte[]) readBlobMethod.invoke(in); onReadBlob = true; } catch (Throwable ignored) {}
        }
        // The plain byte-array read is also used when readBlob is missing or throws.
        if (!onReadBlob) binText = in.createByteArray();
        // A null array read back restores a null text rather than an empty string.
        if (binText != null) {
            text = new String(binText, UTF8_CHARSET);
        } else {
            text = null;
        }
    }

    public static final Creator<Failure> CREATOR = new Creator<Failure>() {
        @Override
        public Failure createFromParcel(Parcel in) {
            return new Failure(in);
        }

        @Override
        public Failure[] newArray(int size) {
            return new Failure[size];
        }
    };
}
