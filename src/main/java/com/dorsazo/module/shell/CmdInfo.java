/*
 * Describes one shell command (its name, a description, help lines and whether it is listed in
 * help) and carries it across processes as a Parcelable. The shorter constructors call the
 * four-argument one with showInHelp set to true. writeToParcel emits a header and then fields
 * tagged 1 to 4. The Parcel constructor reads them back by tag in any order, so both sides must
 * keep the same tag numbers.
 */
package com.dorsazo.module.shell;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import safeparcel.ParcelReader;
import safeparcel.ParcelWriter;
import parcel.Codec;

import java.util.Arrays;

@Keep
public class CmdInfo implements Codec {
    public final String cmd;
    public final String desc;
    public final String[] helps;
    public final boolean showInHelp;

    /**
     * Passes an empty help array rather than null, so objects built this way never need a null
     * check on helps.
     */
    public CmdInfo(String cmd, String desc) {
        this(cmd, desc, true, new String[]{});
    }

    public CmdInfo(String cmd, String desc, String... helps) {
        this(cmd, desc, true, helps);
    }

    public CmdInfo(String cmd, String desc, boolean showInHelp, String... helps) {
        this.cmd = cmd;
        this.desc = desc;
        // The array is stored as passed, not copied, so later changes to the caller's array show
        // through here.
        this.helps = helps;
        this.showInHelp = showInHelp;
    }


    @Override
    public String toString() {
        return "CmdInfo{" +
                "cmd='" + cmd + '\'' +
                ", desc='" + desc + '\'' +
                ", helps=" + Arrays.toString(helps) +
                ", showInHelp=" + showInHelp +
                '}';
    }

    // parcel

    protected CmdInfo(Parcel source) {
        // These defaults hold when a field is absent from the parcel: empty strings, no help
        // lines, and listed in help.
        String cmd_value = "";
        String desc_value = "";
        String[] helps_value = new String[0];
        boolean showInHelp_value = true;

        int flags = ParcelReader.validateObjectHeader(source);
        int pos = source.dataPosition();
        // The value from validateObjectHeader is the end offset of this object. Fields are read until the
        // data position reaches it.
        while(pos < flags) {
            int flag = ParcelReader.readFieldHeader(source);
            switch(ParcelReader.getFieldId(flag)) {
            case 1: cmd_value = ParcelReader.readString(source, flag); break;
            case 2: desc_value = ParcelReader.readString(source, flag); break;
            case 3: {
                helps_value = ParcelReader.readStringArray(source, flag);
                // A null array read from the parcel is replaced, so helps stays non-null after
                // unparceling.
                if(helps_value == null) {
                    helps_value = new String[0];
                }
                break;
            }
            case 4: showInHelp_value = ParcelReader.readBoolean(source, flag); break;
            default:
                // Unknown tags are skipped, letting a parcel that carries extra fields still
                // decode.
                ParcelReader.skipUnknownField(source, flag);
                break;
            }
            pos = source.dataPosition();
        }
        // Ending past the recorded end offset means a field ran over the object's bounds, so
        // decoding fails instead of building a partial object.
        if(pos != flags) {
            throw new ParcelReader.ParseException(flags, source);
        }

        this.cmd = cmd_value;
        this.desc = desc_value;
        this.helps = helps_value;
        this.showInHelp = showInHelp_value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int pos = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeString(dest, 1, cmd);
        ParcelWriter.writeString(dest, 2, desc);
        ParcelWriter.writeStringArray(dest, 3, helps);
        ParcelWriter.writeBoolean(dest, 4, showInHelp);
        ParcelWriter.finishObjectHeader(dest, pos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CmdInfo> CREATOR = new Parcelable.Creator<CmdInfo>() {
        @Override
        public CmdInfo createFromParcel(Parcel in) {
            return new CmdInfo(in);
        }

        @Override
        public CmdInfo[] newArray(int size) {
            return new CmdInfo[size];
        }
    };
}
