/*
 * Fragment holding an event's time zone, privacy and "show status as" spinners. onCreateView
 * builds the three spinners and, in EDIT mode, loadEventValues preselects and locks them from
 * MainActivity.selectedEvent. Only after that does isViewReady become true, which lets
 * notifyParent set bAskSave on the parent add activity. Time zone rows are HashMaps with id, name,
 * GMT label and offset, built by addTimeZone and sorted by their current offset. Each spinner
 * listener compares the new selection with a remembered value so that only real changes notify.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TimeZoneFragment extends Fragment {

    /**
     * The initializer runs before the fragment is attached; onCreateView assigns the real
     * activity.
     */
    public Context context = getActivity();

    public static final String ID_KEY = "id";
    public static final String NAME_KEY = "name";
    public static final String GMT_KEY = "gmt";
    public static final String OFFSET_KEY = "offset";
    /**
     * 3,600,000 ms; used for the hour part of the GMT label.
     */
    public static final int MILLIS_PER_HOUR = 3600000;
    public static final String TIMEZONE_KEY = "timezone";

    public View rootView;
    public Spinner spinnerTimeZone;
    /**
     * addTimeZone sets this to the list index at which the device's default zone was appended.
     */
    public int defaultTimeZonePosition;
    public Spinner spinnerPrivacy;
    public TextView privacyText;
    /**
     * Last known selection; the spinner listener compares against it to detect a real change.
     */
    public int privacyPosition = 0;
    public Spinner spinnerShowStatus;
    public TextView showStatusText;
    public int showStatusPosition = 0;
    public LinearLayout timezoneLayout;
    public SimpleAdapter timeZoneAdapter;
    /**
     * The selected zone; starts as the device zone and is replaced by the event's zone in EDIT
     * mode or by a user selection.
     */
    public TimeZone timeZone = TimeZone.getDefault();
    public AddGCalendarEventActivity parentActivity;
    public AddGCalendarEventActivity.EventMode mode = AddGCalendarEventActivity.EventMode.ADD;
    public boolean isViewReady = false;

    public static TimeZoneFragment newInstance() {
        return new TimeZoneFragment();
    }

    private void findTextViews() {
        showStatusText = rootView.findViewById(R.id.tvShowStatus);
        privacyText = rootView.findViewById(R.id.tvPrivacy);
    }

    private void setUpViews() {
        setupTimeZoneSpinner();
        findTextViews();
        setupPrivacySpinner();
        setupShowStatusSpinner();
    }

    /**
     * Finds the position of a timezone given its id
     */
    public static int findTimeZonePosition(SimpleAdapter adapter, TimeZone tz) {
        String tzId = tz.getID();
        // Linear scan over the adapter rows; -1 means no row has the id, and callers check for
        // that.
        int len = adapter.getCount();
        for (int i = 0; i < len; i++) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> row = (HashMap<String, String>) adapter.getItem(i);
            if (tzId.equals(row.get(ID_KEY))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Computes a timezone hashmap given an id and a name
     *
     * @param map  the list the entry is added to
     * @param id   the time zone id, e.g. "America/Los Angeles"
     * @param date the instant the offset is computed for
     */
    public void addTimeZone(List<HashMap> map, String id, String name, long date) {

        HashMap<String, Object> timezone = new HashMap();

        timezone.put(ID_KEY, id);
        timezone.put(NAME_KEY, name);

        TimeZone tz = TimeZone.getTimeZone(id);
        // The offset at the given instant, so daylight saving in effect at that moment is
        // included.
        int offset = tz.getOffset(date);
        int p = Math.abs(offset);
        StringBuilder name2 = new StringBuilder();
        name2.append("GMT");

        if (offset < 0) {
            name2.append('-');
        } else {
            name2.append('+');
        }

        // Hours are not zero padded but minutes are. Example: offset -12,600,000 gives p =
        // 12,600,000, hours 3 and 210 % 60 = 30 minutes, so the label is "GMT-3:30"; an offset of
        // 3,600,000 gives "GMT+1:00".
        name2.append(p / (MILLIS_PER_HOUR));
        name2.append(':');

        int min = p / 60000;
        min %= 60;

        if (min < 10) {
            name2.append('0');
        }
        name2.append(min);

        timezone.put(GMT_KEY, name2.toString());
        // Stored as an Integer object; the sort comparator reads it back through toString.
        timezone.put(OFFSET_KEY, offset);

        if (id.equals(TimeZone.getDefault().getID())) {
            // map.size() is read before the add, so it is the index of the entry added below.
            defaultTimeZonePosition = map.size();
        }

        map.add(timezone);
    }

    public final List<HashMap> loadTimeZonesFromXml() {
        final List<HashMap> map = new ArrayList<HashMap>();
        long date = Calendar.getInstance().getTimeInMillis();
        XmlResourceParser xml = null;

        try {
            // Rows are built from the bundled timezones XML resource; on a parse or read error the
            // rows parsed so far are returned.
            xml = getResources().getXml(R.xml.timezones);
            // skip to the root element
            while (xml.next() != XmlPullParser.START_TAG) {
            }
            // After reaching the root start tag, this moves the parser into its children.
            xml.next();

            // Runs until the root element's end tag.
            while (xml.getEventType() != XmlPullParser.END_TAG) {
                // Skips text and whitespace up to the next child start tag; reaching the document
                // end returns the rows collected so far.
                while (xml.getEventType() != XmlPullParser.START_TAG) {
                    if (xml.getEventType() == XmlPullParser.END_DOCUMENT) {
                        return map;
                    }
                    xml.next();
                }

                if (xml.getName().equals(TIMEZONE_KEY)) {
                    // The id comes from the first attribute and the display name from the element
                    // text. nextText leaves the parser on the element's end tag.
                    final String id = xml.getAttributeValue(0);
                    final String displayName = xml.nextText();
                    addTimeZone(map, id, displayName, date);
                }
                // For a timezone element this loop is already on its end tag; for any other
                // element it skips ahead to the next end tag. The next() below then steps past it.
                while (xml.getEventType() != XmlPullParser.END_TAG) {
                    xml.next();
                }
                xml.next();
            }
            xml.close();
        } catch (XmlPullParserException e) {
            Log.e("diary", "Ill-formatted timezones.xml file");
        } catch (IOException e) {
            Log.e("diary", "Unable to read timezones.xml file");
        }
        return map;
    }

    /**
     * Builds one row per id from TimeZone.getAvailableIDs, with names in the default locale and
     * offsets taken at the current time.
     */
    public final List<HashMap> loadAllTimeZones() {
        final List<HashMap> map = new ArrayList<HashMap>();
        long date = Calendar.getInstance().getTimeInMillis();
        String[] ids = TimeZone.getAvailableIDs();
        Locale locale = Locale.getDefault();
        for (int i = 0; i != ids.length; i++) {
            TimeZone tz = TimeZone.getTimeZone(ids[i]);
            final String displayName = tz.getDisplayName(locale);
            addTimeZone(map, ids[i], displayName, date);
        }

        return map;
    }

    public void loadEventValues() {
        // load event values
        CalendarEvent event = MainActivity.selectedEvent;

        // Acts only in EDIT mode with a selected event, and needs setUpViews to have created the
        // adapter and spinners.
        if (mode == AddGCalendarEventActivity.EventMode.EDIT && event != null) {

            boolean isKnownCalendar = EventLoader.isKnownCalendar(event.eventId);

            // The event's uid is used as the zone id. TimeZone.getTimeZone returns GMT for an
            // unknown id, so the lookup below can still match the GMT row.
            timeZone = TimeZone.getTimeZone(event.uid);
            int timeZonePosition = findTimeZonePosition(timeZoneAdapter, timeZone);

            // Because timeZone is updated before the selection, the spinner listener sees no
            // change and does not notify. When the zone is not in the list, the picker is hidden.
            if (timeZonePosition >= 0) {
                spinnerTimeZone.setSelection(timeZonePosition);
            } else {
                spinnerTimeZone.setVisibility(View.GONE);
                if (timezoneLayout != null) {
                    timezoneLayout.setVisibility(View.GONE);
                }
            }

            // All-day events hide the time zone section.
            if (event.allDay == 1) {
                if (timezoneLayout != null) {
                    timezoneLayout.setVisibility(View.GONE);
                }
            }

            // disable editing of timezone if editing existing event
            spinnerTimeZone.setEnabled(false);

            // Status maps to privacy positions as 0 to 0, 2 to 1 and 3 to 2; any other status
            // gives 0. The position is stored before setSelection, so the listener does not
            // notify.
            if (event.status == 0) {
                privacyPosition = 0;
            } else if (event.status == 2) {
                privacyPosition = 1;
            } else if (event.status == 3) {
                privacyPosition = 2;
            } else {
                privacyPosition = 0;
            }
            spinnerPrivacy.setSelection(privacyPosition);

            // tzOffset 1 selects the second entry; 0 and any other value select the first.
            if (event.tzOffset == 0) {
                showStatusPosition = 0;
            } else if (event.tzOffset == 1) {
                showStatusPosition = 1;
            } else {
                showStatusPosition = 0;
            }

            spinnerShowStatus.setSelection(showStatusPosition);

            // For an event whose calendar is not known, all three spinners are locked.
            if (!isKnownCalendar) {
                spinnerShowStatus.setEnabled(false);
                spinnerPrivacy.setEnabled(false);
                spinnerTimeZone.setEnabled(false);
            }
        }

    }

    public final void setupPrivacySpinner() {
        // Entries come from a string array whose positions match the mapping in loadEventValues.
        // The adapter uses the context field, which onCreateView sets before this runs.
        String[] privacyArray = getResources().getStringArray(R.array.privacyArray);

        spinnerPrivacy = (Spinner) rootView.findViewById(R.id.spinnerPrivacy);

        ArrayAdapter<String> adapterPrivacy = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, privacyArray);
        adapterPrivacy.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerPrivacy.setAdapter(adapterPrivacy);
        spinnerPrivacy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The remembered position is updated on every selection, but only a different
                // position notifies.
                if (position != privacyPosition) {
                    notifyParent();
                }
                privacyPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    public final void setupShowStatusSpinner() {
        // Built the same way as the privacy spinner, with entries from the show status array.
        String[] showStatusAsArray = getResources().getStringArray(R.array.showStatusAsArray);

        spinnerShowStatus = (Spinner) rootView.findViewById(R.id.spinnerShowStatusAs);

        ArrayAdapter<String> adapterStatus = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, showStatusAsArray);
        adapterStatus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerShowStatus.setAdapter(adapterStatus);
        spinnerShowStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // As with privacy, only a different position notifies, and the position is updated
                // either way.
                if (position != showStatusPosition) {
                    notifyParent();
                }

                showStatusPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    public final void setupTimeZoneSpinner() {

        // when the selected time zone changes, update the event
        final String[] from = { NAME_KEY, GMT_KEY, ID_KEY };
        final int[] to = { R.id.text1, R.id.text2, R.id.text3 };
        final List<HashMap> zones = loadAllTimeZones();
        // Sorted by ascending offset in ms. Offsets stay within about ±14 h (±50,400,000 ms), so
        // the subtraction stays far below the int limit.
        Collections.sort(zones, new Comparator<HashMap>() {
            public int compare(HashMap h1, HashMap h2) {
                return Integer.parseInt(h1.get(OFFSET_KEY).toString()) -
                        Integer.parseInt(h2.get(OFFSET_KEY).toString());
            }
        });
        // Each row's name, GMT label and id fill text1, text2 and text3 of the row layout.
        this.timeZoneAdapter = new SimpleAdapter(context, (List) zones, R.layout.timezone_row, from, to);
        this.timeZoneAdapter.setDropDownViewResource(R.layout.timezone_row);

        timezoneLayout = rootView.findViewById(R.id.timezoneLayout);

        spinnerTimeZone = (Spinner) rootView.findViewById(R.id.spinnerTimeZone);
        spinnerTimeZone.setAdapter(timeZoneAdapter);
        // Preselects the device's zone; in EDIT mode loadEventValues changes the selection
        // afterwards.
        int position = findTimeZonePosition(timeZoneAdapter, TimeZone.getDefault());
        if (position >= 0) {
            spinnerTimeZone.setSelection(position);
        }

        spinnerTimeZone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a real change notifies: the selected zone id is compared with the current
                // time zone, like the position check on the other spinners.
                final HashMap row = zones.get(position);
                final String name = (String) row.get(ID_KEY);
                if (name != null && !name.equals(timeZone.getID())) {
                    notifyParent();
                }
                // Updated on every selection, so later comparisons use the zone last chosen.
                timeZone = TimeZone.getTimeZone(name);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void setParentActivity(AddGCalendarEventActivity activity) {
        this.parentActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Cleared during setup, so selections made while the views are built do not reach the
        // parent.
        isViewReady = false;

        context = getActivity();

        rootView = inflater.inflate(R.layout.fragment_add_event_other, container, false);

        setUpViews();

        // Must follow setUpViews because it uses the spinners and adapter created there.
        loadEventValues();

        isViewReady = true;

        return rootView;
    }

    /**
     * Only marks the parent add activity as needing a save; any exception is printed and
     * swallowed.
     */
    public void notifyParent() {
        try {
            if (isViewReady) {
                if (parentActivity != null) {
                    parentActivity.bAskSave = true;
                }
                Log.d("calendar", "notifyParent (other)");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
