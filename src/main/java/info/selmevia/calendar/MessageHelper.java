/*
 * Static showMessage takes a context, title, subtitle and id; its body is empty.
 */
package info.selmevia.calendar;

import android.content.Context;

public class MessageHelper {
    public static void showMessage(Context context, String title,
                                   String subtitle, String id) {
    }
}
