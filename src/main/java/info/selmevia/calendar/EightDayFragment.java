/*
 * Shows one week of seven consecutive days as boxes, starting on the configured first weekday on
 * or before the requested day. Each box holds its day number, a weekday or month label, almanac
 * text, up to seven event lines with icons, optional regional weather and optional can-do lists.
 * onCreate stores the start date. onCreateView sets the context, palette and sizes, then
 * loadEvents runs fillInfo, updateRange, the event query, distributeEvents and populateDays in
 * that order, with later steps indexing the cells through dateLookup. The popup fields are shared
 * by showEventList, its listeners and dismissPopup, and are cleared when the dialog closes.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

public class EightDayFragment extends Fragment {
    /**
     * Starts with whatever getActivity() returns while the fragment is being constructed, before
     * it is attached. onCreateView assigns the host activity again before any of the setup methods
     * that read this field run.
     */
    public Context context = getActivity();
    /**
     * Random number from 0 to 999998, picked once per instance and passed as the query id to
     * EventLoader.queryEventsCachedByRange.
     */
    public int queryId = new Random().nextInt(999999);
    /**
     * First and last day of the shown week, set by updateRange from the first and last DayCell.
     * Their time-of-day fields keep the clock time of the moment updateRange ran.
     */
    public Calendar rangeStart;
    public Calendar rangeEnd;
    /**
     * Maps CalendarUtils.dateKey(day, 1-based month, year) to the zero-based position of that day
     * in days. fillInfo clears and refills it, and distributeEvents uses it to find the cell an
     * event starts on.
     */
    public Hashtable<String, Integer> dateLookup = new Hashtable<>();
    /**
     * Scratch Calendar reused by populateDays: it is set to each event's start before that start
     * date is read and the start time formatted.
     */
    public Calendar calendarUtil = Calendar.getInstance();
    /**
     * Today's date with a 1-based month, filled by setToday and compared with DayCell fields to
     * pick the today background. All three stay 0 when no arguments were given.
     */
    public int todayDay = 0;
    public int todayMonth = 0;
    public int todayYear = 0;
    /**
     * Derived in initDimensions: gridWidth is Settings.portraitWidthDp, cellWidth is a fifth of it
     * in dp, inCellMargin is half a cell in pixels, and rowMinHeight is 22 dp in pixels, used as
     * the minimum height of every event line.
     */
    public int gridWidth = 0;
    public int cellWidth = 0;
    public int inCellMargin = 0;
    public int rowMinHeight;
    public View rootView;
    /**
     * The seven day boxes in order, cached by initViews. findViewInBox maps box numbers 1 to 7
     * onto them, so they must be set before populateDays runs.
     */
    public RelativeLayout dayBox1;
    public RelativeLayout dayBox2;
    public RelativeLayout dayBox3;
    public RelativeLayout dayBox4;
    public RelativeLayout dayBox5;
    public RelativeLayout dayBox6;
    public RelativeLayout dayBox7;
    public MiniMonthView miniMonthView;
    /**
     * Alpha for the more icon: every box is reset to trans, and a box that has events is lowered
     * to transDim.
     */
    public float trans = 1.0f;
    public float transDim = 0.8f;
    /**
     * True on screens at least 380 dp wide, as measured by detectLargeFont; the day number and
     * weekday labels are then drawn bold.
     */
    public boolean fontBold = false;
    /**
     * Result of the range query in loadEvents. distributeEvents adds each event to the matching
     * cells' lists, so the same instance can sit in several cells.
     */
    public ArrayList<CalendarEvent> events;
    /**
     * The week's cells in display order, with index 0 shown in box 1; fillInfo builds exactly
     * seven entries.
     */
    public ArrayList<DayCell> days;

    /**
     * Requested day with a 1-based month, read from the arguments in onCreate. fillInfo starts the
     * week on or before it, and getStartCalendar rebuilds it.
     */
    public int startDay;
    public int startMonth;
    public int startYear;

    /**
     * Shared by every instance and never cleared here, keyed year/1-based month/day.
     * computeFullAlmanacInfo stores each computed record, including the empty one made after a
     * failure, so a date is computed once while the class stays loaded.
     */
    public static Hashtable<String, LabeledRecord> almanacCache = new Hashtable<String, LabeledRecord>(); // key= year/month/day

    /**
     * State of the open event-list dialog. showEventList sets all four, the item listener reads
     * popupEvents and popupDay, and closing or dismissing the dialog sets popupEvents and popupDay
     * back to null.
     */
    public ArrayList<CalendarEvent> popupEvents;
    public DayCell popupDay;
    public EventListAdapter popupAdapter;
    public AlertDialog popupDialog;

    /**
     * List adapter for the event dialog. The ArrayAdapter is built with no items; getCount and
     * getView read the list given to setDayEvents instead. Call setDayEvents before the adapter is
     * attached, or the list shows as empty.
     */
    public class EventListAdapter extends ArrayAdapter<CalendarEvent> {
        public Context a_context;
        public int a_layoutResourceId;
        public ArrayList<CalendarEvent> a_events;
        public DayCell a_dayCell;

        public EventListAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId);
            a_context = context;
            a_layoutResourceId = layoutResourceId;
        }

        /**
         * Keeps the references it is given. When called from showEventList, a_events is the cell's
         * own list, so sorting or adding to that list elsewhere changes what the dialog shows.
         */
        public void setDayEvents(DayCell dayCell, ArrayList<CalendarEvent> events){
            a_dayCell = dayCell;
            a_events = events;
        }

        @Override
        public int getCount(){
            if (a_events==null){
                return 0;
            }else{
                return a_events.size();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled. A new row is inflated and gets an EventRowHolder stored as its
            // tag, while a reused convertView already carries its holder, so findViewById runs
            // once per row view.
            View row = convertView;
            EventRowHolder holder = null;
            if (row == null) {

                row = View.inflate(getContext(), a_layoutResourceId, null);
                holder = new EventRowHolder(row);

                row.setTag(holder);
            } else {
                holder = (EventRowHolder) row.getTag();
            }

            CalendarEvent ce = a_events.get(position);
            holder.eventName.setText(ce.getTitle());

            // Colour rule for name and time: completed events are gray whatever their importance;
            // otherwise important ones are red and the rest black. The colour pad always shows the
            // event colour.
            if (ce.isCompleted()){
                holder.eventName.setTextColor(Color.GRAY);
                holder.tvTime.setTextColor(Color.GRAY);
            }else{
                if (ce.isImportant()){
                    holder.eventName.setTextColor(Color.RED);
                    holder.tvTime.setTextColor(Color.RED);
                }else{
                    holder.eventName.setTextColor(Color.BLACK);
                    holder.tvTime.setTextColor(Color.BLACK);
                }
            }

            holder.tvColorPad.setBackgroundColor(ce.getColor());

            // allDay equal to 1 shows the all-day text instead of a time.
            if(ce.allDay == 1L){ // all day
                holder.tvTime.setText( a_context.getString(R.string.all_day));
            }else{
                boolean sameDay = true;
                try{
                    // accountName is read here as a day number and compared with this dialog's
                    // day, converted by CalendarUtils.toDayNumber with a zero-based month. When
                    // they differ, the all-day text replaces the start time. A null or empty name,
                    // or one that fails to parse, keeps sameDay true and shows the time.
                    if(ce.accountName != null && !ce.accountName.equals("") ){
                        int sdk = Integer.parseInt(ce.accountName);
                        int ddk = CalendarUtils.toDayNumber(a_dayCell.day, (a_dayCell.month - 1), a_dayCell.year);
                        if (sdk != ddk) {
                            sameDay = false;
                        }
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }

                // The time shown is the event's start time of day, formatted by DateUtils in the
                // device's time style.
                Calendar cal1 = Calendar.getInstance();
                cal1.setTimeInMillis(ce.startMillis);
                String dateTimeStr = DateUtils.formatDateTime(a_context, cal1.getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_TIME);

                if(sameDay){
                    holder.tvTime.setText(dateTimeStr);
                }else{
                    holder.tvTime.setText( a_context.getString(R.string.all_day));
                }
            }

            // With several events, each title may wrap to two lines. A single event gets one line
            // in Chinese or Japanese and two otherwise.
            if (a_events.size()>1){
                holder.eventName.setMaxLines(2);
            }else{
                if (Settings.isChinese || Settings.isJapanese) {
                    holder.eventName.setMaxLines(1);
                } else {
                    holder.eventName.setMaxLines(2);
                }
            }

            return row;

        }

    }

    /**
     * Holds the three row views, found once when a row is inflated. getView stores it as the row's
     * tag and reuses it for recycled rows.
     */
    public static class EventRowHolder {

        public TextView eventName;
        public TextView tvTime;
        public TextView tvColorPad;

        public EventRowHolder(View row){
            eventName = (TextView)row.findViewById(R.id.tvEventName);
            tvTime = (TextView)row.findViewById(R.id.tvTime);
            tvColorPad = (TextView)row.findViewById(R.id.tvColorPad);
        }

    }

    /**
     * Stores the start date as arguments under day, month and year, which onCreate reads back. The
     * month is expected 1-based, as fillInfo and getStartCalendar subtract one.
     */
    public static EightDayFragment newInstance(int day, int month, int year) {
        EightDayFragment f = new EightDayFragment();
        Bundle args = new Bundle();
        args.putInt("day", day);
        args.putInt("month", month);
        args.putInt("year", year);
        f.setArguments(args);
        return f;
    }

    /**
     * Palette shared by all instances and reassigned by initColors on every onCreateView, so the
     * last created view decides it. Go by the assigned values, not the names: for example, WHITE
     * holds Color.BLACK and YELLOW holds Color.LTGRAY.
     */
    public static int RED;
    public static int YELLOW_RED;
    public static int WHITE;
    public static int RED_ALPHA;
    public static int WHITE_ALPHA;
    public static int YELLOW;
    public static int LIGHTEN_GRAY;
    public static int GRAY;
    public static int MARKED_DAY_COLOR;
    public static int TODAY_COLOR;
    public static int HOLI_COLOR;
    public static int WEEKEND_COLOR;
    public static int SUNDAY_COLOR;
    public static int GREEN;
    public static int DEFAULT_DAY_COLOR;

    /**
     * Loaded from colour resources only while CAN_DO_COLOR is still 0. The first instance to run
     * initDimensions sets them for all later ones.
     */
    public static int CANNOT_DO_COLOR;
    public static int CANNOT_DO_WARNING_COLOR;
    public static int CAN_DO_COLOR;

    /**
     * Reads the preference-backed colours from ColorUtil on every call, so a changed colour
     * preference takes effect for views created afterwards. Must run before fillInfo, which stores
     * these weekday colours in the cells.
     */
    public final void initColors(Context context){
        RED = ColorUtil.getRedFromPrefs();
        YELLOW_RED = ColorUtil.getPrimaryColorFromPrefs();
        WHITE = Color.BLACK;
        RED_ALPHA  = ColorUtil.getTransparentRed();
        WHITE_ALPHA = ColorUtil.withAlpha(Color.parseColor("#bdbdbd"), 200);
        YELLOW = Color.LTGRAY;
        LIGHTEN_GRAY = ColorUtil.getGreenFromPrefs();
        GRAY = Color.GRAY;
        TODAY_COLOR = ColorUtil.getSecondaryAccentColor();
        HOLI_COLOR = ColorUtil.getPrimaryAccentColor();
        WEEKEND_COLOR = ColorUtil.withAlpha(ColorUtil.getQuaternaryAccentColor(), 200);
        SUNDAY_COLOR = ColorUtil.getTertiaryAccentColor();
        GREEN = Color.parseColor("#439C08");
        DEFAULT_DAY_COLOR = Color.BLACK;
        MARKED_DAY_COLOR = Color.parseColor("#FFF3E0");
    }

    /**
     * Needs context to be set, so it runs after onCreateView assigns it. Example: a
     * portraitWidthDp of 360 gives cellWidth 72, and inCellMargin the pixel size of 36 dp.
     */
    public final void initDimensions(){

        gridWidth = Settings.portraitWidthDp;
        cellWidth = (int)((float)gridWidth  / (float) 5.0);

        inCellMargin = (int)CalendarUtils.dpToPx(context, cellWidth / 2.0f);
        rowMinHeight = (int)CalendarUtils.dpToPx(context, 22.0f);

        if (CAN_DO_COLOR==0){
            CAN_DO_COLOR = context.getResources().getColor(R.color.week_cando_color);
            CANNOT_DO_COLOR = context.getResources().getColor(R.color.week_cannotdo_color);
            CANNOT_DO_WARNING_COLOR = context.getResources().getColor(R.color.week_cannotdo_warning_color);
        }
    }

    /**
     * Caches the seven boxes and sets up the mini month view for the start date. Wide screens use
     * text size 13 when the font scale is at most 1.2 and 14 above that; other screens always use
     * 12.
     */
    private void initViews(){
        float fontSize = CalendarUtils.getFontScale(context);

        dayBox1 = (RelativeLayout) rootView.findViewById(R.id.box1);
        dayBox2 = (RelativeLayout) rootView.findViewById(R.id.box2);
        dayBox3 = (RelativeLayout) rootView.findViewById(R.id.box3);
        dayBox4 = (RelativeLayout) rootView.findViewById(R.id.box4);
        dayBox5 = (RelativeLayout) rootView.findViewById(R.id.box5);
        dayBox6 = (RelativeLayout) rootView.findViewById(R.id.box6);
        dayBox7 = (RelativeLayout) rootView.findViewById(R.id.box7);

        miniMonthView = (MiniMonthView) rootView.findViewById(R.id.miniMonthView);

        float textSize = fontSize <= 1.2 ? 13.0f : 14.0f;

        if (CalendarUtils.isWideScreen(context)) {
            miniMonthView.renderCalendar(
                    context,
                    MiniMonthView.ViewMode.WEEK_USE,
                    startDay,
                    startMonth,
                    startYear,
                    false,
                    textSize,
                    true,
                    false
            );
        } else {
            miniMonthView.renderCalendar(
                    context,
                    MiniMonthView.ViewMode.WEEK_USE,
                    startDay,
                    startMonth,
                    startYear,
                    false,
                    12.0f,
                    true,
                    false
            );
        }

        miniMonthView.setListener(new MiniMonthView.OnDayClickListener() {
            @Override
            public void onDayClick(Calendar clickedCal, int oldDayPosition, int newDayPosition) {
                try{
                    // Without a registered AppSettings.activity the tap does nothing. Any failure
                    // while moving is caught and printed.
                    if (AppSettings.activity!=null){

                        MiniMonthView.getWeekStartDay();
                        // The positions are rows of the mini month: the main view moves a week
                        // for each row between the tapped day and this page's week. A tap in
                        // this week shows the toast but does not move.
                        int offset = (newDayPosition - oldDayPosition) * 7;
                        Toast.makeText(contextOf(EightDayFragment.this), getString(R.string.goto_date), Toast.LENGTH_SHORT).show();
                        if(offset!=0) {
                            AppSettings.activity.goToDayOffset(offset);
                        }

                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * The width is measured in dp by CalendarUtils.getScreenWidthDp. The flag is only ever turned
     * on here, never reset.
     */
    private void detectLargeFont(){
        if (CalendarUtils.getScreenWidthDp(context) >= 380){
            fontBold = true;
        }
    }

    /**
     * Without arguments, the start fields stay 0 and setToday is skipped. The today fields then
     * stay 0 too, so no cell matches today.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            startDay = getArguments().getInt("day");
            startMonth = getArguments().getInt("month");
            startYear = getArguments().getInt("year");

            setToday();
        }
    }

    /**
     * Takes the current date from CalendarNow with hour and minute set to 0, and stores it with a
     * 1-based month to match DayCell.month.
     */
    private void setToday(){
        Calendar cal = com.google.code.yadview.CalendarNow.with(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        todayDay = cal.get(Calendar.DAY_OF_MONTH);
        todayMonth = cal.get(Calendar.MONTH) + 1;
        todayYear = cal.get(Calendar.YEAR);
    }

    /**
     * Order matters. context is set first because every following step reads it. initColors runs
     * before loadEvents because fillInfo copies these colours into the cells. initViews caches the
     * boxes that populateDays fills.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = getActivity();

        rootView = inflater.inflate(R.layout.fragment_eightdayview, container, false);

        detectLargeFont();

        initColors(context);
        initDimensions();

        initViews();

        loadEvents();

        return rootView;
    }

    /**
     * Rebuilds the whole week in order: the cells, then the query range taken from them, then the
     * events placed into cells, then the boxes redrawn. The calendar cache refresh runs before the
     * query, with false as its second argument.
     */
    public final void loadEvents(){
        days = fillInfo(context, startDay, startMonth, startYear);
        updateRange();

        EventLoader.refreshCalendarCache(context, false);
        events = EventLoader.queryEventsCachedByRange(context.getContentResolver(),
                context, queryId, rangeStart, rangeEnd);
        distributeEvents(events);
        populateDays();
    }

    /**
     * Builds both ends from Calendar.getInstance with only the date fields replaced, so hours,
     * minutes and seconds are those of the moment of the call, not the start or end of the day.
     * Does nothing when days is null.
     */
    private void updateRange(){
        if(days != null){
            DayCell _cell = days.get(0);
            int m = _cell.month;
            int d = _cell.day;
            int y = _cell.year;

            rangeStart = Calendar.getInstance();
            rangeStart.set(Calendar.DATE, d);
            rangeStart.set(Calendar.MONTH, m - 1);
            rangeStart.set(Calendar.YEAR, y);

            _cell = days.get(days.size() - 1);
            m = _cell.month;
            d = _cell.day;
            y = _cell.year;

            rangeEnd = Calendar.getInstance();
            rangeEnd.set(Calendar.DATE, d);
            rangeEnd.set(Calendar.MONTH, m - 1);
            rangeEnd.set(Calendar.YEAR, y);
        }
    }

    /**
     * Places each queried event into the cells. An event whose start date is in this week goes
     * into its start cell; when CalendarUtils.isMultiDayEvent reports it as spanning, it also goes
     * into the later cells of the week that fall inside it. An event starting outside the week is
     * tested against all seven cells. Every cell other than the start cell gets the same instance,
     * marked spanned and with its title copied into spannedTitle.
     */
    private void distributeEvents(List<CalendarEvent> dayViewEvents){
        // Per date key, whether an important event has been seen on that day so far.
        Hashtable<String, Boolean> dateHasDup=new Hashtable<String, Boolean>();

        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();

        if (dayViewEvents != null) {
            for (int i=0; i!=dayViewEvents.size(); i++){

                if(dateLookup!=null) {
                    CalendarEvent event = dayViewEvents.get(i);
                    startCal.setTimeInMillis(event.startMillis);
                    endCal.setTimeInMillis(event.endMillis);

                    int y = startCal.get(Calendar.YEAR);
                    int m = startCal.get(Calendar.MONTH) + 1;
                    int d = startCal.get(Calendar.DAY_OF_MONTH);

                    String dk = CalendarUtils.dateKey(d, m, y);
                    if (dateLookup.containsKey(dk)) {
                        int index = dateLookup.get(dk);
                        if (days != null) {
                            DayCell dayCell = days.get(index);
                            dayCell.eventColors.add(event.getColor());
                            dayCell.events.add(event);

                            // hasHighlightedEvent ends up true once any event on the day is
                            // important: a stored true keeps it true, and a stored false lets the
                            // current event decide. Example: normal, important, normal gives
                            // false, true, true.
                            if (dateHasDup.containsKey(dk)) {
                                boolean hasDup = dateHasDup.get(dk);
                                if (hasDup) {
                                    dayCell.hasHighlightedEvent = true;

                                } else {
                                    boolean dup = event.isImportant();
                                    dayCell.hasHighlightedEvent = dup;
                                    dateHasDup.put(dk, dup);
                                }
                            } else {
                                boolean dup = event.isImportant();
                                dayCell.hasHighlightedEvent = dup;
                                dateHasDup.put(dk, dup);
                            }
                            days.set(index, dayCell);
                        }

                        // Only later cells of this week are tried, from the start cell's position
                        // to the last of the seven.
                        if (CalendarUtils.isMultiDayEvent(context, event.startMillis,
                                event.endMillis, event.accountName,
                                event.calendarName)) {
                            for (int j = index + 1; j < dateLookup.size(); j++) {
                                DayCell dc = days.get(j);

                                Calendar c2 = CalendarUtils.toCalendar(dc.day, dc.month - 1, dc.year);

                                // Timed events: a cell is covered when its Calendar from
                                // CalendarUtils.toCalendar lies strictly between the event's start
                                // and end.
                                if (event.allDay == 0) {
                                    if (c2.after(startCal) && c2.before(endCal)) {
                                        dc.eventColors.add((event.getColor()));
                                        event.spanned = true;
                                        event.spannedTitle = event.getTitle();
                                        dc.events.add(event);
                                    }
                                }else{
                                    // All-day events: accountName and calendarName are read as the
                                    // first and last day numbers. The covered span runs from
                                    // 00:00:00 of the first day to 23:59:59 of the last, and the
                                    // cell's day, turned into a day number and back, must lie
                                    // strictly inside it. Empty names skip the cell; a name that
                                    // fails to parse prints the exception and skips it.
                                    try {
                                        if (event.accountName != null && event.calendarName != null
                                                && !event.accountName.equals("")
                                                && !event.calendarName.equals("")) {
                                            int sdk = Integer
                                                    .parseInt(event.accountName);
                                            int ddk = Integer
                                                    .parseInt(event.calendarName);

                                            Calendar cc1, cc2;
                                            cc1 = CalendarUtils
                                                    .fromDayNumber(sdk);
                                            cc1.set(Calendar.HOUR_OF_DAY,
                                                    0);
                                            cc1.set(Calendar.MINUTE, 0);
                                            cc1.set(Calendar.SECOND, 0);
                                            cc1.set(Calendar.MILLISECOND,
                                                    0);

                                            cc2 = CalendarUtils
                                                    .fromDayNumber(ddk);
                                            cc2.set(Calendar.HOUR_OF_DAY,
                                                    23);
                                            cc2.set(Calendar.MINUTE, 59);
                                            cc2.set(Calendar.SECOND, 59);
                                            cc2.set(Calendar.MILLISECOND,
                                                    0);

                                            int dtm = CalendarUtils.toDayNumber(dc.day, dc.month - 1, dc.year);
                                            Calendar cdt = CalendarUtils
                                                    .fromDayNumber(dtm);
                                            if (cdt.after(cc1)
                                                    && cdt.before(cc2)) {
                                                dc.eventColors.add((event.getColor()));
                                                event.spanned = true;
                                                event.spannedTitle = event.getTitle();
                                                dc.events.add(event);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else {
                        // The event's start date is not in this week, so every cell is tested.
                        // This lets an event begun in an earlier week show on the days it still
                        // covers. Unlike the start-cell branch, this one does not consult
                        // isMultiDayEvent.
                        try {
                            Log.d("calendar", "Cross Week check Row:" + event.getTitle());
                            Calendar c2 = Calendar.getInstance();
                            for (int j = 0; j != days.size(); j++) {
                                DayCell c = days.get(j);

                                if (event.allDay == 0) {
                                    // Timed events are tested one second past midnight of each
                                    // cell. Example: an event from 22:00 on the day before the
                                    // week to 08:00 on its second day covers the first two cells
                                    // but not the third.
                                    c2.set(Calendar.DAY_OF_MONTH, c.day);
                                    c2.set(Calendar.MONTH, c.month - 1);
                                    c2.set(Calendar.YEAR, c.year);

                                    c2.set(Calendar.HOUR_OF_DAY, 0);
                                    c2.set(Calendar.MINUTE, 0);
                                    c2.set(Calendar.SECOND, 1);

                                    if (c2.after(startCal) && c2.before(endCal)) {
                                        c.eventColors.add((event.getColor()));
                                        event.spanned = true;
                                        event.spannedTitle = event.getTitle();
                                        c.events.add(event);
                                    }
                                }else{

                                    // Same all-day test as in the start-cell branch, with day
                                    // numbers taken from accountName and calendarName.
                                    try {
                                        if (event.accountName != null && event.calendarName != null
                                                && !event.accountName.equals("")
                                                && !event.calendarName.equals("")) {
                                            int sdk = Integer
                                                    .parseInt(event.accountName);
                                            int ddk = Integer
                                                    .parseInt(event.calendarName);

                                            Calendar cc1, cc2;
                                            cc1 = CalendarUtils
                                                    .fromDayNumber(sdk);
                                            cc1.set(Calendar.HOUR_OF_DAY,
                                                    0);
                                            cc1.set(Calendar.MINUTE, 0);
                                            cc1.set(Calendar.SECOND, 0);
                                            cc1.set(Calendar.MILLISECOND,
                                                    0);

                                            cc2 = CalendarUtils
                                                    .fromDayNumber(ddk);
                                            cc2.set(Calendar.HOUR_OF_DAY,
                                                    23);
                                            cc2.set(Calendar.MINUTE, 59);
                                            cc2.set(Calendar.SECOND, 59);
                                            cc2.set(Calendar.MILLISECOND,
                                                    0);

                                            int dtm = CalendarUtils.toDayNumber(c.day, c.month - 1, c.year);
                                            Calendar cdt = CalendarUtils
                                                    .fromDayNumber(dtm);
                                            if (cdt.after(cc1)
                                                    && cdt.before(cc2)) {
                                                c.eventColors.add((event.getColor()));
                                                event.spanned = true;
                                                event.spannedTitle = event.getTitle();
                                                c.events.add(event);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Called right after the cell is appended, with days.size(), so num - 1 is the new cell's
     * index. Example: after the third cell is added, size 3 stores index 2.
     */
    private void putDayIndex(int day, int month, int year, int num) {
        String k = CalendarUtils.dateKey(day, month, year);
        dateLookup.put(k, num - 1);
    }

    /**
     * Builds the seven cells from the first day of the week on or before the requested date,
     * giving each its weekday colour and its almanac or holiday label, and records each date in
     * dateLookup. Reads the static palette, so initColors must have run. The month argument is
     * 1-based; inside the loop m is Calendar's zero-based month.
     */
    ArrayList<DayCell> fillInfo(Context context, int day, int month, int year) {
        boolean needLunar = false;
        // Japanese mode needs almanac lookups even with the lunar calendar off, when either of
        // these two labels is enabled.
        if (Settings.isJapanese && (Settings.sixYuk || Settings.japTermFest))
            needLunar = true;

        dateLookup.clear();
        int firstDay = getFirstDayOfWeek();

        ArrayList<DayCell> days = new ArrayList<DayCell>();

        Calendar targetDay = CalendarUtils.newCalendar();
        targetDay.set(Calendar.DAY_OF_MONTH, day);
        targetDay.set(Calendar.MONTH, month - 1);
        targetDay.set(Calendar.YEAR, year);
        targetDay.set(Calendar.HOUR_OF_DAY, 0);
        targetDay.set(Calendar.MINUTE, 0);
        targetDay.set(Calendar.SECOND, 0);

        // Copy of the requested day, taken before the week-start move so the two can be compared.
        final Calendar originDay = CalendarUtils.newCalendar();
        originDay.setTimeInMillis(targetDay.getTimeInMillis());

        // Setting DAY_OF_WEEK moves within the Calendar's own week, which may start on a different
        // day than firstDay, so the result can land after the requested day. Example: the
        // requested day is a Sunday, firstDay is Monday, and the Calendar's weeks start on Sunday.
        // The set gives the next day, which is after originDay, so seven days are subtracted to
        // reach the Monday before.
        targetDay.set(Calendar.DAY_OF_WEEK, firstDay);

        if(targetDay.after(originDay)){
            targetDay.add(Calendar.DATE, -7);
        }

        // With highlight1To15 on, the almanac title is appended to the subtitle on days that
        // CalendarUtils.isFirstOrFifteenth accepts.
        boolean limitNo = Settings.highlight1To15;

        // dayInWeek is the cell's 0-based position in the week and picks the weekday colour below.
        int dayInWeek = 0;
        int weekCount = 0;
        // carried over to the next day when no almanac record is found
        String mainText = "";

        for (int i = 1; i < 8; i++) {
            int y = targetDay.get(Calendar.YEAR);
            int m = targetDay.get(Calendar.MONTH);
            int d = targetDay.get(Calendar.DATE);
            int dow = targetDay.get(Calendar.DAY_OF_WEEK);

            if (dayInWeek==7){
                weekCount = weekCount + 1;
                dayInWeek = 0;
            }

            if (weekCount >= 2) {
                break;
            }

            // Weekday colour by position: RED for Sunday (the first cell when weeks start on
            // Sunday, the last when they start on Monday) and YELLOW_RED for Saturday.
            // populateDays later compares cell colours with RED and YELLOW_RED, so both must see
            // the same palette.
            int dayColor = DEFAULT_DAY_COLOR;
            if (firstDay == Calendar.SUNDAY && dayInWeek == 0) {
                dayColor = RED;
            } else if (firstDay == Calendar.MONDAY && dayInWeek == 6) {
                dayColor = RED;
            } else if (firstDay == Calendar.SUNDAY && dayInWeek == 6 || firstDay == Calendar.MONDAY && dayInWeek == 5) {
                dayColor = YELLOW_RED;
            } else {
                dayColor = DEFAULT_DAY_COLOR;
            }

            boolean isLunar = Settings.lunarCal;
            boolean useLocalHign;
            String remarks;

            // Without lunar or Japanese needs, the label comes from LunarDate.formatLunarDate when
            // local holidays are on, and is empty otherwise.
            if (!Settings.lunarCal && !needLunar) {
                if (Settings.useLocalHolidays) {
                    mainText = LunarDate.formatLunarDate(y, m, d);
                    remarks = "";
                    isLunar = true;
                    useLocalHign = false;
                } else {
                    remarks = "";
                    useLocalHign = false;
                    mainText = "";
                }
            } else {
                // lunarCal takes precedence: getAlmanacInfo then returns the full record; it
                // returns the basic Japanese record when only isJapanese holds, and null
                // otherwise.
                LabeledRecord lunarInfo = EightDayFragment.getAlmanacInfo(d, m, y);
                boolean appendTitle = limitNo && CalendarUtils.isFirstOrFifteenth(lunarInfo);

                // A record with no subtitle shows its title, or its altTitle for type 1 outside
                // Japanese, and the cell is not marked lunar. A subtitle makes the label lunar;
                // for type 1 outside Japanese the label is the subtitle plus altTitle, replacing
                // any appended title.
                if (lunarInfo != null) {
                    if (lunarInfo.subtitle.equals("")) {
                        mainText = lunarInfo.title;
                        if (lunarInfo.type == 1 && !Settings.isJapanese) {
                            mainText = lunarInfo.altTitle;
                        }
                        isLunar = false;
                    } else {
                        String subText = lunarInfo.subtitle;

                        if (appendTitle){
                            subText = subText + " " + lunarInfo.title;
                        }

                        if (lunarInfo.type == 1 && !Settings.isJapanese) {
                            subText = lunarInfo.subtitle + " " + lunarInfo.altTitle;
                        }

                        mainText = subText;
                        isLunar = true;
                    }

                    remarks = lunarInfo.title;
                    if (remarks == null) {
                        remarks = "";
                    }

                    // Only type 1 records turn on the local-highlight flag passed to
                    // resolveDayLabel.
                    if (lunarInfo.type == 1) {
                        useLocalHign = true;
                    } else {
                        useLocalHign = false;
                    }
                } else {
                    remarks = "";
                    useLocalHign = false;
                }
            }

            // resolveDayLabel gets the last word on the label. Its other flags fill the cell by
            // position: lunarEnabled becomes isHoliday, notifyEnabled becomes isAlternate and
            // weekStartSunday becomes isMarked.
            DatePickerOptions opt = EventUtils.resolveDayLabel(mainText, d, m, y, remarks, useLocalHign);
            mainText = opt.label;
            boolean isSpecial = opt.lunarEnabled;

            // A special day returned by resolveDayLabel overrides the weekday colour with RED and is
            // stored as the holiday flag of the cell.
            if (isSpecial){
                dayColor = RED;
            }

            // m + 1 turns the month back to 1-based for the cell and the lookup key. Every cell is
            // added with inMonth true, row 0 and no drawable.
            addDay(days, d, dow, m + 1, y, mainText, true, 0, dayColor, null, isLunar, isSpecial, opt.notifyEnabled, opt.weekStartSunday);
            putDayIndex(d, m + 1, y, days.size());

            // The date fields are read from targetDay before it advances a day, so Calendar.add
            // handles month and year boundaries.
            targetDay.add(Calendar.DATE, 1);
            dayInWeek++;
        }
        return days;
    }

    /**
     * Static accessors over the instance fields, used by the anonymous listener classes. contextOf
     * gives null until onCreateView has set the context.
     */
    public static Context contextOf(EightDayFragment f){
        return f.context;
    }

    public static ArrayList getPopupEvents(EightDayFragment f){
        return f.popupEvents;
    }

    public static ArrayList setPopupEvents(EightDayFragment f, ArrayList events){
        f.popupEvents = events;
        return events;
    }

    public static DayCell getPopupDay(EightDayFragment f){
        return f.popupDay;
    }

    public static DayCell setPopupDay(EightDayFragment f, DayCell dc){
        f.popupDay = dc;
        return dc;
    }

    public static AlertDialog getPopupDialog(EightDayFragment f){
        return f.popupDialog;
    }

    /**
     * Re-applies App.fontRequestTypeface to the day numbers of boxes 1 to days.size(). box is
     * incremented before use, so box 0 is never asked for. Does nothing before days exists or when
     * no typeface is loaded.
     */
    public void applyFont() {
        try {
            if (days != null && App.fontRequestTypeface != null) {
                int box = 0;
                while (box != days.size()) {
                    box++;
                    TextView dayNumberView = getDayView(box);
                    if (dayNumberView != null) {
                        if (fontBold) {
                            dayNumberView.setTypeface(App.fontRequestTypeface, Typeface.BOLD);
                        } else {
                            dayNumberView.setTypeface(App.fontRequestTypeface, Typeface.NORMAL);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws each cell into box i + 1, resetting the box first so nothing from an earlier pass
     * survives. For each box it sets the font, the weather strip, the weekday or month label, the
     * event lines with click handlers, the event icons, the can-do lists, the fallback day text
     * and its colour, and finally the background.
     */
    public final void populateDays(){

        // maxLine comes from a resource and caps how many events are written into lines; the event
        // loop stops at the first event past it.
        int maxLine = getResources().getInteger(R.integer.max_line_supported_eight_day_week);

        boolean easyLayout = isDefaultLayout();

        String cando = context.getString(R.string.cando);
        String cannotdo = context.getString(R.string.cannotdo);
        int box=0;
        int weekCount = 0;
        for (int i = 0; i != days.size(); i++) {
            weekCount = weekCount + 1;
            DayCell c = days.get(i);

            box = box + 1;
            final RelativeLayout rl = getBox(box);
            final TextView dayNumberView = getDayView(box);

            TextView v1 = getDesc1View(box);
            final TextView v2 = getDesc2View(box);
            final TextView v3 = getDesc3View(box);
            final TextView v4 = getDesc4View(box);
            final TextView v5 = getDesc5View(box);
            final TextView v6 = getDesc6View(box);
            final TextView v7 = getDesc7View(box);

            TextView weekdayView = getWeekdayView(box);
            TextView canDoView = getCanDoView(box);
            TextView cannotDoView = getCannotDoView(box);

            ImageView iv1 = getImageView1(box);
            ImageView iv2 = getImageView2(box);
            ImageView iv3 = getImageView3(box);
            ImageView iv4 = getImageView4(box);
            ImageView iv5 = getImageView5(box);
            ImageView iv6 = getImageView6(box);
            ImageView iv7 = getImageView7(box);

            final ImageView ivMore = getMoreImageView(box);
            final LinearLayout weatherLayout = getWeatherLayout(box);

            // The requested typeface is set first, and the style is applied on top of whatever
            // typeface the view then has.
            if (fontBold){
                if (App.fontRequestTypeface!=null){
                    dayNumberView.setTypeface(App.fontRequestTypeface);
                }

                if (dayNumberView != null) {
                    dayNumberView.setTypeface(dayNumberView.getTypeface(), Typeface.BOLD);
                }
                if (weekdayView != null) {
                    weekdayView.setTypeface(weekdayView.getTypeface(), Typeface.BOLD);
                }
            }else{
                if (App.fontRequestTypeface!=null){
                    dayNumberView.setTypeface(App.fontRequestTypeface);
                }

                if (dayNumberView != null) {
                    dayNumberView.setTypeface(dayNumberView.getTypeface(), Typeface.NORMAL);
                }
                if (weekdayView != null) {
                    weekdayView.setTypeface(weekdayView.getTypeface(), Typeface.NORMAL);
                }
            }

            // Weather strips, one branch per region setting, tried in this order; only the first
            // matching branch runs. Each shows the stored current-weather record for days inside
            // its configured window, and hides the strip when nothing usable is found.
            if (Settings.isCalendarType1AndRegion() && Settings.listShowWeatherHk){
                final ImageView ivWeather = getWeatherImageView(box);
                final TextView temMax = getTempMaxView(box);
                final TextView temMin = getTempMinView(box);

                // canFoc gates the fallback: when no current record exists for the day, the
                // forecast record is read only for days inside
                // CalendarUtils.isWithinForecastRange.
                boolean canFoc = CalendarUtils.isWithinForecastRange(c.day, (c.month - 1), c.year);

                if (CalendarUtils.isWithinForecastWindow(c.day, (c.month - 1), c.year, Settings.weatherHkNdayNum)) {
                    CalendarEvent weather = DatabaseUtils.getCurrentWeatherHk(c.day, (c.month - 1), c.year, context);
                    if (weather != null) {
                        if (weather.reminderInfo!=null) {
                            String max = ResourceFormatter.format(context, R.string.degree_unit,
                                    new StringBuilder().append(weather.reminderInfo.startHour));
                            String min = weather.reminderInfo.startMinute + context.getString(R.string.degree_unit);

                            temMax.setText(max);
                            temMax.setTextColor(Color.BLACK);
                            temMax.setTypeface(null, Typeface.BOLD);
                            temMin.setText(min);
                            if (Settings.showWeatherIcon) {
                                // A resource id of -1 means no icon for the code; the icon is
                                // hidden while the temperatures stay.
                                int resId = CalendarUtils.getWeatherIconResId(context, weather.reminderInfo.alarmMinutes);
                                if (resId != -1) {
                                    ivWeather.setImageResource(resId);
                                    ivWeather.setVisibility(View.VISIBLE);
                                } else  {
                                    ivWeather.setVisibility(View.GONE);
                                }
                            } else {
                                ivWeather.setVisibility(View.GONE);
                            }
                            weatherLayout.setVisibility(View.VISIBLE);
                        } else {
                            weatherLayout.setVisibility(View.GONE);
                        }
                    } else {
                        if (canFoc) {
                            weather = DatabaseUtils.getForecastHk(context, c.day, (c.month - 1), c.year);
                            if (weather != null) {
                                if (weather.attendeeInfo!=null) {
                                    String max = ResourceFormatter.format(context, R.string.degree_unit,
                                            new StringBuilder().append(weather.attendeeInfo.priority));
                                    String min = weather.attendeeInfo.sortOrder + "%";

                                    temMax.setText(max);
                                    temMax.setTextColor(Color.BLACK);
                                    temMax.setTypeface(null, Typeface.BOLD);
                                    temMin.setText(min);
                                    if (Settings.showWeatherIcon) {
                                        int resId = CalendarUtils.getWeatherIconResId(context, weather.attendeeInfo.score);
                                        if (resId != -1) {
                                            ivWeather.setImageResource(resId);
                                            ivWeather.setVisibility(View.VISIBLE);
                                        } else  {
                                            ivWeather.setVisibility(View.GONE);
                                        }
                                    } else {
                                        ivWeather.setVisibility(View.GONE);
                                    }
                                    weatherLayout.setVisibility(View.VISIBLE);
                                } else {
                                    weatherLayout.setVisibility(View.GONE);
                                }
                            } else {
                                weatherLayout.setVisibility(View.GONE);
                            }
                        } else {
                            weatherLayout.setVisibility(View.GONE);
                        }
                    }
                } else {
                    weatherLayout.setVisibility(View.GONE);
                }

                // Tapping the icon forwards to the strip, whose listener opens the weather screen
                // for result with request code 17. The other branches use 19, 18 and 20.
                ivWeather.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        weatherLayout.performClick();
                    }
                });

                ivWeather.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        weatherLayout.performClick();
                    }
                });

                weatherLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (contextOf(EightDayFragment.this) != null) {
                            Intent intent = new Intent();
                            intent.setClass(context, WeatherHKActivity.class);
                            if (getActivity() != null) {
                                getActivity().startActivityForResult(intent, 17);
                            }
                        }
                    }
                });
            } else if (Settings.isCalendarType4() && Settings.listShowWeatherMo){
                final ImageView ivWeather = getWeatherImageView(box);
                final TextView temMax = getTempMaxView(box);
                final TextView temMin = getTempMinView(box);

                boolean canFoc = CalendarUtils.isWithinForecastRange(c.day, (c.month - 1), c.year);

                if (CalendarUtils.isWithinForecastWindow(c.day, (c.month - 1), c.year, Settings.weatherMoNdayNum)) {
                    CalendarEvent weather = DatabaseUtils.getCurrentWeatherMo(c.day, (c.month - 1), c.year, context);
                    if (weather != null) {
                        if (weather.alarmInfo != null) {
                            String max = ResourceFormatter.format(context, R.string.degree_unit,
                                    new StringBuilder().append(weather.alarmInfo.nameCode));
                            String min = weather.alarmInfo.tagCode + context.getString(R.string.degree_unit);

                            temMax.setText(max);
                            temMax.setTextColor(Color.BLACK);
                            temMax.setTypeface(null, Typeface.BOLD);
                            temMin.setText(min);
                            if (Settings.showWeatherMoIcon) {
                                int resId = CalendarUtils.getWeatherIconRes(context, weather.alarmInfo.codeValue);
                                if (resId != -1) {
                                    ivWeather.setImageResource(resId);
                                    ivWeather.setVisibility(View.VISIBLE);
                                } else  {
                                    ivWeather.setVisibility(View.GONE);
                                }
                            } else {
                                ivWeather.setVisibility(View.GONE);
                            }
                            weatherLayout.setVisibility(View.VISIBLE);
                        } else {
                            weatherLayout.setVisibility(View.GONE);
                        }
                    } else {
                        if (canFoc) {
                            weather = DatabaseUtils.getForecastMo(context, c.day, (c.month - 1), c.year);
                            if (weather != null) {
                                if (weather.organizerInfo != null) {
                                    String max = ResourceFormatter.format(context, R.string.degree_unit,
                                            new StringBuilder().append(weather.organizerInfo.temperatureValue));
                                    String min = weather.organizerInfo.humidityValue + "%";

                                    temMax.setText(max);
                                    temMax.setTextColor(Color.BLACK);
                                    temMax.setTypeface(null, Typeface.BOLD);
                                    temMin.setText(min);
                                    if (Settings.showWeatherMoIcon) {
                                        int resId = CalendarUtils.getWeatherIconRes(context, weather.organizerInfo.iconCode);
                                        if (resId != -1) {
                                            ivWeather.setImageResource(resId);
                                            ivWeather.setVisibility(View.VISIBLE);
                                        } else  {
                                            ivWeather.setVisibility(View.GONE);
                                        }
                                    } else {
                                        ivWeather.setVisibility(View.GONE);
                                    }
                                    weatherLayout.setVisibility(View.VISIBLE);
                                } else {
                                    weatherLayout.setVisibility(View.GONE);
                                }
                            } else {
                                weatherLayout.setVisibility(View.GONE);
                            }
                        } else {
                            weatherLayout.setVisibility(View.GONE);
                        }
                    }
                } else {
                    weatherLayout.setVisibility(View.GONE);
                }

                ivWeather.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        weatherLayout.performClick();
                    }
                });

                weatherLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (contextOf(EightDayFragment.this) != null) {
                            Intent intent = new Intent();
                            intent.setClass(context, WeatherMOActivity.class);
                            if (getActivity() != null) {
                                getActivity().startActivityForResult(intent, 19);
                            }
                        }
                    }
                });

            } else if (Settings.isCalendarType2AndRegion() && Settings.listShowWeatherTw){
                final ImageView ivWeather = getWeatherImageView(box);
                final TextView temMax = getTempMaxView(box);
                final TextView temMin = getTempMinView(box);

                // When MainActivity.twForecastReady is false, the window is widened by one day.
                // This branch has no forecast fallback, only the current-weather record.
                int forecastWindow = Settings.weatherTwNdayNum;
                if (!MainActivity.twForecastReady) {
                    forecastWindow++;
                }

                if (CalendarUtils.isWithinForecastWindow(c.day, (c.month - 1), c.year, forecastWindow)) {
                    CalendarEvent weather = DatabaseUtils.getCurrentWeatherTw(c.day, (c.month - 1), c.year, context);
                    if (weather != null) {
                        if (weather.repeatInfo!=null) {
                            String max = weather.repeatInfo.maxTemp + context.getString(R.string.degree_unit);
                            String min = weather.repeatInfo.minTemp + context.getString(R.string.degree_unit);

                            temMax.setText(max);
                            temMax.setTextColor(Color.BLACK);
                            temMax.setTypeface(null, Typeface.BOLD);
                            temMin.setText(min);
                            if (Settings.showWeatherTwIcon) {
                                int resId = CalendarUtils.getWeatherIconRes(context, weather.repeatInfo.iconCode);
                                if (resId != -1) {
                                    ivWeather.setImageResource(resId);
                                    ivWeather.setVisibility(View.VISIBLE);
                                } else  {
                                    ivWeather.setVisibility(View.GONE);
                                }
                            } else {
                                ivWeather.setVisibility(View.GONE);
                            }
                            weatherLayout.setVisibility(View.VISIBLE);
                        } else {
                            weatherLayout.setVisibility(View.GONE);
                        }
                    } else {
                        weatherLayout.setVisibility(View.GONE);
                    }
                } else {
                    weatherLayout.setVisibility(View.GONE);
                }

                ivWeather.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        weatherLayout.performClick();
                    }
                });

                weatherLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (contextOf(EightDayFragment.this) != null) {
                            Intent intent = new Intent();
                            intent.setClass(context, WeatherTWActivity.class);
                            if (getActivity() != null) {
                                getActivity().startActivityForResult(intent, 18);
                            }
                        }
                    }
                });

            } else if (Settings.isCalendarType5() && Settings.listShowWeatherSg){
                // Same steps as the branch above, using the sg flag and settings. Here only the
                // strip, not the icon, gets a click listener.
                final ImageView ivWeather = getWeatherImageView(box);
                final TextView temMax = getTempMaxView(box);
                final TextView temMin = getTempMinView(box);

                int forecastWindow = Settings.weatherSgNdayNum;
                if (!MainActivity.sgForecastReady) {
                    forecastWindow++;
                }

                if (CalendarUtils.isWithinForecastWindow(c.day, (c.month - 1), c.year, forecastWindow)) {
                    CalendarEvent weather = DatabaseUtils.getCurrentWeatherSg(c.day, (c.month - 1), c.year, context);
                    if (weather != null) {
                        if (weather.colorInfo!=null) {
                            String max = weather.colorInfo.highTemp + context.getString(R.string.degree_unit);
                            String min = weather.colorInfo.lowTemp + context.getString(R.string.degree_unit);

                            temMax.setText(max);
                            temMax.setTextColor(Color.BLACK);
                            temMax.setTypeface(null, Typeface.BOLD);
                            temMin.setText(min);
                            if (Settings.showWeatherSgIcon) {
                                int resId = CalendarUtils.getWeatherIconResId(context, weather.colorInfo.iconCode);
                                if (resId != -1) {
                                    ivWeather.setImageResource(resId);
                                    ivWeather.setVisibility(View.VISIBLE);
                                } else  {
                                    ivWeather.setVisibility(View.GONE);
                                }
                            } else {
                                ivWeather.setVisibility(View.GONE);
                            }
                            weatherLayout.setVisibility(View.VISIBLE);
                        } else {
                            weatherLayout.setVisibility(View.GONE);
                        }
                    } else {
                        weatherLayout.setVisibility(View.GONE);
                    }
                } else {
                    weatherLayout.setVisibility(View.GONE);
                }

                weatherLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (contextOf(EightDayFragment.this) != null) {
                            Intent intent = new Intent();
                            intent.setClass(context, WeatherSGActivity.class);
                            if (getActivity() != null) {
                                getActivity().startActivityForResult(intent, 20);
                            }
                        }
                    }
                });
            } else{
                weatherLayout.setVisibility(View.GONE);
            }

            // String.valueOf turns a null text into the string null. title is the day label used
            // by setDayTitle and by the no-event fallback. h0 asks for the red highlight colours
            // and is taken from hasRemarks only when highlight1To15 is on.
            String title = String.valueOf(c.text);
            boolean h0 = false;
            if (Settings.highlight1To15) {
                h0 = c.hasRemarks;
            }

            v1.setText("");
            v2.setText("");
            v3.setText("");
            v4.setText("");
            v5.setText("");
            v6.setText("");
            v7.setText("");
            v1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            v1.setBackgroundColor(Color.TRANSPARENT);
            v2.setBackgroundColor(Color.TRANSPARENT);
            v3.setBackgroundColor(Color.TRANSPARENT);
            v4.setBackgroundColor(Color.TRANSPARENT);
            v5.setBackgroundColor(Color.TRANSPARENT);
            v6.setBackgroundColor(Color.TRANSPARENT);
            v7.setBackgroundColor(Color.TRANSPARENT);

            v1.setMinHeight(rowMinHeight);
            v2.setMinHeight(rowMinHeight);
            v3.setMinHeight(rowMinHeight);
            v4.setMinHeight(rowMinHeight);
            v5.setMinHeight(rowMinHeight);
            v6.setMinHeight(rowMinHeight);
            v7.setMinHeight(rowMinHeight);

            iv1.setVisibility(View.GONE);
            iv2.setVisibility(View.GONE);
            iv3.setVisibility(View.GONE);
            iv4.setVisibility(View.GONE);
            iv5.setVisibility(View.GONE);
            iv6.setVisibility(View.GONE);
            iv7.setVisibility(View.GONE);

            v2.setVisibility(View.GONE);
            v3.setVisibility(View.GONE);
            v4.setVisibility(View.GONE);
            v5.setVisibility(View.GONE);
            v6.setVisibility(View.GONE);
            v7.setVisibility(View.GONE);

            weekdayView.setVisibility(View.VISIBLE);

            v1.setText(c.text);
            dayNumberView.setText(String.valueOf(c.day));
            dayNumberView.setTextColor(c.color);
            // Cells flagged isAlternate by resolveDayLabel show the number in black, whatever
            // their weekday colour.
            if(c.isAlternate){
                ColorUtil.getBlackOpaque();
                dayNumberView.setTextColor(Color.BLACK);
            }

            // Both handlers find the cell through the view's tag, which these calls set. The
            // description lines lose any old click handler, so a line reused without an event does
            // not open a stale one.
            setDayLongClickListener(rl, c);
            setDayClickListener(dayNumberView, c);

            clearClickListener(v1);
            clearClickListener(v2);
            clearClickListener(v3);
            clearClickListener(v4);
            clearClickListener(v5);
            clearClickListener(v6);
            clearClickListener(v7);

            Calendar c1 = CalendarUtils.toCalendar(c.day, (c.month - 1), c.year);

            final DayCell dayCellCopy = c;

            // The weekday label uses CalendarService.weekdayFormat outside Chinese and Japanese,
            // and the short names from getWeekdayName within them. On the first of a month the
            // month name replaces it, in blue, using chineseMonthFormat when that is set.
            if (!Settings.isChinese && !Settings.isJapanese){
                DateTextBinder.bindDate(c1, CalendarService.weekdayFormat, weekdayView);
            }else{
                weekdayView.setText(getWeekdayName(c1));
            }

            if (c.day == 1) {
                SimpleDateFormat ft = CalendarService.chineseMonthFormat;
                if (ft != null) {
                    DateTextBinder.bindDate(
                            c1, ft, weekdayView);
                } else {
                    DateTextBinder.bindDate(
                            c1, CalendarService.monthFormat, weekdayView);
                }
                weekdayView.setTextColor(Color.parseColor("#2962FF"));
            }

            // The weekday label's size is read from a dimension resource in pixels, with a
            // separate size for Chinese and Japanese.
            if (!Settings.isChinese && !Settings.isJapanese) {

                weekdayView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.eight_day_weekday_text_size_dp_en));
            }else{

                weekdayView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.eight_day_weekday_text_size_dp_tc_jp));
            }

            // The list opens only when the permissions in MainActivity.requiredPermissions are granted.
            // Otherwise they are requested with code 9, and the tap is not repeated afterwards.
            ivMore.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    String permissions[] = MainActivity.requiredPermissions;

                    if (PermissionHelper.hasPermissions(contextOf(EightDayFragment.this), permissions)) {

                        if (dayCellCopy!=null){

                            if(dayCellCopy.events!=null){

                                showEventList(dayCellCopy, dayCellCopy.events);

                            }
                        }

                    } else {
                        if (getActivity()!=null){
                            ActivityCompat.requestPermissions(getActivity(), permissions, 9);
                        }
                    }
                }
            });

            // Marks which of the seven lines got a coloured all-day block; the holiday colouring
            // at the end leaves those lines alone.
            boolean[] setEventColorBlock = new boolean[7];
            setEventColorBlock[0] = false;
            setEventColorBlock[1] = false;
            setEventColorBlock[2] = false;
            setEventColorBlock[3] = false;
            setEventColorBlock[4] = false;
            setEventColorBlock[5] = false;
            setEventColorBlock[6] = false;

            // The more icon is always shown, starting at full alpha.
            ivMore.setVisibility(View.VISIBLE);
            ivMore.setAlpha(trans);
            ivMore.setImageResource(R.drawable.ic_action_vmore);
            String title1;
            int eventCount;
            boolean hasIcons;
            // evs is the cell's list filled by distributeEvents; a null or empty list takes the
            // no-event branch below.
            ArrayList<CalendarEvent> evs = dayCellCopy.events;
            if (evs != null && evs.size() > 0) {
                eventCount = dayCellCopy.events.size();

                ArrayList<EventColorEntry> colors = new ArrayList<EventColorEntry>();

                // Sorts the cell's own list in place with EventUtils.eventComparator, so the lines
                // and the dialog opened from the more icon share this order. A comparator failure
                // prints the exception and keeps the old order.
                if(dayCellCopy.events!=null){
                    try{
                        Collections.sort(dayCellCopy.events, EventUtils.eventComparator);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }

                int counterColor = 0;

                // eventCount is at least 1 in this branch, so the icon is dimmed to transDim.
                if (eventCount == 0) {
                    ivMore.setAlpha(trans);
                } else {
                    ivMore.setAlpha(transDim);
                }

                // allDayCount, from EventUtils.getFreeLineCount, decides whether the day title
                // still gets a line after the events. It is set to zero when an event repeats the
                // day description.
                int allDayCount = EventUtils.getFreeLineCount(c,true);

                String headerTitleForOneLine = EventUtils.getDayDescription(c);

                title1 = "";

                for(int zz=0; zz!=dayCellCopy.events.size(); zz++){

                    CalendarEvent ce = dayCellCopy.events.get(zz);

                    boolean isAllDay=false;
                    if(ce.allDay == 1L){
                        isAllDay=true; // all day
                    }else{
                        isAllDay=false;
                    }

                    // title1 is trimmed before the maxLine test, so after a break it still holds
                    // the breaking event's title.
                    title1 = ce.getTitle().trim();
                    Log.d("calendar", "Check: " + dayCellCopy.day + " - " + title1);
                    calendarUtil.setTimeInMillis(ce.startMillis);
                    int eventStartDay = calendarUtil.get(Calendar.DATE);
                    int eventStartMonth = calendarUtil.get(Calendar.MONTH);
                    int eventStartYear = calendarUtil.get(Calendar.YEAR);

                    counterColor++;

                    // Spanning is decided by CalendarUtils.isMultiDayEvent from the times and the
                    // two name fields, as in distributeEvents.
                    boolean isSpanningEvent = false;
                    if (CalendarUtils.isMultiDayEvent(context, ce.startMillis, ce.endMillis, ce.accountName, ce.calendarName)) {
                        isSpanningEvent = true;
                    }

                    // Whether or not the event starts on this cell, the same steps follow: the
                    // localized title, prefixed with the start time for timed events. Spanning
                    // timed events get the prefix only in the cell whose day number equals
                    // accountName read as a number; a parse failure leaves the plain title.
                    if(eventStartDay==dayCellCopy.day
                            && (eventStartMonth+1)==dayCellCopy.month
                            && eventStartYear==dayCellCopy.year ){
                        if (counterColor <= maxLine) {

                            title1 = ce.getTitle().trim();
                            title1 = CalendarUtils.localizeText(context, title1).trim();

                            if (isSpanningEvent){ // span
                                try {
                                    Log.d("calendar", "TITLE: " + ce.getTitle() + " " + dayCellCopy.day + " / " + dayCellCopy.month);
                                    if (ce.accountName != null) {
                                        int sdk = Integer.parseInt(ce.accountName);
                                        int dayMod = CalendarUtils.toDayNumber(dayCellCopy.day, (dayCellCopy.month - 1), dayCellCopy.year);
                                        if (dayMod == sdk) {
                                            if (isAllDay) {
                                                // all day
                                            } else {

                                                String dateTimeStr = DateUtils.formatDateTime(context, calendarUtil.getTimeInMillis(),
                                                        DateUtils.FORMAT_SHOW_TIME);

                                                title1 = dateTimeStr + " " + title1;
                                            }
                                        }
                                    }
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }

                            }else{
                                if (isAllDay) {
                                    // all day
                                } else {

                                    String dateTimeStr = DateUtils.formatDateTime(context, calendarUtil.getTimeInMillis(),
                                            DateUtils.FORMAT_SHOW_TIME);

                                    title1 = dateTimeStr + " " + title1;
                                }
                            }

                        }else{
                            break;
                        }
                    }else{
                        if (counterColor <= maxLine) {

                            title1 = ce.getTitle().trim();
                            title1 = CalendarUtils.localizeText(context, title1).trim();

                            if (isSpanningEvent){ // span
                                try {
                                    Log.d("calendar", "TITLE: " + ce.getTitle() + " " + dayCellCopy.day + " / " + dayCellCopy.month);
                                    if (ce.accountName != null) {
                                        int sdk = Integer.parseInt(ce.accountName);
                                        int dayMod = CalendarUtils.toDayNumber(dayCellCopy.day, (dayCellCopy.month - 1), dayCellCopy.year);
                                        if (dayMod == sdk) {
                                            if (isAllDay) {
                                                // all day
                                            } else {

                                                String dateTimeStr = DateUtils.formatDateTime(context, calendarUtil.getTimeInMillis(),
                                                        DateUtils.FORMAT_SHOW_TIME);

                                                title1 = dateTimeStr + " " + title1;
                                            }
                                        }
                                    }
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }

                            }else{
                                if (isAllDay) {
                                    // all day
                                } else {

                                    String dateTimeStr = DateUtils.formatDateTime(context, calendarUtil.getTimeInMillis(),
                                            DateUtils.FORMAT_SHOW_TIME);

                                    title1 = dateTimeStr + " " + title1;
                                }
                            }

                        }else{
                            break;
                        }
                    }

                    // Line colour: gray when completed, pure red when important, otherwise the
                    // event colour. In the default layout, all-day events get white text on a
                    // block of that colour.
                    int nc = 0;
                    if (ce.isCompleted()) {
                        nc = GRAY;
                    } else {
                        if (ce.isImportant()) {
                            nc = Color.RED;
                        } else {
                            nc = ce.getColor();
                        }
                    }

                    // Alpha 220 of 255 leaves the block slightly see-through.
                    int blockColor = ColorUtil.withAlpha(nc, 220);

                    int textColor = nc;
                    if (easyLayout) {
                        if (isAllDay) {
                            textColor = Color.WHITE;
                        }
                    }

                    // Each line gets the title, colour and an event click handler. All-day events
                    // in the default layout are right-aligned on their colour block and marked in
                    // setEventColorBlock; the others are left-aligned.
                    if (counterColor == 1) {
                        v1.setText(title1);
                        v1.setTextColor(textColor);
                        v1.setVisibility(View.VISIBLE);

                        if (isAllDay && easyLayout) {
                            v1.setBackgroundColor(blockColor);
                            v1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            setEventColorBlock[0] = true;
                        } else {
                            v1.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        }

                        setEventClickListener(c, v1, ce);


                    }else if (counterColor == 2) {
                        v2.setText(title1);
                        v2.setTextColor(textColor);
                        v2.setVisibility(View.VISIBLE);

                        if (isAllDay && easyLayout) {
                            v2.setBackgroundColor(blockColor);
                            v2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);


                            setEventColorBlock[1] = true;
                        } else {
                            v2.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        }
                        setEventClickListener(c, v2, ce);

                    }else if (counterColor == 3) {
                        v3.setText(title1);
                        v3.setTextColor(textColor);
                        v3.setVisibility(View.VISIBLE);

                        if (isAllDay && easyLayout) {
                            v3.setBackgroundColor(blockColor);
                            v3.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            setEventColorBlock[2] = true;
                        } else {
                            v3.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        }
                        setEventClickListener(c, v3, ce);

                    }else if (counterColor == 4) {
                        v4.setText(title1);
                        v4.setTextColor(textColor);
                        v4.setVisibility(View.VISIBLE);

                        if (isAllDay && easyLayout) {
                            v4.setBackgroundColor(blockColor);
                            v4.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            setEventColorBlock[3] = true;
                        } else {
                            v4.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        }
                        setEventClickListener(c, v4, ce);

                    }else if (counterColor == 5) {
                        v5.setText(title1);
                        v5.setTextColor(textColor);
                        v5.setVisibility(View.VISIBLE);
                        if (isAllDay && easyLayout) {
                            v5.setBackgroundColor(blockColor);
                            v5.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            setEventColorBlock[4] = true;
                        } else {
                            v5.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        }
                        setEventClickListener(c, v5, ce);

                    }else if (counterColor == 6) {
                        v6.setText(title1);
                        v6.setTextColor(textColor);
                        v6.setVisibility(View.VISIBLE);
                        if (isAllDay && easyLayout) {
                            v6.setBackgroundColor(blockColor);
                            v6.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            setEventColorBlock[5] = true;
                        } else {
                            v6.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        }
                        setEventClickListener(c, v6, ce);

                    }else if (counterColor == 7) {
                        v7.setText(title1);
                        v7.setTextColor(textColor);
                        v7.setVisibility(View.VISIBLE);
                        if (isAllDay && easyLayout) {
                            v7.setBackgroundColor(blockColor);
                            v7.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            setEventColorBlock[6] = true;
                        } else {
                            v7.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        }
                        setEventClickListener(c, v7, ce);

                    }

                    // the day title is not shown again when an event already carries it
                    if (!title1.equals("")
                            && (title1.equals(headerTitleForOneLine) || ce.isHoliday())) {
                        // A holiday event counts as carrying the title even when the text differs.
                        allDayCount = 0;
                    }

                    // An event with an icon index other than -1 adds an icon in its colour; only
                    // the first seven icons are drawn.
                    int nnc = ce.getIndex();
                    if (nnc != -1){

                        EventColorEntry ecd = new EventColorEntry();
                        ecd.iconId = nnc;
                        ecd.color = ce.getColor();

                        colors.add(ecd);
                    }
                }

                boolean hasInvis = true;

                if (dayCellCopy.hiddenIndex!=-1){
                    hasInvis = true;
                }else{
                    hasInvis = false;
                }

                // Places the day title on the line after the last counted event when one, three or
                // four events were counted, and for two only as described above. With five or more
                // counted, no line is left for it.
                if (allDayCount>0){
                    if (counterColor == 1) {
                        setDayTitle(dayCellCopy, v2, title, h0, false);
                    }else if (counterColor == 2) {
                        if (!hasInvis){
                            setDayTitle(dayCellCopy, v3, title, h0, false);
                        }
                    }else if (counterColor == 3) {
                        setDayTitle(dayCellCopy, v4, title, h0, false);
                    }else if (counterColor == 4) {
                        setDayTitle(dayCellCopy, v5, title, h0, false);
                    }
                }else{
                    // Without a day title line, several events get one line each, and a single
                    // event may wrap to maxLine lines; the block below then sets the final limits.
                    if (counterColor>1){

                        v1.setMaxLines(1);
                        v2.setMaxLines(1);
                        v3.setMaxLines(1);
                        v4.setMaxLines(1);
                        v5.setMaxLines(1);
                        v6.setMaxLines(1);
                        v7.setMaxLines(1);
                    }else{
                        v1.setMaxLines(maxLine);
                    }
                }

                int shouldMultiCount = allDayCount + counterColor;
                if(shouldMultiCount >= 3){
                    v1.setMaxLines(2);
                    v2.setMaxLines(2);
                    v3.setMaxLines(2);
                    v4.setMaxLines(1);
                    v5.setMaxLines(1);
                    v6.setMaxLines(1);
                    v7.setMaxLines(1);
                }else{
                    if(shouldMultiCount == 2){
                        v1.setMaxLines(3);
                        v2.setMaxLines(3);
                        v3.setMaxLines(1);
                        v4.setMaxLines(1);
                        v5.setMaxLines(1);
                        v6.setMaxLines(1);
                        v7.setMaxLines(1);
                    }else if(shouldMultiCount == 1){
                        v1.setMaxLines(5);
                        v2.setMaxLines(1);
                        v3.setMaxLines(1);
                        v4.setMaxLines(1);
                        v5.setMaxLines(1);
                        v6.setMaxLines(1);
                        v7.setMaxLines(1);
                    }
                }

                // Any icon hides the weekday label; icons fill iv1 to iv7 in list order.
                if (colors.size()>0){

                    if (colors.size()>0){
                        weekdayView.setVisibility(View.GONE);
                    }

                    for(int z=0; z!=colors.size(); z++){

                        EventColorEntry ecd = colors.get(z);

                        if (z == 0) {
                            setWeatherIcon(iv1, ecd.iconId, ecd.color);
                            iv1.setVisibility(View.VISIBLE);
                        } else if (z == 1) {
                            setWeatherIcon(iv2, ecd.iconId, ecd.color);
                            iv2.setVisibility(View.VISIBLE);
                        } else if (z == 2) {
                            setWeatherIcon(iv3, ecd.iconId, ecd.color);
                            iv3.setVisibility(View.VISIBLE);
                        } else if (z == 3) {
                            setWeatherIcon(iv4, ecd.iconId, ecd.color);
                            iv4.setVisibility(View.VISIBLE);
                        } else if (z == 4) {
                            setWeatherIcon(iv5, ecd.iconId, ecd.color);
                            iv5.setVisibility(View.VISIBLE);
                        } else if (z == 5) {
                            setWeatherIcon(iv6, ecd.iconId, ecd.color);
                            iv6.setVisibility(View.VISIBLE);
                        } else if (z == 6) {
                            setWeatherIcon(iv7, ecd.iconId, ecd.color);
                            iv7.setVisibility(View.VISIBLE);
                        }
                    }
                    hasIcons = true;
                } else {
                    hasIcons = false;
                }
                // Runs after all texts are set, including the day title line.
                hideDuplicateLines(v1, v2, v3, v4, v5, v6, v7);

            } else {

                setLunarCheckListener(c, v1);
                v2.setText("");
                v3.setText("");
                v4.setText("");
                v5.setText("");
                v6.setText("");
                v7.setText("");

                showFirstHideSecond(v2, v3);
                v4.setVisibility(View.GONE);
                v5.setVisibility(View.GONE);
                v6.setVisibility(View.GONE);
                v7.setVisibility(View.GONE);

                title1 = "";
                hasIcons = false;
                eventCount = 0;
            }

            // Icons hide the weekday label and both can-do lines. Otherwise, with the lunar
            // calendar and weekShowCando on, the almanac lists replace the weekday label.
            if (hasIcons) {

                weekdayView.setVisibility(View.GONE);
                hideBoth(canDoView, cannotDoView);

            } else if (Settings.lunarCal && Settings.weekShowCando) {
                // The colour is reset to normal first, because an earlier pass may have left the
                // warning colour.
                applyCannotDoColor(cannotDoView);

                Calendar cc = c1;

                LunarDate ld = new LunarDate(cc);
                DayAlmanac di = new AlmanacCalculator().getAlmanacInfo(cc);
                // The emptiness flags are read before the labels are prefixed, since the prefixed
                // text is never empty.
                boolean noCanDo = di.canDo.equals("");
                boolean noCannotDo = di.cannotDo.equals("");
                boolean yearBreak = di.yearBreak;
                boolean fourSplit = di.fourSplit;
                boolean fourEnd = di.fourEnd;
                boolean upsor = di.upsor;

                boolean bigThing = com.google.code.yadview.FestivalDates.isFixedDate(ld.getMonthIndex(), ld.getDayIndex());

                di.canDo = cando + ": " + CalendarUtils.localizeText(context, di.canDo);
                di.cannotDo = cannotdo + ": " + CalendarUtils.localizeText(context, di.cannotDo);

                // Warnings take priority in this order: fixed festival date, fourSplit, fourEnd,
                // yearBreak, upsor. Each shows only the cannot-do line, with its message in the
                // warning colour. Without a warning the code shows both lists or whichever one is
                // present; when both are empty, neither view's visibility is changed here.
                if(bigThing){
                    showSecondOnly(canDoView, cannotDoView);
                    applyCannotDoWarningColor(cannotDoView);
                    cannotDoView.setText(context.getString(R.string.not_do_big_thing_yeung));
                }else if(fourSplit){
                    showSecondOnly(canDoView, cannotDoView);
                    applyCannotDoWarningColor(cannotDoView);
                    cannotDoView.setText(context.getString(R.string.not_do_big_thing_4split));
                }else if (fourEnd) {
                    showSecondOnly(canDoView, cannotDoView);
                    applyCannotDoWarningColor(cannotDoView);
                    cannotDoView.setText(context.getString(R.string.not_do_big_thing_4end));
                }else if(yearBreak){
                    showSecondOnly(canDoView, cannotDoView);
                    applyCannotDoWarningColor(cannotDoView);
                    cannotDoView.setText(context.getString(R.string.not_do_big_thing_year_break));
                }else if(upsor){
                    showSecondOnly(canDoView, cannotDoView);
                    applyCannotDoWarningColor(cannotDoView);
                    cannotDoView.setText(context.getString(R.string.not_do_big_thing_upsor));
                }else if (!noCanDo && !noCannotDo) {
                    showBoth(canDoView, cannotDoView);

                    canDoView.setText(di.canDo);
                    cannotDoView.setText(di.cannotDo);
                } else if (!noCanDo){
                    showFirstHideSecond(canDoView, cannotDoView);
                    canDoView.setText(di.canDo);
                } else if (!noCannotDo){
                    showSecondOnly(canDoView, cannotDoView);
                    cannotDoView.setText(di.cannotDo);
                }
                weekdayView.setVisibility(View.GONE);
            } else {
                weekdayView.setVisibility(View.VISIBLE);
                applyCannotDoColor(cannotDoView);
                hideBoth(canDoView, cannotDoView);
            }

            if (title1 == null || title1.equals("")) {
                if (!dayCellCopy.text.equals("")) {
                    v1.setText(CalendarUtils.localizeText(context, title));
                } else {
                    v1.setText("");
                }

                if (dayCellCopy.hasLunar) {
                    if (dayCellCopy.color == RED
                            || dayCellCopy.color == YELLOW_RED
                            || dayCellCopy.color == RED_ALPHA) {
                        v1.setTextColor(dayCellCopy.color);
                    } else {
                        v1.setTextColor(GREEN);
                    }
                } else {
                    // Sat/Sun;
                    if (dayCellCopy.dayOfWeek == 1 || dayCellCopy.dayOfWeek == 7) {
                        v1.setTextColor(dayCellCopy.color);
                    } else {
                        if (!h0) {
                            if (dayCellCopy.inMonth) {
                                v1.setTextColor(WHITE_ALPHA);
                            } else {
                                v1.setTextColor(YELLOW);
                            }

                        } else {
                            if (dayCellCopy.inMonth) {
                                v1.setTextColor(RED);
                            } else {
                                v1.setTextColor(RED_ALPHA);
                            }
                        }
                    }
                }
            }

            // Weather is kept only while the weekday label is visible. Outside Chinese, the
            // label's text is cleared and both views lose their right padding.
            if (weatherLayout.getVisibility() == View.VISIBLE){
                if (weekdayView.getVisibility() == View.VISIBLE){
                    if (!Settings.isChinese){
                        weekdayView.setText("");

                        weekdayView.setPadding(weekdayView.getPaddingLeft(),
                                weekdayView.getPaddingTop(),
                                0,
                                weekdayView.getPaddingBottom());

                        weatherLayout.setPadding(weatherLayout.getPaddingLeft(),
                                weatherLayout.getPaddingTop(),
                                0,
                                weatherLayout.getPaddingBottom());
                    }
                }else{
                    weatherLayout.setVisibility(View.GONE);
                }
            }

            // Background by weekday for in-month cells, which are all cells from fillInfo: Sunday
            // gets TODAY_COLOR, Saturday HOLI_COLOR and other days WEEKEND_COLOR; go by these
            // values, not the names. Today then overrides with SUNDAY_COLOR, and a holiday
            // overrides today.
            boolean isThisMonth = c.inMonth;
            if (isThisMonth) {
                if (c.dayOfWeek == 1) {
                    rl.setBackgroundColor(TODAY_COLOR);
                } else if (c.dayOfWeek == 7) {
                    rl.setBackgroundColor(HOLI_COLOR);
                } else {
                    rl.setBackgroundColor(WEEKEND_COLOR);
                }
            } else {
                rl.setBackgroundColor(Color.parseColor("#AAf8f8f8"));
            }

            // Compared with the today fields set in onCreate, so a page kept open past midnight
            // keeps the old today.
            if (c.month == todayMonth && c.year == todayYear && c.day == todayDay) {
                rl.setBackgroundColor(SUNDAY_COLOR);
            }

            if (c.isHoliday) {
                if (c.isAlternate) {
                    rl.setBackgroundColor(WEEKEND_COLOR);
                } else {
                    rl.setBackgroundColor(TODAY_COLOR);
                }

                // Marked holidays get MARKED_DAY_COLOR only when Settings.highlightMarkedDays
                // allows it; isMarked is read only for holidays.
                if (c.isMarked && Settings.highlightMarkedDays()) {
                    rl.setBackgroundColor(MARKED_DAY_COLOR);
                }

                // Holiday cells recolour every line without an all-day block to the cell colour,
                // and all lines when the day has no events.
                for (int z = 0; z != 7; z++) {
                    if (!setEventColorBlock[z]) {
                        if (z == 0) {
                            v1.setTextColor(c.color);
                        } else if (z == 1) {
                            v2.setTextColor(c.color);
                        } else if (z == 2) {
                            v3.setTextColor(c.color);
                        } else if (z == 3) {
                            v4.setTextColor(c.color);
                        } else if (z == 4) {
                            v5.setTextColor(c.color);
                        } else if (z == 5) {
                            v6.setTextColor(c.color);
                        } else if (z == 6) {
                            v7.setTextColor(c.color);
                        }
                    }
                }

                if (eventCount == 0) {
                    v1.setTextColor(c.color);
                    v2.setTextColor(c.color);
                    v3.setTextColor(c.color);
                    v4.setTextColor(c.color);
                    v5.setTextColor(c.color);
                    v6.setTextColor(c.color);
                    v7.setTextColor(c.color);
                }
            }

            if (weekCount == 7) {
                weekCount = 0;
            }
        }
    }

    /**
     * Maps DAY_OF_WEEK 1 (Sunday) to 7 (Saturday) onto the short names in the string resources;
     * any other value returns an empty string.
     */
    public final String getWeekdayName(Calendar cal){
        String result = "";

        if (cal.get(Calendar.DAY_OF_WEEK) == 1) {
            result = getString(R.string.sun);
        } else if (cal.get(Calendar.DAY_OF_WEEK) == 2) {
            result = getString(R.string.mon);
        } else if (cal.get(Calendar.DAY_OF_WEEK) == 3) {
            result = getString(R.string.tue);
        } else if (cal.get(Calendar.DAY_OF_WEEK) == 4) {
            result = getString(R.string.wed);
        } else if (cal.get(Calendar.DAY_OF_WEEK) == 5) {
            result = getString(R.string.thu);
        } else if (cal.get(Calendar.DAY_OF_WEEK) == 6) {
            result = getString(R.string.fri);
        } else if (cal.get(Calendar.DAY_OF_WEEK) == 7) {
            result = getString(R.string.sat);
        }

        return result;
    }

    /**
     * True only when Settings.eventLayoutStyle is 0; in that layout populateDays draws all-day
     * events as coloured blocks.
     */
    public final boolean isDefaultLayout(){
        boolean easyLayout = true;
        if (Settings.eventLayoutStyle == 0) {
            easyLayout = true;
        } else {
            easyLayout = false;
        }

        return easyLayout;
    }

    public final void hideBoth(TextView canDo, TextView cannotDo){
        canDo.setVisibility(View.GONE);
        cannotDo.setVisibility(View.GONE);
    }

    public final void showFirstHideSecond(TextView canDo, TextView cannotDo){
        canDo.setVisibility(View.VISIBLE);
        cannotDo.setVisibility(View.GONE);
    }

    public final void showBoth(TextView canDo, TextView cannotDo){
        canDo.setVisibility(View.VISIBLE);
        cannotDo.setVisibility(View.VISIBLE);
    }

    public final void showSecondOnly(TextView canDo, TextView cannotDo){
        canDo.setVisibility(View.GONE);
        cannotDo.setVisibility(View.VISIBLE);
    }

    /**
     * The can-do colours come from the resources loaded in initDimensions.
     */
    public final void applyCannotDoColor(TextView cannotDoView){
        cannotDoView.setTextColor(CANNOT_DO_COLOR);
    }

    public final void applyCannotDoWarningColor(TextView cannotDoView){
        cannotDoView.setTextColor(CANNOT_DO_WARNING_COLOR);
    }

    /**
     * Draws an event icon: resId is an icon code that CalendarUtils.getWeatherIconRes turns into a
     * drawable id. A known code sets size 32 through setIconSize, the image and, unless
     * Settings.isBothEnabled, a tint of TIC. An unknown code, reported as -1, shows the blank
     * drawable instead.
     */
    public void setWeatherIcon(ImageView iv, int resId, int TIC){

        int resourceId = CalendarUtils.getWeatherIconRes(context, resId);
        if (resourceId!=-1){

            CalendarUtils.setIconSize(context, iv, 32);

            iv.setImageResource(resourceId);
            if (!Settings.isBothEnabled()){
                iv.setColorFilter(TIC);
            }

            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            return;
        }
        clearImage(iv);
    }

    public final void clearImage(ImageView iv){
        iv.setImageResource(R.drawable.ic_blank);
    }

    /**
     * Writes the day title into one of the lower lines. The text comes from the title argument,
     * localized, but visibility depends on dayCell.text: empty or null hides the line. Colour:
     * holidays get RED; lunar labels keep a red-family cell colour or else get GREEN; Sunday and
     * Saturday use the cell colour; other days get WHITE_ALPHA or YELLOW, or RED or RED_ALPHA when
     * highlightRemarks is set, depending on inMonth.
     */
    public final void setDayTitle(DayCell dayCell, TextView view, String title, boolean highlightRemarks, boolean secondary) {
        try {
            if (dayCell == null || context == null || view == null)
                return;

            if (dayCell.text == null || dayCell.text.equals("")) {
                view.setText("");
                view.setVisibility(View.GONE);
            } else {
                String text = CalendarUtils.localizeText(context, title);

                view.setText(text);
                view.setEllipsize(TextUtils.TruncateAt.END);
                view.setVisibility(View.VISIBLE);
                view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }

            if (dayCell.isHoliday) {
                view.setTextColor(RED);

            } else if (dayCell.hasLunar) {
                if (dayCell.color == RED
                        || dayCell.color == YELLOW_RED
                        || dayCell.color == RED_ALPHA) {
                    view.setTextColor(dayCell.color);

                } else {
                    view.setTextColor(GREEN);
                }
            } else {
                if (dayCell.dayOfWeek == 1 || dayCell.dayOfWeek == 7) {
                    view.setTextColor(dayCell.color);
                } else {
                    if (!highlightRemarks) {

                        if (dayCell.inMonth) {
                            view.setTextColor(WHITE_ALPHA);

                        } else {
                            view.setTextColor(YELLOW);

                        }

                    } else {
                        if (dayCell.inMonth) {
                            view.setTextColor(RED);

                        } else {
                            view.setTextColor(RED_ALPHA);

                        }
                    }
                }
            }

            // Set last, so the line opens the lunar date check when that is enabled; otherwise it
            // keeps no handler, since populateDays cleared it.
            setLunarCheckListener(dayCell, view);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the day view for the tagged cell. The month extra is DayCell.month as stored, which is
     * 1-based, whereas setEventClickListener passes month - 1.
     */
    public final void setDayClickListener(final TextView dayNumber, final DayCell dayCell) {
        dayNumber.setTag(dayCell);
        dayNumber.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DayCell dc = (DayCell) v.getTag();
                if (dc != null) {
                    Intent intent = new Intent();
                    intent.setClass(contextOf(EightDayFragment.this), GCalendar_DayViewActivity.class);
                    intent.putExtra("day", dc.day);
                    intent.putExtra("month", dc.month);
                    intent.putExtra("year", dc.year);
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * A long press posts the day menu for the tagged cell; returning false reports the press as
     * not consumed.
     */
    public final void setDayLongClickListener(final RelativeLayout layout, final DayCell dayCell) {
        layout.setTag(dayCell);

        layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDayMenu(v);

                return false;
            }
        });

    }

    /**
     * Removes the handler before a line is reused; null views are ignored.
     */
    public final void clearClickListener(TextView view){
        if (view!=null){
            try{
                view.setOnClickListener(null);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Opens the event screen for result with request code 5, passing mode edit, the event's rowId
     * and the cell date with a zero-based month, after storing the event in
     * MainActivity.selectedEvent. The event comes from the view's tag, so a reassigned tag changes
     * what opens. If the fragment is detached, the failure is caught and printed.
     */
    public final void setEventClickListener(final DayCell dayCell, final TextView view, final CalendarEvent ce) {

        // open view event activity
        view.setTag(ce);

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try{
                    if (v.getTag()!=null){

                        CalendarEvent ce = (CalendarEvent) v.getTag();

                        if (ce != null) {

                            MainActivity.selectedEvent = ce;

                            Intent intent = new Intent();

                            intent.putExtra("mode", "edit");
                            intent.putExtra("eventID", ce.rowId);

                            intent.putExtra("day", dayCell.day);
                            intent.putExtra("month", dayCell.month-1);
                            intent.putExtra("year", dayCell.year);

                            intent.setClass(contextOf(EightDayFragment.this), ViewGCalendarEventActivity.class);

                            getActivity().startActivityForResult(intent, 5);

                        }
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Does nothing when the lunar check is disabled, so the view keeps whatever handler it had.
     */
    public final void setLunarCheckListener(DayCell dayCell, final TextView view) {

        if (CalendarUtils.isLunarCheckEnabled(context)) {
            view.setTag(dayCell);

            // open lunar check activity
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    try{

                        if (v.getTag()!=null){

                            DayCell dc = (DayCell) v.getTag();

                            Intent intent = new Intent();
                            intent.setClass(contextOf(EightDayFragment.this), LunarDateCheckActivity.class);
                            intent.putExtra("day", dc.day);
                            intent.putExtra("month", dc.month);
                            intent.putExtra("year", dc.year);
                            context.startActivity(intent);
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The menu is not shown here. A DayMenuRequest is posted to the activity's handler and runs
     * later. Nothing happens when no activity is registered.
     */
    public final void showDayMenu(View view){
        // The tag is the DayCell set by setDayLongClickListener.
        DayCell dc = (DayCell) view.getTag();
        if (dc!=null){
            try{
                DayMenuRequest menuRequest = new DayMenuRequest();
                menuRequest.selectedItem = dc;
                if (AppSettings.activity != null) {
                    AppSettings.activity.handler.post(menuRequest);
                }

            }catch(Exception ex){
                ex.printStackTrace();
            }
        }

    }

    /**
     * Adding goes through an AddEventOnDayRequest posted to the activity's handler, and only with
     * permissions granted. Otherwise the permissions are requested with code 9, and the add is not
     * retried here.
     */
    public final void requestAddEvent(DayCell dayCell){
        if (dayCell!=null){
            try{
                AddEventOnDayRequest addRequest = new AddEventOnDayRequest();
                addRequest.dayCell = dayCell;


                // Same permission list as the more icon; the request is built before the check but
                // posted only when the permissions are granted.
                String[] permissions = MainActivity.requiredPermissions;

                if (PermissionHelper.hasPermissions(context, permissions)) {

                    if (AppSettings.activity!=null){
                        AppSettings.activity.handler.post(addRequest);
                    }
                } else {

                    if (getActivity()!=null){
                        ActivityCompat.requestPermissions(getActivity(), permissions, 9);
                    }
                }

            }catch(Exception ex){
                ex.printStackTrace();
            }

        }
    }

    /**
     * Opens a dialog listing the given events for the day. The list is used as passed, so when
     * called from the more icon it is the cell's own sorted list. Any dialog still open is
     * dismissed first, and the popup fields are set for the item listener. Does nothing when
     * events, context or dayCell is null.
     */
    public final void showEventList(DayCell dayCell, ArrayList<CalendarEvent> events){

        if (events!=null && context!=null && dayCell!=null){

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            View dialogView = LayoutInflater.from(context).inflate(R.layout.eightday_event_popup_list, null);

            Toolbar toolbar = (Toolbar) dialogView.findViewById(R.id.toolbar);

            ListView lvEvent = (ListView) dialogView.findViewById(R.id.lvEvent);
            TextView emptyText = (TextView) dialogView.findViewById(R.id.emptyView);
            lvEvent.setEmptyView(emptyText);

            // A new adapter is made each time and bound to this day's list before it is attached.
            popupAdapter = new EventListAdapter(context,
                    R.layout.eightday_popup_event_list_row);

            popupAdapter.setDayEvents(dayCell, events);

            lvEvent.setAdapter(popupAdapter);

            popupEvents = events;
            popupDay = dayCell;

            lvEvent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Both popup fields are null after the dialog is closed, so a late tap does
                    // nothing. position indexes popupEvents, the same list the adapter shows.
                    if(getPopupEvents(EightDayFragment.this)!=null && popupDay!=null) {

                        try {

                            CalendarEvent ce = popupEvents.get(position);

                            if (ce != null) {

                                MainActivity.selectedEvent = ce;

                                Intent intent = new Intent();

                                intent.putExtra("mode", "edit");
                                intent.putExtra("eventID", ce.rowId);

                                intent.putExtra("day", popupDay.day);
                                intent.putExtra("month", popupDay.month - 1);
                                intent.putExtra("year", popupDay.year);

                                intent.setClass(context, ViewGCalendarEventActivity.class);

                                // A detached fragment falls back to App.mainActivity to start the
                                // event screen.
                                FragmentActivity activity = getActivity();
                                if (activity==null && context!=null){
                                    activity = App.mainActivity;
                                }

                                if (activity!=null){
                                    activity.startActivityForResult(intent, 5);
                                }


                                // Cancelling also dismisses, which runs the dismiss listener and
                                // clears the popup fields.
                                popupDialog.cancel();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                }
            });


            // Reading the fields back after setting them lets Calendar normalise the date, and the
            // final copies feed the add button.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, dayCell.year);
            cal.set(Calendar.MONTH, dayCell.month - 1);
            cal.set(Calendar.DAY_OF_MONTH, dayCell.day);

            final int y = cal.get(Calendar.YEAR);
            final int m = cal.get(Calendar.MONTH);
            final int d = cal.get(Calendar.DAY_OF_MONTH);

            // The dialog title is the date in CalendarService.longDateFormat, or the event list
            // string when that format is null.
            DateFormat titleFormat = CalendarService.longDateFormat;
            String titleDateStr = titleFormat != null ? titleFormat.format(cal.getTime())
                    : context.getString(R.string.event_list);

            if (toolbar!=null){
                toolbar.setTitle(titleDateStr);
            }

            // Add closes the dialog and asks for a new event on a fresh DayCell holding only this
            // date; Close only cancels. Both clear the popup fields.
            builder.setCancelable(true)
                    .setView(dialogView)
                    .setNeutralButton(getString(R.string.add), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            try {
                                arg0.cancel();

                                DayCell dc = new DayCell();
                                dc.month = m + 1;
                                dc.day = d;
                                dc.year = y;

                                requestAddEvent(dc);


                                popupEvents = null;
                                popupDay = null;



                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    })
                    .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            setPopupEvents(EightDayFragment.this, null);
                            popupDay = null;
                        }
                    });

            if (popupDialog != null) {
                popupDialog.dismiss();
                popupDialog = null;
            }

            popupDialog = builder.create();
            // Runs however the dialog closes and clears the popup fields; popupDialog itself still
            // refers to the closed dialog.
            popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {

                    setPopupEvents(EightDayFragment.this, null);
                    popupDay = null;
                }
            });
            popupDialog.show();

        }

    }

    /**
     * Closes a showing dialog and clears the popup fields; onResume calls it before the
     * superclass.
     */
    public final void dismissPopup(){
        try {
            if (popupDialog != null && popupDialog.isShowing()){
                popupDialog.dismiss();
                popupDay = null;
                popupEvents = null;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Height in pixels of the bounds of the letter A drawn with the view's paint, which reflects
     * the view's current text size and typeface.
     */
    public final int getTextHeight(TextView v){
        Paint paint = v.getPaint();
        Rect bounds = new Rect();
        paint.getTextBounds("A", 0, 1, bounds);
        int height = bounds.height();

        return height;
    }

    @Override
    public void onResume(){
        dismissPopup();
        super.onResume();
    }

    /**
     * When this fragment becomes menu-visible it registers itself in
     * AppSettings.currentEightDayFragment; becoming invisible does not clear it.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            AppSettings.currentEightDayFragment = this;
        }
    }

    /**
     * The start date as a Calendar, with the stored 1-based month turned zero-based.
     */
    public Calendar getStartCalendar() {
        return CalendarUtils.toCalendar(startDay, startMonth - 1, startYear);
    }

    /**
     * Box-scoped view getters: row is a box number from 1 to 7, and any other value reads box 1.
     * They depend on the dayBox fields set in initViews.
     */
    public ImageView getImageView1(int row){
        return (ImageView) findViewInBox(R.id.ivImage1, row);
    }
    public ImageView getImageView2(int row){
        return (ImageView) findViewInBox(R.id.ivImage2, row);
    }
    public ImageView getImageView3(int row){
        return (ImageView) findViewInBox(R.id.ivImage3, row);
    }
    public ImageView getImageView4(int row){
        return (ImageView) findViewInBox(R.id.ivImage4, row);
    }
    public ImageView getImageView5(int row){
        return (ImageView) findViewInBox(R.id.ivImage5, row);
    }
    public ImageView getImageView6(int row){
        return (ImageView) findViewInBox(R.id.ivImage6, row);
    }
    public ImageView getImageView7(int row){
        return (ImageView) findViewInBox(R.id.ivImage7, row);
    }

    public ImageView getMoreImageView(int row){
        return (ImageView) findViewInBox(R.id.ivImageMore, row);
    }

    public TextView getDayView(int row){
        return (TextView) findViewInBox(R.id.tvDay, row);
    }
    public TextView getDesc1View(int row) {
        return (TextView) findViewInBox(R.id.tvDesc1, row);
    }
    public TextView getDesc2View(int row) {
        return (TextView) findViewInBox(R.id.tvDesc2, row);
    }
    public TextView getDesc3View(int row) {
        return (TextView) findViewInBox(R.id.tvDesc3, row);
    }
    public TextView getDesc4View(int row) {
        return (TextView) findViewInBox(R.id.tvDesc4, row);
    }
    public TextView getDesc5View(int row) {
        return (TextView) findViewInBox(R.id.tvDesc5, row);
    }
    public TextView getDesc6View(int row) {
        return (TextView) findViewInBox(R.id.tvDesc6, row);
    }
    public TextView getDesc7View(int row) {
        return (TextView) findViewInBox(R.id.tvDesc7, row);
    }

    public TextView getCanDoView(int row){
        return (TextView) findViewInBox(R.id.tvCanDo, row);
    }

    public TextView getCannotDoView(int row){
        return (TextView) findViewInBox(R.id.tvCannotDo, row);
    }

    public TextView getWeekdayView(int row){
        return (TextView) findViewInBox(R.id.tvWeekday, row);
    }

    public ImageView getWeatherImageView(int row){
        return (ImageView) findViewInBox(R.id.ivImageWeather, row);
    }
    public LinearLayout getWeatherLayout(int row){
        return (LinearLayout) findViewInBox(R.id.weatherLayout, row);
    }

    public TextView getTempMaxView(int row){
        return (TextView) findViewInBox(R.id.tvTempMax, row);
    }
    public TextView getTempMinView(int row){
        return (TextView) findViewInBox(R.id.tvTempMin, row);
    }

    /**
     * Picks the cached box for the number, falling back to box 1, and searches only inside it,
     * because every box holds views with the same ids.
     */
    public final View findViewInBox(int viewId, int boxIndex){
        View targetBox;
        switch(boxIndex){
            case 1:
                targetBox = dayBox1;
                break;
            case 2:
                targetBox = dayBox2;
                break;
            case 3:
                targetBox = dayBox3;
                break;
            case 4:
                targetBox = dayBox4;
                break;
            case 5:
                targetBox = dayBox5;
                break;
            case 6:
                targetBox = dayBox6;
                break;
            case 7:
                targetBox = dayBox7;
                break;
            default: targetBox = dayBox1; break;
        }

        return targetBox.findViewById(viewId);
    }

    /**
     * Same mapping as findViewInBox, but looks each box up in rootView on every call instead of
     * using the cached fields.
     */
    public RelativeLayout getBox(int col){
        RelativeLayout targetBox;
        switch (col) {
            case 1:
                targetBox = (RelativeLayout) rootView.findViewById(R.id.box1);
                break;
            case 2:
                targetBox = (RelativeLayout) rootView.findViewById(R.id.box2);
                break;
            case 3:
                targetBox = (RelativeLayout) rootView.findViewById(R.id.box3);
                break;
            case 4:
                targetBox = (RelativeLayout) rootView.findViewById(R.id.box4);
                break;
            case 5:
                targetBox = (RelativeLayout) rootView.findViewById(R.id.box5);
                break;
            case 6:
                targetBox = (RelativeLayout) rootView.findViewById(R.id.box6);
                break;
            case 7:
                targetBox = (RelativeLayout) rootView.findViewById(R.id.box7);
                break;
            default:
                targetBox = (RelativeLayout) rootView.findViewById(R.id.box1);
                break;
        }

        return targetBox;
    }

    public final void hideDuplicateLines(TextView line1,
                   TextView line2,
                   TextView line3,
                   TextView line4,
                   TextView line5,
                   TextView line6,
                   TextView line7){
        try{
            String l1 = line1.getText().toString().trim();
            String l2 = line2.getText().toString().trim();
            String l3 = line3.getText().toString().trim();
            String l4 = line4.getText().toString().trim();
            String l5 = line5.getText().toString().trim();
            String l6 = line6.getText().toString().trim();
            String l7 = line7.getText().toString().trim();
            if (l7.equals(l6)
                    || l7.equals(l5)
                    || l7.equals(l4)
                    || l7.equals(l3)
                    || l7.equals(l2)
                    || l7.equals(l1)
                    ){
                line7.setVisibility(View.GONE);
            }

            if (l6.equals(l5)
                    || l6.equals(l4)
                    || l6.equals(l3)
                    || l6.equals(l2)
                    || l6.equals(l1)){
                line6.setVisibility(View.GONE);
            }

            if (l5.equals(l4)
                    || l5.equals(l3)
                    || l5.equals(l2)
                    || l5.equals(l1)){
                line5.setVisibility(View.GONE);
            }

            if (l4.equals(l3)
                    || l4.equals(l2)
                    || l4.equals(l1)){
                line4.setVisibility(View.GONE);
            }
            if (l3.equals(l2)
                    || l3.equals(l1)){
                line3.setVisibility(View.GONE);
            }
            if (l2.equals(l1)){
                line2.setVisibility(View.GONE);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Full almanac record for a zero-based month, cached in almanacCache under year/1-based
     * month/day. The subtitle combines festival and solar term: either one alone is used as is,
     * and both are joined with a newline unless the festival text already contains the term, in
     * which case the term is used alone. A failure builds a record with empty title and subtitle,
     * which is cached too.
     */
    private static LabeledRecord computeFullAlmanacInfo(int y, int m, int d){

        String k = ""+y + "/" + (m+1) + "/" + d;
        if (EightDayFragment.almanacCache!=null && EightDayFragment.almanacCache.containsKey(k)){
            return EightDayFragment.almanacCache.get(k);
        }

        LabeledRecord result;

        Calendar date = com.google.code.yadview.CalendarNow.with(Calendar.YEAR,
                y, Calendar.MONTH, m);
        date.set(Calendar.DAY_OF_MONTH, d);

        try {
            LunarDate newDate = new LunarDate(date);
            String lunarTitle = newDate.getLunarTitle(newDate.type);
            String solarTermName = newDate.getSolarTerm(y, m, d);
            String festi = newDate.getFestival(y, m, d);

            result = new LabeledRecord();
            result.title = lunarTitle;
            result.type = newDate.type;
            result.dayCode = newDate.dayCode;
            result.extraInfo = newDate.getExtraInfo();
            result.altTitle = newDate.getAltTitle();

            if (festi.equals("") && solarTermName.equals("")) {
                result.subtitle = "";

            } else if (!festi.equals("") && solarTermName.equals("")) {
                result.subtitle = festi;

            } else if (festi.equals("") && !solarTermName.equals("")) {
                result.subtitle = solarTermName;

            } else{
                if (!festi.contains(solarTermName)){
                    result.subtitle = festi + "\n" + solarTermName;
                }else{
                    result.subtitle = solarTermName;
                }
            }
        } catch(Exception ex){
            ex.printStackTrace();
            result = new LabeledRecord();
            result.title = "";
            result.subtitle = "";
        }

        EightDayFragment.almanacCache.put(k, result);

        return result;
    }

    /**
     * Japanese almanac record, cached in LunarStore.cache under the same key form. The title is
     * the sixYuk text and the subtitle the Japanese term, each only when its setting is on. The
     * record is cached whatever the settings, so a date keeps the text chosen under the settings
     * of its first lookup.
     */
    private static LabeledRecord computeBasicAlmanacInfo(int y, int m, int d){

        String k = ""+y + "/" + (m+1) + "/" + d;
        if (LunarStore.cache!=null && LunarStore.cache.get(k)!=null){
            return LunarStore.cache.get(k);
        }

        LabeledRecord result;

        Calendar cal = com.google.code.yadview.CalendarNow.with(Calendar.YEAR,
                y, Calendar.MONTH, m);
        cal.set(Calendar.DAY_OF_MONTH, d);

        try {
            LunarDate lD = new LunarDate(cal);
            String mainText = "";
            String remarks = "";

            if (Settings.sixYuk) {
                mainText = lD.getSixYuk();
            }
            if (Settings.japTermFest) {
                remarks = lD.getJapaneseTerm(y, m, d);
            }

            result = new LabeledRecord();
            result.title = mainText;
            result.subtitle = remarks;
            result.type = lD.type;
            result.dayCode = lD.dayCode;
            result.extraInfo = lD.getExtraInfo();
            result.altTitle = lD.getAltTitle();

        } catch(Exception ex){
            ex.printStackTrace();
            result = new LabeledRecord();
            result.title = "";
            result.subtitle = "";
        }

        LunarStore.cache.put(k, result);

        return result;
    }

    /**
     * The argument order is d, m, y with m zero-based, while the compute methods take y, m, d.
     * Returns null when neither lunarCal nor isJapanese is set, or on failure.
     */
    public static LabeledRecord getAlmanacInfo(int d, int m, int y){
        try {
            if (Settings.lunarCal) {
                return computeFullAlmanacInfo(y, m, d);
            }
            if (Settings.isJapanese) {
                return computeBasicAlmanacInfo(y, m, d);
            }
            return null;
        }catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Looks the date up in LunarDate.holidayNames under year/1-based month/day and returns a
     * record holding only the title, or null.
     */
    public static LabeledRecord findCachedHolidayInfo(int d, int m, int y){
        try {
            if (LunarDate.holidayNames!=null){
                String key = ""+y + "/" + (m + 1) + "/" + d;
                if(LunarDate.holidayNames.containsKey(key)){

                    LabeledRecord result = new LabeledRecord();
                    result.title = LunarDate.holidayNames.get(key);
                    return result;
                }
            }
            return null;
        }catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Creates a cell from the arguments and appends it; month is 1-based, and specialCol becomes
     * the cell colour.
     */
    public static void addDay(ArrayList<DayCell> dayList,
                              int day,
                              int dayOfWeek,
                              int month,
                              int year,
                              String text,
                              boolean inMonth,
                              int row,
                              int specialCol,
                              Drawable mDrawable,
                              boolean hasLunar,
                              boolean isHoliday,
                              boolean isAlternate,
                              boolean isMarked) {

        DayCell day1 = new DayCell();
        day1.day = day;
        day1.dayOfWeek = dayOfWeek;
        day1.month = month;
        day1.year = year;
        day1.row = row;
        day1.color = specialCol;
        day1.inMonth = inMonth;
        day1.text = text;
        day1.drawable = mDrawable;
        day1.hasLunar = hasLunar;
        day1.isHoliday = isHoliday;
        day1.isMarked = isMarked;
        day1.isAlternate = isAlternate;

        dayList.add(day1);
    }

    /**
     * Settings.weekStartIndex 1 gives Monday; 0 and every other value give Sunday.
     */
    private static int getFirstDayOfWeek() {
        int result = Calendar.SUNDAY;

        if (Settings.weekStartIndex == 0) {
            result = Calendar.SUNDAY;
        } else if (Settings.weekStartIndex == 1) {
            result = Calendar.MONDAY;
        }
        return result;
    }
}
