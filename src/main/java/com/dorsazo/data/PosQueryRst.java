/*
 * Carries a named, versioned map from string keys to PosRecord lists through a Parcel in the
 * safeparcel tagged-field layout. Field 1 holds the name and field 2 the version. The map goes
 * either as field 3, a map of ParceledListSlice, or as field 4, gzip-compressed JSON. Writing uses
 * field 4 only when compression was requested and the map is non-empty, and falls back to field 3
 * if encoding fails. Reading accepts fields in any order, skips unknown ids, and lets a decoded
 * field 4 replace any field-3 map.
 */
package com.dorsazo.data;

import safeparcel.ParcelReader;
import safeparcel.ParcelWriter;
import parcel.Codec;

import android.content.pm.ParceledListSlice;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public class PosQueryRst implements Codec {
    public final String name;
    public final int version;
    public final HashMap<String, List<PosRecord>> data;
    /**
     * Only writeToParcel reads this flag, and equals and hashCode ignore it. The Parcel
     * constructor resets it to false, so re-parceling an unparceled copy writes field 3.
     */
    private boolean useCompression;

    /**
     * Defaults to the uncompressed field-3 form.
     */
    public PosQueryRst(String name, int version, HashMap<String, List<PosRecord>> data) {
        this(name, version, data, false);
    }

    public PosQueryRst(String name, int version, HashMap<String, List<PosRecord>> data, boolean useCompression) {
        this.name = name;
        this.version = version;
        this.data = data;
        this.useCompression = useCompression;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PosQueryRst that = (PosQueryRst) o;
        // useCompression is excluded, so a compressed and an uncompressed instance with the same
        // content are equal.
        return version == that.version && Objects.equals(name, that.name) && Objects.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version, data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // t marks the object header, which finishObjectHeader completes after all fields are
        // written.
        int t = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeString(dest, 1, name);
        ParcelWriter.writeInt(dest, 2, version);
        // The labeled block lets the compressed path jump past the field-3 write, so exactly one
        // of field 3 or field 4 is emitted.
        DO_COMPRESS:
        {
            // A null or empty map never compresses. A null map then reaches writeMap as null.
            if (useCompression && data != null && !data.isEmpty()) {
                try {
                    JSONObject jsonData = new JSONObject();
                    for (Map.Entry<String, List<PosRecord>> entry : data.entrySet()) {
                        JSONArray jsonArr = new JSONArray();
                        List<PosRecord> recs = entry.getValue();
                        // A null list becomes an empty JSON array, so after decompression that key
                        // maps to an empty list, not null.
                        if (recs != null) {
                            for (PosRecord rec : recs) {
                                JSONObject jo = new JSONObject();
                                // Only id and record are stored. The reader rebuilds json by
                                // parsing record through the PosRecord(String, String)
                                // constructor.
                                jo.put("id", rec.id);
                                jo.put("record", rec.record);
                                jsonArr.put(jo);
                            }
                        }
                        jsonData.put(entry.getKey(), jsonArr);
                    }
                    String body = jsonData.toString();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    GZIPOutputStream gzOut = new GZIPOutputStream(bos);
                    gzOut.write(body.getBytes("UTF-8"));
                    // close writes the gzip trailer. Calling toByteArray before it would yield a
                    // truncated stream.
                    gzOut.close();
                    byte[] binData = bos.toByteArray();
                    ParcelWriter.writeByteArray(dest, 4, binData);
                    break DO_COMPRESS;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // fall back to the uncompressed map
                }
            }
            HashMap<String, ParceledListSlice<PosRecord>> map = null;
            if (data != null) {
                map = new HashMap<>();
                for (Map.Entry<String, List<PosRecord>> entry : data.entrySet()) {
                    map.put(entry.getKey(), new ParceledListSlice<PosRecord>(entry.getValue()));
                }
            }
            ParcelWriter.writeMap(dest, 3, map, 0);
        }
        ParcelWriter.finishObjectHeader(dest, t);
    }

    protected PosQueryRst(Parcel in) {
        useCompression = false;
        // t is the object's end position, and the loop below reads fields until it reaches it.
        int t = ParcelReader.readObjectHeader(in);
        // Defaults apply when a field is absent: name "", version 0, data null.
        String __name = "";
        int __version = 0;
        HashMap<String, List<PosRecord>> __data = null;
        byte[] __gzData = null;
        while (in.dataPosition() < t) {
            int tag = ParcelReader.readFieldHeader(in);
            switch (ParcelReader.getFieldId(tag)) {
                case 1:
                    __name = ParcelReader.readString(in, tag);
                    break;
                case 2:
                    __version = ParcelReader.readInt(in, tag);
                    break;
                case 3:
                    Map<String, ParceledListSlice<PosRecord>> sliceMap =
                            ParcelReader.readMap(in, tag, ParceledListSlice.CREATOR);
                    if (sliceMap != null) {
                        __data = new HashMap<>();
                        for (Map.Entry<String, ParceledListSlice<PosRecord>> entry : sliceMap.entrySet()) {
                            ParceledListSlice<PosRecord> lst = entry.getValue();
                            // A null slice stays a null list under its key.
                            __data.put(entry.getKey(), lst == null ? null : lst.getList());
                        }
                    }
                    break;
                case 4:
                    __gzData = ParcelReader.readByteArray(in, tag);
                    break;
                default:
                    // Unknown field ids are skipped, so a sender with extra fields can still be
                    // read.
                    ParcelReader.skipField(in, tag);
                    break;
            }
        }
        // Reading must end exactly at the header's end position, otherwise the object is rejected
        // as malformed.
        if (in.dataPosition() != t) throw new ParcelReader.ParseException(t, in);
        if (__gzData != null) {
            try {
                ByteArrayInputStream bos = new ByteArrayInputStream(__gzData);
                GZIPInputStream gzipStream = new GZIPInputStream(bos);
                ByteArrayOutputStream uos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int nRead;
                while ((nRead = gzipStream.read(buf)) != -1) {
                    uos.write(buf, 0, nRead);
                }
                String uncompressed = uos.toString("UTF-8");
                JSONObject dataJson = new JSONObject(uncompressed);
                // The field-3 map is discarded here. A failure after this point, while building
                // records, leaves this partly filled map rather than the earlier one.
                __data = new HashMap<>();
                for (Iterator<String> iter = dataJson.keys();iter.hasNext();) {
                    String key = iter.next();
                    JSONArray jsonArr = dataJson.optJSONArray(key);
                    List<PosRecord> pl = new ArrayList<>();
                    if (jsonArr != null) {
                        for (int i = 0; i < jsonArr.length(); ++i) {
                            JSONObject jo = jsonArr.optJSONObject(i);
                            if (jo != null) {
                                // optString yields "" for a missing key. PosRecord then fails to
                                // parse "" as JSON, and the catch below handles that failure.
                                String jid = jo.optString("id");
                                String jrec = jo.optString("record");
                                pl.add(new PosRecord(jid, jrec));
                            }
                        }
                    }
                    __data.put(key, pl);
                }
            } catch (Exception exid) {
                exid.printStackTrace();
                // keep whatever map was read from field 3
            }
        }
        // The final fields are assigned only after every field and the decompression have been
        // processed.
        this.name = __name;
        this.version = __version;
        this.data = __data;
    }

    public static final Parcelable.Creator<PosQueryRst> CREATOR = new Parcelable.Creator<PosQueryRst>() {
        @Override
        public PosQueryRst createFromParcel(Parcel in) {
            return new PosQueryRst(in);
        }

        @Override
        public PosQueryRst[] newArray(int size) {
            return new PosQueryRst[size];
        }
    };
}
