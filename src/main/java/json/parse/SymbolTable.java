/*
 * Caches interned strings in a fixed array with one entry per bucket, chosen as hash & (capacity -
 * 1). On a collision, the existing entry either stays and a fresh copy is returned, or, with store
 * true, the copy replaces it. The constructor preloads "$ref" and fastjson's default type key.
 */
package json.parse;

import com.alibaba.fastjson.JSON;

public class SymbolTable {
	
    private final int mask;
    private final String[] buckets;
	
    private static String copyChars(String text, int offset, int length) {
        char[] dst = new char[length];
        text.getChars(offset, length + offset, dst, 0);
        return new String(dst);
    }

    public SymbolTable(int cap) {
        // The mask acts as a modulus only when cap is a power of two. For example, with cap 512
        // the mask is 511, and "$ref", whose hashCode is 1185263, lands in bucket 495.
        this.mask = cap - 1;
        this.buckets = new String[cap];
        intern2("$ref", 0, 4, 1185263);
        intern2(JSON.DEFAULT_TYPE_KEY, 0, JSON.DEFAULT_TYPE_KEY.length(), JSON.DEFAULT_TYPE_KEY.hashCode());
    }
	
    public String intern2(String text, int offset, int length, int hash) {
        return internOrStore(text, offset, length, hash, false);
    }
	
    public String internOrStore(String text, int offset, int length, int hash, boolean store) {
        int bucket = hash & this.mask;
        String interned = this.buckets[bucket];
        if (interned == null) {
            // The whole text is reused when length equals text.length(), which assumes offset 0.
            // Otherwise the range is copied, and the result is interned through String.intern.
            String str = (length != text.length() ? copyChars(text, offset, length) : text).intern();
            this.buckets[bucket] = str;
            return str;
        }
        // A hit needs the same hash, the same length, and the stored string appearing in text at
        // offset. Anything else returns an uninterned copy.
        if (hash != interned.hashCode() || length != interned.length() || !text.startsWith(interned, offset)) {
            String interned2 = copyChars(text, offset, length);
            if (!store) {
                return interned2;
            }
            this.buckets[bucket] = interned2;
            return interned2;
        }
        return interned;
    }
	
    /**
     * Compares char by char instead of using startsWith. This variant never replaces an occupied
     * bucket and returns a new String on any mismatch.
     */
    public String internChars(char[] chars, int offset, int length, int hash) {
        int bucket = hash & this.mask;
        String interned = this.buckets[bucket];
        if (interned == null) {
            String str = new String(chars, offset, length).intern();
            this.buckets[bucket] = str;
            return str;
        } else if (hash == interned.hashCode() && length == interned.length()) {
            int i = 0;
            while (true) {
                if (i >= length) {
                    return interned;
                } else if (chars[offset + i] != interned.charAt(i)) {
                    break;
                } else {
                    i++;
                }
            }
            return new String(chars, offset, length);
        } else {
            return new String(chars, offset, length);
        }
    }

} // SymbolTable
