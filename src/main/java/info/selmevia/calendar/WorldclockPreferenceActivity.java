/*
 * Preference screen where the user chooses the time zones of four world-clock cities. On first
 * use, the zone list is parsed from the timezones XML resource into the static parallel arrays
 * zoneIds and zoneNames. Each city's ListPreference gets those arrays, takes its title from the
 * zone's name and shows the current time in that zone as its summary. A change listener refreshes
 * the title and summary and copies the new id into the matching static Settings field. When the
 * screen pauses, the world-clock widgets are redrawn.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;


@SuppressWarnings("deprecation")
public class WorldclockPreferenceActivity extends PreferenceActivity
{
	// 'id' is the TimeZone ID, 'name' is the city name, 'gmt' is the display
    // GMT offset, 'offset' is the offset from GMT in milliseconds.
    public final static String KEY_ID = "id";
    public final static String KEY_NAME = "name";
    public final static String KEY_GMT = "gmt";
    public final static String KEY_OFFSET = "offset";
    public static final int MILLIS_PER_HOUR = 3600000;
    /**
     * Parallel arrays that share an index: zoneIds[i] is the id for the city name zoneNames[i].
     * They are null until ensureZonesLoaded runs and, being static, then stay loaded for the
     * process.
     */
    public static String[] zoneIds;
    public static String[] zoneNames;
    /**
     * List position of the device's default zone, set during loading; it keeps its earlier value
     * if that zone is not in the file.
     */
    public static int defaultZoneIndex;
    
    public static final String KEY_TIMEZONE = "timezone";
    public Context context = this;
    
    public int appWidgetId;
	
    /**
     * Builds one zone map with a "GMT±H:MM" label. For example, an offset of -16200000 ms gives
     * p/3600000 = 4 and (16200000/60000) % 60 = 30, so the label is "GMT-4:30"; zero gives
     * "GMT+0:00". The offset is taken at the given instant, so daylight saving then in effect is
     * included.
     */
    public static void addZoneEntry(List<HashMap> data, String id, String n, long date) 
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(KEY_ID, id);
        map.put(KEY_NAME, n);
        TimeZone tz = TimeZone.getTimeZone(id);
        int offset = tz.getOffset(date);
        int p = Math.abs(offset);
        StringBuilder name = new StringBuilder();
        name.append("GMT");
        if (offset < 0) {
            name.append('-');
        } else {
            name.append('+');
        }

        name.append(p / MILLIS_PER_HOUR);
        name.append(':');

        int min = p / 60000;
        min %= 60;
        if (min < 10) {
            name.append('0');
        }
        name.append(min);
        map.put(KEY_GMT, name.toString());
        map.put(KEY_OFFSET, offset);
        if (id.equals(TimeZone.getDefault().getID()))
        	defaultZoneIndex = data.size();
        data.add(map);
    }
    
    /**
     * Linear search over zoneIds, which must already be loaded. An unknown id, or null, returns 0,
     * so callers fall back to the first zone rather than to -1.
     */
    public static int indexOfZone(String zone)
    {
    	int i = 0;
    	for (i = 0; i < zoneIds.length; i++)
    	{
    		if (zoneIds[i].equals(zone))
    			return i;
    	}
    	return 0;
    }
    
    public static List<HashMap> loadTimeZones(Context context)
    {
    	final ArrayList<HashMap> zones = new ArrayList<HashMap>();
    	// One timestamp is used for every entry, so all offsets refer to the same moment.
    	long date = Calendar.getInstance().getTimeInMillis();
    	XmlResourceParser xrp = context.getResources().getXml(R.xml.timezones);
    	try 
    	{
    		// Skips to the root start tag, then steps inside it; the outer loop runs until the
    		// root's end tag.
    		while (xrp.next() != XmlResourceParser.START_TAG)
    		{
    			continue;
    		}
    		xrp.next();
    		while (xrp.getEventType() != XmlResourceParser.END_TAG) 
    		{
    			while (xrp.getEventType() != XmlResourceParser.START_TAG) 
    			{
    				// A document that ends early returns the zones parsed so far.
    				if( xrp.getEventType() == XmlResourceParser.END_DOCUMENT) {
    					return zones;
    				}
    				xrp.next();
    			}
    			if (xrp.getName().equals("timezone")) 
    			{
    				// The id must be the first attribute of each timezone element. nextText leaves
    				// the parser on the element's end tag, so the loop below does not move and the
    				// following next() steps past it.
    				String id = xrp.getAttributeValue(0);
    				String displayName = xrp.nextText();
    				addZoneEntry(zones, id, displayName, date);
    			}
    			while(xrp.getEventType() != XmlResourceParser.END_TAG) {
    				xrp.next();
    			}
    			xrp.next();
    		}
    	}
    	catch (XmlPullParserException xppe) 
    	{   Log.e("diary", "Ill-formatted timezones.xml file");
		}
    	catch (java.io.IOException ioe) 
    	{  Log.e("diary", "Unable to read timezones.xml file");
		}
    	finally
    	{
    		xrp.close();
    	}
    	
    	return zones;
    }
    
    /**
     * Loads the zones only while zoneIds is null, so the XML is parsed once per process and reused
     * by later screens.
     */
    public static void ensureZonesLoaded(Context context)
    {
    	if (zoneIds == null)
    	{
	    	ArrayList<HashMap> data = (ArrayList<HashMap>) loadTimeZones(context);
	    	zoneIds = new String[data.size()];
	    	zoneNames = new String[data.size()];
	    	for (int i = 0; i != data.size(); i++)
	    	{
	    		HashMap map = data.get(i);
	    		zoneIds[i] = map.get(KEY_ID).toString();
	    		zoneNames[i] = map.get(KEY_NAME).toString();
	    	}
    	}
    }
    
    
    public final void initCityPickers()
    {
    	// The preference XML must be added before setupCityPicker can find its keys, and the zones
    	// must be loaded before the pickers read the arrays.
    	addPreferencesFromResource(R.xml.pref_worldclock);
    	
    	ensureZonesLoaded(context);
        
    	setupCityPicker("sp_city1_timezone_id", Settings.city1TimezoneId);
        setupCityPicker("sp_city2_timezone_id", Settings.city2TimezoneId);
        setupCityPicker("sp_city3_timezone_id", Settings.city3TimezoneId);
        setupCityPicker("sp_city4_timezone_id", Settings.city4TimezoneId);
    }
    
    public final void readWidgetId()
    {
    	Intent intent = getIntent();
    	Bundle extras = intent.getExtras();
        if (extras != null) 
        {
            // appWidgetId stays 0 when the intent has no extras.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
            AppWidgetManager.INVALID_APPWIDGET_ID);
        }
    }
    
    /**
     * The key must exist in pref_worldclock, because the result is used without a null check. A
     * stored id missing from the list shows the first zone, through indexOfZone's fallback to 0.
     */
    public final void setupCityPicker(final String prefKey, String prefTimezoneId)
    {
    	ListPreference lp = (ListPreference)findPreference(prefKey);
        lp.setEntries(zoneNames);
        lp.setEntryValues(zoneIds);
        int index = indexOfZone(prefTimezoneId);
        String time = "";
		// If formatting fails, the summary stays empty instead of stopping the screen from
		// opening.
		try 
		{
			SimpleDateFormat sdf = new SimpleDateFormat(WorldClockWidgetUpdater.timeFormatPattern, Locale.getDefault());
			TimeZone tz = TimeZone.getTimeZone(zoneIds[index]);
			sdf.setTimeZone(tz);
			Calendar cal = Calendar.getInstance();
			Date date = cal.getTime();
	    	time = sdf.format(date);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
        
        lp.setTitle(zoneNames[index]);
        lp.setSummary(time);
        lp.setDefaultValue(prefTimezoneId);
        lp.setValueIndex(index);
        // Returning true lets the ListPreference store the new value in SharedPreferences, in
        // addition to the static Settings copy made here.
        lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String time = "";
				String timezoneId = newValue.toString();
				int index = indexOfZone(newValue.toString());
				try 
				{
					SimpleDateFormat sdf = new SimpleDateFormat(WorldClockWidgetUpdater.timeFormatPattern, Locale.getDefault());
					TimeZone tz = TimeZone.getTimeZone(timezoneId);
					sdf.setTimeZone(tz);
					Calendar cal = Calendar.getInstance();
					Date date = cal.getTime();
			    	time = sdf.format(date);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				
				preference.setTitle(zoneNames[index]);
				preference.setSummary(time);
				
		    	// Any key other than the first three, including the city-4 key, updates
		    	// city4TimezoneId.
		    	if (prefKey.equals("sp_city1_timezone_id"))
		    	{
		    		Settings.city1TimezoneId = timezoneId;
		    	}    	
		    	else if (prefKey.equals("sp_city2_timezone_id"))
		    	{
		    		Settings.city2TimezoneId = timezoneId;
		    	}    	
		    	else if (prefKey.equals("sp_city3_timezone_id"))
		    	{
		    		Settings.city3TimezoneId = timezoneId;
		    	}   
		    	else
		    	{
					Settings.city4TimezoneId = timezoneId;
		    	}
				
				return true;
			}
		});
    }
    
    public final void registerPreferenceListener()
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	prefs.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
			
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
					String key) 
			{	
			}
		});
    }

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		CalendarUtils.prepareActivity(this, this);
		ActivityHelper.apply(this);
        
		// initCityPickers runs last, once the activity has been prepared.
		registerPreferenceListener();
		
		readWidgetId();
		
		initCityPickers();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		// Redraws the world-clock widgets whenever the screen goes to the background, so changes
		// show without waiting for a scheduled update.
		WorldclockWidget.updateWidgets(this, true);
	}
	
	@Override
    @Deprecated
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) 
    {
		String key = preference.getKey();
		
        if (key != null)
        {
            // Only the demo help entry is handled here; its URL comes from a string resource.
            // Every click still reaches the default handling through super.
            if ("sp_help_world_clock_demo".equals(key)) 
            {
            	String youtubeAddress = getString(R.string.youtube_city_clock);
            	CalendarUtils.openUrl(this, youtubeAddress);
            }
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
