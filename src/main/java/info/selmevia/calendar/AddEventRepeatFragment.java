/*
 * Drives the repeat tab of the add/edit event screen. It has a western recurrence section (type,
 * interval, and a stop rule of forever, until a date, or a count), and for Chinese-locale users a
 * lunar repeat section that expands the start date into an explicit list of solar dates. bindViews
 * wires the listeners, refresh recomputes which sections and switches show from repeatEnabled,
 * lunarEnabled, multiDay and rdates, and buildRepeatDates writes the lunar list into rdates and
 * repeatDescription. In edit mode populateFromEvent loads the selected event's rule from its
 * description and its date list from its location. Many views and the until Calendar are static,
 * so every instance and the static date picker share them.
 */
package info.selmevia.calendar;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 添加/編輯事件 - 重複選項標籤頁
 */
public class AddEventRepeatFragment extends Fragment {

    public View rootView;
    /**
     * Field initializers run at construction; onCreateView reassigns context from getActivity
     * before bindViews uses it for the spinner adapters.
     */
    public Context context = getActivity();

    /**
     * Until time in epoch millis from the "until" argument; onCreate replaces -1 with the current
     * time.
     */
    public long untilMillis = -1;
    /**
     * Static so the static UntilDatePickerFragment can read and write it. It is created in
     * onCreate only when arguments exist, which newInstance always supplies.
     */
    public static Calendar untilCalendar;
    public static TextView untilDateText;
    public static Spinner repeatTypeSpinner, repeatStopTypeSpinner;
    public static TextView repeatUnitText;
    public static EditText intervalEdit, xEventEdit;
    public static TextView xEventDescText, xEventEachText, intervalEveryText;
    public Button addOneDayButton, subOneDayButton, clearLunarRepeatDayButton;
    public static LinearLayout xEventLayout;
    public static LinearLayout detailLayout, lunarSelectLayout, lunarDetailLayout;
    public LinearLayout westernSelectLayout, multiDayLayout;
    public SwitchCompat repeatSwitch;
    public static SwitchCompat lunarRepeatSwitch;
    public static TextView lunarRepeatDescText;
    public TextView savedRDateText;
    public TextView lunarTitleText;

    /**
     * Western and lunar repeat are kept mutually exclusive: each switch listener clears the other
     * flag when its own switch turns on.
     */
    public boolean repeatEnabled = false;
    public boolean lunarEnabled = false;

    public AddGCalendarEventActivity activity;
    public AddGCalendarEventActivity.EventMode mode = AddGCalendarEventActivity.EventMode.ADD;

    /**
     * Text shown in lunarRepeatDescText; buildRepeatDates resets it to empty first, so it stays
     * empty while the lunar switch is off.
     */
    public String repeatDescription = "";
    /**
     * Comma-separated date list, optionally prefixed by a time zone id and ';'. Entries built here
     * are yyyyMMdd for all-day events or yyyyMMddTHHmmssZ in UTC otherwise, each followed by a
     * comma.
     */
    public String rdates = "";
    public String lunarRepeatText = "";
    /**
     * Set when the saved location list formats to an empty string, which also happens when any
     * entry fails to parse.
     */
    public boolean lunarDatesEmpty = false;
    /**
     * True when rdates holds a lunar list: set by buildRepeatDates when it stores dates, or by
     * populateFromEvent when the first two saved dates share a lunar month and day.
     */
    public boolean rdatesRepeatLunar = false;

    /**
     * True for an edited event whose saved date list is not a lunar repeat; it stops refresh from
     * re-enabling the repeat switches and stops buildRepeatDates from overwriting rdates.
     */
    public boolean multiDay = false;
    /**
     * Stays false until onCreateView returns, so notifyParent ignores the callbacks fired while
     * the views are bound and filled.
     */
    public boolean viewReady = false;

    /**
     * '#' stands in for the 'T' of the stored timestamps; callers swap it after formatting and
     * before parsing.
     */
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMdd#HHmmss", Locale.US);
    public SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    public SimpleDateFormat slashDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

    public TextView debugText, lunarYearIntervalText, lunarYearIntervalWarningText, timesText;
    public TextView lunarYearInputText;
    public TextView westernRepeatText;
    public View westernSplitter, lunarSplitter;
    /**
     * Number of entries in the saved lunar list when an event is edited.
     */
    public int lunarRepeatCount = 1;

    // UI变化时跳过通知的标志
    public boolean skipCheckedNotify = false;   // 初始化期间由 viewReady 屏蔽通知，无需跳过
    /**
     * Spinners fire onItemSelected once after their adapter is attached; these start true so that
     * first callback does not mark the event as changed, and later selections do.
     */
    public boolean skipRepeatTypeNotify = true;
    public boolean skipStopTypeNotify = true;

    /**
     * 新实例
     */
    public static AddEventRepeatFragment newInstance(long until) {
        // The until time travels in the argument bundle and is read back in onCreate.
        AddEventRepeatFragment frag = new AddEventRepeatFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("until", until);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Needs rootView already inflated. Resolves every view, attaches filters, watchers and
     * adapters, then shows the initial until date.
     */
    private void bindViews() {
        detailLayout = rootView.findViewById(R.id.detailLayout);
        repeatTypeSpinner = rootView.findViewById(R.id.spinnerRepeatType);
        repeatSwitch = rootView.findViewById(R.id.switchRepeat);
        repeatUnitText = rootView.findViewById(R.id.tvRepeatIntervalUnit);
        repeatStopTypeSpinner = rootView.findViewById(R.id.spinnerRepeatStopType);
        untilDateText = rootView.findViewById(R.id.tvUntilDate);
        intervalEdit = rootView.findViewById(R.id.txtInterval);
        xEventLayout = rootView.findViewById(R.id.xEventLayout);
        xEventEdit = rootView.findViewById(R.id.txtXEvent);
        xEventDescText = rootView.findViewById(R.id.tvXEventDesc);
        xEventEachText = rootView.findViewById(R.id.tvXEventEach);
        intervalEveryText = rootView.findViewById(R.id.tvIntervalEvery);
        lunarRepeatSwitch = rootView.findViewById(R.id.switchLunarRepeat);
        lunarSelectLayout = rootView.findViewById(R.id.lunarSelectLayout);
        lunarDetailLayout = rootView.findViewById(R.id.lunarDetailLayout);
        westernSelectLayout = rootView.findViewById(R.id.westernSelectLayout);
        lunarRepeatDescText = rootView.findViewById(R.id.tvLunarRepeatDesc);
        addOneDayButton = rootView.findViewById(R.id.btnAddOneDay);
        subOneDayButton = rootView.findViewById(R.id.btnSubOneDay);
        clearLunarRepeatDayButton = rootView.findViewById(R.id.btnClearLunarRepeatDay);
        savedRDateText = rootView.findViewById(R.id.tvSavedRDate);
        multiDayLayout = rootView.findViewById(R.id.multiDayLayout);
        lunarYearIntervalWarningText = rootView.findViewById(R.id.tvLunarRepeatYearIntervalWarning);
        timesText = rootView.findViewById(R.id.tvTimes);
        lunarYearIntervalText = rootView.findViewById(R.id.tvLunarRepeatYearInterval);
        lunarTitleText = rootView.findViewById(R.id.tvRepeatLunarTitle);
        debugText = rootView.findViewById(R.id.tvDebug);
        westernRepeatText = rootView.findViewById(R.id.tvRepeatWestern);
        westernSplitter = rootView.findViewById(R.id.westernSplitter);
        lunarSplitter = rootView.findViewById(R.id.lunarSplitter);

        // 隱藏農曆日期調整按鈕
        addOneDayButton.setVisibility(View.GONE);
        // These buttons stay hidden, though their click handlers are still attached below.
        subOneDayButton.setVisibility(View.GONE);
        clearLunarRepeatDayButton.setVisibility(View.GONE);
        lunarYearIntervalWarningText.setVisibility(View.GONE);
        lunarYearInputText = rootView.findViewById(R.id.txtLunarRepeatYearInterval);
        // The range filter gets the bounds "1" and "10" and two callbacks: out-of-range input
        // shows the warning, in-range input hides it.
        lunarYearInputText.setFilters(new InputFilter[]{
                new RangeInputFilter("1", "10",
                        new RangeInputFilter.OutOfRangeListener() {
                            @Override
                            public void onOutOfRange() {
                                lunarYearIntervalWarningText.setVisibility(View.VISIBLE);
                            }
                        },
                        new RangeInputFilter.InRangeListener() {
                            @Override
                            public void onInRange() {
                                lunarYearIntervalWarningText.setVisibility(View.GONE);
                            }
                        })
        });
        lunarYearInputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Numeric text triggers refresh, which ends by rebuilding the lunar list for the
                // new count, then marks the event as changed. Non-numeric text only shows the
                // warning.
                if (!CalendarUtils.isNumeric(s.toString())) {
                    lunarYearIntervalWarningText.setVisibility(View.VISIBLE);
                } else {
                    refresh(AddEventRepeatFragment.this);
                    notifyParent();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        addOneDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null) {
                    // Shifts the shared form start date, so the rebuilt list starts one day later;
                    // the minus button below does the opposite.
                    AddEventFormState.startCal.add(Calendar.DAY_OF_YEAR, 1);
                    buildRepeatDates();
                    lunarRepeatDescText.setText(repeatDescription);
                }
            }
        });
        subOneDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null) {
                    AddEventFormState.startCal.add(Calendar.DAY_OF_YEAR, -1);
                    buildRepeatDates();
                    lunarRepeatDescText.setText(repeatDescription);
                }
            }
        });
        clearLunarRepeatDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the stored list is cleared; switches and description keep their state until
                // the next refresh.
                rdates = "";
            }
        });

        // 日文過濾
        if (Settings.isJapanese) {
            // Japanese layouts drop the "every/each" captions around the interval and count
            // fields.
            xEventDescText.setVisibility(View.GONE);
            xEventEachText.setVisibility(View.GONE);
            intervalEveryText.setVisibility(View.GONE);
        }

        // 中文農曆
        if (Settings.isChinese) {
            lunarRepeatSwitch.setVisibility(View.VISIBLE);
            lunarSelectLayout.setVisibility(View.VISIBLE);
            lunarDetailLayout.setVisibility(View.VISIBLE);
        } else {
            lunarRepeatSwitch.setVisibility(View.GONE);
            lunarSelectLayout.setVisibility(View.GONE);
            lunarDetailLayout.setVisibility(View.GONE);
        }

        // 間隔
        intervalEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is left alone so the user can clear the field while typing, but "0"
                // or non-numeric text is replaced by "1". Setting "1" fires this watcher again,
                // which passes both checks. So typing "0" leaves "1" with the caret after it, and
                // notifyParent runs twice.
                if (!s.toString().equals("")) {
                    if (s.toString().equals("0")) {
                        setIntervalToOne(intervalEdit);
                    } else if (!CalendarUtils.isNumeric(s.toString())) {
                        setIntervalToOne(intervalEdit);
                    }
                }
                notifyParent();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // X個事件
        xEventEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same correction rules as the interval field, applied to the event count.
                if (!s.toString().equals("")) {
                    if (s.toString().equals("0")) {
                        setIntervalToOne(xEventEdit);
                    } else if (!CalendarUtils.isNumeric(s.toString())) {
                        setIntervalToOne(xEventEdit);
                    }
                }
                notifyParent();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 重複開關
        repeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                repeatEnabled = isChecked;
                // Enabling western repeat forces lunar off. The refresh below then calls
                // setChecked(false) on the lunar switch, which fires its listener only if it was
                // on.
                if (repeatEnabled) lunarEnabled = false;
                refresh(AddEventRepeatFragment.this);

                // 用户手动切换时才通知（初始化期间 viewReady 为 false）
                if (skipCheckedNotify) {
                    skipCheckedNotify = false;
                } else {
                    notifyParent();
                }
            }
        });

        // 农历重複開關
        lunarRepeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                lunarEnabled = isChecked;
                // 農曆關閉時清除農曆 RDATE
                if (!lunarEnabled && !lunarDatesEmpty && isLunarDateRepeat(rdates)) {
                    rdates = "";
                }
                if (lunarEnabled) repeatEnabled = false;
                // refresh rebuilds the description again at its end, after updating the switch
                // states.
                refreshRepeatDescription();
                refresh(AddEventRepeatFragment.this);
                notifyParent();
            }
        });

        // 重複類型 Spinner
        String[] arSpinner = getResources().getStringArray(R.array.repeatTypeArray);
        // context is the activity assigned in onCreateView, which runs before bindViews.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, arSpinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        repeatTypeSpinner.setAdapter(adapter);
        repeatTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = parent.getItemAtPosition(position).toString();
                // refresh reads the selected position to pick the unit label, so it runs on every
                // selection, including the first one whose notification is skipped.
                refresh(AddEventRepeatFragment.this);
                // 用户手动切换时才通知  首次初始化跳过
                if (skipRepeatTypeNotify) {
                    skipRepeatTypeNotify = false;
                } else {
                    notifyParent();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // 重複停止類型 Spinner
        String[] arSpinner2 = getResources().getStringArray(R.array.repeatStopTypeArray);
        ArrayAdapter<String> stopAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, arSpinner2);
        stopAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        repeatStopTypeSpinner.setAdapter(stopAdapter);
        repeatStopTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // refresh chooses between the until label and the count row from this spinner's
                // position.
                refresh(AddEventRepeatFragment.this);
                // 用户手动切换时才通知  首次初始化跳过
                if (skipStopTypeNotify) {
                    skipStopTypeNotify = false;
                } else {
                    notifyParent();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // 日期选择
        untilDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog works on the static untilCalendar. notifyParent runs as soon as the
                // dialog is shown, before a date is chosen.
                DialogFragment newFragment = new AddEventRepeatFragment.UntilDatePickerFragment();
                newFragment.show(getActivity().getSupportFragmentManager(), "until_date");
                notifyParent();
            }
        });

        updateUntilDateText();
    }

    /**
     * Opens on the current until date. On confirm it writes the chosen day, month and year into
     * untilCalendar, keeping its time of day, then rewrites the static until label.
     */
    public static class UntilDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int year = untilCalendar.get(Calendar.YEAR);
            int month = untilCalendar.get(Calendar.MONTH);
            int day = untilCalendar.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            untilCalendar.set(Calendar.DAY_OF_MONTH, day);
            untilCalendar.set(Calendar.MONTH, month);
            untilCalendar.set(Calendar.YEAR, year);
            updateUntilDate();
        }
    }

    /**
     * Chinese locale binds the date through DateTextBinder with the Chinese format; other locales
     * format it with the default format directly.
     */
    private static void updateUntilDateText() {
        if (Settings.isChinese) {
            DateTextBinder.bindDate(untilCalendar, CalendarService.chineseDateFormat, untilDateText);
        } else {
            untilDateText.setText(CalendarService.defaultDateFormat.format(untilCalendar.getTime()));
        }
    }

    private static void updateUntilDate() {
        updateUntilDateText();
    }

    // 刷新重複描述
    public void refreshRepeatDescription() {
        buildRepeatDates();
        lunarRepeatDescText.setText(repeatDescription);
    }

    /**
     * Static and given the fragment explicitly. Each block overwrites visibility set by earlier
     * blocks, so later rules win: switches and western details, then lunar details, splitters, the
     * rdates rule, then locale, setting, account and time zone restrictions. It ends by rebuilding
     * the description.
     */
    private static void refresh(AddEventRepeatFragment p) {
        if (Settings.isChinese) {
            p.westernRepeatText.setVisibility(View.VISIBLE);
        } else {
            p.westernRepeatText.setVisibility(View.GONE);
        }

        repeatTypeSpinner.setEnabled(p.repeatEnabled);
        // setChecked fires a switch listener only when the state actually changes. Those listeners
        // call refresh again, so one toggle can re-enter this method before it returns.
        p.repeatSwitch.setChecked(p.repeatEnabled);
        p.lunarRepeatSwitch.setChecked(p.lunarEnabled);

        if (p.repeatEnabled) {
            p.lunarRepeatSwitch.setEnabled(false);
            p.lunarDetailLayout.setVisibility(View.GONE);
            if (!p.multiDay) p.repeatSwitch.setEnabled(true);

            detailLayout.setVisibility(View.VISIBLE);
            String[] unitArray = p.getResources().getStringArray(R.array.repeatTypeUnitArray);
            int optionIdx = repeatTypeSpinner.getSelectedItemPosition();
            // Indexes the unit array by the type spinner's position, so both arrays must list
            // their repeat types in the same order.
            repeatUnitText.setText(unitArray[optionIdx]);

            int optionIdx2 = repeatStopTypeSpinner.getSelectedItemPosition();
            // Only the control for the chosen stop rule is shown: none for position 0, the date
            // label for 1, the count row for 2.
            if (optionIdx2 == 0) { // 永远
                xEventLayout.setVisibility(View.GONE);
                untilDateText.setVisibility(View.GONE);
            } else if (optionIdx2 == 1) { // 直到
                xEventLayout.setVisibility(View.GONE);
                untilDateText.setVisibility(View.VISIBLE);
            } else if (optionIdx2 == 2) { // N个事件
                xEventLayout.setVisibility(View.VISIBLE);
                untilDateText.setVisibility(View.GONE);
            }
            p.westernSelectLayout.setVisibility(View.VISIBLE);
            p.lunarSelectLayout.setVisibility(View.GONE);
        } else {
            p.lunarSelectLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.GONE);
            if (!p.multiDay) p.lunarRepeatSwitch.setEnabled(true);
        }

        // Runs after the western block, so when lunar is on it overrides the detail and western
        // selector visibility set above.
        if (p.lunarEnabled) {
            p.repeatSwitch.setEnabled(false);
            p.detailLayout.setVisibility(View.GONE);
            if (!p.multiDay) p.lunarRepeatSwitch.setEnabled(true);
            p.lunarDetailLayout.setVisibility(View.VISIBLE);
            p.westernSelectLayout.setVisibility(View.GONE);
        } else {
            p.westernSelectLayout.setVisibility(View.VISIBLE);
            p.lunarDetailLayout.setVisibility(View.GONE);
            if (!p.multiDay) p.repeatSwitch.setEnabled(true);
        }

        // With western repeat on, only the western splitter shows; otherwise both splitters show.
        if (!p.repeatEnabled && p.lunarEnabled) {
            p.westernSplitter.setVisibility(View.VISIBLE);
            p.lunarSplitter.setVisibility(View.VISIBLE);
        } else if (p.repeatEnabled) {
            p.westernSplitter.setVisibility(View.VISIBLE);
            p.lunarSplitter.setVisibility(View.GONE);
        } else if (p.lunarEnabled) {
            p.westernSplitter.setVisibility(View.GONE);
            p.lunarSplitter.setVisibility(View.VISIBLE);
        } else {
            p.westernSplitter.setVisibility(View.VISIBLE);
            p.lunarSplitter.setVisibility(View.VISIBLE);
        }

        if (CalendarService.debugMode) {
            p.debugText.setText("this.bIsRdatesRepeatLunar:" + p.rdatesRepeatLunar + "\n" +
                    "this.rdates:" + p.rdates
            );
        } else {
            p.debugText.setVisibility(View.GONE);
        }

        // 隱藏區域規則 - 第一種
        try {
            // A stored list that is not lunar hides both selectors; a lunar list keeps the lunar
            // selector visible.
            if (p.rdates != null && !p.rdates.equals("")) {
                if (!p.rdatesRepeatLunar) {
                    p.westernSelectLayout.setVisibility(View.GONE);
                    p.lunarSelectLayout.setVisibility(View.GONE);
                } else {
                    p.lunarSelectLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // 顯示區域規則
        if (!Settings.isChinese) {
            p.lunarSelectLayout.setVisibility(View.GONE);
        }

        if (!Settings.lunarCal) {
            p.lunarSelectLayout.setVisibility(View.GONE);
        }

        if (!p.isGoogleAccount()) {
            p.lunarSelectLayout.setVisibility(View.GONE);
        }

        if (!p.isUtc8Timezone()) {
            p.lunarSelectLayout.setVisibility(View.GONE);
        }

        // 刷新重复规则文本
        p.refreshRepeatDescription();
    }

    /**
     * Returns true when the account type is "com.google", or when the owner account contains
     * gmail.com or hotmail.com, case-insensitively. A missing activity, or any exception such as a
     * null type or name, gives false.
     */
    public boolean isGoogleAccount() {
        try {
            AddGCalendarEventActivity a = activity;
            if (a != null) {
                String accountName = a.getSelectedCalendarOwnerAccount();
                String accountType = activity.getSelectedCalendarAccountType();
                if (accountType.equals("com.google")) {
                    return true;
                }
                boolean isGmail = accountName.toLowerCase(Locale.US).contains("gmail.com");
                return isGmail || accountName.toLowerCase(Locale.US).contains("hotmail.com");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * Compares the raw offset with 8 hours, 1000*60*60*8 = 28,800,000 ms. Raw offset ignores
     * daylight saving, so a zone is judged by its standard offset.
     */
    public boolean isUtc8Timezone() {
        try {
            TimeZone tz = Calendar.getInstance().getTimeZone();
            int gmtOffset = tz.getRawOffset();
            return (gmtOffset == (1000 * 60 * 60 * 8));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The until date starts one month after the given or current time. Calendar.add clamps to
        // month end, so Jan 31 becomes Feb 28 or Feb 29.
        super.onCreate(savedInstanceState);
        viewReady = false;
        if (getArguments() != null) {
            untilMillis = getArguments().getLong("until");
            if (untilMillis == -1) untilMillis = Calendar.getInstance().getTimeInMillis();
            untilCalendar = Calendar.getInstance();
            untilCalendar.setTimeInMillis(untilMillis);
            untilCalendar.add(Calendar.MONTH, 1);
        }
    }

    /**
     * The order matters: bindViews needs rootView, refresh needs the bound views,
     * populateFromEvent overrides the defaults with the event, and viewReady is set last so none
     * of these steps notify.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_add_event_repeat, container, false);

        bindViews();
        refresh(this);
        populateFromEvent();
        viewReady = true;
        return rootView;
    }

    /**
     * Searches forward for the next solar date whose lunar month and day equal lunarDate's,
     * ignoring leap months. It mutates and returns the passed calendar. It first jumps 295 days,
     * then advances a day at a time while the counter is below 1095. It returns null past year
     * 2032 or when the counter runs out.
     */
    public final Calendar findNextLunarDate(LunarDate lunarDate, Calendar nextYearCal) {
        if (nextYearCal.get(Calendar.YEAR) > 2032) {
            return null;
        }

        int targetDay = lunarDate.getDay();
        int targetMonth = lunarDate.getMonth();
        int maxDays = 295;
        nextYearCal.add(Calendar.DAY_OF_YEAR, maxDays);
        int days = 0;
        LunarDate tmpDate = new LunarDate(nextYearCal);
        while (days != 1095) {
            days++;
            nextYearCal.add(Calendar.DAY_OF_YEAR, 1);

            if (nextYearCal.get(Calendar.YEAR) > 2032) {
                return null;
            }
            tmpDate = new LunarDate(nextYearCal);
            int month = tmpDate.month;
            int day = tmpDate.day;
            boolean isNegativeMonth = tmpDate.isLeapMonth; // 閏月
            // A target month more than two months ahead adds 29 extra days to both the calendar
            // and the counter. For example, target 8 against current month 5 (8 > 7) moves 30 days
            // in that step.
            if (targetMonth > month + 2) {
                days += 29;
                nextYearCal.add(Calendar.DAY_OF_YEAR, 29);
            }
            // Days inside a leap month never match, even with the same month and day numbers.
            if (month == targetMonth && day == targetDay && !isNegativeMonth) {
                return nextYearCal;
            }
        }
        return null;
    }

    /**
     * Acts only in EDIT mode with a selected event. The recurrence rule is parsed from the event's
     * description, and the explicit date list is taken from its location. The date list is only
     * analysed when no rule exists.
     */
    public void populateFromEvent() {
        CalendarEvent calendarEvent = MainActivity.selectedEvent;
        if (mode == AddGCalendarEventActivity.EventMode.EDIT) {
            if (calendarEvent != null) {
                // Further down, every repeat control is disabled when this call returns false.
                boolean bIsReadOnlyCalendar = EventLoader.isKnownCalendar(calendarEvent.eventId);
                boolean bRepeatExist = calendarEvent.hasDescription();
                if (bRepeatExist) {
                    repeatEnabled = true;
                    // Frequencies 4 to 7 map to spinner positions 0 to 3; any other value falls
                    // back to position 0.
                    RepeatRule rr = new RepeatRule(0);
                    rr.parse(calendarEvent.description);

                    switch (rr.frequency) {
                        case 4:
                            repeatTypeSpinner.setSelection(0);
                            break;
                        case 5:
                            repeatTypeSpinner.setSelection(1);
                            break;
                        case 6:
                            repeatTypeSpinner.setSelection(2);
                            break;
                        case 7:
                            repeatTypeSpinner.setSelection(3);
                            break;
                        default:
                            repeatTypeSpinner.setSelection(0);
                            break;
                    }
                    // No until with a positive count selects the count rule and fills the field;
                    // no until otherwise selects forever; any until selects the date rule.
                    if (rr.until == null || rr.until.equals("")) { // until is null or empty
                        if (rr.count > 0) { // count is positive
                            repeatStopTypeSpinner.setSelection(2);
                            xEventEdit.setText(String.valueOf(rr.count));
                        } else {
                            repeatStopTypeSpinner.setSelection(0);
                        }
                    } else { // until is not null
                        repeatStopTypeSpinner.setSelection(1);
                        // The parsed fields are copied one by one into the shared until calendar,
                        // whose zone is then set to UTC.
                        Time t = new Time();
                        t.parse(rr.until);
                        untilCalendar.set(Calendar.YEAR, t.year);
                        untilCalendar.set(Calendar.MONTH, t.month);
                        untilCalendar.set(Calendar.DAY_OF_MONTH, t.monthDay);
                        untilCalendar.set(Calendar.HOUR_OF_DAY, t.hour);
                        untilCalendar.set(Calendar.MINUTE, t.minute);
                        untilCalendar.set(Calendar.SECOND, t.second);
                        untilCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                    }
                    intervalEdit.setText(String.valueOf(rr.interval));
                } else {
                    repeatEnabled = false;
                }

                // rdates takes the location text even when a rule exists.
                rdates = calendarEvent.location;
                if (!bRepeatExist && calendarEvent.hasLocationText()) {
                    lunarRepeatText = formatRepeatDates(calendarEvent.location);
                    if (lunarRepeatText.equals("")) lunarDatesEmpty = true;
                    if (!lunarDatesEmpty) {
                        rdatesRepeatLunar = isLunarDateRepeat(calendarEvent.location);

                        // These are the same four conditions refresh uses to hide the lunar
                        // selector, so a list that cannot be shown is treated as multi-day.
                        if (!Settings.isChinese) rdatesRepeatLunar = false; // 簡中過濾
                        if (!Settings.lunarCal) rdatesRepeatLunar = false; // 隱藏農曆
                        if (!isGoogleAccount()) rdatesRepeatLunar = false; // 非 Google 帳號
                        if (!isUtc8Timezone()) rdatesRepeatLunar = false; // 非 +08:00 時區
                        if (rdatesRepeatLunar) {
                            // split drops trailing empty strings, so a list ending in a comma
                            // counts only its dates: "20240101,20250129," gives 2.
                            int repeatCount = calendarEvent.location.split(",").length;
                            lunarRepeatCount = repeatCount;
                            lunarYearInputText.setText(String.valueOf(repeatCount));
                            savedRDateText.setText(
                                    context.getString(R.string.lunar_day_repeat) + ":\n\n" +
                                            lunarRepeatText);
                            // 隱藏dates描述
                            savedRDateText.setVisibility(View.GONE);
                            // 開啟農曆重複開關
                            lunarRepeatSwitch.setChecked(true);
                            // Checking the switch fires its listener, which rebuilds the list from
                            // the form start date. notifyParent does nothing here because
                            // viewReady is still false.
                            lunarRepeatSwitch.setEnabled(true);
                            multiDay = false;
                        } else {
                            savedRDateText.setText(
                                    context.getString(R.string.multi_day_repeat) + ":\n\n" +
                                            lunarRepeatText);
                            lunarRepeatSwitch.setEnabled(false);
                            repeatSwitch.setEnabled(false);
                            // With multiDay set, refresh no longer re-enables the switches on its
                            // own, and the saved list is only displayed.
                            multiDay = true;
                            westernSelectLayout.setVisibility(View.GONE);
                            lunarSelectLayout.setVisibility(View.GONE);
                        }
                    } else {
                        savedRDateText.setText("");
                    }
                }

                // 假如是只讀日曆，不能選重復
                if (!bIsReadOnlyCalendar) {
                    lunarRepeatSwitch.setEnabled(false);
                    repeatSwitch.setEnabled(false);
                    repeatStopTypeSpinner.setEnabled(false);
                    repeatTypeSpinner.setEnabled(false);
                    intervalEdit.setEnabled(false);
                    xEventEdit.setEnabled(false);
                }

                refresh(this);
                refreshUntilDate();
            }
        }
    }

    private void refreshUntilDate() {
        updateUntilDateText();
    }

    /**
     * Turns the form start date and the year count into repeatDescription and, unless multiDay,
     * rdates. It resets both flags and the description first and returns with them empty when the
     * lunar switch is off. The rest runs only with a host activity whose basic fragment exists and
     * numeric count text.
     */
    public final void buildRepeatDates() {
        int lastSolarDay = 1;
        boolean isUTC = false;
        String dates = "";
        rdatesRepeatLunar = false;
        repeatDescription = "";

        if (!lunarRepeatSwitch.isChecked())
            return; // 未开启农历重复 不做计算

        if (activity != null && activity.addEventFragmentBasic != null) {
            // All-day events store date-only entries; timed events store UTC date-times.
            isUTC = AddEventFormState.allDayCheck.isChecked();
            String strNum = lunarYearInputText.getEditableText().toString();
            if (CalendarUtils.isNumeric(strNum)) {
                int times = Integer.parseInt(strNum);
                Calendar solarCal = Calendar.getInstance();
                solarCal.setTimeInMillis(AddEventFormState.startCal.getTimeInMillis());
                String lastString = "";
                String datesText = "";
                // The first pass uses the start date. Each later pass searches from the previous
                // solar date using that date's lunar month and day, so entries keep the start's
                // lunar day. A failed search ends the list early. Three passes give three
                // comma-terminated entries and lines "(1) …" to "(3) …".
                for (int i = 0; i != times; ++i) {
                    LunarDate lunarDate = new LunarDate(solarCal);
                    if (i == 0) {
                        lastString = context.getString(R.string.lunar_calendar) + lunarDate.getDateText();
                        lastSolarDay = lunarDate.day;
                    } else {
                        if (i >= 1) {
                            solarCal = findNextLunarDate(lunarDate, solarCal);
                            if (solarCal == null) {
                                Log.d("calendar", "cannot find date");
                                break;
                            }
                        }
                    }
                    String sdate;
                    if (Settings.isChinese) {
                        if (CalendarService.chineseDateFormat != null) {
                            sdate = CalendarService.chineseDateFormat.format(solarCal.getTime());
                        } else {
                            sdate = slashDateFormat.format(solarCal.getTime());
                        }
                    } else {
                        sdate = CalendarService.defaultDateFormat.format(solarCal.getTime());
                    }

                    // Timed dates are converted to UTC, so a formatted "20240210#093000" is stored
                    // as "20240210T093000Z,".
                    if (!isUTC) {
                        Date d = CalendarUtils.toUtcDate(solarCal);
                        String date1 = dateTimeFormat.format(d);
                        String date2 = dateTimeFormat.format(d);
                        date1 = date1.replace("#", "T") + "Z,";
                        date2 = date2.replace("#", "T") + "Z,";
                        dates += date1;
                    } else {
                        Date d = solarCal.getTime();
                        dates += compactDateFormat.format(d) + ",";
                    }
                    datesText += "(" + (i + 1) + ") " + sdate + "\n";
                }

                // lastSolarDay is the first date's lunar day; starting on lunar day 30 appends the
                // warning string to the description.
                if (lastSolarDay == 30) {
                    repeatDescription = "\n" + lastString + "\n\n" + datesText + "\n* " +
                            context.getString(R.string.warning_repeat_lunar_30);
                } else {
                    repeatDescription = "\n" + lastString + "\n\n" + datesText;
                }

                // 非多日重複時才保存農曆日期
                if (!multiDay) {
                    rdatesRepeatLunar = true;
                    rdates = dates;
                }
            }
        }
        System.gc();
    }

    /**
     * A "zone;" prefix selects date-time parsing, otherwise the compact date pattern is used. Only
     * the first two entries are compared, and the result is true when their lunar month and day
     * match. Null, empty, a single entry or a parse failure gives false.
     */
    public final boolean isLunarDateRepeat(String dates) {
        if (dates != null && !dates.equals("")) {
            String tz = "";
            if (dates.contains(";")) {
                tz = dates.split(";")[0];
                dates = dates.split(";")[1];
                TimeZone t = TimeZone.getTimeZone(tz);
            } else {
                TimeZone t = TimeZone.getTimeZone("Asia/Hong_Kong");
            }
            String[] value = dates.split(",");
            int monthStart = -1, dayStart = -1, monthNext = -1, dayNext = -1;
            if (value.length > 0) {
                int i = 1; // the second date is compared with the first
                try {
                    value[0] = value[0].replace("T", "#");
                    if (value[0].contains("Z")) {
                        value[0] = value[0].replace("Z", "");
                    }
                    Date date;
                    if (!tz.equals("")) {
                        // parse(String) reads from the start and may stop before the end, so an
                        // unprefixed entry like "20240210T093000Z" becomes "20240210#093000" and
                        // the compact pattern still reads "20240210".
                        date = dateTimeFormat.parse(value[0]);
                    } else {
                        date = compactDateFormat.parse(value[0]);
                    }
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    LunarDate lunarDate = new LunarDate(calendar);
                    dayStart = lunarDate.day;
                    monthStart = lunarDate.month;
                } catch (ParseException e) {
                    e.printStackTrace();
                    return false;
                }

                if (value.length != i) {
                    try {
                        value[i] = value[i].replace("T", "#");
                        if (value[i].contains("Z")) {
                            value[i] = value[i].replace("Z", "");
                        }
                        Date date;
                        if (!tz.equals("")) {
                            date = dateTimeFormat.parse(value[i]);
                        } else {
                            date = compactDateFormat.parse(value[i]);
                        }
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        LunarDate lunarDate = new LunarDate(calendar);
                        dayNext = lunarDate.day;
                        monthNext = lunarDate.month;
                        i++;
                    } catch (ParseException e) {
                        return false;
                    }
                    if (dayNext == dayStart && monthNext == monthStart)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets the host activity's bAskSave only once the view is ready; before that the call is a
     * no-op.
     */
    public void notifyParent() {
        try {
            if (viewReady) {
                if (activity != null) {
                    activity.bAskSave = true;
                }
                Log.d("calendar", "notifyParent (repeat)");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without this call, buildRepeatDates builds nothing, the account test fails, and notifyParent
     * cannot flag the activity.
     */
    public void setHostActivity(AddGCalendarEventActivity activity) {
        this.activity = activity;
    }

    /**
     * setText re-fires any text watcher on the field; the selection then puts the caret after the
     * new "1".
     */
    public final void setIntervalToOne(EditText e) {
        e.setText("1");
        int position = e.getText().length();
        e.setSelection(position, position);
    }

    /**
     * Produces one numbered line per entry, using the same prefix and pattern rules as
     * isLunarDateRepeat. Any unparsable entry makes the whole result "", which populateFromEvent
     * treats as an empty list. Dates are formatted with the shared formats, not in the calendar's
     * zone.
     */
    public final String formatRepeatDates(String dates) {

        if (dates != null && !dates.equals("")) {
            TimeZone t;
            StringBuffer buffer = new StringBuffer();
            String tz = "";
            if (dates.contains(";")) {
                tz = dates.split(";")[0];
                dates = dates.split(";")[1];
                t = TimeZone.getTimeZone(tz);
            } else {
                t = TimeZone.getTimeZone("UTC");
            }
            String[] value = dates.split(",");
            if (value.length > 0) {
                int i = 0;
                while (i != value.length) {
                    try {
                        value[i] = value[i].replace("T", "#");
                        if (value[i].contains("Z")) {
                            value[i] = value[i].replace("Z", "");
                        }
                        Date date;
                        if (!tz.equals("")) {
                            date = dateTimeFormat.parse(value[i]);
                        } else {
                            date = compactDateFormat.parse(value[i]);
                        }
                        Calendar calendar = Calendar.getInstance(t);
                        calendar.setTime(date);

                        if (Settings.isChinese) {
                            if (CalendarService.chineseDateFormat != null) {
                                buffer.append("(" + (i + 1) + ") " + CalendarService.chineseDateFormat.format(date));
                            } else {
                                buffer.append("(" + (i + 1) + ") " + slashDateFormat.format(date));
                            }
                        } else {
                            buffer.append("(" + (i + 1) + ") " + CalendarService.defaultDateFormat.format(date));
                        }
                        buffer.append("\n");
                        i++;
                    } catch (ParseException e) {
                        e.printStackTrace();
                        return "";
                    }
                }
            }
            return buffer.toString();
        }
        return "";
    }
}
