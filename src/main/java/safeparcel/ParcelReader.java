/*
 * Decodes the tagged-field layout that ParcelWriter produces, always moving the parcel position
 * forward from a header to the end of its field. A caller first gets the object's end from
 * validateObjectHeader or one of its aliases. It then loops: it reads a header, picks the read
 * method by the id from getFieldId, and passes that same header on so the method can take the size
 * from it. Fixed-size reads demand the exact size, and variable-size reads jump to the recorded
 * field end afterwards. A mismatch in header or size throws the unchecked ParseException.
 */
package safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads what ParcelWriter wrote: validateObjectHeader gives the end of the object, then each
 * readHeader gives a field header whose id says which read to call; skipUnknownField passes over a
 * field this reader does not know.
 */
public final class ParcelReader {

    private ParcelReader() {
    }

    /** The data of a parcel does not hold the object that its headers announce. */
    public static class ParseException extends RuntimeException {
        /**
         * Appends the current position and the total data size, so a failure shows how far parsing
         * got.
         */
        public ParseException(String message, Parcel p) {
            super(message + " Parcel: pos=" + p.dataPosition() + " size=" + p.dataSize());
        }

        public ParseException(int end, Parcel p) {
            this("Overread allowed size end=" + end, p);
        }
    }

    public static int readHeader(Parcel p) {
        return p.readInt();
    }

    public static int readFieldHeader(Parcel p) {
        return p.readInt();
    }

    /**
     * Takes the low 16 bits, so header 0x00040003 has id 3.
     */
    public static int getFieldId(int header) {
        return header & 0xFFFF;
    }

    public static int fieldId(int header) {
        return getFieldId(header);
    }

    public static int fieldIdOf(int header) {
        return getFieldId(header);
    }

    public static int readSize(Parcel p, int header) {
        // When the high 16 bits are all set, the size follows as a separate int. Otherwise those
        // bits are the size, so 0x00080002 gives 8, and the unsigned shift keeps it non-negative.
        // Either way the position ends right after the size.
        if ((header & 0xFFFF0000) != 0xFFFF0000) {
            return header >>> 16;
        }
        return p.readInt();
    }

    /** Reads the object header and returns the position where the object ends. */
    public static int validateObjectHeader(Parcel p) {
        // Header and size are read before the id is checked, so on failure the position is already
        // past them.
        int header = readHeader(p);
        int size = readSize(p, header);
        int start = p.dataPosition();
        if (getFieldId(header) != ParcelWriter.OBJECT_HEADER) {
            throw new ParseException("Expected object header. Got 0x" + Integer.toHexString(header), p);
        }
        // Example: start 8 and size 20 give end 28, which is rejected if dataSize is 24. The end <
        // start test catches a negative size or int wraparound.
        int end = start + size;
        if (end < start || end > p.dataSize()) {
            throw new ParseException("Size read is invalid start=" + start + " end=" + end, p);
        }
        return end;
    }

    public static int readObjectHeader(Parcel p) {
        return validateObjectHeader(p);
    }

    public static int readHeaderEnd(Parcel p) {
        return validateObjectHeader(p);
    }

    /**
     * Must get the header just read; it consumes the long-form size word if there is one, then
     * moves past the field's bytes.
     */
    public static void skipUnknownField(Parcel p, int header) {
        int size = readSize(p, header);
        p.setDataPosition(p.dataPosition() + size);
    }

    public static void skipField(Parcel p, int header) {
        skipUnknownField(p, header);
    }

    /**
     * Fixed-size reads require exactly this size, so readInt on a field declared with size 8
     * throws instead of misreading.
     */
    private static void checkSize(Parcel p, int header, int required) {
        int size = readSize(p, header);
        if (size != required) {
            throw new ParseException("Expected size " + required + " got " + size + " (0x"
                    + Integer.toHexString(size) + ")", p);
        }
    }

    public static int readInt(Parcel p, int header) {
        checkSize(p, header, 4);
        return p.readInt();
    }

    public static long readLong(Parcel p, int header) {
        checkSize(p, header, 8);
        return p.readLong();
    }

    public static boolean readBoolean(Parcel p, int header) {
        checkSize(p, header, 4);
        // Any nonzero int reads as true.
        return p.readInt() != 0;
    }

    public static double readDouble(Parcel p, int header) {
        checkSize(p, header, 8);
        return p.readDouble();
    }

    /** Returns where a variable-size field ends; an empty field ends where it starts. */
    private static int fieldEnd(Parcel p, int header) {
        // Reading the size also consumes a long-form size word, so the current position is where
        // the field's bytes start.
        int size = readSize(p, header);
        return p.dataPosition() + size;
    }

    public static String createString(Parcel p, int header) {
        int end = fieldEnd(p, header);
        // A zero-size field means null. Otherwise, seeking to end afterwards puts the position on
        // the next header even if the value used fewer bytes than the field holds.
        if (end == p.dataPosition()) {
            return null;
        }
        String value = p.readString();
        p.setDataPosition(end);
        return value;
    }

    public static String readString(Parcel p, int header) {
        return createString(p, header);
    }

    public static String readNullableString(Parcel p, int header) {
        return createString(p, header);
    }

    public static byte[] readByteArray(Parcel p, int header) {
        int end = fieldEnd(p, header);
        if (end == p.dataPosition()) {
            return null;
        }
        byte[] value = p.createByteArray();
        p.setDataPosition(end);
        return value;
    }

    public static ArrayList<String> createStringList(Parcel p, int header) {
        int end = fieldEnd(p, header);
        if (end == p.dataPosition()) {
            return null;
        }
        ArrayList<String> value = p.createStringArrayList();
        p.setDataPosition(end);
        return value;
    }

    public static String[] readStringArray(Parcel p, int header) {
        int end = fieldEnd(p, header);
        if (end == p.dataPosition()) {
            return null;
        }
        String[] value = p.createStringArray();
        p.setDataPosition(end);
        return value;
    }

    public static HashMap<String, String> readStringMap(Parcel p, int header) {
        int end = fieldEnd(p, header);
        if (end == p.dataPosition()) {
            return null;
        }
        HashMap<String, String> value = new HashMap<>();
        // A count of zero or less gives an empty map; a duplicate key keeps its last value.
        for (int i = p.readInt(); i > 0; i--) {
            value.put(p.readString(), p.readString());
        }
        p.setDataPosition(end);
        return value;
    }

    private static <T> T readPresent(Parcel p, Parcelable.Creator<T> creator) {
        // Mirrors ParcelWriter's presence int: 0 is null, and anything else means a value follows.
        return p.readInt() == 0 ? null : creator.createFromParcel(p);
    }

    /** The values' type comes from the caller, so a raw creator such as ParceledListSlice's fits. */
    @SuppressWarnings("unchecked")
    public static <T> HashMap<String, T> readMap(Parcel p, int header, Parcelable.Creator<?> creator) {
        int end = fieldEnd(p, header);
        if (end == p.dataPosition()) {
            return null;
        }
        HashMap<String, T> value = new HashMap<>();
        for (int i = p.readInt(); i > 0; i--) {
            // The cast is unchecked, so a creator of another type fails only later, where the
            // caller uses a value.
            value.put(p.readString(), (T) readPresent(p, creator));
        }
        p.setDataPosition(end);
        return value;
    }

    public static <T> T createParcelable(Parcel p, int header, Parcelable.Creator<T> creator) {
        int end = fieldEnd(p, header);
        if (end == p.dataPosition()) {
            return null;
        }
        // There is no presence int inside the field; the field's bytes are the object itself.
        T value = creator.createFromParcel(p);
        p.setDataPosition(end);
        return value;
    }

    public static <T> T readParcelable(Parcel p, int header, Parcelable.Creator<T> creator) {
        return createParcelable(p, header, creator);
    }

    public static <T> ArrayList<T> createTypedList(Parcel p, int header, Parcelable.Creator<T> creator) {
        int end = fieldEnd(p, header);
        if (end == p.dataPosition()) {
            return null;
        }
        ArrayList<T> value = new ArrayList<>();
        for (int i = p.readInt(); i > 0; i--) {
            // Items may be null, each preceded by its own presence int.
            value.add(readPresent(p, creator));
        }
        p.setDataPosition(end);
        return value;
    }
}
