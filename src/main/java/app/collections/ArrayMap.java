/*
 * A Map built on MapBase's index-addressed key/value storage, adding three live views (entry set,
 * key set, values) that hold no data of their own and read and write the map by index. Each view
 * is created on first request and cached in a field. The views hand out iterators that walk
 * indices from 0 upward and step their counters back after a removal, so the walk continues at the
 * entry now at the removed index. EntryIterator is itself the Map.Entry that next returns, so an
 * entry stays valid only until the iterator moves or removes.
 */
package app.collections;

import app.util.CommonUtils;

import java.lang.reflect.Array;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class ArrayMap extends MapBase implements Map {

    /**
     * Each of the three view fields starts null and is set by the first call to entrySet, keySet
     * or values. Later calls return that same object, which always reflects the current map
     * contents.
     */
    EntrySet entrySetCache;
    
    KeySet keySetCache;
    
    ValuesCollection valuesView;

    /**
     * Set equality as the Set contract defines it: same object, or another Set of equal size that
     * contains every element of this one.
     */
    static boolean setEquals(Set set, Object other) {
        boolean ret = true;
        if (set == other) {
            return true;
        }
        if (other instanceof Set) {
            Set t = (Set)other;
            try {
                ret = set.size() == t.size() && set.containsAll(t);
            } catch (NullPointerException ignored) {
                return false;
            } catch (ClassCastException ignored) {
                return false;
            }
            return ret;
        }
        return false;
    }
    
    public ArrayMap() {
        super();
    }
    
    public ArrayMap(int capacity) {
        super(capacity);
    }
    
    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return super.containsValue(value);
    }

    @Override
    public Set entrySet() {
        EntrySet es = entrySetCache;
        if (es == null) {
            es = new EntrySet();
            entrySetCache = es;
        }
        return es;
    }
    
    @Override
    public Object get(Object key) {
        return super.get(key);
    }

    /**
     * Stops at the first missing key, so an empty collection yields true. KeySet.containsAll
     * relies on this.
     */
    public boolean containsAllKeys(Collection data) {
        Iterator it = data.iterator();
        while (it.hasNext()) {
            if (!containsKey(it.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Set keySet() {
        KeySet set = keySetCache;
        if (set == null) {
            set = new KeySet();
            keySetCache = set;
        }
        return set;
    }

    /**
     * Whether anything changed is judged by comparing sizes, so absent or repeated keys in data
     * are harmless. For example, with entries a, b, c and data {a, a, z}, only a is removed: size
     * goes from 3 to 2 and the result is true.
     */
    public boolean removeAllKeys(Collection data) {
        boolean modified = false;
        int atSetSize = size();
        Iterator it = data.iterator();
        while (it.hasNext()) {
            remove(it.next());
        }
        if (atSetSize != size()) {
            modified = true;
        }
        return modified;
    }

    public boolean retainKeys(Collection data) {
        boolean modified = false;
        int atSetSize = size();
        // Walks from the last index down, so a removal never disturbs the lower indices still to
        // be checked. With keys [a, b, c] and data {b}: index 2 removes c, index 1 keeps b, index
        // 0 removes a, and the result is true.
        for (int index = size() - 1; index >= 0; index--) {
            if (!data.contains(keyAt(index))) {
                removeAt(index);
            }
        }
        if (atSetSize != size()) {
            modified = true;
        }
        return modified;
    }

    @Override
    public void putAll(Map map) {
        // Reserves room once for the case where every incoming key is new. Keys that are already
        // present add no entry, so the final size can be smaller than the sum.
        ensureCapacity(size() + map.size());
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Object remove(Object key) {
        return super.remove(key);
    }

    @Override
    public Collection values() {
        ValuesCollection vs = valuesView;
        if (vs == null) {
            vs = new ValuesCollection();
            valuesView = vs;
        }
        return vs;
    }
    
    /**
     * Only iterator and size are given here. AbstractSet builds contains, remove and the bulk
     * operations on the iterator, and its add throws UnsupportedOperationException.
     */
    final class EntrySet extends AbstractSet {
        @Override
        public Iterator iterator() {
            return new EntryIterator();
        }

        @Override
        public int size() {
            return ArrayMap.this.size();
        }
    }

    /**
     * Write-through key view. Removal and clearing act on the map, while add throws because a key
     * alone cannot make an entry.
     */
    final class KeySet implements Set {

        @Override
        public boolean add(Object key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(Collection keys) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            ArrayMap.this.clear();
        }

        @Override
        public boolean contains(Object key) {
            return ArrayMap.this.containsKey(key);
        }

        @Override
        public boolean containsAll(Collection keys) {
            return ArrayMap.this.containsAllKeys(keys);
        }

        @Override
        public boolean equals(Object obj) {
            return ArrayMap.setEquals(this, obj);
        }

        @Override
        public int hashCode() {
            // Sums the key hashes, with null counting as 0, which is the Set hash rule. This
            // matches the hash of any other Set with the same keys; for example, key hashes 3 and
            // 4 give 7.
            int hashCode = 0;
            for (int i = ArrayMap.this.size() - 1; i >= 0; i--) {
                Object obj = ArrayMap.this.keyAt(i);
                hashCode += obj == null ? 0 : obj.hashCode();
            }
            return hashCode;
        }

        @Override
        public boolean isEmpty() {
            return ArrayMap.this.isEmpty();
        }

        @Override
        public Iterator iterator() {
            return new KeyIterator();
        }

        @Override
        public boolean remove(Object key) {
            // Returns true only when the key was found and its whole entry, value included, was
            // removed.
            int index = ArrayMap.this.indexOfKey(key);
            if (index >= 0) {
                ArrayMap.this.removeAt(index);
                return true;
            }
            return false;
        }

        @Override
        public boolean removeAll(Collection keys) {
            return ArrayMap.this.removeAllKeys(keys);
        }

        @Override
        public boolean retainAll(Collection keys) {
            return ArrayMap.this.retainKeys(keys);
        }

        @Override
        public int size() {
            return ArrayMap.this.size();
        }

        @Override
        public Object[] toArray() {
            Object[] data = new Object[ArrayMap.this.size()];
            for(int i = 0; i < data.length; i++) {
                data[i] = ArrayMap.this.keyAt(i);
            }
            return data;
        }

        @Override
        public Object[] toArray(Object[] copy) {
            // Reuses the given array when it is large enough; otherwise it allocates one of the
            // same runtime component type with exactly size slots. For example, 2 keys into a
            // length-5 array fill slots 0 and 1, set slot 2 to null as an end marker, and leave
            // slots 3 and 4 untouched.
            int size = size();
            if (copy.length < size) {
                Class componentType = copy.getClass().getComponentType();
                copy = (Object[])Array.newInstance(componentType, size);
            }
            
            for (int i = 0; i < size; i++) {
                copy[i] = ArrayMap.this.keyAt(i);
            }
            if (copy.length > size) {
                copy[size] = null;
            }
            return copy;
        }
    }

    /**
     * Write-through value view. Values may repeat, so lookups go through indexOfValue, and add
     * throws because a value alone cannot make an entry.
     */
    final class ValuesCollection implements Collection {
        
        @Override
        public boolean add(Object item) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(Collection items) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            ArrayMap.this.clear();
        }

        @Override
        public boolean contains(Object item) {
            return ArrayMap.this.indexOfValue(item) >= 0;
        }

        @Override
        public boolean containsAll(Collection items) {
            Iterator it = items.iterator();
            while (it.hasNext()) {
                if (!contains(it.next())) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean isEmpty() {
            return ArrayMap.this.isEmpty();
        }

        @Override
        public Iterator iterator() {
            return new ValueIterator();
        }

        @Override
        public boolean remove(Object item) {
            // Removes one entry only, the one at the index that indexOfValue reports, even if
            // other entries hold the same value.
            int index = ArrayMap.this.indexOfValue(item);
            if (index >= 0) {
                ArrayMap.this.removeAt(index);
                return true;
            }
            return false;
        }

        @Override
        public boolean removeAll(Collection items) {
            boolean modified = false;
            // After a removal, i and size both step back, so the entry now at i is checked on the
            // next pass. For example, values [x, y, x] with items {x}: i=0 removes x, giving [y,
            // x] and size 2; i=0 keeps y; i=1 removes x; the result is true.
            for (int i = 0, size = size(); i < size; i++) {
                if (items.contains(ArrayMap.this.valueAt(i))) {
                    ArrayMap.this.removeAt(i);
                    i--;
                    size--;
                    modified = true;
                }
            }
            return modified;
        }

        @Override
        public boolean retainAll(Collection items) {
            boolean modified = false;
            // Uses the same step-back pattern as removeAll with the test inverted. With values [x,
            // y] and items {y}, x is removed at 0, index 0 is visited again, y is kept, and the
            // result is true.
            for (int i = 0, size = size(); i < size; i++) {
                if (!items.contains(ArrayMap.this.valueAt(i))) {
                    ArrayMap.this.removeAt(i);
                    i--;
                    size--;
                    modified = true;
                }
            }
            return modified;
        }

        @Override
        public int size() {
            return ArrayMap.this.size();
        }

        @Override
        public Object[] toArray() {
            Object[] copy = new Object[ArrayMap.this.size()];
            for (int i = 0; i < copy.length; i++) {
                copy[i] = ArrayMap.this.valueAt(i);
            }
            return copy;
        }

        @Override
        public Object[] toArray(Object[] copy) {
            int size = size();
            if (copy.length < size) {
                Class componentType = copy.getClass().getComponentType();
                copy = (Object[])Array.newInstance(componentType, size);
            }
            for (int i = 0; i < size; i++) {
                copy[i] = ArrayMap.this.valueAt(i);
            }
            if (copy.length > size) {
                copy[size] = null;
            }
            return copy;
        }
    }

    /**
     * Entry iterator that is also the entry: next returns this, and getKey, getValue, setValue,
     * equals and hashCode read the map at currentIndex.
     */
    final class EntryIterator implements Iterator, Map.Entry {
        
        /**
         * Taken from size() when the iterator is built and lowered only by this iterator's remove.
         * Entries added to the map afterwards are therefore not visited.
         */
        int lastIndex = size() - 1;
        
        /**
         * Starts at -1 so the first next lands on index 0. An empty map gives lastIndex -1, so
         * hasNext is false at once.
         */
        int currentIndex = -1;
        
        /**
         * True from next until remove. While it is false, every entry method throws
         * IllegalStateException, so the entry cannot be read before the first next or after a
         * removal.
         */
        boolean entryValid;

        @Override
        public Map.Entry next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            currentIndex++;
            entryValid = true;
            // Returns the iterator itself. An entry read after a later next therefore reports the
            // new position, not the one it was handed out for.
            return this;
        }

        @Override
        public boolean hasNext() {
            return currentIndex < lastIndex;
        }
        
        @Override
        public void remove() {
            if (!entryValid) {
                throw new IllegalStateException();
            }
            // Both bounds step back one, so the following next lands on the entry now at the
            // removed index and the end matches the smaller map. For example, with 3 entries,
            // removing at 0 leaves currentIndex at -1 and lastIndex at 1, so two entries remain to
            // visit.
            removeAt(currentIndex);
            currentIndex--;
            lastIndex--;
            entryValid = false;
        }

        @Override
        public boolean equals(Object other) {
            if (!entryValid) {
                throw new IllegalStateException(
                        "This container does not support retaining Map.Entry objects");
            }
            if (!(other instanceof Map.Entry)) {
                return false;
            }
            Map.Entry oe = (Map.Entry)other;
            return CommonUtils.safeEquals(oe.getKey(), keyAt(currentIndex))
                    && CommonUtils.safeEquals(oe.getValue(), valueAt(currentIndex));
        }

        @Override
        public Object getKey() {
            if (!entryValid) {
                throw new IllegalStateException(
                        "This container does not support retaining Map.Entry objects");
            }
            return keyAt(currentIndex);
        }

        @Override
        public Object getValue() {
            if (!entryValid) {
                throw new IllegalStateException(
                        "This container does not support retaining Map.Entry objects");
            }
            return valueAt(currentIndex);
        }

        @Override
        public int hashCode() {
            if (!entryValid) {
                throw new IllegalStateException(
                        "This container does not support retaining Map.Entry objects");
            }
            Object key = keyAt(currentIndex);
            Object value = valueAt(currentIndex);
            // The key hash XOR the value hash, with null counting as 0, which is the Map.Entry
            // rule. For example, hashes 5 and 3 give 6.
            return (key == null ? 0 : key.hashCode()) 
                    ^ (value == null ? 0 : value.hashCode());
        }

        @Override
        public Object setValue(Object value) {
            if (!entryValid) {
                throw new IllegalStateException(
                        "This container does not support retaining Map.Entry objects");
            }
            // Writes through to the map at the current index and returns whatever setValueAt
            // returns.
            return setValueAt(currentIndex, value);
        }

        @Override
        public String toString() {
            return getKey() + "=" + getValue();
        }
        
    }

    final class ValueIterator extends IndexedIterator {
        
        /**
         * The bound is the size when the iterator is built. IndexedIterator lowers it on each
         * remove made through this iterator.
         */
        ValueIterator() {
            super(size());
        }

        @Override
        protected Object elementAt(int index) {
            return ArrayMap.this.valueAt(index);
        }

        @Override
        protected void removeElementAt(int index) {
            ArrayMap.this.removeAt(index);
        }
    }

    final class KeyIterator extends IndexedIterator {

        /**
         * Same arrangement as ValueIterator, reading keys instead of values.
         */
        KeyIterator() {
            super(size());
        }
        
        @Override
        protected Object elementAt(int index) {
            return keyAt(index);
        }

        @Override
        protected void removeElementAt(int index) {
            ArrayMap.this.removeAt(index);
        }
    }
}
