/*
 * Mutable holder of two ints, offset and value, both starting at zero. of(value) sets only value
 * and leaves offset at zero.
 */
package info.selmevia.calendar;

public class IntHolder2 {

    public int offset;
    public int value;
    public IntHolder2() {
        offset = 0;
        value = 0;
    }

    public static IntHolder2 of(int value) {
        IntHolder2 holder = new IntHolder2();
        holder.value = value;
        return holder;
    }

}
