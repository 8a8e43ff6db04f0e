/*
 * Displays one event from the system calendar provider and lets the user recolor, edit or delete
 * it and change its reminders. onCreate reads the event id and selected date from the intent and
 * binds the views. bindEvent then loads the event through getCurrentEvent, which keeps it in the
 * shared MainActivity.selectedEvent, and fills in the title, repeat rule, relative-date summary,
 * location, description and, when enabled, the lunar almanac block. The options menu leads to
 * pickColor, which writes a color index back to the Events table, to editEvent, which starts the
 * edit screen with request code 4, and to deleteEvent. Reminder changes held by the reminder
 * fragment are written by saveEvent when editEvent runs, or when finish runs before an edit result
 * has turned cleanup off.
 */
package info.selmevia.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentTransaction;

import com.android.colorpicker.ColorPickerDialog;
import com.android.colorpicker.ColorPickerSwatch;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Shows a single calendar event with its dates, repeat rule, location, description, reminders and
 * optional lunar details. It reads the extras "eventID", "day", "month", "year" and "clear", and
 * shares the loaded event with other screens through MainActivity.selectedEvent.
 */
public class ViewGCalendarEventActivity extends AdActivity {
    public static final boolean DEBUG_FLAG = false;
    public static final String GEO_SCHEME = "geo:";
    public static final String TEL_SCHEME = "tel:";
    /**
     * Short unit suffixes loaded by loadUnitStrings; formatRelativeDays appends yearUnit,
     * monthUnit or dayUnit after a count, so they must be loaded before bindEvent runs.
     */
    public String yearUnit;
    public String monthUnit;
    public String dayUnit;
    public String agoText;
    public String laterText;
    /**
     * Points at this activity and serves wherever a Context is needed, including inside anonymous
     * listeners through getContextOf.
     */
    public Context context = this;
    /**
     * Selected date from the launching intent; getCurrentEvent and findEventForNextDay move these
     * three fields one day ahead when no instance is found on the given day, and later formatting
     * uses the moved date.
     */
    public int selectedDay = 0;
    public int selectedMonth = 0;
    public int selectedYear = 0;
    /**
     * Keeps -1 only when the intent has no extras bundle; any other value makes getCurrentEvent
     * query the provider again instead of reusing the shared event.
     */
    public long eventId = -1;
    /**
     * Set in bindEvent from whether the event's calendar is known; when false, onCreateOptionsMenu
     * hides the edit, remove and color items.
     */
    public boolean canEdit = true;
    /**
     * Header color behind the owner account row; bindEvent replaces it with the normalized event
     * display color, and a color chosen in the picker replaces it again. The picker also
     * preselects the swatch that matches this value.
     */
    public int currentColor = Color.GREEN;
    /**
     * When true, getCurrentEvent ignores any event already stored in MainActivity.selectedEvent
     * and loads it again.
     */
    public boolean clearFlag = false;
    /**
     * Pixel height of the theme's action bar, resolved in updateActionBarSize; stays 0 if the
     * attribute does not resolve.
     */
    public int actionBarSize = 0;
    /**
     * finish saves pending reminder edits only while this is true; onActivityResult clears it
     * after the edit screen returns, so that finish skips the save.
     */
    public boolean shouldCleanup = true;
    /**
     * Created on first use by loadCalendarColor; its colorMap turns a picked color back into the
     * provider's color index.
     */
    public CalendarColorHelper colorHelper = null;
    public int colorIndex = -999;              // -999 means no color index has been chosen
    public MenuItem colorMenuItem;
    public MenuItem editMenuItem;
    public MenuItem removeMenuItem;
    public TextView tvTitle;
    public TextView tvAddress;
    public LinearLayout ownerAccountLayout;
    public TextView tvCalendar;
    public TextView tvDescription;
    public TextView tvDescTitle;
    public ReminderFragment reminderFragment;
    public TextView tvSummary1;
    public TextView tvSummary2;
    public TextView tvLunarName;
    public TextView tvLunarSummary;
    public TextView tvCanDo;
    public TextView tvCannotDo;
    public TextView tvGoodHour;
    /**
     * Text placed between the start and end dates in the summary; init may replace it with an
     * arrow.
     */
    public String separator = " - ";
    public boolean showAd = false;
    /**
     * Palette for the event's calendar as last loaded by loadCalendarColor, null when none was
     * loaded; pickColor copies it into colorsArray for the dialog.
     */
    public int[] calendarColors;
    public int[] colorsArray;
    /**
     * Looked up again on each updateLunarHeight call, so it stays null until that first runs.
     */
    public LinearLayout lunarHolderLayout;

    public ViewGCalendarEventActivity() {
    }

    /**
     * Chooses the range separator. When today's date, formatted with the shared date format,
     * contains a hyphen, the arrow string padded with spaces replaces " - ", because a plain
     * hyphen would blend into the dates on either side. A null format keeps the hyphen, and any
     * exception resets it to the hyphen.
     */
    private void init() {


        separator = " - ";

        try {
            DateFormat format = CalendarService.dateFormat;
            if (format != null && context != null &&
                    format.format(Calendar.getInstance().getTime()).contains("-")) {
                separator = " " + context.getString(R.string.arrow_code) + " ";
            }
        } catch (Exception e) {
            e.printStackTrace();
            separator = " - ";
        }
    }

    private void readPreference() {


    }

    /**
     * Inflates the layout, then prepares units, the reminder fragment and view references.
     * bindViews must follow setContentView because it looks views up in that layout, and
     * updateButtonVisibility must follow bindViews because it uses the lunar views.
     */
    private void changeAppearance() {

        setContentView(R.layout.activity_view_event);

        // initialize values
        loadUnitStrings();
        prepareFragments();
        bindViews();

        updateButtonVisibility();

    }


    /**
     * Deletes the current event through EventLoader. It takes the repeating-event path when
     * hasDescription is true, the same test bindEvent uses to show a repeat rule, and passes this
     * activity to the loader. It does nothing when no event loads, and exceptions are printed and
     * swallowed.
     */
    public final void deleteEvent() {

        try {

            CalendarEvent data = getCurrentEvent();
            if (data == null) {
                return;
            }

            // The deletion is keyed on rowId, not on the event's eventId field.
            long eventId = data.rowId;

            if (data.hasDescription()) {
                // repeating event
                EventLoader.deleteRepeatingEvent(context, data, eventId, this);
            } else {
                // single event
                EventLoader.deleteSingleEvent(context, data.getTitle(), eventId, this);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides the lunar summary, can-do, cannot-do and good-hour views together, based on
     * the lunar setting; bindLunarInfo may later hide the can-do and cannot-do rows one by one.
     */
    public final void updateButtonVisibility() {

        if (CalendarUtils.isLunarEnabled(context) == true) {
            tvLunarSummary.setVisibility(View.VISIBLE);
            tvCanDo.setVisibility(View.VISIBLE);
            tvCannotDo.setVisibility(View.VISIBLE);
            tvGoodHour.setVisibility(View.VISIBLE);
        } else {
            tvLunarSummary.setVisibility(View.GONE);
            tvCanDo.setVisibility(View.GONE);
            tvCannotDo.setVisibility(View.GONE);
            tvGoodHour.setVisibility(View.GONE);
        }
    }

    public final void loadUnitStrings() {

        yearUnit = context.getString(R.string.year_unit_short);
        monthUnit = context.getString(R.string.month_unit_short);
        dayUnit = context.getString(R.string.day_unit_short);

        String ago = context.getString(R.string.ago);
        String later = context.getString(R.string.later);

        agoText = ago;
        laterText = later;
    }

    /**
     * Looks up every text view and applies the same font scale to each, with bold on. The header
     * minimum height is set here because ownerAccountLayout only becomes non-null after this
     * lookup; the earlier call from updateActionBarSize in onCreate skipped it through its null
     * check.
     */
    public final void bindViews() {

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvSummary1 = (TextView) findViewById(R.id.tvSummary1);
        tvSummary2 = (TextView) findViewById(R.id.tvSummary2);
        tvAddress = (TextView) findViewById(R.id.tvAddress);
        tvLunarName = (TextView) findViewById(R.id.tvLunarName);
        tvLunarSummary = (TextView) findViewById(R.id.tvLunarSummary);
        tvCanDo = (TextView) findViewById(R.id.tvCanDo);
        tvCannotDo = (TextView) findViewById(R.id.tvCannotDo);
        tvGoodHour = (TextView) findViewById(R.id.tvGoodHour);
        tvCalendar = (TextView) findViewById(R.id.tvCalendar);
        tvDescription = (TextView) findViewById(R.id.tvDescription);
        tvDescTitle = (TextView) findViewById(R.id.tvDescTitle);            // Description title

        ownerAccountLayout = (LinearLayout) findViewById(R.id.ownerAccountPreviewLayout);
        setOwnerAccountPreviewLayoutPadding();

        double fontScale = CalendarUtils.getFontScale(context);
        boolean bold = true;
        CalendarUtils.applyFontScale(context, tvTitle, fontScale, bold);
        CalendarUtils.applyFontScale(context, tvSummary1, fontScale, bold);
        CalendarUtils.applyFontScale(context, tvSummary2, fontScale, bold);
        CalendarUtils.applyFontScale(context, tvAddress, fontScale, bold);
        CalendarUtils.applyFontScale(context, tvCalendar, fontScale, bold);

        CalendarUtils.applyFontScale(context, tvLunarName, fontScale, bold);
        CalendarUtils.applyFontScale(context, tvLunarSummary, fontScale, bold);
        CalendarUtils.applyFontScale(context, tvGoodHour, fontScale, bold);
        CalendarUtils.applyFontScale(context, tvCanDo, fontScale, bold);
        CalendarUtils.applyFontScale(context, tvCannotDo, fontScale, bold);
        CalendarUtils.applyFontScale(context, tvDescription, fontScale, bold);
        CalendarUtils.applyFontScale(context, tvDescTitle, fontScale, bold);

    }

    /**
     * Creates the reminder fragment in edit mode and links it back to this activity. bindEvent
     * only places it in reminderFrame when the event's transparency is above zero, but finish and
     * editEvent check its hasChanges flag either way.
     */
    public final void prepareFragments() {

        reminderFragment = ReminderFragment.newInstance(false);
        reminderFragment.mode = AddGCalendarEventActivity.EventMode.EDIT;
        reminderFragment.viewActivity = this;

    }

    /**
     * Requests the overlay action bar feature, which Android only accepts before content is set,
     * so this must stay ahead of changeAppearance in onCreate. It also gives the bar two
     * semi-transparent backgrounds and clears the title.
     */
    public final void setupWindow() {

        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#330000ff")));
            getSupportActionBar().setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#550000ff")));
        }
        setTitle("");
    }

    /**
     * Copies the launch extras; missing keys read as 0 or false. With no extras bundle at all,
     * eventId stays -1 and the date fields stay 0.
     */
    public final void readArguments() {

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                eventId = extras.getLong("eventID");
                selectedDay = extras.getInt("day");
                selectedMonth = extras.getInt("month");
                selectedYear = extras.getInt("year");
                clearFlag = extras.getBoolean("clear");
            }
        }
    }

    /**
     * Turns on the up arrow, which onOptionsItemSelected handles as android.R.id.home by
     * finishing, and sets a transparent bar background.
     */
    private void prepareActionBar() {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (CalendarService.instance == null) {
            // CalendarService stopped.
            StarterBridgeCalendarService.startBridge(this);
        }

        // setupWindow requests a window feature, so it must run before setContentView in
        // changeAppearance. updateActionBarSize runs before the views exist, so bindViews redoes
        // its header sizing.
        setupWindow();
        updateActionBarSize();

        CalendarUtils.prepareActivity(context, this);

        ActivityHelper.apply(this);

        // Order matters from here: init picks the separator, readArguments fills the eventId and
        // date that bindEvent queries, and changeAppearance binds the views bindEvent writes into.
        init();

        readArguments();

        prepareActionBar();

        changeAppearance();

        bindEvent();

        if (showAd == true) {
            loadAd();
        } else {
            hideAdLayout(R.id.adRelativeLayout);
        }
    }

    /**
     * Queries the event instance by id on the selected day. If none is found, it moves the
     * selected date fields one day ahead and queries that day. The date fields stay moved even
     * when the second query also returns null. The day number from CalendarUtils.toDayNumber is
     * passed as both the start and the end of the range.
     */
    public final CalendarEvent findEventForNextDay() {


        int nextDay = CalendarUtils.toDayNumber(selectedDay, selectedMonth, selectedYear);
        ContentResolver cr = context.getContentResolver();

        CalendarEvent data = EventLoader.queryEventByIdInDays(cr, context, eventId, nextDay, nextDay);

        if (data == null) {
            Calendar nextCal = CalendarUtils.toCalendar(selectedDay, selectedMonth, selectedYear);
            nextCal.add(Calendar.DATE, 1);
            selectedDay = nextCal.get(Calendar.DAY_OF_MONTH);
            selectedMonth = nextCal.get(Calendar.MONTH);
            selectedYear = nextCal.get(Calendar.YEAR);
            nextDay = CalendarUtils.toDayNumber(selectedDay, selectedMonth, selectedYear);

            data = EventLoader.queryEventByIdInDays(context.getContentResolver(), context, eventId, nextDay, nextDay);
        }

        return data;

    }

    /**
     * Returns the event shared in MainActivity.selectedEvent. It reloads the event first unless a
     * shared event exists, eventId is -1 and clearFlag is false, so with an id from the intent
     * every call queries the provider again. The lookup matches the instance on the selected day,
     * then on the next day, and stores the result, which may be null, in the shared field.
     */
    public final CalendarEvent getCurrentEvent() {

        if (MainActivity.selectedEvent == null || eventId != -1 || clearFlag == true) {

            CalendarEvent data = null;

            int today = CalendarUtils.toDayNumber(selectedDay, selectedMonth, selectedYear);
            data = EventLoader.queryEventByIdInDays(context.getContentResolver(), context, eventId, today, today);

            if (data == null) {

                // Calendar.add rolls month and year over: the last day of a month becomes the
                // first of the next, and after December the year advances. The rolled values
                // replace the selected date fields.
                Calendar nextCal = CalendarUtils.toCalendar(selectedDay, selectedMonth, selectedYear);
                nextCal.add(Calendar.DATE, 1);
                selectedDay = nextCal.get(Calendar.DAY_OF_MONTH);
                selectedMonth = nextCal.get(Calendar.MONTH);
                selectedYear = nextCal.get(Calendar.YEAR);
                today = CalendarUtils.toDayNumber(selectedDay, selectedMonth, selectedYear);

                data = EventLoader.queryEventByIdInDays(context.getContentResolver(), context, eventId, today, today);
            }

            MainActivity.selectedEvent = data;
        }

        return MainActivity.selectedEvent;
    }

    /**
     * Turns a signed day difference into a bracketed relative phrase that uses only the largest
     * unit, with 365 days per year and 30 per month. For 400 the count 1 and yearUnit go into
     * x_later. For 364 the month count is 12. For 45 it is 1 month. For -10 the count 10 and
     * dayUnit go into x_ago. 0 gives an empty string.
     */
    public final String formatRelativeDays(int days) {

        boolean future = false;
        if (days > 0) {
            future = true;
        } else {
            future = false;
        }

        // Counts come from the absolute value and the sign is kept only in future. Remainders are
        // dropped, so 400 days reads as one year.
        days = Math.abs(days);
        int yearCount = days / 365;
        int remainingDays = days % 365;
        int monthCount = remainingDays / 30;
        remainingDays = remainingDays % 30;

        String compactPeriodText = "";

        // Exactly 365 and exactly 30 fall into the year and month branches, so they read as 1 year
        // and 1 month rather than as days.
        if (days > 365) {
            compactPeriodText = StringBuilderHelper.newStringBuilder(yearCount).append(yearUnit).toString();
        } else if (days == 365) {
            compactPeriodText = StringBuilderHelper.newStringBuilder(yearCount).append(yearUnit).toString();
        } else if (days > 30) {
            compactPeriodText = StringBuilderHelper.newStringBuilder(monthCount).append(monthUnit).toString();
        } else if (days == 30) {
            compactPeriodText = StringBuilderHelper.newStringBuilder(monthCount).append(monthUnit).toString();
        } else {
            compactPeriodText = StringBuilderHelper.newStringBuilder(remainingDays).append(dayUnit).toString();
        }

        if (days == 0) {
            return "";
        } else {

            if (future == true) {
                compactPeriodText = context.getString(R.string.x_later, compactPeriodText);
            } else {
                compactPeriodText = context.getString(R.string.x_ago, compactPeriodText);
            }

            return "(" + compactPeriodText + ")";
        }
    }

    /**
     * Loads the current event and fills the screen; with no event the activity finishes at once.
     * The repeat rule text goes into tvSummary2 first, because appendEventDetails appends the
     * relative-day phrase to whatever tvSummary2 already holds. The start and end dates build up
     * in summary, which becomes tvSummary1.
     */
    public final void bindEvent() {

        CalendarEvent event = this.getCurrentEvent();
        if (event == null) {
            finish();
            return;
        }

        // The event's eventId field serves as a calendar id, both for the edit permission and for
        // the calendar name lookup.
        canEdit = EventLoader.isKnownCalendar(event.eventId);

        CalendarAccount calendar = EventLoader.findCalendarById(event.eventId);
        if (calendar != null) {
            tvCalendar.setText(calendar.displayName);
            tvCalendar.setTextColor(Color.GRAY);
        } else {
            // fail-safe
            tvCalendar.setVisibility(View.GONE);
        }

        // The reminder editor is attached only for events whose transparency is above zero;
        // saveEvent applies the same test before rewriting reminders.
        if (event.transparency > 0) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.reminderFrame, reminderFragment);
            fragmentTransaction.commit();
        }

        String title = event.getTitle().trim();
        String preferedTitle = CalendarUtils.formatTitle(context, title);

        StringBuffer summary = new StringBuffer();

        // fetch the color from DB
        colorIndex = event.defaultColorIndex;
        // The provider's display color is normalized before use, and the same value tints both the
        // header and the status bar.
        currentColor = event.displayColor;

        currentColor = CalendarUtils.normalizeColor(currentColor);

        ownerAccountLayout.setBackgroundColor(currentColor);
        CalendarUtils.applyStatusBarColor(this, currentColor);

        tvTitle.setText(preferedTitle);

        // Description
        String desc = event.stripIndexTag();

        // Collapsed descriptions show five lines and expanded ones up to 1000. Tapping the
        // description toggles the stored preference and the line limit together.
        if (Settings.previewLongDescription == true) {
            tvDescription.setMaxLines(1000);
        } else {
            tvDescription.setMaxLines(5);
        }

        tvDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (Settings.previewLongDescription == false) {
                    Settings.getInstance(ViewGCalendarEventActivity.getContextOf(ViewGCalendarEventActivity.this)).setPreviewLongDescription(true);
                    tvDescription.setMaxLines(1000);
                } else {
                    Settings.getInstance(ViewGCalendarEventActivity.getContextOf(ViewGCalendarEventActivity.this)).setPreviewLongDescription(false);
                    tvDescription.setMaxLines(5);
                }
            }
        });

        // A null or empty description hides the view; other text is trimmed and rendered through
        // setHtmlText so its links become clickable.
        if (desc != null && desc.equals("") == false) {
            desc = desc.trim();

            setHtmlText(tvDescription, desc);
            tvDescription.setVisibility(View.VISIBLE);
        } else {
            tvDescription.setVisibility(View.GONE);
        }

        // hasDescription marks a repeating event, and the event's description field holds the rule
        // text that appendRepeatRule parses. A trailing semicolon is cut after trimming: a rule
        // with neither a count nor an end date ends in "; ", which trims to ";" and is then
        // removed.
        if (event.hasDescription()) {
            // repeating event

            StringBuffer repeatRule = new StringBuffer();
            appendRepeatRule(event, repeatRule);
            String rule = repeatRule.toString().trim();
            if (rule.endsWith(";")) {
                rule = rule.substring(0, rule.length() - 1);
            }

            tvSummary2.setText(rule);
        }

        // All-day events get showDayCount true. appendEventDetails then prints only the start date
        // and skips the end, unless the event spans several days.
        if (event.allDay == 1) {
            appendEventDetails(event, summary, true);
        } else {
            appendEventDetails(event, summary, false);
        }

        tvSummary1.setText(summary.toString());
    }

    /**
     * Does nothing for a null view and sets "" for empty text. Plain text is set as it is. Text
     * detected as HTML is parsed in compact mode, web URLs are linkified, and the parsed anchors
     * are copied back with their original ranges and flags. The link movement method is installed
     * only when at least one link exists.
     */
    public void setHtmlText(TextView textView, String htmlText) {
        if (textView != null) {
            if (TextUtils.isEmpty(htmlText) == false) {
                if (CalendarUtils.containsHtml(htmlText)) {
                    // has html tags
                    Spanned spanned = Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT);
                    SpannableString linked = new SpannableString(spanned);
                    boolean added = Linkify.addLinks(linked, Linkify.WEB_URLS);

                    // keep the anchors from the html, which Linkify drops from the copy
                    URLSpan[] anchors = spanned.getSpans(0, spanned.length(), URLSpan.class);
                    for (URLSpan anchor : anchors) {
                        linked.setSpan(anchor, spanned.getSpanStart(anchor), spanned.getSpanEnd(anchor), spanned.getSpanFlags(anchor));
                    }

                    textView.setText(linked);
                    if (added || anchors.length > 0) {
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                } else {
                    // not contains html tags
                    textView.setText(htmlText);
                }
            } else {
                // empty string
                textView.setText("");
            }
        }
    }

    /**
     * Parses the rule text into frequency, interval, count and until. It appends a frequency
     * phrase and "; ", then either a repeat count or an end date. Frequencies 7, 6, 5 and 4 map to
     * the yearly, monthly, weekly and daily texts; any other value prints the first array entry.
     * An interval of 2 with frequency 6 and count 3 gives the for_x_month text filled with 2, then
     * "; ", then "3 " and the times unit.
     */
    public final void appendRepeatRule(CalendarEvent event, StringBuffer sb) {


        RepeatRule ruleInfo = new RepeatRule(0);
        ruleInfo.parse(event.description);

        String[] repeatTypeArray = getResources().getStringArray(R.array.repeatTypeArray);

        // An interval of 0 is shown as 1, so the plain frequency word is used instead of the "for
        // x" text.
        int interval = ruleInfo.interval;
        if (interval == 0) {
            interval = 1;
        }

        switch (ruleInfo.frequency) {
            case 7: {
                if (interval == 1) {
                    sb.append(repeatTypeArray[3]);                        // Yearly
                    sb.append("; ");
                } else {
                    String msg = getString(R.string.for_x_year, interval);
                    sb.append(msg);                                       // for x year[s]
                    sb.append("; ");
                }
                break;
            }
            case 6: {
                if (interval == 1) {
                    sb.append(repeatTypeArray[2]);                        // Monthly
                    sb.append("; ");
                } else {
                    String msg = getString(R.string.for_x_month, interval);
                    sb.append(msg);                                       // for x month[s]
                    sb.append("; ");
                }
                break;
            }
            case 5: {
                if (interval == 1) {
                    sb.append(repeatTypeArray[1]);                        // Weekly
                    sb.append("; ");
                } else {
                    String msg = getString(R.string.for_x_week, interval);
                    sb.append(msg);                                       // for x week[s]
                    sb.append("; ");
                }
                break;
            }
            case 4: {
                if (interval == 1) {
                    sb.append(repeatTypeArray[0]);                        // Daily
                    sb.append("; ");
                } else {
                    String msg = getString(R.string.for_x_day, interval);
                    sb.append(msg);                                       // for x day[s]
                    sb.append("; ");
                }
                break;
            }
            default: {
                sb.append(repeatTypeArray[0]);
                sb.append("; ");
                break;
            }
        }

        // A positive count takes precedence over an until date; with neither, nothing follows the
        // frequency phrase.
        int repeatCount = ruleInfo.count;
        if (repeatCount > 0) {
            sb.append(repeatCount);
            sb.append(" ");
            sb.append(context.getString(R.string.xtime_unit));
        } else {
            String lastDate = ruleInfo.until;
            if (lastDate != null && !lastDate.equals("")) {
                // The until value is parsed with android.text.format.Time and its fields are
                // copied into a Calendar, whose month is zero-based like Time.month. The zone is
                // then set to UTC before formatting.
                Calendar cal = Calendar.getInstance();
                Time gCalTime = new Time();
                gCalTime.parse(ruleInfo.until);
                cal.set(Calendar.YEAR, gCalTime.year);
                cal.set(Calendar.MONTH, gCalTime.month);                    // starts from 0
                cal.set(Calendar.DAY_OF_MONTH, gCalTime.monthDay);
                cal.set(Calendar.HOUR_OF_DAY, gCalTime.hour);
                cal.set(Calendar.MINUTE, gCalTime.minute);
                cal.set(Calendar.SECOND, gCalTime.second);
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));

                sb.append(context.getString(R.string.until));
                sb.append(" ");
                sb.append(formatDate(cal));
            }
        }
    }

    /**
     * Uses CalendarService.chineseDateFormat when the Chinese setting is on, otherwise the default
     * dateFormat.
     */
    public final String formatDate(Calendar cal) {

        if (Settings.isChinese) {
            return CalendarService.chineseDateFormat.format(cal.getTime());
        } else {
            return CalendarService.dateFormat.format(cal.getTime());
        }
    }

    /**
     * Works out the start date, writes the relative phrase into tvSummary2, fills in and wires up
     * the location view, binds the lunar info, and appends the start date and, where it applies,
     * the end date to sb. For all-day events the start and end come from the day numbers stored in
     * accountName and calendarName; a value that is not a number falls back to the millisecond
     * fields.
     */
    public final void appendEventDetails(CalendarEvent event, StringBuffer sb, boolean showDayCount) {

        boolean repeatEvent = event.hasDescription();
        boolean multiDaysEvent = event.isMultiDay();

        Calendar eventDate = Calendar.getInstance();
        try {
            Integer.parseInt(event.accountName);
            Integer.parseInt(event.calendarName);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        try {
            if (event.allDay == 1) {
                eventDate = CalendarUtils.fromDayNumber(Integer.parseInt(event.accountName));
            } else {
                eventDate.setTimeInMillis(event.startMillis);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            eventDate.setTimeInMillis(event.startMillis);
        }

        // see how many days from now to that date
        Calendar selectedCal = CalendarUtils.toCalendar(selectedDay, selectedMonth, selectedYear);
        Calendar todayCal = com.google.code.yadview.CalendarNow.with(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        todayCal.set(Calendar.MILLISECOND, 0);

        // Whole days between today's midnight and the start, truncated toward zero. A start 3.5
        // days ahead gives 3, one 1.5 days back gives -1, and anything less than a day either side
        // of today's midnight gives 0.
        long datePassedCount = (eventDate.getTimeInMillis() - todayCal.getTimeInMillis()) / (1000 * 60 * 60 * 24l);

        String periodBetweenToday = formatRelativeDays((int) datePassedCount);
        boolean isToday = CalendarUtils.isSameDay(selectedCal, todayCal);
        // No phrase is shown when the selected day is today or the difference truncates to zero
        // days.
        if (isToday == true || datePassedCount == 0) {
            periodBetweenToday = "";
        }

        // separated with one more space from previous text

        String text = tvSummary2.getText().toString() + " " + periodBetweenToday;
        // The phrase follows any repeat rule already in tvSummary2; when both are empty the view
        // is hidden.
        tvSummary2.setText(text.trim());
        if (text.trim().equals("")) {
            tvSummary2.setVisibility(View.GONE);
        }

        // The location text comes from the event's exDate field. Text that looks like a link is
        // normalized for display before link spans are searched.
        if (event.exDate.trim().equals("")) {
            tvAddress.setVisibility(View.GONE);
        } else {
            tvAddress.setVisibility(View.VISIBLE);
            tvAddress.setText(event.exDate);
            String locationText = event.exDate;

            try {
                if (LinkChecker.isLink(locationText)) {
                    locationText = CalendarUtils.normalizeLinkText(event.exDate);
                    tvAddress.setText(locationText);
                }
            } catch (Exception e) {
                e.printStackTrace();
                locationText = event.exDate;
            }

            // When spans are found, tapping the location launches the first geo: link and then the
            // first tel: link. Each starts only when some app can handle it, so both may open.
            final URLSpan[] locationSpans = TextLinkHelper.Finder.findUrlSpans(context, locationText);

            if (locationSpans.length > 0) {

                tvAddress.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Intent geoIntent = ViewGCalendarEventActivity.buildGeoIntent(ViewGCalendarEventActivity.getContextOf(ViewGCalendarEventActivity.this), locationSpans);

                        if (geoIntent != null && geoIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(geoIntent);
                        }

                        Intent telIntent = ViewGCalendarEventActivity.buildTelIntent(context, locationSpans);

                        if (telIntent != null && telIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(telIntent);
                        }
                    }
                });

                // The underline is added only when link spans were found, matching the views that
                // get a click listener.
                tvAddress.setPaintFlags(tvAddress.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        }

        if (CalendarUtils.isLunarEnabled(context)) {
            bindLunarInfo(eventDate);
        }

        // All-day or multi-day events print the start through appendRepeatDate alone. Other events
        // first get a prefix of "today, " or a date, using the selected day for repeating events
        // and the event start for others.
        if (showDayCount == true || multiDaysEvent == true) {
            appendRepeatDate(sb, eventDate, event, multiDaysEvent);
        } else {
            if (repeatEvent) {
                // Description exists means it is a repeat event
                appendDate(sb, selectedCal, showDayCount, isToday);
            } else {
                appendDate(sb, eventDate, showDayCount, isToday);
            }
            appendRepeatDate(sb, eventDate, event, false);
        }

        // An end is added for timed single-day events and for multi-day events; all-day single-day
        // events show only the start.
        Calendar endDate = Calendar.getInstance();

        // display duration
        if (showDayCount == false || multiDaysEvent == true) {

            boolean durationExists = (event.duration != null && event.duration.equals("") == false);

            // With no end stamp but a duration string, the end is lastModifiedMillis plus the
            // parsed duration; a parse failure adds 0. A duration of one hour adds 3,600,000 ms.
            if (event.dtStampMillis == 0 && durationExists == true) {
                // if duration exists and end time doesn't exist, parse and calculate it

                sb.append(separator);

                EventDuration parser = new EventDuration();
                long calculatedInterval = 0;
                try {
                    parser.parse(event.duration);
                    calculatedInterval = parser.getMillis();
                } catch (DurationParseException e1) {
                    e1.printStackTrace();
                }
                endDate.setTimeInMillis(event.lastModifiedMillis + calculatedInterval);

                appendRepeatDate(sb, endDate, event, multiDaysEvent);
            } else {
                if (event.dtStampMillis != 0) {
                    sb.append(separator);

                    try {
                        // All-day ends come from the day number in calendarName; a value that is
                        // not a number falls back to dtStampMillis.
                        if (event.allDay == 1) {
                            endDate = CalendarUtils.fromDayNumber(Integer.parseInt(event.calendarName));
                            endDate.setTimeInMillis(endDate.getTimeInMillis());
                        } else {
                            endDate.setTimeInMillis(event.dtStampMillis);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        endDate.setTimeInMillis(event.dtStampMillis);
                    }
                    appendRepeatDate(sb, endDate, event, multiDaysEvent);
                }
            }
        }
    }

    /**
     * Shows the lunar date, clash details and good hours for the event's date, and decides what
     * the do and don't rows say. Warnings are checked in a fixed order: fixed festival date, then
     * fourSplit, fourEnd, yearBreak and upsor. The first true one replaces the cannot-do row with
     * its warning and hides can-do. Only when none applies are the almanac's own lists shown,
     * whichever are non-empty. Any exception hides the lunar name, the summary and both rows.
     */
    public final void bindLunarInfo(Calendar calendar) {

        try {

            // Only day, month and year carry into the lunar conversion; the time of day is
            // dropped.
            Calendar lunarCalendar = CalendarUtils.toCalendar(calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));

            LunarDate lunarDate = new LunarDate(lunarCalendar);
            String lunarText = lunarDate.format();
            String lunarText2 = lunarDate.formatWithDate(selectedYear, selectedMonth, selectedDay);
            // When the selected date gives its own lunar text, it goes in front of the event
            // date's text, joined by " / ".
            if (lunarText2.equals("") == false) {
                lunarText = lunarText2 + " / " + lunarText;
            }

            tvLunarSummary.setText(lunarText);

            // The almanac is queried for the event's date at midnight.
            Calendar luckyCalendar = Calendar.getInstance();
            luckyCalendar.setTime(calendar.getTime());
            luckyCalendar.set(Calendar.HOUR_OF_DAY, 0);
            luckyCalendar.set(Calendar.MINUTE, 0);
            luckyCalendar.set(Calendar.SECOND, 0);
            luckyCalendar.set(Calendar.MILLISECOND, 0);

            AlmanacCalculator calculator = new AlmanacCalculator();
            DayAlmanac luckyDayInfo = calculator.getAlmanacInfo(luckyCalendar);
            if (luckyDayInfo != null) {

                String canDoText = context.getString(R.string.cando) + ": ";
                String cannotDoText = context.getString(R.string.cannotdo) + ": ";

                boolean canDoEmpty = luckyDayInfo.canDo.equals("");
                boolean cannotDoEmpty = luckyDayInfo.cannotDo.equals("");
                boolean hasLuckyYear = luckyDayInfo.yearBreak;
                boolean hasLuckyHour = luckyDayInfo.fourSplit;
                boolean hasLuckyDay = luckyDayInfo.fourEnd;
                boolean hasLuckyMonth = luckyDayInfo.upsor;
                boolean isSpecialDay = com.google.code.yadview.FestivalDates.isFixedDate(lunarDate.lunarMonth, lunarDate.lunarDay);

                String colon = ":";
                String space = " ";
                String goodHourString = luckyDayInfo.getGoodHours(context.getString(R.string.hour_unit));
                tvGoodHour.setText(context.getString(R.string.good_hour) + colon + space + goodHourString);

                // Clash names and the do and don't lists are localized before use; with
                // conflictIndex -1 the summary keeps only the lunar text.
                luckyDayInfo.conflictDay = CalendarUtils.localize(context, luckyDayInfo.conflictDay);
                luckyDayInfo.conflictAnimal = CalendarUtils.localize(context, luckyDayInfo.conflictAnimal);
                luckyDayInfo.canDo = CalendarUtils.localize(context, luckyDayInfo.canDo);
                luckyDayInfo.cannotDo = CalendarUtils.localize(context, luckyDayInfo.cannotDo);

                if (luckyDayInfo.conflictIndex != -1) {
                    String tmp = luckyDayInfo.conflictDay + context.getString(R.string.conflict_day_postfix);
                    tmp = tmp + " " + context.getString(R.string.conflict_with) + " ";
                    tmp = tmp + luckyDayInfo.conflictAnimal +
                            context.getString(R.string.conflict_animal_postfix);

                    tvLunarSummary.setText(lunarText + " / " + tmp);
                }

                if (isSpecialDay) {
                    cannotDoText = context.getString(R.string.not_do_big_thing_yeung);
                    tvCannotDo.setText(cannotDoText);
                    tvCanDo.setVisibility(View.GONE);
                    tvCannotDo.setVisibility(View.VISIBLE);
                } else if (hasLuckyHour) {
                    cannotDoText = context.getString(R.string.not_do_big_thing_4split);
                    tvCannotDo.setText(cannotDoText);
                    tvCanDo.setVisibility(View.GONE);
                    tvCannotDo.setVisibility(View.VISIBLE);
                } else if (hasLuckyDay) {
                    cannotDoText = context.getString(R.string.not_do_big_thing_4end);
                    tvCannotDo.setText(cannotDoText);
                    tvCanDo.setVisibility(View.GONE);
                    tvCannotDo.setVisibility(View.VISIBLE);
                } else if (hasLuckyYear) {
                    cannotDoText = context.getString(R.string.not_do_big_thing_year_break);
                    tvCannotDo.setText(cannotDoText);
                    tvCanDo.setVisibility(View.GONE);
                    tvCannotDo.setVisibility(View.VISIBLE);
                } else if (hasLuckyMonth) {
                    cannotDoText = context.getString(R.string.not_do_big_thing_upsor);
                    tvCannotDo.setText(cannotDoText);
                    tvCanDo.setVisibility(View.GONE);
                    tvCannotDo.setVisibility(View.VISIBLE);
                } else if (!canDoEmpty && !cannotDoEmpty) {
                    tvCanDo.setText(canDoText + luckyDayInfo.canDo);
                    tvCannotDo.setText(cannotDoText + luckyDayInfo.cannotDo);
                    tvCanDo.setVisibility(View.VISIBLE);
                    tvCannotDo.setVisibility(View.VISIBLE);
                } else if (!canDoEmpty) {
                    tvCanDo.setText(canDoText + luckyDayInfo.canDo);
                    tvCanDo.setVisibility(View.VISIBLE);
                    tvCannotDo.setVisibility(View.GONE);
                } else if (!cannotDoEmpty) {
                    tvCannotDo.setText(cannotDoText + luckyDayInfo.cannotDo);
                    tvCanDo.setVisibility(View.GONE);
                    tvCannotDo.setVisibility(View.VISIBLE);
                }
            } else {
                tvCanDo.setVisibility(View.GONE);
                tvCannotDo.setVisibility(View.GONE);
            }

            // The block height is calculated again after the texts change.
            updateLunarHeight();

        } catch (Exception e) {
            e.printStackTrace();

            tvLunarName.setVisibility(View.GONE);
            tvLunarSummary.setVisibility(View.GONE);
            tvCanDo.setVisibility(View.GONE);
            tvCannotDo.setVisibility(View.GONE);
        }

    }

    /**
     * Appends one date, with date and time only for multi-day timed events and date only
     * otherwise, using the Chinese format where it is set.
     */
    public final void appendRepeatDate(StringBuffer sb, Calendar eventDate, CalendarEvent data, boolean multiDaysEvent) {

        if (multiDaysEvent == true) {
            if (data.allDay == 1) {
                if (Settings.isChinese) {
                    sb.append(CalendarService.chineseDateFormat.format(eventDate.getTime()));
                } else {
                    sb.append(CalendarService.dateFormat.format(eventDate.getTime()));
                }
            } else {
                if (Settings.isChinese) {
                    sb.append(CalendarService.dateTimeFormat.format(eventDate.getTime()));
                } else {
                    sb.append(CalendarService.dateTimeFormat.format(eventDate.getTime()));
                }
            }

        } else {
            if (data.allDay == 1) {
                if (Settings.isChinese) {
                    sb.append(CalendarService.chineseDateFormat.format(eventDate.getTime()));
                } else {
                    sb.append(CalendarService.dateFormat.format(eventDate.getTime()));
                }
            } else {
                if (Settings.isChinese) {
                    sb.append(CalendarService.chineseDateFormat.format(eventDate.getTime()));
                } else {
                    sb.append(CalendarService.dateFormat.format(eventDate.getTime()));
                }
            }
        }
    }

    public final void appendDate(StringBuffer sb, Calendar eventDate, boolean showDayCount, boolean isToday) {

        if (isToday == true) {

            sb.append(context.getString(R.string.today));
            sb.append(", ");
        } else {
            if (Settings.isChinese) {
                sb.append(CalendarService.chineseDateFormat.format(eventDate.getTime()));
                sb.append(", ");
            } else {
                sb.append(CalendarService.dateFormat.format(eventDate.getTime()));
                sb.append(", ");
            }
        }
    }

    /**
     * Hides the color item when the event's calendar has no palette. When canEdit, set earlier in
     * bindEvent, is false, it hides edit, remove and color and shows the app name as the title.
     * hasCalendarColors also leaves the palette in calendarColors for pickColor.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater mi = new MenuInflater(this);
        mi.inflate(R.menu.event_view, menu);

        editMenuItem = menu.findItem(R.id.action_edit);
        removeMenuItem = menu.findItem(R.id.action_remove);
        colorMenuItem = menu.findItem(R.id.action_color);

        boolean hasColors = hasCalendarColors();
        if (hasColors == false) {
            colorMenuItem.setVisible(false);
        }

        if (canEdit == false) {
            editMenuItem.setVisible(false);
            removeMenuItem.setVisible(false);
            colorMenuItem.setVisible(false);
            setTitle(context.getString(R.string.app_name));
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The up arrow goes through finish, so pending reminder changes are saved just as on back
     * navigation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.action_edit) {
            editEvent();
        } else if (itemId == R.id.action_color) {
            pickColor();
        } else if (itemId == R.id.action_remove) {
            deleteEvent();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the visible calendar whose id equals the event's eventId and reports whether a palette
     * was loaded for its account. No visible calendars, no event, or no match all give false.
     */
    public final boolean hasCalendarColors() {


        CalendarEvent data = getCurrentEvent();

        Hashtable<String, CalendarAccount> table = EventLoader.visibleCalendars;

        if (table == null || data == null) {
            return false;
        }

        Enumeration<String> e = table.keys();
        String key;
        while (e.hasMoreElements()) {
            key = e.nextElement();
            CalendarAccount calendar = EventLoader.visibleCalendars.get(key);

            if (calendar.id == data.eventId) {

                loadCalendarColor(calendar.accountName, calendar.accountType);
                if (calendarColors != null) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    public final void showColorPicker() {
        pickColor();
    }

    /**
     * Loads the palette of the event's calendar and opens the color dialog with the current color
     * preselected. It uses 5 columns and a last argument of 1 in the dark theme, 4 and 2
     * otherwise.
     */
    public final void pickColor() {


        CalendarEvent data = getCurrentEvent();

        Hashtable<String, CalendarAccount> table = EventLoader.visibleCalendars;

        if (table == null || data == null) {
            return;
        }

        Enumeration<String> e = table.keys();
        String key;
        while (e.hasMoreElements()) {
            key = e.nextElement();
            CalendarAccount calendar = EventLoader.visibleCalendars.get(key);

            if (calendar.id == data.eventId) {
                loadCalendarColor(calendar.accountName, calendar.accountType);
                break;
            }
        }

        // When no visible calendar matched, calendarColors keeps whatever an earlier load left,
        // which may be null.
        colorsArray = calendarColors;

        boolean isDarkTheme = ThemeUtils.isDarkTheme(context);
        int columnsCount = isDarkTheme == true ? 5 : 4;

        // The picker marks the swatch whose color equals the current color.
        int selectedColor = currentColor;
        ColorPickerDialog w = ColorPickerDialog.newInstance(R.string.color_picker_default_title,
                colorsArray,
                selectedColor,
                columnsCount,
                isDarkTheme == true ? 1 : 2);

        w.mListener = new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {

                // The chosen color is mapped back to its index through colorHelper.colorMap;
                // SparseIntArray.get returns 0 for a color that is not in the map.
                currentColor = color;
                SparseIntArray colorMap = colorHelper.colorMap;
                if (colorMap != null) {
                    colorIndex = colorMap.get(color);
                    currentColor = color;
                    ownerAccountLayout.setBackgroundColor(currentColor);

                    CalendarUtils.applyStatusBarColor(ViewGCalendarEventActivity.this, currentColor);
                }

                // Only a real index reaches the provider: -999 (none chosen) and 0 (not mapped)
                // skip the write. Otherwise the eventColor_index column is updated on the row for
                // eventId, and MainActivity is told that an event changed.
                if (colorIndex != -999 &&
                        colorIndex != 0) {

                    ContentValues cv = new ContentValues();
                    cv.put("eventColor_index", colorIndex);

                    Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);

                    context.getContentResolver().update(uri, cv, null, null);
                    MainActivity.notifyEventChanged(RESULT_OK, context);
                }

            }
        };

        w.show(getSupportFragmentManager(), "cal");
    }

    /**
     * Creates the helper once and reloads the palette for the given account on each call. The
     * result may be null, which hasCalendarColors reads as no colors.
     */
    public final void loadCalendarColor(String accountName, String accountType) {


        if (colorHelper == null) {
            colorHelper = new CalendarColorHelper();
        }

        calendarColors = colorHelper.loadColors(
                context.getContentResolver(),
                context,
                accountName,
                accountType
        );
    }

    /**
     * Request code 4 is the edit screen that editEvent starts. The shared event is cleared so the
     * next screen reloads it, and cleanup is turned off so finish skips the reminder save. The
     * result code is passed on after finishing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4) {
            // result from editEvent
            MainActivity.selectedEvent = null;
            shouldCleanup = false;
            finish();
            MainActivity.notifyEventChanged(resultCode, context);
        }
    }

    /**
     * Saves pending reminder changes first, then opens AddGCalendarEventActivity in edit mode with
     * the row id and the selected date, waiting on request code 4. The two steps are guarded
     * separately, so a failure while saving does not stop the edit screen from opening.
     */
    public final void editEvent() {

        try {
            if (reminderFragment != null && reminderFragment.hasChanges == true) {
                saveEvent(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            CalendarEvent data = getCurrentEvent();
            if (data != null) {
                Intent intent = new Intent();
                intent.putExtra("mode", "edit");
                intent.putExtra("eventID", data.rowId);
                intent.putExtra("day", selectedDay);
                intent.putExtra("month", selectedMonth);
                intent.putExtra("year", selectedYear);
                intent.setClass(context, AddGCalendarEventActivity.class);
                this.startActivityForResult(intent, 4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the sizes that depend on screen dimensions, applies the activity helper again and
     * keeps the ad area hidden.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateActionBarSize();

        updateLunarHeight();

        ActivityHelper.apply(this);
        hideAdLayout(R.id.adRelativeLayout);
    }

    /**
     * Static accessors reach the activity's fields from other classes and from anonymous
     * listeners; the setters return the value they stored.
     */
    public static Context getContextOf(ViewGCalendarEventActivity a) {
        return a.context;
    }

    public static TextView getDescriptionView(ViewGCalendarEventActivity a) {
        return a.tvDescription;
    }

    public static int getCurrentColor(ViewGCalendarEventActivity a) {
        return a.currentColor;
    }

    public static int setCurrentColor(ViewGCalendarEventActivity a, int color) {
        a.currentColor = color;
        return a.currentColor;
    }

    public static CalendarColorHelper getColorHelper(ViewGCalendarEventActivity a) {
        return a.colorHelper;
    }

    public static int getColorIndex(ViewGCalendarEventActivity a) {
        return a.colorIndex;
    }

    public static int setColorIndex(ViewGCalendarEventActivity a, int index) {
        a.colorIndex = index;
        return a.colorIndex;
    }

    public static LinearLayout getOwnerAccountLayout(ViewGCalendarEventActivity a) {
        return a.ownerAccountLayout;
    }

    public static long getEventId(ViewGCalendarEventActivity a) {
        return a.eventId;
    }

    /**
     * Passes its arguments unchanged to the builder below; telIntentFor does the same for tel
     * links.
     */
    public static Intent geoIntentFor(Context context, URLSpan[] spans) {

        return buildGeoIntent(context, spans);
    }

    public static Intent telIntentFor(Context context, URLSpan[] spans) {

        return buildTelIntent(context, spans);
    }

    /**
     * Returns a view intent for the first span whose URL starts with geo:, flagged to start a new
     * task, or null when none match.
     */
    public static Intent buildGeoIntent(Context context, URLSpan[] spans) {

        for (int i = 0; i < spans.length; i++) {
            URLSpan span = spans[i];
            String url = span.getURL();

            if (url.startsWith(GEO_SCHEME)) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                return intent;
            }
        }
        return null;
    }

    /**
     * Same search as buildGeoIntent, for the first URL that starts with tel:.
     */
    public static Intent buildTelIntent(Context context, URLSpan[] spans) {


        for (int i = 0; i < spans.length; i++) {
            URLSpan span = spans[i];
            String url = span.getURL();

            if (url.startsWith(TEL_SCHEME)) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                return intent;
            }
        }
        return null;
    }

    /**
     * Inserts one reminder row for the event only when WRITE_CALENDAR is granted, and does nothing
     * otherwise. Method 1 maps to email; 0 and any other value map to an alert.
     */
    public void addReminderForEvent(long eventId, int minutes, int method) {

        if (PermissionChecker.checkSelfPermission(context, "android.permission.WRITE_CALENDAR") == PermissionChecker.PERMISSION_GRANTED) {
            ContentResolver cr = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Reminders.MINUTES, minutes);
            values.put(CalendarContract.Reminders.EVENT_ID, eventId);
            if (method == 0) {
                values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            } else if (method == 1) {
                values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_EMAIL);
            } else {
                values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            }
            cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
        }
    } // End of addReminderForEvent



    /** A reminder row was added, removed or changed: the caller refreshes on return. */
    public void onReminderChanged() {
        setResult(RESULT_OK);
    }

    /**
     * Before closing, unsaved reminder edits are written through saveEvent(true) unless
     * onActivityResult turned cleanup off. Errors are printed and closing still goes ahead.
     */
    @Override
    public void finish() {

        if (shouldCleanup == true) {
            try {
                if (reminderFragment != null && reminderFragment.hasChanges == true) {
                    saveEvent(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.finish();
    }

    /**
     * Builds start and end values for the current event. When ignoreReminders is false it hands
     * everything to CalendarService.saveReminders; when it is true and the event's transparency is
     * above zero, it rewrites the reminders directly. All-day starts are startMillis, or
     * lastModifiedMillis when startMillis is 0, moved to local midnight. Timed events use
     * startMillis and endMillis, or lastModifiedMillis and dtStampMillis when startMillis is 0.
     */
    public final void saveEvent(boolean ignoreReminders) {

        CalendarEvent data = getCurrentEvent();
        if (data != null) {

            ContentValues cv = new ContentValues();

            if (data.allDay == 1) {
                Calendar cal = Calendar.getInstance();
                if (data.startMillis != 0) {
                    cal.setTimeInMillis(data.startMillis);
                } else {
                    cal.setTimeInMillis(data.lastModifiedMillis);
                }

                // reset hours, minutes, seconds
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                cv.put("dtstart", cal.getTimeInMillis());
                cv.put("dtend", data.endMillis);

            } else {

                if (data.startMillis != 0) {
                    cv.put("dtstart", data.startMillis);
                    cv.put("dtend", data.endMillis);
                } else {
                    cv.put("dtstart", data.lastModifiedMillis);
                    cv.put("dtend", data.dtStampMillis);
                }
            }

            if (ignoreReminders == false) {
                CalendarService.saveReminders(this,
                        data,
                        reminderFragment.savedReminders,
                        reminderFragment.reminderRows,
                        cv
                );
                return;
            }

            // Direct rewrite: each saved reminder's timestamp goes to deleteReminder,
            // CalendarService.clearReminders runs for the row, and each row not marked removed is
            // inserted and scheduled again. An exception partway through stops the loops and is
            // printed.
            if (data.transparency > 0) {
                try {
                    // remove existing reminders
                    for (int i = 0; i != reminderFragment.savedReminders.size(); i++) {
                        deleteReminder(reminderFragment.savedReminders.get(i).timestamp);
                    }

                    CalendarService.clearReminders(this, data.rowId);

                    // save reminders
                    for (int i = 0; i != reminderFragment.reminderRows.size(); i++) {
                        ReminderRow row = reminderFragment.reminderRows.get(i);

                        if (row.isRemoved == false) {
                            addReminderForEvent(data.rowId, row.minutes, row.method);

                            CalendarService.scheduleReminder(
                                    row,
                                    data,
                                    cv,
                                    this
                            );
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Deletes the reminder row with the given id and returns the number of rows removed, which is
     * 0 when none matched.
     */
    public int deleteReminder(long reminderId) {
        ContentResolver cr = getContentResolver();

        int result = cr.delete(ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI,
                reminderId), null, null);

        return result;
    }

    /**
     * Repeats the lunar height calculation once the window has focus, when the views' screen
     * positions reflect the laid-out layout.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        updateLunarHeight();
    }

    /**
     * On large screens, stretches the lunar block to reach the bottom of the content area. Its
     * minimum height is the content view's bottom minus its bottom padding, less the block's top
     * on screen, and never below 0. With content ending at 1800 px and the block starting at 1200
     * px, the minimum is 600 px. On other screens, or on any error, it is reset to 0.
     */
    public void updateLunarHeight() {
        try {
            lunarHolderLayout = (LinearLayout) findViewById(R.id.lunarHolderLayout);

            if (lunarHolderLayout != null) {
                if (ColorUtil.isLargeScreen(this)) {
                    int layoutHeight = (int) CalendarUtils.dpToPx(this, getResources().getConfiguration().screenHeightDp);

                    int minHeight = 0;

                    // get absolute position in xy coord
                    final int[] location = new int[2];
                    lunarHolderLayout.getLocationOnScreen(location);
                    int beforeY = location[1];

                    // if contentView exists, use it as after view
                    View contentView = findViewById(android.R.id.content);
                    // The screen height converted to pixels is the fallback bottom when the
                    // content view is missing.
                    int bottomY = layoutHeight;

                    if (contentView != null) {
                        final int[] windowLocation = new int[2];
                        contentView.getLocationOnScreen(windowLocation);
                        bottomY = windowLocation[1] + contentView.getHeight() - contentView.getPaddingBottom();
                    }

                    minHeight = Math.max(minHeight, bottomY - beforeY);

                    lunarHolderLayout.setMinimumHeight(minHeight);

                } else {
                    lunarHolderLayout.setMinimumHeight(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (lunarHolderLayout != null) {
                lunarHolderLayout.setMinimumHeight(0);
            }
        }

    }

    /**
     * Reads the theme's action bar height in pixels when the attribute resolves, then applies the
     * header height again.
     */
    public final void updateActionBarSize() {
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarSize = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        setOwnerAccountPreviewLayoutPadding();
    }

    /**
     * Sets the header's minimum height. On large screens with a scale of at least 1.6 it is a
     * third of the screen height: if dpToPx turns the screen height into 1600 px, the minimum is
     * 533 px. Large screens with a lower scale get 180 dp, and other screens get 160 dp.
     */
    public final void setOwnerAccountPreviewLayoutPadding() {

        if (ownerAccountLayout != null) {
            boolean largeScreen = ColorUtil.isLargeScreen(context);
            int miniHeight = (int) CalendarUtils.dpToPx(context, 180f);
            int maxiHeight = (int) CalendarUtils.dpToPx(context, 160f);

            if (largeScreen) {
                float density = CalendarUtils.getScreenScale(context);
                int screenHeightDp = CalendarUtils.getScreenHeightDp(context);
                int theHeight = (int) (CalendarUtils.dpToPx(context, screenHeightDp) / 3f);
                if (density >= 1.6f) {
                    ownerAccountLayout.setMinimumHeight(theHeight);
                } else {
                    ownerAccountLayout.setMinimumHeight(miniHeight);
                }
            } else {
                ownerAccountLayout.setMinimumHeight(maxiHeight);
            }
        }
    }

    /**
     * Shows the consent banner only for users without the ad-removal purchase, in Japanese or
     * English, at OS level 14 or above on a large screen, and only when randomInt(0, 100) returns
     * at most 25. The first time, the timestamp is stored and the banner shown. After that it is
     * shown only when daysBetween reports more than 2 days since the stored time, which is then
     * reset. Every other path with a non-null context hides the ad layout.
     */
    public final void loadAd() {
        if (context != null) {
            if (Settings.buyRemoveAd == false &&
                    (Settings.isJapanese == true || Settings.isEnglish) &&
                    CalendarUtils.getOsLevel(this) >= 14 &&
                    ColorUtil.isLargeScreen(context) == true) {

                int randNum = CalendarUtils.randomInt(0, 100);
                if (randNum <= 25) {

                    long lastPromptTime = Settings.lastViewEventShowAdTime;

                    if (lastPromptTime == 0) {

                        Settings.getInstance(context).setLastViewEventShowAdTime(Calendar.getInstance().getTimeInMillis());

                        prepareConsentBanner(true);
                        return;
                    }

                    if (lastPromptTime != 0) {
                        Calendar nowCalendar = Calendar.getInstance();
                        Calendar lastCalendar = Calendar.getInstance();
                        lastCalendar.setTimeInMillis(Settings.lastViewEventShowAdTime);

                        int daysBetween = CalendarUtils.daysBetween(nowCalendar.getTime(), lastCalendar.getTime());
                        if (daysBetween > 2) {
                            Settings.getInstance(context).setLastViewEventShowAdTime(Calendar.getInstance().getTimeInMillis());

                            prepareConsentBanner(true);
                            return;
                        }
                    }
                }
            }

            hideAdLayout(R.id.adRelativeLayout);
        }
    }
}
