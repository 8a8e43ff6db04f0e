// Stand-in for the colour picker library (com.android.colorpicker, served by no registry): the
// listener a colour swatch reports its colour to.
package com.android.colorpicker;

public class ColorPickerSwatch {
    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
