package com.google.code.yadview;

import android.content.Context;

/** Turns the day view's Chinese texts into the user's script (traditional or simplified). */
public interface ChineseTranslator {
    String translateChineseStringByLocale(Context context, String str);

    String translateStringByPref(Context context, String str);
}
