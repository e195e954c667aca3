/*
 * Carries a module's dex file descriptor, size, name and version between processes as a
 * Parcelable, and names the numeric install states a caller can report. Instances come from the
 * Builder, which requires a file and a positive version, or from a Parcel. The Parcel constructor
 * reads fields in the order writeToParcel writes them: descriptor, size, name, version. close
 * releases the descriptor and ignores errors, so whoever holds an instance owns the open
 * descriptor.
 */
package ashy.earl.magicshell;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.Keep;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

@Keep
public class ModuleInfo implements Parcelable, Closeable {

    /**
     * States run from 1 to 9; stateToString prints any other value as "unknow-" followed by the
     * number, for example "unknow-0".
     */
    public static final int STATE_OK = 1;
    public static final int STATE_OTHER_INSTALLING = 2;
    public static final int STATE_REMOTE_ERROR = 3;
    public static final int STATE_SERVICE_NOT_CONNECTED = 4;
    public static final int STATE_DOWNGRADE = 5;
    public static final int STATE_FILE_READ_ERROR = 6;
    public static final int STATE_CANT_LOAD_MODULE = 7;
    public static final int STATE_CANT_INSTALL_ON_DEBUG_MODE = 8;
    public static final int STATE_SIGNATURE_ERROR = 9;

    public final ParcelFileDescriptor file;
    public final long size;
    public final String name;
    public final int version;

    public static final Creator<ModuleInfo> CREATOR = new Creator<ModuleInfo>() {
        @Override
        public ModuleInfo createFromParcel(Parcel in) {
            return new ModuleInfo(in);
        }

        @Override
        public ModuleInfo[] newArray(int size) {
            return new ModuleInfo[size];
        }
    };

    @Keep
    public static String stateToString(int state) {
        switch (state) {
            case STATE_OK:
                return "ok";
            case STATE_OTHER_INSTALLING:
                return "other-installing";
            case STATE_REMOTE_ERROR:
                return "remote-error";
            case STATE_SERVICE_NOT_CONNECTED:
                return "service-not-connected";
            case STATE_DOWNGRADE:
                return "downgrade";
            case STATE_FILE_READ_ERROR:
                return "file-read-error";
            case STATE_CANT_LOAD_MODULE:
                return "can't-load-module";
            case STATE_CANT_INSTALL_ON_DEBUG_MODE:
                return "can't-install-on-debug-mode";
            case STATE_SIGNATURE_ERROR:
                return "signature-error";
            default:
                return "unknow-" + state;
        }
    }

    @Override
    public void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    @Override
    public String toString() {
        return "ModuleInfo{" +
            "file=" + file +
            ", size=" + size +
            ", name='" + name + '\'' +
            ", version=" + version +
            '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The descriptor is written as a Parcelable, so the receiving process gets its own handle
        // to the same open file.
        dest.writeParcelable(this.file, flags);
        dest.writeLong(this.size);
        dest.writeString(this.name);
        dest.writeInt(this.version);
    }

    @Keep
    private ModuleInfo(Builder builder) {
        file = builder.file;
        name = builder.name;
        size = builder.size;
        version = builder.version;
    }

    protected ModuleInfo(Parcel in) {
        // The class loader of ParcelFileDescriptor is passed so readParcelable can resolve its
        // CREATOR.
        this.file = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
        this.size = in.readLong();
        this.name = in.readString();
        this.version = in.readInt();
    }

    /**
     * builder pattern
     */
    @Keep
    public static final class Builder {

        private ParcelFileDescriptor file;
        private long size;
        private String name;
        private int version;

        @Keep
        public Builder() {

        }

        /**
         * Takes a descriptor that is already open and stores the given name as it is.
         */
        @Deprecated
        @Keep
        public Builder dex(ParcelFileDescriptor file, long size, String name) {
            this.file = file;
            this.size = size;
            this.name = name;
            return this;
        }

        @Keep
        public Builder version(int version) {
            this.version = version;
            return this;
        }

        @Keep
        public Builder dex(File dex, long size, String name) throws FileNotFoundException {
            // Opened read-only; if the file cannot be opened, FileNotFoundException is thrown
            // before any builder field changes.
            this.file = ParcelFileDescriptor.open(dex, ParcelFileDescriptor.MODE_READ_ONLY);
            this.size = size;
            // The name argument is ignored here; the file's path is stored instead.
            this.name = dex.getPath();
            // Grants read permission to all users, not only the owner; a failure is only logged
            // and the builder is still returned.
            if (!dex.setReadable(true, false)) {
                Log.e("zht", "can't set readable!");
            }
            return this;
        }

        @Keep
        public ModuleInfo build() {
            // The file is checked first, so a builder missing both fields reports "dex not set!".
            // The default version 0 counts as unset, as does any negative value.
            if (this.file == null) {
                throw new IllegalArgumentException("dex not set!");
            }
            if (this.version <= 0) {
                throw new IllegalArgumentException("version not set!");
            }
            return new ModuleInfo(this);
        }

    }

}
