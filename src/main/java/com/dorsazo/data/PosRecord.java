/*
 * Holds an id together with a record text and the JSONObject parsed from that text. Each
 * constructor keeps record and json describing the same content, either by parsing the text or by
 * serializing the object. Only id and record travel in the Parcel, as safeparcel fields 1 and 2.
 * The reading constructor reparses json and throws a RuntimeException when the text is not a JSON
 * object. equals and hashCode use only id and record.
 */
package com.dorsazo.data;

import safeparcel.ParcelReader;
import safeparcel.ParcelWriter;
import parcel.Codec;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class PosRecord implements Codec {
    public final String id;
    public final String record;
    public final JSONObject json;

    public PosRecord(String id, String record) {
        this.id = id;
        this.record = record;
        try {
            // Invalid text throws a RuntimeException wrapping the JSONException, so no instance
            // exists without a parsed json.
            json = new JSONObject(record);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public PosRecord(String id, JSONObject json) {
        this.id = id;
        this.json = json;
        // record is derived from json here, so it reflects json as it was at construction.
        this.record = json.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PosRecord posRecord = (PosRecord) o;
        // json is left out, so equality rests on the id and the exact record text.
        return id.equals(posRecord.id) && record.equals(posRecord.record);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, record);
    }

    @Override
    public String toString() {
        return "PosRecord{" +
                "id='" + id + '\'' +
                ", record='" + record + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int t = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeString(dest, 1, id);
        ParcelWriter.writeString(dest, 2, record);
        ParcelWriter.finishObjectHeader(dest, t);
    }

    protected PosRecord(Parcel in) {
        int t = ParcelReader.readObjectHeader(in);
        // A missing field 2 leaves record as "". Parsing "" below then throws, so such a parcel
        // cannot be read.
        String __id = "";
        String __record = "";
        while (in.dataPosition() < t) {
            int tag = ParcelReader.readFieldHeader(in);
            switch (ParcelReader.getFieldId(tag)) {
                case 1:
                    __id = ParcelReader.readString(in, tag);
                    break;
                case 2:
                    __record = ParcelReader.readString(in, tag);
                    break;
                default:
                    ParcelReader.skipField(in, tag);
                    break;
            }
        }
        // The field loop must stop exactly at the object's end position.
        if (in.dataPosition() != t) throw new ParcelReader.ParseException(t, in);
        this.id = __id;
        this.record = __record;
        try {
            this.json = new JSONObject(this.record);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static final Parcelable.Creator<PosRecord> CREATOR = new Parcelable.Creator<PosRecord>() {
        @Override
        public PosRecord createFromParcel(Parcel in) {
            return new PosRecord(in);
        }

        @Override
        public PosRecord[] newArray(int size) {
            return new PosRecord[size];
        }
    };
}
