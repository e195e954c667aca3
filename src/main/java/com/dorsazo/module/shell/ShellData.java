/*
 * Wraps an open file descriptor together with a name and size, so file contents can be handed
 * across processes as a Parcelable. The File constructor opens the file read-only and records its
 * absolute path and current length. The Parcel constructor rebuilds the same three fields from
 * tags 1 to 3. The object owns the descriptor: close releases it, and finalize also closes it
 * quietly when the object is collected.
 */
package com.dorsazo.module.shell;

import androidx.annotation.Keep;
import safeparcel.ParcelReader;
import safeparcel.ParcelWriter;
import parcel.Codec;
import app.util.IoUtils;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

@Keep
public class ShellData implements Codec, Closeable {
    public final ParcelFileDescriptor pfd;
    public final String name;
    public final long size;

    public ShellData(File file) throws FileNotFoundException {
        // The size is taken once here, so later growth or truncation of the file is not reflected
        // in it.
        this(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY/*0x10000000*/), file.getAbsolutePath(), file.length());
    }

    public ShellData(ParcelFileDescriptor pfd, String name, long size) {
        this.pfd = pfd;
        this.name = name;
        this.size = size;
    }

    @Override
    public void close() throws IOException {
        // Any IOException from closing the descriptor propagates, and the pfd field still refers
        // to the closed descriptor afterwards.
        pfd.close();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        IoUtils.closeQuietly(pfd);
    }

    @Override
    public String toString() {
        return "ShellData{" + "pfd=" + pfd + ", name='" + name + '\'' + ", size=" + size + '}';
    }

    ///// parcel begin
    protected ShellData(Parcel source) {
        // Missing fields decode as a null descriptor, an empty name and size 0, so a reader must
        // handle pfd being null.
        ParcelFileDescriptor pfd_value = null;
        String name_value = "";
        long size_value = 0;

        int flags = ParcelReader.validateObjectHeader(source);
        int pos = source.dataPosition();
        while(pos < flags) {
            int flag = ParcelReader.readFieldHeader(source);
            switch(ParcelReader.getFieldId(flag)) {
            case 1: pfd_value = ParcelReader.readParcelable(source, flag, ParcelFileDescriptor.CREATOR); break;
            case 2: name_value = ParcelReader.readString(source, flag); break;
            case 3: size_value = ParcelReader.readLong(source, flag); break;
            default:
                // Unknown tags are skipped, so parcels with extra fields still decode.
                ParcelReader.skipUnknownField(source, flag);
                break;
            }
            // Stops at the object's end offset from validateObjectHeader. Overshooting it fails below.
            pos = source.dataPosition();
        }
        if(pos != flags) {
            throw new ParcelReader.ParseException(flags, source);
        }

        this.pfd = pfd_value;
        this.name = name_value;
        this.size = size_value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int pos = ParcelWriter.beginObjectHeader(dest);
        // The caller's write flags are forwarded along with the descriptor.
        ParcelWriter.writeParcelable(dest, 1, pfd, flags);
        ParcelWriter.writeString(dest, 2, name);
        ParcelWriter.writeLong(dest, 3, size);
        ParcelWriter.finishObjectHeader(dest, pos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ShellData> CREATOR = new Parcelable.Creator<ShellData>() {
        @Override
        public ShellData createFromParcel(Parcel in) {
            return new ShellData(in);
        }

        @Override
        public ShellData[] newArray(int size) {
            return new ShellData[size];
        }
    };
    ///// parcel end

}
