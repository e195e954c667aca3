/*
 * Carries a process id, a token and up to three file descriptors through a Parcel in a
 * tagged-field format. writeToParcel writes the five fields, numbered 1 to 5, between beginObject
 * and endObject. The Parcel constructor reads the object header to find where the data ends, then
 * reads fields by id until it reaches that position. CREATOR lets Parcel readers build instances
 * through that constructor.
 */
package app.ipc;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import safeparcel.ParcelReader;
import safeparcel.ParcelWriter;
import parcel.Codec;

public final class ProcessInfo implements Codec {
    public static final Parcelable.Creator<ProcessInfo> CREATOR = new Parcelable.Creator() {
        public ProcessInfo createFromParcel(Parcel parcel) {
            return new ProcessInfo(parcel);
        }

        public ProcessInfo[] newArray(int i) {
            return new ProcessInfo[i];
        }
    };
    public final ParcelFileDescriptor primaryFd;
    public final ParcelFileDescriptor secondaryFd;
    public final ParcelFileDescriptor tertiaryFd;
    public final int pid;
    public final int token;

    protected ProcessInfo(Parcel in) {
        ParcelFileDescriptor _primaryFd = null, _secondaryFd = null, _tertiaryFd = null;
        // Fields missing from the parcel keep these defaults: null for the descriptors and -1 for
        // pid and token.
        int _pid = -1, _token = -1;
        // Returns the position where this object's data ends, which bounds the field loop below.
        int end = ParcelReader.readObjectHeader(in);

        while (in.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(in);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    _primaryFd = ParcelReader.readParcelable(in, header, ParcelFileDescriptor.CREATOR);
                    break;
                case 2:
                    _secondaryFd = ParcelReader.readParcelable(in, header, ParcelFileDescriptor.CREATOR);
                    break;
                case 3:
                    _tertiaryFd = ParcelReader.readParcelable(in, header, ParcelFileDescriptor.CREATOR);
                    break;
                case 4:
                    _pid = ParcelReader.readInt(in, header);
                    break;
                case 5:
                    _token = ParcelReader.readInt(in, header);
                    break;
                default:
                    // unknown field ids are skipped
                    ParcelReader.skipField(in, header);
                    break;
            }
        }

        // If the last field ran past the end position, parsing fails here instead of leaving the
        // parcel misaligned for whatever is read next.
        if (in.dataPosition() != end) {
            throw new ParcelReader.ParseException(end, in);
        } else {
            this.primaryFd = _primaryFd;
            this.secondaryFd = _secondaryFd;
            this.tertiaryFd = _tertiaryFd;
            this.pid = _pid;
            this.token = _token;
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Only pid and token are printed; the descriptors are left out.
     */
    public String toString() {
        StringBuilder _t = new StringBuilder();
        _t.append("ProcessInfo{");
        _t.append("pid=").append(this.pid);
        _t.append(", token=").append(this.token);
        _t.append("}");
        return _t.toString();
    }

    /**
     * The field ids here must match the case labels in the Parcel constructor; for example, pid is
     * written as field 4 and read back by case 4.
     */
    public void writeToParcel(Parcel out, int flags) {
        int begin = ParcelWriter.beginObject(out);
        ParcelWriter.writeParcelable(out, 1, primaryFd, flags);
        ParcelWriter.writeParcelable(out, 2, secondaryFd, flags);
        ParcelWriter.writeParcelable(out, 3, tertiaryFd, flags);
        ParcelWriter.writeInt(out, 4, pid);
        ParcelWriter.writeInt(out, 5, token);
        ParcelWriter.endObject(out, begin);
    }
}
