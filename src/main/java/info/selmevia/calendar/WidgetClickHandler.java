package info.selmevia.calendar;

import android.content.Context;
import android.content.Intent;

/**
 * Handles a plain tap on a Point widget row: the item at "position" of list "appWidgetId" is
 * ticked or unticked by PointCheckIntentService.
 */
public class WidgetClickHandler {

    public void handleClick(Context context, Intent intent) {
        Intent service = new Intent(context, PointCheckIntentService.class);
        service.putExtras(intent);
        context.startService(service);
    }
}
