/*
 * Limits editable text to integers within a range. For each edit it rebuilds the text the edit
 * would produce, parses it, and either keeps the edit or discards the inserted characters. Both
 * listeners are optional and hear about each accepted or rejected edit. The two bounds may be
 * given in either order.
 */
package info.selmevia.calendar;

import android.text.InputFilter;
import android.text.Spanned;

public class RangeInputFilter implements InputFilter {

    public int minValue;
    public int maxValue;
    public OutOfRangeListener outOfRangeListener;
    public InRangeListener inRangeListener;

    public RangeInputFilter(int minValue, int maxValue,
                            OutOfRangeListener listener,
                            InRangeListener listener2
    ) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.outOfRangeListener = listener;
        this.inRangeListener = listener2;
    }

    /**
     * Integer.parseInt throws NumberFormatException for non-numeric bounds, so construction fails
     * rather than storing a default.
     */
    public RangeInputFilter(String minValue, String maxValue,
                            OutOfRangeListener listener,
                            InRangeListener listener2
    ) {
        this.minValue = Integer.parseInt(minValue);
        this.maxValue = Integer.parseInt(maxValue);
        this.outOfRangeListener = listener;
        this.inRangeListener = listener2;
    }

    /**
     * Accepts bounds in either order and includes both ends. isInRange(12, 1, 5) takes the second
     * branch because 1 > 12 is false, then checks 5 >= 1 && 5 <= 12, which is true.
     */
    public final boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }

    public interface InRangeListener {
        void onInRange();
    }

    public interface OutOfRangeListener {
        void onOutOfRange();
    }

    public void setInRangeListener(InRangeListener inRangeListener) {
        this.inRangeListener = inRangeListener;
    }

    public void setOutOfRangeListener(OutOfRangeListener outOfRangeListener) {
        this.outOfRangeListener = outOfRangeListener;
    }

    /**
     * Returning null keeps the edit as typed; returning "" replaces the inserted characters with
     * nothing. Example with range 1 to 12: dest "1" plus a typed "3" builds "13", which is out of
     * range, so "3" is dropped. For a pure deletion the source is already empty, so the deletion
     * still goes through and only the out-of-range listener reports it.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // the text as it would read after this edit
            int input = Integer.parseInt(dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()).toString());

            if (isInRange(minValue, maxValue, input)) {
                if (inRangeListener != null) {
                    inRangeListener.onInRange();
                }
                return null;
            }
        } catch (NumberFormatException nfe) {
            // not a number, treated as out of range
        }
        // Reached for parsed values outside the range and for text parseInt rejects, such as an
        // empty field, a lone minus sign or a number beyond int range.
        if (outOfRangeListener != null) {
            outOfRangeListener.onOutOfRange();
        }
        return "";
    }
}
