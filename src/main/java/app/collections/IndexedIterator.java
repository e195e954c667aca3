/*
 * Base iterator over some indexed store of count elements, which subclasses reach through
 * elementAt and removeElementAt. Removal steps position back and shrinks count, so the walk
 * carries on with whatever element then sits at that index.
 */
package app.collections;

import app.common.Errors;
import kotlin.jvm.internal.markers.KMappedMarker;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class IndexedIterator implements Iterator, KMappedMarker {
    
    private int position;
    
    private int count;
    
    private boolean canRemove;

    public IndexedIterator(int count) {
        this.count = count;
    }
    
    @Override
    public boolean hasNext() {
        return position < count;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object data = elementAt(position);
        position++;
        canRemove = true;
        return data;
    }

    protected abstract Object elementAt(int index);

    protected abstract void removeElementAt(int index);

    @Override
    public void remove() {
        if (!canRemove) {
            Errors.throwIllegalState("Call next() before removing an element.");
        }
        // Steps back to the element that next last returned, removes it, and ends the walk one
        // element sooner. For example, with count 3 and two calls to next, position is 2; remove
        // deletes index 1, leaving position 1 and count 2.
        position--;
        removeElementAt(position);
        count--;
        canRemove = false;
    }
}
