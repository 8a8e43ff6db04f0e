/*
 * Feeds the rows of a home-screen list widget. The widget's ID comes from the launching intent.
 * The constructor and each onDataSetChanged reload the item list from the data stored for that ID.
 * getViewAt then turns each ItemState into one RemoteViews row. Row colours and icons depend on
 * the alarm, checked and label fields. Each row gets click fill-in intents carrying the row
 * position and widget ID.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

/**
 * Supplies the rows of the point widget list.
 */
public class PointWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * The application context used for resources, the package name and loading the stored widget
     * data.
     */
    public Context context = null;
    /**
     * Replaced as a whole on every reload; getCount treats null as an empty list.
     */
    public ArrayList<ItemState> items = new ArrayList<ItemState>();
    /**
     * Stays -1 when the intent carries no widget ID extra; loadItems then asks for the data stored
     * under -1.
     */
    public int widgetId = -1;
    public TodoDatabaseHelper database;
    /**
     * Text colour used only for important rows; plain rows always use black.
     */
    public int textColor = Color.BLACK;

    public PointWidgetFactory(Context ctx, Intent intent) {
        context = ctx;

        // Runs before any resource or stored data is read by the two loaders below.
        CalendarService.initResources(context);

        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        loadTextColor();
        loadItems();
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onDataSetChanged() {
        // Reloads from storage, so rows reflect whatever was saved for this widget ID since the
        // last load.
        loadItems();
    }

    public final void loadTextColor()
    {
        textColor = context.getResources().getColor(R.color.finish_row_text_color);
    }

    public final void loadItems()
    {
        items = new ArrayList<ItemState>();

        // Parses the saved string for this widget into rows; positions in this list are the row
        // positions used by getViewAt and the click intents.
        items = CalendarUtils.stringToPoints(CalendarUtils.loadWidgetData(context, widgetId));
    }

    @Override
    public int getCount() {
        int out = 0;

        if (items != null)
        {
            out = items.size();
        }

        return out;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // inflate the row view
        boolean flipCheckboxAndTextLabel = Settings.checkboxOnRight;
        RemoteViews row;

        // True uses the point_widget_row layout, false the point_widget_row_rev layout; both must
        // define the same view IDs set below.
        if (flipCheckboxAndTextLabel) {
            row = new RemoteViews(context.getPackageName(), R.layout.point_widget_row);
        } else {
            row = new RemoteViews(context.getPackageName(), R.layout.point_widget_row_rev);
        }

        // set up the row data
        ItemState item_tmp = items.get(position);

        boolean f_important = false;

        // A row counts as important when it has an alarm or its position value is exactly 100.
        if (item_tmp.hasAlarm || item_tmp.position == 100)
        {
            f_important = true;
        }

        // Fallback background for checked important rows when the item has no label colour.
        int alpha = Color.parseColor("#EF9A9A");

        int color;

        if (item_tmp.label.equals(""))
        {
            // An empty label makes checked plain rows fully red.
            color = Color.RED;
        }
        else
        {
            // The label must be a colour string Color.parseColor accepts, such as #RRGGBB;
            // anything else throws IllegalArgumentException and the row fails to build.
            color = Color.parseColor(item_tmp.label);
            double alphaValue = 0.4;
            // Important checked rows get the label colour scaled by the fraction 0.4 through
            // ColorUtil, not the full colour.
            alpha = ColorUtil.withAlphaFraction(color, alphaValue);
        }

        // Background rules: unchecked rows are transparent (0); checked important rows use alpha;
        // checked plain rows use the full label colour.
        if (f_important)
        {
            if (item_tmp.isChecked)
            {
                row.setInt(R.id.tvImportant, "setBackgroundColor", alpha);
            }
            else
            {
                row.setInt(R.id.tvImportant, "setBackgroundColor", 0);
            }
        }
        else
        {
            if  (item_tmp.isChecked)
            {
                row.setInt(R.id.tvImportant, "setBackgroundColor", color);
            }
            else
            {
                row.setInt(R.id.tvImportant, "setBackgroundColor", 0);
            }
        }

        // Important rows use the resource text colour and the tick image; others use black text
        // and the tick_no image.
        if (f_important)
        {
            row.setTextColor(R.id.title, textColor);
            row.setTextColor(R.id.tvPercent, textColor);

            row.setImageViewResource(R.id.btnCheck, R.drawable.tick);
        }
        else {
            row.setTextColor(R.id.title, Color.BLACK);
            row.setTextColor(R.id.tvPercent, Color.BLACK);

            row.setImageViewResource(R.id.btnCheck, R.drawable.tick_no);
        }

        String percentText = "";

        // Selected rows show the percentage text instead of the check button; for example a
        // position of 40 shows as "40%".
        if (item_tmp.selected)
        {
            row.setViewVisibility(R.id.btnCheck, View.GONE);
            row.setViewVisibility(R.id.tvPercent, View.VISIBLE);

            percentText = item_tmp.position + "%";

            row.setTextViewText(R.id.tvPercent, percentText);
        }
        else
        {
            row.setViewVisibility(R.id.btnCheck, View.VISIBLE);
            row.setViewVisibility(R.id.tvPercent, View.GONE);
        }

        row.setTextViewText(R.id.title, item_tmp.text);

        // Shared by the percent label and the check button; editMode false together with
        // percentageMode tells the receiver how to treat the tap.
        Intent todoPercentageIntent = new Intent();

        // insert the selected position into the link intent
        todoPercentageIntent.putExtra("position", position);
        todoPercentageIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        todoPercentageIntent.putExtra("percentageMode", item_tmp.selected);
        todoPercentageIntent.putExtra("editMode", false);

        todoPercentageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // set PendingIntent wrapper intent data
        row.setOnClickFillInIntent(R.id.tvPercent, todoPercentageIntent);
        // Fill-in extras are merged into the pending intent template set on the widget's list, so
        // only the extras differ per row.
        row.setOnClickFillInIntent(R.id.btnCheck, todoPercentageIntent);


        // Tapping the title sends the same position and widget ID but with editMode true.
        Intent todoIntent = new Intent();

        // insert the selected position into the link intent
        todoIntent.putExtra("position", position);
        todoIntent.putExtra("editMode", true);
        todoIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        todoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // set PendingIntent wrapper intent data
        row.setOnClickFillInIntent(R.id.title, todoIntent);

        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // no custom loading view
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // a single row layout
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // the app uses item positions, not IDs
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // IDs equal positions, so an ID is stable only while the list order does not change
        // between reloads.
        return true;
    }
}
