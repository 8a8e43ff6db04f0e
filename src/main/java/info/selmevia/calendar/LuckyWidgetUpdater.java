/*
 * Refreshes every placed LuckyWidget with today's almanac directions. updateWidgets stores the
 * context and manager, sets up services, and calls bindLuckyWidget inside a catch that prints any
 * exception. bindLuckyWidget gets five direction codes for the day from ChineseCalendarTables and
 * walks eight compass codes. It appends the short label of each code that matches, joins each
 * direction's labels with slashes, and writes them into eight views. Nothing is sent while the
 * screen is off, even on a forced update, or when no instance is placed.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;

public class LuckyWidgetUpdater
{

    public Context context;
    public boolean forceUpdate = false;
    /**
     * Static, so the assignment in updateWidgets replaces the manager for every instance of this
     * class.
     */
    public static AppWidgetManager appWidgetManager;
    public PowerManager powerManager;


    /**
     * Trims the label text and then turns each remaining space into a slash, so "A B " becomes
     * "A/B". An empty string stays empty, and spaces inside a single label are converted too.
     */
    public final String toSlashes(String direction)
    {
        String toProcess = direction.trim();

        if (toProcess.contains(" "))
        {
            toProcess = toProcess.replace(" ","/");
        }

        return toProcess;
    }

    /**
     * Returns result when ref equals direction, otherwise an empty string. ref must be non-null,
     * since equals is called on it. Callers treat an empty return as no match, so an empty result
     * string also counts as no match.
     */
    public final String valueIfEqual(String result, String ref, String direction)
    {
        String toSet = "";

        if (ref.equals(direction))
        {
            toSet = result;
        }

        return toSet;
    }

    /**
     * Initializes CalendarService with the stored context and fetches the PowerManager only when
     * none is cached. context must be set first, because getSystemService is called on it.
     */
    public final void initServices()
    {
        CalendarService.initialize(context);

        PowerManager powerManager = this.powerManager;
        if (powerManager == null)
        {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            this.powerManager = powerManager;
        }
    }
    
    /**
     * Rejects null arguments, then runs setup and binding. Any exception is caught and printed;
     * because updateAppWidget is the last step in bindLuckyWidget, the widgets then keep their
     * previous content.
     */
    public void updateWidgets(AppWidgetManager appWidgetManager, Context context, boolean forceUpdate)
    {
        try
        {
            if (context == null || appWidgetManager == null)
            {
                return;
            }

            this.context = context;
            this.appWidgetManager = appWidgetManager;

            // Must precede bindLuckyWidget, which calls isScreenOn on the PowerManager set up
            // here.
            initServices();

            this.forceUpdate = forceUpdate;

            bindLuckyWidget(this.context);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Relies on the static appWidgetManager and the powerManager set by updateWidgets, so it must
     * not run before them. The screen-off check applies whether or not the update was forced.
     */
    public final void bindLuckyWidget(Context context)
    {
        if(context==null)
        {
            return;
        }

        ComponentName thisWidget = new ComponentName(context, LuckyWidget.class);

        int appWidgetIds[] = appWidgetManager.getAppWidgetIds(thisWidget);

        if(powerManager.isScreenOn()==false)
        {
            return;
        }

        if(appWidgetIds.length > 0)
        {
            // Create an Intent to launch AgeActivity
            Intent intent = new Intent(context, AgeActivity.class);
            PendingIntent pendingIntent = PendingIntentFactory.getImmutableActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Get the layout for the App Widget and attach an on-click listener to it
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.lucky_widget);
            // A tap anywhere on holderLayout opens AgeActivity; request code 0 with
            // FLAG_UPDATE_CURRENT reuses the same PendingIntent on each update.
            rv.setOnClickPendingIntent(R.id.holderLayout, pendingIntent);

            final Calendar calendar = Calendar.getInstance();

            int mYear = calendar.get(Calendar.YEAR);
            int mMonth = (calendar.get(Calendar.MONTH));
            int mDay = calendar.get(Calendar.DAY_OF_MONTH);

            // Called with the Gregorian year before getAlmanacInfo runs.
            LunarDate.prepareYear(mYear);

            AlmanacCalculator calculator = new AlmanacCalculator();
            DayAlmanac dayAlmanac = calculator.getAlmanacInfo(calendar);

            String fook = context.getString(R.string.fook_short);
            String hey = context.getString(R.string.hey_short);
            String choi = context.getString(R.string.choi_short);

            String person1 = context.getString(R.string.qperson1_short);
            String person2 = context.getString(R.string.qperson2_short);

            // Entries 0 to 4 are read as the choi, fook, hey, person1 and person2 codes. They are
            // compared with equals against the compass codes below, so they only match if spelled
            // exactly as N, E, S, W, NE, NW, SE or SW.
            String[] directions = ChineseCalendarTables.getSectorInfo(dayAlmanac.directionIndex);

            String choiDirection = directions[0];
            String fookDirection = directions[1];
            String heyDirection = directions[2];
            String person1Direction = directions[3];
            String person2Direction = directions[4];

            // The eight compass codes; the loop visits them in this order, and each code owns one
            // text variable below.
            ArrayList<String> directionList = new ArrayList<String>();
            directionList.add("N");
            directionList.add("E");
            directionList.add("S");
            directionList.add("W");
            directionList.add("NE");
            directionList.add("NW");
            directionList.add("SE");
            directionList.add("SW");

            String nText = "";
            String eText = "";
            String sText = "";
            String wText = "";
            String neText = "";
            String nwText = "";
            String seText = "";
            String swText = "";

            // For each direction, the five labels are tested in the order fook, choi, hey,
            // person1, person2, and every match is appended followed by a space. One direction can
            // therefore collect several labels: if fookDirection and heyDirection are both "E",
            // eText becomes fook + " " + hey + " ".
            for(int i=0; i!= directionList.size(); i++)
            {
                String direction = directionList.get(i);

                String sFook = valueIfEqual(fook, fookDirection, direction);

                if (sFook.equals("") == false)
                {
                    if (direction.equals("N"))
                    {
                        nText = nText + sFook + " ";
                    }
                    else if (direction.equals("E"))
                    {
                        eText = eText + sFook + " ";
                    }
                    else if (direction.equals("S"))
                    {
                        sText = sText + sFook + " ";
                    }
                    else if (direction.equals("W"))
                    {
                        wText = wText + sFook + " ";
                    }
                    else if (direction.equals("NE"))
                    {
                        neText = neText + sFook + " ";
                    }
                    else if (direction.equals("NW"))
                    {
                        nwText = nwText + sFook + " ";
                    }
                    else if (direction.equals("SE"))
                    {
                        seText = seText + sFook + " ";
                    }
                    else if (direction.equals("SW"))
                    {
                        swText = swText + sFook + " ";
                    }
                }

                String sChoi = valueIfEqual(choi, choiDirection, direction);

                if (sChoi.equals("") == false)
                {
                    if (direction.equals("N"))
                    {
                        nText = nText + sChoi + " ";
                    }
                    else if (direction.equals("E"))
                    {
                        eText = eText + sChoi + " ";
                    }
                    else if (direction.equals("S"))
                    {
                        sText = sText + sChoi + " ";
                    }
                    else if (direction.equals("W"))
                    {
                        wText = wText + sChoi + " ";
                    }
                    else if (direction.equals("NE"))
                    {
                        neText = neText + sChoi + " ";
                    }
                    else if (direction.equals("NW"))
                    {
                        nwText = nwText + sChoi + " ";
                    }
                    else if (direction.equals("SE"))
                    {
                        seText = seText + sChoi + " ";
                    }
                    else if (direction.equals("SW"))
                    {
                        swText = swText + sChoi + " ";
                    }
                }

                String sHey = valueIfEqual(hey, heyDirection, direction);

                if (sHey.equals("") == false)
                {
                    if (direction.equals("N"))
                    {
                        nText = nText + sHey + " ";
                    }
                    else if (direction.equals("E"))
                    {
                        eText = eText + sHey + " ";
                    }
                    else if (direction.equals("S"))
                    {
                        sText = sText + sHey + " ";
                    }
                    else if (direction.equals("W"))
                    {
                        wText = wText + sHey + " ";
                    }
                    else if (direction.equals("NE"))
                    {
                        neText = neText + sHey + " ";
                    }
                    else if (direction.equals("NW"))
                    {
                        nwText = nwText + sHey + " ";
                    }
                    else if (direction.equals("SE"))
                    {
                        seText = seText + sHey + " ";
                    }
                    else if (direction.equals("SW"))
                    {
                        swText = swText + sHey + " ";
                    }
                }

                String sPerson1 = valueIfEqual(person1, person1Direction, direction);

                if (sPerson1.equals("") == false)
                {
                    if (direction.equals("N"))
                    {
                        nText = nText + sPerson1 + " ";
                    }
                    else if (direction.equals("E"))
                    {
                        eText = eText + sPerson1 + " ";
                    }
                    else if (direction.equals("S"))
                    {
                        sText = sText + sPerson1 + " ";
                    }
                    else if (direction.equals("W"))
                    {
                        wText = wText + sPerson1 + " ";
                    }
                    else if (direction.equals("NE"))
                    {
                        neText = neText + sPerson1 + " ";
                    }
                    else if (direction.equals("NW"))
                    {
                        nwText = nwText + sPerson1 + " ";
                    }
                    else if (direction.equals("SE"))
                    {
                        seText = seText + sPerson1 + " ";
                    }
                    else if (direction.equals("SW"))
                    {
                        swText = swText + sPerson1 + " ";
                    }
                }

                String sPerson2 = valueIfEqual(person2, person2Direction, direction);

                if (sPerson2.equals("") == false)
                {
                    if (direction.equals("N"))
                    {
                        nText = nText + sPerson2 + " ";
                    }
                    else if (direction.equals("E"))
                    {
                        eText = eText + sPerson2 + " ";
                    }
                    else if (direction.equals("S"))
                    {
                        sText = sText + sPerson2 + " ";
                    }
                    else if (direction.equals("W"))
                    {
                        wText = wText + sPerson2 + " ";
                    }
                    else if (direction.equals("NE"))
                    {
                        neText = neText + sPerson2 + " ";
                    }
                    else if (direction.equals("NW"))
                    {
                        nwText = nwText + sPerson2 + " ";
                    }
                    else if (direction.equals("SE"))
                    {
                        seText = seText + sPerson2 + " ";
                    }
                    else if (direction.equals("SW"))
                    {
                        swText = swText + sPerson2 + " ";
                    }
                }
            }

            // Drops the trailing space and joins the labels, so the "E" example becomes fook/hey.
            nText = toSlashes(nText);
            eText = toSlashes(eText);
            sText = toSlashes(sText);
            wText = toSlashes(wText);
            neText = toSlashes(neText);
            nwText = toSlashes(nwText);
            seText = toSlashes(seText);
            swText = toSlashes(swText);

            // fall back to the plain direction label
            if (nText.equals(""))
                nText = "N";

            if (eText.equals(""))
                eText = "E";

            if (sText.equals(""))
                sText = "S";

            if (wText.equals(""))
                wText = "W";

            if (choiDirection.equals("N"))
            {

            }

            // The diagonal views have no fallback, so with no matching label they show an empty
            // string, while the cardinal views fall back to their code.
            rv.setTextViewText(R.id.tvN, nText);
            rv.setTextViewText(R.id.tvE, eText);
            rv.setTextViewText(R.id.tvS, sText);
            rv.setTextViewText(R.id.tvW, wText);

            rv.setTextViewText(R.id.tvNE, neText);
            rv.setTextViewText(R.id.tvNW, nwText);
            rv.setTextViewText(R.id.tvSE, seText);
            rv.setTextViewText(R.id.tvSW, swText);

            // Instruct the appWidgetManager to update widget
            appWidgetManager.updateAppWidget(thisWidget, rv);

        }
    }
}
