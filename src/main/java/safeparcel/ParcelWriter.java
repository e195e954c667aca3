/*
 * Encodes fields in the layout ParcelReader expects, writing sequentially and seeking back only to
 * patch a length. Fixed-size values use the one-int short header. Variable values open a long-form
 * field with beginField, write their bytes, and close it with finishField, which fills in the byte
 * count. An object is wrapped the same way: beginObjectHeader goes before its fields, and a finish
 * or end alias, given the returned start, goes after them.
 */
package safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Map;

/**
 * Writes an object as tagged fields: an object header with the object's size, then for each field
 * a header int holding the field id (low 16 bits) and its size (high 16 bits, or 0xFFFF followed by
 * an int with the size), then the field's bytes. ParcelReader reads it back and skips unknown ids.
 * A null value writes no field, so the reader keeps its default.
 */
public final class ParcelWriter {
    /** Field id of the object header. */
    static final int OBJECT_HEADER = 0x4F45;

    private ParcelWriter() {
    }

    /**
     * Short form: the size is shifted into the high half and the id ORed unmasked into the low
     * half, so id 3 with size 4 gives 0x00040003. The id must fit in 16 bits, and only sizes 4 and
     * 8 are passed here.
     */
    private static void writeHeader(Parcel p, int id, int size) {
        p.writeInt((size << 16) | id);
    }

    /** Starts a field whose size is patched by {@link #finishField}; returns where its bytes start. */
    private static int beginField(Parcel p, int id) {
        // Writes the long form with a zero placeholder size; at position 100 the header goes at
        // 100 and the size at 104, and 108 is returned.
        p.writeInt(0xFFFF0000 | id);
        p.writeInt(0);
        return p.dataPosition();
    }

    /**
     * start must be what beginField returned, and start - 4 is the placeholder. With start 108 and
     * end 140 it writes 32 there and returns to 140. Nested fields each keep their own start, so
     * inner fields must be finished before the outer one.
     */
    private static void finishField(Parcel p, int start) {
        int end = p.dataPosition();
        p.setDataPosition(start - 4);
        p.writeInt(end - start);
        p.setDataPosition(end);
    }

    public static int beginObjectHeader(Parcel p) {
        return beginField(p, OBJECT_HEADER);
    }

    public static void finishObjectHeader(Parcel p, int start) {
        finishField(p, start);
    }

    public static int beginObject(Parcel p) {
        return beginObjectHeader(p);
    }

    public static int beginHeader(Parcel p) {
        return beginObjectHeader(p);
    }

    public static void finishObject(Parcel p, int start) {
        finishField(p, start);
    }

    public static void endObject(Parcel p, int start) {
        finishField(p, start);
    }

    public static void endHeader(Parcel p, int start) {
        finishField(p, start);
    }

    public static void writeInt(Parcel p, int id, int value) {
        // Sizes 4 and 8 here match the exact sizes that ParcelReader's fixed reads demand.
        writeHeader(p, id, 4);
        p.writeInt(value);
    }

    public static void writeLong(Parcel p, int id, long value) {
        writeHeader(p, id, 8);
        p.writeLong(value);
    }

    public static void writeBoolean(Parcel p, int id, boolean value) {
        writeHeader(p, id, 4);
        p.writeInt(value ? 1 : 0);
    }

    public static void writeDouble(Parcel p, int id, double value) {
        writeHeader(p, id, 8);
        p.writeDouble(value);
    }

    public static void writeString(Parcel p, int id, String value) {
        // A null writes no field at all, so the reader never sees this id. An empty string still
        // writes its length, so it reads back as empty, not null.
        if (value == null) {
            return;
        }
        int start = beginField(p, id);
        p.writeString(value);
        finishField(p, start);
    }

    public static void writeByteArray(Parcel p, int id, byte[] value) {
        if (value == null) {
            return;
        }
        int start = beginField(p, id);
        p.writeByteArray(value);
        finishField(p, start);
    }

    public static void writeStringList(Parcel p, int id, List<String> value) {
        if (value == null) {
            return;
        }
        int start = beginField(p, id);
        p.writeStringList(value);
        finishField(p, start);
    }

    public static void writeStringArray(Parcel p, int id, String[] value) {
        if (value == null) {
            return;
        }
        int start = beginField(p, id);
        p.writeStringArray(value);
        finishField(p, start);
    }

    public static void writeStringMap(Parcel p, int id, Map<String, String> value) {
        if (value == null) {
            return;
        }
        int start = beginField(p, id);
        // Writes the count first, then key and value strings in the map's iteration order, as
        // readStringMap reads them.
        p.writeInt(value.size());
        for (Map.Entry<String, String> entry : value.entrySet()) {
            p.writeString(entry.getKey());
            p.writeString(entry.getValue());
        }
        finishField(p, start);
    }

    /** Values are written as in {@link #writeParcelable(Parcel, Parcelable, int)}. */
    public static void writeMap(Parcel p, int id, Map<String, ? extends Parcelable> value, int flags) {
        if (value == null) {
            return;
        }
        int start = beginField(p, id);
        p.writeInt(value.size());
        for (Map.Entry<String, ? extends Parcelable> entry : value.entrySet()) {
            p.writeString(entry.getKey());
            writeParcelable(p, entry.getValue(), flags);
        }
        finishField(p, start);
    }

    public static void writeParcelable(Parcel p, int id, Parcelable value, int flags) {
        // Unlike the three-argument overload, this writes no presence int inside the field.
        if (value == null) {
            return;
        }
        int start = beginField(p, id);
        value.writeToParcel(p, flags);
        finishField(p, start);
    }

    /** A presence int (0 for null, else 1) and then the value, as AIDL writes an argument. */
    public static void writeParcelable(Parcel p, Parcelable value, int flags) {
        if (value == null) {
            // This form is used inside list and map fields, where a null item must still take a
            // slot.
            p.writeInt(0);
            return;
        }
        p.writeInt(1);
        value.writeToParcel(p, flags);
    }

    /** The count, then each item as in {@link #writeParcelable(Parcel, Parcelable, int)}. */
    public static <T extends Parcelable> void writeTypedList(Parcel p, int id, List<T> value, int flags) {
        if (value == null) {
            return;
        }
        int start = beginField(p, id);
        p.writeInt(value.size());
        for (T item : value) {
            writeParcelable(p, item, flags);
        }
        finishField(p, start);
    }

    /** With writeNull, a null list is written as an empty field, which reads back as null. */
    public static <T extends Parcelable> void writeTypedList(Parcel p, int id, List<T> value, boolean writeNull) {
        if (value == null && writeNull) {
            // Opens and closes a field at once, giving size 0, which ParcelReader reads as null.
            // In every other case, including a null list without writeNull, the flags-0 overload
            // writes the list or nothing.
            finishField(p, beginField(p, id));
            return;
        }
        writeTypedList(p, id, value, 0);
    }
}
