/*
 * Holds a menu as an id plus a JSON array, keeping the array's text in record as the value that is
 * compared, hashed and parceled. Instances are built from a parsed array, from raw text, or from a
 * Parcel that uses field-numbered headers, where id is field 1 and record is field 2.
 */
package com.dorsazo.callnum.pelvatix.menu;

import parcel.Codec;
import safeparcel.ParcelReader;
import safeparcel.ParcelWriter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class MenuRecord implements Codec {

    public final String id;

    /**
     * Fixed at construction, so later edits to the mutable json field do not change record,
     * equals, hashCode or what gets parceled.
     */
    public final String record;

    public JSONArray json;



    public MenuRecord(String id, JSONArray json){
        this.id = id;
        this.json = json;
        this.record = json.toString();
    }

    public MenuRecord(String id, String oneJson) {
        this.id = id;
        this.record = oneJson;
        try {
            // Bad text is only logged here, leaving json null while record keeps the raw text.
            json = new JSONArray(oneJson);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    protected MenuRecord(Parcel in) {
        // The header gives the end position of this object's data; the loop reads fields up to
        // that position, takes id and record by field number, skips unknown ones, and leaves
        // either one empty if it is absent.
        int size = ParcelReader.readObjectHeader(in);
        String _id = "";
        String _record = "";
        while (in.dataPosition() < size) {
            int curId = ParcelReader.readFieldHeader(in);
            switch (ParcelReader.fieldIdOf(curId)) {
                case 1:
                    _id = ParcelReader.readString(in, curId);
                    break;

                case 2:
                    _record = ParcelReader.readString(in, curId);
                    break;

                default:
                    ParcelReader.skipField(in, curId);
                    break;
            }
        }
        // Ending past the expected position means a field overran the object, so parsing fails
        // instead of continuing with shifted data.
        if (in.dataPosition() != size) {
            throw new ParcelReader.ParseException(size, in);
        }
        this.id = _id;
        this.record = _record;
        try {
            // Unlike the String constructor, unparseable text here makes the whole unparcel fail.
            json = new JSONArray(this.record);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MenuRecord that = (MenuRecord) o;
        return id.equals(that.id) && record.equals(that.record);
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
    public void writeToParcel(Parcel dest, int flags) {
        int start = ParcelWriter.beginObject(dest);
        ParcelWriter.writeString(dest, 1, id);
        ParcelWriter.writeString(dest, 2, record);
        ParcelWriter.endObject(dest, start);
    }

    public static final Parcelable.Creator<MenuRecord> CREATOR = new Parcelable.Creator<MenuRecord>() {
        @Override
        public MenuRecord createFromParcel(Parcel in) {
            return new MenuRecord(in);
        }

        @Override
        public MenuRecord[] newArray(int size) {
            return new MenuRecord[size];
        }
    };
}
