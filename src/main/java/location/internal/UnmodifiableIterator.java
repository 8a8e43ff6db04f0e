/*
 * An Iterator base whose remove always throws, leaving hasNext and next to subclasses; both
 * constructors do nothing.
 */
package location.internal;

import java.util.Iterator;

public abstract class UnmodifiableIterator<E> implements Iterator<E> {
    public UnmodifiableIterator() {
    }

    @Override
    @Deprecated
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    public UnmodifiableIterator(int i) {
    }
}
