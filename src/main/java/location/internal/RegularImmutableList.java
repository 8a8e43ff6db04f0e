/*
 * An array-backed ImmutableList that exposes only the first length slots of elements. It is never
 * a partial view, so copyOf returns it unchanged.
 */
package location.internal;

public final class RegularImmutableList<E> extends ImmutableList<E> {
    /**
     * The shared empty instance returned by construct, empty() and empty subList ranges.
     */
    public static final ImmutableList<Object> empty = new RegularImmutableList<>(new Object[0], 0);
    public final transient Object[] elements;
    public final transient int length;

    public RegularImmutableList(Object[] elements, int length) {
        super(0);
        this.elements = elements;
        this.length = length;
    }

    @Override
    public final Object[] internalArray() {
        return this.elements;
    }

    @Override
    public final int internalArrayStart() {
        return 0;
    }

    @Override
    public final int internalArrayEnd() {
        return this.length;
    }

    @Override
    public final boolean isPartialView() {
        return false;
    }

    @Override
    public final int copyIntoArray(Object[] array, int offset) {
        // Bulk-copies the used slots and returns the next free index; for example, length 3 at
        // offset 4 returns 7.
        System.arraycopy(this.elements, 0, array, offset, this.length);
        return this.length + offset;
    }

    @Override
    public final E get(int i) {
        // The index is checked against length rather than elements.length, so any trailing unused
        // slots stay hidden.
        Preconditions.checkElementIndex(i, this.length, "index");
        return (E) this.elements[i];
    }

    @Override
    public final int size() {
        return this.length;
    }
}
