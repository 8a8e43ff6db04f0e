/*
 * A ListIterator base that rejects add, set and (through its parent) remove with
 * UnsupportedOperationException, so subclasses supply only navigation; both constructors call the
 * parent's int constructor.
 */
package location.internal;

import java.util.ListIterator;

public abstract class UnmodifiableListIterator<E> extends UnmodifiableIterator<E> implements ListIterator<E> {

    public UnmodifiableListIterator() {
        super(0);
    }

    @Override
    @Deprecated
    public final void add(E e) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final void set(E e) {
        throw new UnsupportedOperationException();
    }

    public UnmodifiableListIterator(int i) {
        super(0);
    }
}
