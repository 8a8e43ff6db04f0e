package info.selmevia.calendar;

import android.content.Context;

/**
 * Home of the event search's query history. The history is kept in its own preferences file, so
 * clearing it leaves the settings alone.
 */
public class SearchActivity
{
    public static final String historyPrefsName = "search_history";

    public static void clearSearchHistory(Context context)
    {
        context.getSharedPreferences(historyPrefsName, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
