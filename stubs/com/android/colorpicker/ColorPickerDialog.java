// Stand-in for the colour picker library (com.android.colorpicker, served by no registry): a
// dialog with a grid of round colour swatches; a tap reports the colour and closes the dialog.
package com.android.colorpicker;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ColorPickerDialog extends DialogFragment {
    public static final int SIZE_LARGE = 1;
    public static final int SIZE_SMALL = 2;

    public ColorPickerSwatch.OnColorSelectedListener mListener;
    public GridLayout grid;

    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt("title_id", titleResId);
        args.putIntArray("colors", colors);
        args.putInt("selected_color", selectedColor);
        args.putInt("columns", columns);
        args.putInt("size", size);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int[] colors = args.getIntArray("colors");
        int selected = args.getInt("selected_color");
        float density = getResources().getDisplayMetrics().density;
        int side = (int) ((args.getInt("size") == SIZE_LARGE ? 64 : 48) * density);
        int margin = (int) (4 * density);

        grid = new GridLayout(getActivity());
        grid.setColumnCount(Math.max(1, args.getInt("columns")));
        grid.setPadding(margin * 4, margin * 4, margin * 4, margin * 4);
        if (colors != null) {
            for (final int color : colors) {
                View swatch = new View(getActivity());
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(color);
                if (color == selected) {
                    // The chosen colour gets a black ring here, as wide as the 4dp margin; the
                    // library's swatch marks the chosen colour with a check mark instead.
                    circle.setStroke(margin, Color.BLACK);
                }
                swatch.setBackground(circle);
                swatch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This stub reports the tap only to mListener; the library also reports it
                        // to a target fragment that implements the listener.
                        if (mListener != null) {
                            mListener.onColorSelected(color);
                        }
                        dismiss();
                    }
                });
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = side;
                params.height = side;
                params.setMargins(margin, margin, margin, margin);
                grid.addView(swatch, params);
            }
        }
        return new AlertDialog.Builder(getActivity()).setTitle(args.getInt("title_id")).setView(grid).create();
    }
}
