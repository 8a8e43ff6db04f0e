/*
 * Mutable attachment holder; id starts at -1 and imageUri at null.
 */
package info.selmevia.calendar;

import android.net.Uri;

public class EventAttachment {
    public long id = -1;
    public Uri imageUri = null;
    public String title = "";
    public String description = "";
}
