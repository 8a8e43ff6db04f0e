/*
 * Shows a themed year chooser built from a NumberPicker whose inner EditText is also tracked, so a
 * typed year can be committed. The constructor bounds the picker, seeds it with the clamped
 * current year and watches the text. Once the dialog is shown, the OK button's click goes to
 * commitYear. commitYear reads the year through readYear. An out-of-range value is clamped back
 * into the picker while the dialog stays open; a valid value is reported to the listener and the
 * dialog is dismissed.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

/**
 * 快速切換年份的濛層。
 * 濛層內含 NumberPicker，並額外提供可編輯的 EditText 讓使用者直接輸入年份。
 * 選定年份後透過 {@link OnYearSelectedListener} 回報選定的年份。
 */
public class YearPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * May be null; commitYear then skips the callback but still dismisses.
     */
    public final OnYearSelectedListener listener;
    public final NumberPicker yearPicker;
    public EditText yearEditText;
    public final int minYear;
    public final int maxYear;
    /** 最近一次文字框內可解析的整數（用於鍵盤 Done 尚未產生新選數字時，按「OK」能套用） */
    public int pendingYear = Integer.MIN_VALUE;

    public interface OnYearSelectedListener {
        void onYearSelected(int year);
    }

    public YearPickerDialog(Context context,  int currentYear, OnYearSelectedListener listener) {
        super(context, R.style.MyMaterialDialog);

        this.listener = listener;

        // Read after super so the button labels and the inflated layout use the context carrying
        // the dialog style.
        Context themeContext = getContext();
        setButton(DialogInterface.BUTTON_POSITIVE, themeContext.getText(R.string.ok), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, themeContext.getText(R.string.cancel), this);
        setIcon(0);

        LayoutInflater inflater =
                (LayoutInflater) themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.year_picker_dialog, null);
        setView(view);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(context.getString(R.string.select_year));

        CalendarUtils.getMinYear();
        minYear = 1961;
        // These bounds limit both the picker wheel and the years commitYear accepts.
        maxYear = CalendarUtils.getMaxYear();

        yearPicker = view.findViewById(R.id.yearPicker);
        yearPicker.setMinValue(minYear);
        yearPicker.setMaxValue(maxYear);
        yearPicker.setWrapSelectorWheel(false);
        // 確保當前年份在允許範圍內
        int safeCurrent = Math.max(minYear, Math.min(maxYear, currentYear));
        // Example: a current year of 1900 is shown as 1961, and one above maxYear as maxYear.
        yearPicker.setValue(safeCurrent);

        // 取得 NumberPicker 內部 EditText，讓使用者可直接輸入數字
        yearEditText = findEditText(yearPicker);
        // When no EditText is found, the field stays null and readYear uses only the picker value.
        if (yearEditText != null) {
            yearEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Runs on every edit. Non-empty numeric text is kept in pendingYear, while
                    // empty text, non-digits or a number beyond int range reset it to
                    // Integer.MIN_VALUE, the no-value marker.
                    try {
                        if (s.length() > 0) {
                            pendingYear = Integer.parseInt(s.toString());
                        } else {
                            pendingYear = Integer.MIN_VALUE;
                        }
                    } catch (NumberFormatException ignored) {
                        pendingYear = Integer.MIN_VALUE;
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });
        }

        // 為了能夠依輸入合法性決定是否關閉, 以 OnShowListener 取得按鈕 View 並攔截 onClick
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Replacing the button's own click listener stops AlertDialog from dismissing
                // automatically after a button press, so only commitYear decides whether the
                // dialog closes. Without it, an out-of-range year would close the dialog without
                // reporting any year.
                View okButton = getButton(DialogInterface.BUTTON_POSITIVE);
                if (okButton != null) {
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            commitYear();
                        }
                    });
                }
            }
        });
    }

    /** 遞迴搜尋 NumberPicker 內部 EditText（不同 Android 版本結構略有差異） */
    private EditText findEditText(View v) {
        // Searches depth-first over children in index order and returns the first EditText found,
        // or null when the tree has none.
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                EditText found = findEditText(vg.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** 讀取輸入框中的年份，若無法解析則回傳目前 NumberPicker 值 */
    private int readYear() {
        // Sources in order: a missing field gives the picker value; blank trimmed text gives
        // pendingYear if set, else the picker value; otherwise the parsed text, or the picker
        // value when parsing fails. The result is not range-checked here.
        int fallBack = yearPicker.getValue();
        if (yearEditText == null || yearEditText.getText() == null) {
            return fallBack;
        }
        String text = yearEditText.getText().toString().trim();
        if (text.isEmpty()) {
            return pendingYear != Integer.MIN_VALUE ? pendingYear : fallBack;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
            return fallBack;
        }
    }

    private void commitYear() {
        int year = readYear();
        // Example with minYear 1961: a typed 1950 becomes 1961 in both the picker and the text,
        // and the method returns with the dialog open and no callback. The next OK press then
        // commits 1961.
        if (year < minYear || year > maxYear) {
            // 範圍不合法時，自動校正為最近合法值並保持對話框開啟
            year = year < minYear ? minYear : maxYear;
            yearPicker.setValue(year);
            if (yearEditText != null) {
                yearEditText.setText(String.valueOf(year));
                CalendarUtils.moveCursorToEnd(yearEditText);
            }
            return;
        } else {
            yearPicker.setValue(year);
        }
        if (listener != null) {
            listener.onYearSelected(year);
        }
        dismiss();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            commitYear();
        }
        // 取消時不需額外處理，AlertDialog 會自動關閉
    }
}
