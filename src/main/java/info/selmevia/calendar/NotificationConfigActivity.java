/*
 * Settings screen for the week-view notification. onCreate prepares the activity and sets the
 * layout. changeAppearance then configures the action bar and, in order, the icon index spinner,
 * priority spinner, color button, holiday calendar spinner, display mode spinner and color detail
 * row. Each spinner starts at a value held in static Settings fields. Its listener writes the
 * chosen position back through the Settings instance and calls
 * CalendarService.refreshNotification, so the posted notification changes at once. Color
 * customisation depends on the buyWeekViewNotifyColor purchase flag; without it a premium dialog
 * offers the upgrade screen.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Hashtable;

public class NotificationConfigActivity extends AdActivity{
    /**
     * The initializer runs at construction, so this holds the activity itself. Anonymous listeners
     * use it because this inside them means the listener.
     */
    public Context activityContext = this;

    public Spinner indexSpinner;
    public Spinner prioritySpinner;
    public LinearLayout priorityLayout;
    public TextView holidayHelpText;
    public Spinner holidaySpinner;
    public Button colorButton;
    public LinearLayout priorityWarningLayout;
    public LinearLayout warningLayout;
    public ScrollView mainScroll;
    /**
     * Its order matches the holiday spinner's items. The listener and selectHolidayCalendar map
     * positions to accounts by index.
     */
    public ArrayList<CalendarAccount> calendarOptions;
    public LinearLayout modeLayout;
    public Spinner modeSpinner;
    public LinearLayout colorDetailRow;

    private void changeAppearance()
    {
        prepareActionBar();
        setupAllViews();
    }
    private void prepareActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle( getString(R.string.mini_weekcal));
    }

    public class CalendarOptionAdapter extends ArrayAdapter<CalendarAccount> {

        public Context context;

        public CalendarOptionAdapter(Context context, int resource, ArrayList<CalendarAccount> items) {
            super(context, resource, items);
            this.context = context;
        }

        /**
         * Shows only the display name. The dropdown list inflates a list-item layout, and the
         * closed spinner inflates a spinner-item layout.
         */
        public View getOptionView(int position, View convertView, ViewGroup parent, boolean isDropdown) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if(isDropdown) {
                    v = vi.inflate(android.R.layout.simple_list_item_1, parent, false);
                } else {
                    v = vi.inflate(android.R.layout.simple_spinner_item, parent, false);
                }
            }

            CalendarAccount p = getItem(position);

            if (p != null) {
                TextView tt1 = (TextView) v.findViewById(android.R.id.text1);

                if (tt1 != null) {
                    // The format has a single %s, so only displayName appears and the id argument
                    // is not shown.
                    tt1.setText(String.format("%s", p.displayName, p.id));
                }
            }


            return v;
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getOptionView(position, convertView, parent, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getOptionView(position, convertView, parent, false);
        }
    }

    public final ArrayList<CalendarAccount> buildCalendarOptions()
    {
        ArrayList<CalendarAccount> options = new ArrayList<CalendarAccount>();

        CalendarAccount allCal = new CalendarAccount();
        // The two sentinel ids always come first: -999 for all selected calendars at position 0,
        // and -998 for "do not show" at position 1. The holiday listener tests -999 directly.
        allCal.id = -999L;
        allCal.displayName = getString(R.string.all_selected_calendar);
        options.add(allCal);

        CalendarAccount prohibitAll = new CalendarAccount();
        prohibitAll.id = -998L;
        prohibitAll.displayName = getString(R.string.do_not_show_calendar);
        options.add(prohibitAll);

        // currentIdText holds one calendar id per line. Each trimmed line is looked up as a key in
        // EventLoader.allCalendars, and unknown ids are skipped. For example, "12\n 7 \n99" with
        // only 12 and 7 loaded gives [all, none, 12, 7].
        String[] currentCalIdTxtArr = Settings.currentIdText.split("\n");
        for(int i=0; i != currentCalIdTxtArr.length; i++)
        {
            String calIdTxt = currentCalIdTxtArr[i].trim();
            Hashtable<String, CalendarAccount> allCalendars = EventLoader.allCalendars;
            if(allCalendars.containsKey(calIdTxt))
            {
                CalendarAccount calAcount = allCalendars.get(calIdTxt);
                options.add(calAcount);
            }
        }

        return options;
    }

    public final void setupHolidaySpinner()
    {
        holidaySpinner = (Spinner)findViewById(R.id.spinnerHolidayCalendar);

        // With no stored ids, the spinner gets no adapter or listener. selectHolidayCalendar still
        // runs below and makes its own check.
        if(!Settings.currentIdText.trim().equals(""))
        {
            calendarOptions = buildCalendarOptions();
            ArrayAdapter<CalendarAccount> adapterCalendarOptions = new CalendarOptionAdapter(this, android.R.layout.simple_spinner_item, calendarOptions);
            adapterCalendarOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            holidaySpinner.setAdapter(adapterCalendarOptions);

            holidaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    CalendarAccount entry = calendarOptions.get(position);
                    // The long id is narrowed to int to match setAutoHolidayCalINum; the sentinels
                    // -999 and -998 fit without loss.
                    int calInum = (int) entry.id;

                    Settings.getInstance(activityContext).setAutoHolidayCalINum(calInum);
                    CalendarService.reloadHolidayCalendar(activityContext);

                    // Choosing "all selected calendars" also clears the cached holiday text and
                    // refreshes the notification.
                    if(Settings.autoHolidayCalINum == -999)
                    {
                        CalendarService.holidayText = "";
                        CalendarService.refreshNotification(activityContext);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        selectHolidayCalendar();
    }

    public final void setupColorDetailRow()
    {
        colorDetailRow = (LinearLayout)findViewById(R.id.weekColorDetailConfigRow);

        // The row is hidden only when the color feature is not purchased and
        // CalendarUtils.shouldHideColorDetail agrees.
        if(!Settings.buyWeekViewNotifyColor && CalendarUtils.shouldHideColorDetail(NotificationConfigActivity.this))
        {
            colorDetailRow.setVisibility(View.GONE);
        }
    }

    public final void setupAllViews()
    {
        setupIndexSpinner();
        setupPrioritySpinner();
        setupColorButton();
        setupHolidaySpinner();
        setupModeSpinner();
        setupColorDetailRow();
    }

    public final void setupModeSpinner()
    {
        modeLayout = (LinearLayout)findViewById(R.id.notificationModeLayout);

        modeSpinner = (Spinner) findViewById(R.id.spinnerNotificationMode);
        warningLayout = (LinearLayout)findViewById(R.id.modeWarningLayout);

        String[] options = getResources().getStringArray(R.array.notificationMode);

        ArrayAdapter<String> adapterModeOptions = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, options);
        adapterModeOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter(adapterModeOptions);
        boolean isForceOldMode = false;
        // Any stored mode other than 0 maps to position 1.
        int defaultPosition = Settings.calendarNotificationModeInt == 0 ? 0 : 1;

        boolean isCustomNotification = CalendarUtils.isCustomNotification(NotificationConfigActivity.this);
        boolean isToShowWarning = CalendarUtils.supportsBigContentView();

        int osLevel = CalendarUtils.getOsLevel(NotificationConfigActivity.this);

        // Uses the same condition under which showNotification forces mode 1. Here it selects
        // position 1, shows the warning and disables the spinner, so the user cannot pick a mode
        // the notification would ignore.
        if(osLevel >= 31)
        {
            if( isToShowWarning && !isCustomNotification)
            {
                defaultPosition = 1;
                isForceOldMode = true;
            }
        }

        modeSpinner.setSelection(defaultPosition);

        if(isForceOldMode) {
            warningLayout.setVisibility(View.VISIBLE);
            modeSpinner.setEnabled(false);
        }
        else
        {
            warningLayout.setVisibility(View.GONE);
            modeSpinner.setEnabled(true);
        }

        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is stored directly as the mode. Position 0 gives mode 0, the
                // default week layout; position 1 gives the styled one.
                Settings.getInstance(activityContext).setCalendarNotificationModeInt(position);
                CalendarService.refreshNotification(activityContext);

                Log.d("calendar", "*** set notification mode: " + position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    public final void setupPrioritySpinner()
    {
        priorityLayout = (LinearLayout)findViewById(R.id.notificationPriorityLayout);
        priorityLayout.setVisibility(View.VISIBLE);

        prioritySpinner = (Spinner) findViewById(R.id.spinnerNotificationPrioity);

        String[] options = getResources().getStringArray(R.array.notificationPriorityArray);

        ArrayAdapter<String> adapterPriorityOptions = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, options);
        adapterPriorityOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prioritySpinner.setAdapter(adapterPriorityOptions);
        // The stored index is used directly as the position, so it must lie within
        // notificationPriorityArray.
        prioritySpinner.setSelection(Settings.notificationPriorityIndex);

        prioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Settings.getInstance(activityContext).setNotificationPriorityIndex(position);
                CalendarService.refreshNotification(activityContext);
                // Choosing any priority also hides the priority warning row.
                hidePriorityWarning();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // On Oreo and above, the whole priority row is hidden and the spinner disabled. The
        // listener stays attached.
        if(CalendarUtils.isOreoOrAbove())
        {
            priorityLayout.setVisibility(View.GONE);
            prioritySpinner.setEnabled(false);
        }
        else
        {
            prioritySpinner.setEnabled(true);
        }
    }

    public final void setupIndexSpinner()
    {
        mainScroll = (ScrollView)findViewById(R.id.mainScrollview);

        indexSpinner = (Spinner) findViewById(R.id.spinnerNotificationIndex);

        String[] options = getResources().getStringArray(R.array.notifyIndexArray);

        ArrayAdapter<String> adapterIndexOptions = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, options);
        adapterIndexOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        indexSpinner.setAdapter(adapterIndexOptions);
        // notifyIconIndex is used directly as the position, so it must lie within
        // notifyIconIndexArray.
        indexSpinner.setSelection(Settings.notifyIconIndex);

        indexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Settings.getInstance(activityContext).setNotifyIconIndex(position);
                CalendarService.refreshNotification(activityContext);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public final void setupColorButton()
    {
        holidayHelpText = (TextView)findViewById(R.id.tvHolidayCalHelp);

        colorButton = (Button) findViewById(R.id.btnSetWeekcalColor);
        colorButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Without the color purchase, the button offers the premium dialog instead of the
                // color screen.
                if(Settings.buyWeekViewNotifyColor)
                {
                    Intent intent = new Intent();
                    intent.setClass(activityContext, WeekcalColorActivity.class);
                    startActivityLogged(NotificationConfigActivity.this, intent);
                }
                else
                {
                    showPremiumDialog();
                }
            }
        });
    }

    public final void hidePriorityWarning()
    {
        priorityWarningLayout = (LinearLayout)findViewById(R.id.priorityWarningLayout);
        priorityWarningLayout.setVisibility(View.GONE);
    }

    /**
     * Finds the option whose id equals autoHolidayCalINum. The match test runs before the
     * last-index test, so a match at the last position still wins. A saved id that is not among
     * the options falls back to position 0, "all selected". For example, a saved -998 selects
     * position 1.
     */
    public final void selectHolidayCalendar()
    {
        if(Settings.currentIdText.equals(""))
        {
            return;
        }

        // Built here when setupHolidaySpinner did not build it. The list is never empty, because
        // the two sentinel entries are always present.
        if(calendarOptions == null) calendarOptions = buildCalendarOptions();

        for(int i=0; i != calendarOptions.size(); i++)
        {
            if(calendarOptions.get(i).id == Settings.autoHolidayCalINum)
            {
                holidaySpinner.setSelection(i);
                break;
            }

            if(i == calendarOptions.size() - 1)
            {
                holidaySpinner.setSelection(0); // select all visible calendars
                break;
            }
        }
    }

    public final void showPremiumDialog()
    {
        final String title = activityContext.getString(R.string.premium);
        final String message = activityContext.getString(R.string.please_buy_notify_color);
        String ok = activityContext.getString(R.string.buy);
        String cancel = activityContext.getString(R.string.cancel);

        DialogInterface.OnClickListener okBtnListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setClass(activityContext, UpgradeActivity.class);
                startActivityLogged(NotificationConfigActivity.this, intent);
            }
        };

        DialogInterface.OnClickListener cancelBtnListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        // The button listener opens UpgradeActivity; the cancel listener does nothing.
        CalendarUtils.showConfirmDialog(activityContext, title, message, ok, cancel, okBtnListener, cancelBtnListener);
    }


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen settings are reapplied when the activity receives configuration changes directly.
        CalendarUtils.applyScreenSettings(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity preparation and ActivityHelper run before setContentView. The views must exist
        // before changeAppearance looks them up.
        CalendarUtils.prepareActivity(activityContext,this);
        ActivityHelper.apply(this);

        setContentView(R.layout.activity_notification_config);

        changeAppearance();

        CalendarUtils.applyScreenSettings(this);

        prepareConsentBanner(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow closes this screen. The event is still passed on to the
        // superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    // Logs the call for SafeDK, then starts the activity when an intent is given.
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // The call is logged before the null check, so even a null intent is logged.
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
