/*
 * A window of length elements starting at offset inside another ImmutableList, read through the
 * parent's get() with no copy. It reports itself as a partial view, so ImmutableList.copyOf copies
 * it instead of reusing it. Nested subList calls re-slice the parent list, so views never stack on
 * top of other views.
 */
package location.internal;

public final class ImmutableSubList extends ImmutableList {
    public final ImmutableList list;
    public final transient int offset;
    public final transient int length;

    public ImmutableSubList(ImmutableList immutableList, int offset, int length) {
        super(0);
        this.list = immutableList;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final Object[] internalArray() {
        return this.list.internalArray();
    }

    @Override
    public final int internalArrayStart() {
        // Bounds are shifted from the parent's start; with parent start 0, offset 2 and length 3,
        // the window spans [2, 5).
        return this.list.internalArrayStart() + this.offset;
    }

    @Override
    public final int internalArrayEnd() {
        return this.list.internalArrayStart() + this.offset + this.length;
    }

    @Override
    public final boolean isPartialView() {
        return true;
    }

    @Override
    public final Object get(int i) {
        // The index is checked against this view's length, not the parent's size, so reads cannot
        // go past the window.
        Preconditions.checkElementIndex(i, this.length, "index");
        return this.list.get(i + this.offset);
    }

    @Override
    public final ImmutableList subList(int fromIndex, int toIndex) {
        Preconditions.checkPositionIndexes(fromIndex, toIndex, this.length);
        ImmutableList immutableList = this.list;
        int offset = this.offset;
        // The range is translated into parent coordinates so the new view points at the parent
        // rather than at this view.
        return immutableList.subList(fromIndex + offset, toIndex + offset);
    }

    @Override
    public final int size() {
        return this.length;
    }
}
