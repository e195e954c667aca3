/*
 * Keeps a list of distinct non-null elements, compared with equals, and iterates over a copy taken
 * when the iterator is made, so elements added or removed during a loop do not disturb it. One
 * spare copy array is kept for reuse by the next iterator.
 */
package app.util;

import java.util.ArrayList;
import java.util.Iterator;

public class UniqueList<E> implements Iterable<E> {
    private ArrayList<E> items = new ArrayList<>();
    private Object[] recycledArray;

    public UniqueList() {
    }

    /**
     * Linear contains check; returns false for null or for an element already present.
     */
    public boolean add(E object) {
        if (object == null || items.contains(object)) {
            return false;
        } else {
            items.add(object);
            return true;
        }
    }

    public void reset() {
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public Iterator<E> iterator() {
        return new SnapshotIterator();
    }

    /**
     * Removes the first equal element; returns false when the argument is null or absent.
     */
    public boolean remove(Object object) {
        if (object == null) {
            return false;
        } else {
            int index = items.indexOf(object);
            if (index < 0) {
                return false;
            } else {
                items.remove(index);
                return true;
            }
        }
    }

    public int size() {
        return items.size();
    }

    /**
     * Copies the current elements into a buffer, taking the spare array when it is long enough
     * (e.g. a 5-slot spare serves a 3-element list) and otherwise allocating a new one.
     */
    private final class SnapshotIterator implements Iterator<E> {
        private final Object[] buffer;
        private final int size;
        private int index;
        private boolean active = true;

        SnapshotIterator() {
            size = size();
            if (recycledArray == null || recycledArray.length < size) {
                buffer = new Object[size];
            } else {
                buffer = recycledArray;
                recycledArray = null;
            }
            items.toArray(buffer);
        }

        /**
         * Runs once, when hasNext finds the end or next returns the last element. It nulls the
         * used slots so no elements are held, and offers the buffer back as the spare if none is
         * stored. An iterator abandoned before the end keeps its buffer.
         */
        private void release() {
            if (!active) {
                return;
            }
            index = 0;
            active = false;
            for (int i=0; i<size; i++) {
                buffer[i] = null;
            }
            if (recycledArray == null) {
                recycledArray = buffer;
            }
        }

        @Override
        public boolean hasNext() {
            // An empty list releases its buffer at the first hasNext call.
            if (!active || index >= size) {
                release();
                return false;
            }
            return true;
        }

        @Override
        @SuppressWarnings("unchecked")
        public E next() {
            E next = (E) buffer[index++];
            if (index >= size) {
                release();
            }
            return next;
        }
    }
}
