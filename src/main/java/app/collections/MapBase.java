/*
 * Every lookup is a linear scan with CommonUtils.safeEquals, so cost grows with size. Indices run
 * from 0 to size-1 in insertion order and shift down when an earlier entry is removed. The two
 * arrays always keep one length and grow together in ensureCapacity.
 */
package app.collections;

import app.util.CommonUtils;

import java.util.Arrays;

/**
 * Array-backed map base of ArrayMap and the menu wrapper caches: keys and values in two parallel
 * arrays in insertion order, found by equals (null allowed), reached by index as well as by key.
 */
public class MapBase {
    /**
     * Slots from size onward are null, so the arrays hold no stale references.
     */
    private Object[] keys;
    private Object[] values;
    private int size;

    public MapBase() {
        this(0);
    }

    /**
     * A capacity of 0 is allowed and grows on the first put; a negative capacity throws
     * NegativeArraySizeException.
     */
    public MapBase(int capacity) {
        keys = new Object[capacity];
        values = new Object[capacity];
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int indexOfKey(Object key) {
        // Returns the first match, or -1.
        for (int i = 0; i < size; i++) {
            if (CommonUtils.safeEquals(keys[i], key)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfValue(Object value) {
        // Values may repeat, so this gives the lowest index holding the value.
        for (int i = 0; i < size; i++) {
            if (CommonUtils.safeEquals(values[i], value)) {
                return i;
            }
        }
        return -1;
    }

    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    public Object get(Object key) {
        final int index = indexOfKey(key);
        // Returns null both for an absent key and for a key mapped to null; containsKey tells the
        // two apart.
        return index >= 0 ? values[index] : null;
    }

    public Object keyAt(int index) {
        return keys[checkIndex(index)];
    }

    public Object valueAt(int index) {
        return values[checkIndex(index)];
    }

    /** Returns the value it replaced. */
    public Object setValueAt(int index, Object value) {
        // checkIndex rejects any index at or beyond size, even one within capacity.
        final Object old = values[checkIndex(index)];
        values[index] = value;
        return old;
    }

    /** Returns the previous value of key, or null. */
    public Object put(Object key, Object value) {
        final int index = indexOfKey(key);
        // An existing key keeps its position and only its value changes.
        if (index >= 0) {
            return setValueAt(index, value);
        }
        ensureCapacity(size + 1);
        keys[size] = key;
        values[size] = value;
        size++;
        return null;
    }

    public Object remove(Object key) {
        final int index = indexOfKey(key);
        return index >= 0 ? removeAt(index) : null;
    }

    /** Removes the entry at index, shifting the later ones down; returns its value. */
    public Object removeAt(int index) {
        final Object old = values[checkIndex(index)];
        // For size 4 and index 1, two entries move down one slot each.
        System.arraycopy(keys, index + 1, keys, index, size - index - 1);
        System.arraycopy(values, index + 1, values, index, size - index - 1);
        size--;
        // Nulls the freed last slot so the removed key and value can be collected.
        keys[size] = null;
        values[size] = null;
        return old;
    }

    public void clear() {
        // Only the used slots are cleared, and the capacity is kept.
        Arrays.fill(keys, 0, size, null);
        Arrays.fill(values, 0, size, null);
        size = 0;
    }

    public void ensureCapacity(int minimumCapacity) {
        if (keys.length < minimumCapacity) {
            // Growth at least doubles: puts into an empty map grow the capacity 0 to 1, 2, 4, 8.
            final int capacity = Math.max(minimumCapacity, keys.length * 2);
            keys = Arrays.copyOf(keys, capacity);
            values = Arrays.copyOf(values, capacity);
        }
    }

    private int checkIndex(int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return index;
    }
}
