/*
 * Read-only, random-access list base whose subclasses supply size() and get(); every mutator here
 * throws UnsupportedOperationException, and iteration runs through IndexedListIterator over get().
 * copyOf reuses a CalendarEvent's list view unless it is a partial view, and snapshots other
 * collections after rejecting null elements. construct turns a zero length into the shared empty
 * singleton. equals, hashCode, indexOf and lastIndexOf are all computed through get(), and subList
 * returns this, the empty singleton or an ImmutableSubList window.
 */
package location.internal;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public abstract class ImmutableList<E> extends CalendarEvent<E> implements List<E>, RandomAccess {
    /**
     * Shared iterator over the empty singleton, returned by listIterator whenever the list is
     * empty so no new iterator is created.
     */
    public static final UnmodifiableListIterator<Object> emptyIterator = new IndexedListIterator<>(RegularImmutableList.empty, 0);

    public ImmutableList() {
        super(0);
    }

    public static <E> ImmutableList<E> empty() {
        // The single empty instance serves every element type; the unchecked cast holds because it
        // contains no elements.
        return (ImmutableList<E>) RegularImmutableList.empty;
    }

    public static <E> ImmutableList<E> copyOf(Collection<? extends E> collection) {
        if (collection instanceof CalendarEvent) {
            ImmutableList<E> asImmutableList = ((CalendarEvent) collection).asImmutableList();

            // A partial view is copied into its own array.
            if (asImmutableList.isPartialView()) {
                Object[] copied;
                copied = asImmutableList.toArray(EMPTY_ARRAY);
                // construct wraps the copied array, so the result is a plain array-backed list
                // rather than a window onto another list.
                asImmutableList = construct(copied, copied.length);
            }
            return asImmutableList;
        }

        // Other collections are snapshotted with toArray, and nulls are rejected before wrapping;
        // for example, [a, null] fails with "at index 1".
        Object[] array = collection.toArray();
        int length = array.length;

        for (int i = 0; i < length; i++) {
            if (array[i] == null) {
                throw new NullPointerException(new StringBuilder(20).append("at index ").append(i).toString());
            }
        }

        // The array comes straight from toArray, so it can be wrapped without another copy.
        return construct(array, length);
    }

    /**
     * Wraps the array without copying it, so the caller must not change it afterwards; only the
     * first length slots are used, and a length of 0 yields the shared empty list.
     */
    public static <E> ImmutableList<E> construct(Object[] array, int length) {
        if (length == 0) {
            return (ImmutableList<E>) RegularImmutableList.empty;
        } else {
            return new RegularImmutableList<>(array, length);
        }
    }

    @Override
    public final UnmodifiableIterator<E> unmodifiableIterator() {
        return listIterator(0);
    }

    @Override
    @Deprecated
    public final void add(int i, E e) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final boolean addAll(int i, Collection<? extends E> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean contains(@NullableDecl Object obj) {
        // indexOf returns -1 for null, so contains(null) is false.
        return indexOf(obj) >= 0;
    }

    @Override
    public final ImmutableList<E> asImmutableList() {
        return this;
    }

    @Override
    public final boolean equals(@NullableDecl Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof List)) {
            return false;
        }

        List list = (List) obj;
        int size = size();
        if (size != list.size()) {
            return false;
        }

        // A RandomAccess list is compared by index; any other list is walked with paired
        // iterators.
        if (list instanceof RandomAccess) {
            for (int i = 0; i < size; i++) {
                if (!Equivalence.equal(get(i), list.get(i))) {
                    return false;
                }
            }
            return true;
        } else {
            Iterator<E> it = iterator();
            Iterator otherIt = list.iterator();

            while (it.hasNext()) {
                if (!otherIt.hasNext()) {
                    return false;
                }
                if (!Equivalence.equal(it.next(), otherIt.next())) {
                    return false;
                }
            }

            // The sizes already matched, but the lists are equal only if the other iterator is
            // also exhausted here.
            return !otherIt.hasNext();
        }
    }

    @Override
    public int copyIntoArray(Object[] array, int offset) {
        // Writes the elements starting at offset and returns the next free slot; for example, size
        // 3 at offset 2 fills slots 2 to 4 and returns 5, so the caller must size the array.
        int size = size();
        for (int i = 0; i < size; i++) {
            array[offset + i] = get(i);
        }
        return offset + size;
    }

    @Override
    public ImmutableList<E> subList(int fromIndex, int toIndex) {
        Preconditions.checkPositionIndexes(fromIndex, toIndex, size());
        int length = toIndex - fromIndex;
        // A full-range request returns this, and an empty range returns the singleton; for size 5,
        // subList(1, 3) gives a view with offset 1 and length 2.
        if (length != size()) {
            return length == 0 ? (ImmutableList<E>) RegularImmutableList.empty : new ImmutableSubList(this, fromIndex, length);
        } else {
            return this;
        }
    }

    @Override
    public final int hashCode() {
        int size = size();
        int i = 1;
        for (int index = 0; index < size; index++) {
            // Uses the List.hashCode formula: for [a, b] the result is 31 * (31 * 1 +
            // a.hashCode()) + b.hashCode().
            i = (i * 31) + get(index).hashCode();
        }
        return i;
    }

    @Override
    public final int indexOf(@NullableDecl Object obj) {
        // A null argument returns -1 without scanning.
        if (obj == null) {
            return -1;
        } else {
            int size = size();
            int i = 0;

            while (i < size) {
                if (!obj.equals(get(i))) {
                    i++;
                } else {
                    return i;
                }
            }

            return -1;
        }
    }

    @Override
    public final Iterator iterator() {
        return listIterator(0);
    }

    @Override
    public final UnmodifiableListIterator<E> listIterator(int i) {
        // The start index may equal size(), which places the iterator at the end.
        Preconditions.checkPositionIndex(i, size(), "index");
        if (isEmpty()) {
            return (UnmodifiableListIterator<E>) emptyIterator;
        } else {
            return new IndexedListIterator<>(this, i);
        }
    }

    @Override
    public final int lastIndexOf(@NullableDecl Object obj) {
        if (obj == null) {
            return -1;
        } else {
            // Scans from the end, so the last matching index wins.
            for (int size = size() - 1; size >= 0; size--) {
                if (obj.equals(get(size))) {
                    return size;
                }
            }
            return -1;
        }
    }

    @Override
    public final ListIterator listIterator() {
        return listIterator(0);
    }

    @Override
    @Deprecated
    public final E remove(int i) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final E set(int i, E e) {
        throw new UnsupportedOperationException();
    }

    public ImmutableList(int i) {
        super(0);
    }
}
