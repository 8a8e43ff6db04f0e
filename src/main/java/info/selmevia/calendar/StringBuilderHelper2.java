/*
 * Appends a number to the given builder and sets the TextView to activity.getStringId of the
 * combined text. It then returns a fresh builder seeded with the template.
 */
package info.selmevia.calendar;

import android.widget.TextView;

public final class StringBuilderHelper2 {

    public static StringBuilder appendAndShow(StringBuilder builder, int value, Lunar9SqYearActivity activity, TextView target, String resourceNameTemplate) {
        StringBuilder sb = builder;
        String resourceName = resourceNameTemplate;

        sb.append(value);
        target.setText(activity.getStringId(sb.toString()));

        sb = new StringBuilder(resourceName);
        return sb;
    }
}
