/*
 * Shows numDay day columns of the DayView calendar inside a ViewSwitcher whose children are built
 * by CalendarPageFactory. newInstance packs the count and a date into the arguments, onCreate
 * reads them back, and onCreateView inflates the layout and calls setupViewSwitcher, which builds
 * the factory and shows the chosen date or today. onPause, onResume and onDestroy forward to both
 * DayViews and to the factory's lifecycle. The two inner classes route the DayView library's
 * holiday and translation hooks to CalendarUtils.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.code.yadview.ChineseTranslator;
import com.google.code.yadview.PublicHolidayHelper;
import com.google.code.yadview.DayView;

import java.util.Calendar;

public class DayViewFragment extends Fragment {
    /**
     * Evaluated at construction, before the fragment is attached; onCreateView assigns it again
     * from getActivity.
     */
    public Context context = getActivity();
    public AppLifecycle adapter;
    public View rootView;
    public CalendarPageFactory viewFactory;
    public ViewSwitcher viewSwitcher;
    public int numDay = 1;
    public int day = 0, month = 0, year = 0;

    /**
     * month is one-based here, since setupViewSwitcher subtracts one: newInstance(1, 15, 3, 2025)
     * shows 15 March 2025 in one column, and a zero in day, month or year shows today.
     */
    public static DayViewFragment newInstance(int numDay, int day, int month, int year) {
        DayViewFragment fragment = new DayViewFragment();
        Bundle args = new Bundle();
        args.putInt("numday", numDay);
        args.putInt("day", day);
        args.putInt("month", month);
        args.putInt("year", year);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Requires arguments, so the fragment must be created through newInstance; getArguments
     * returns null otherwise and the first read throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        numDay = getArguments().getInt("numday");
        day = getArguments().getInt("day");
        month = getArguments().getInt("month");
        year = getArguments().getInt("year");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_gcalendar_day_view, container, false);

        setupViewSwitcher();

        return rootView;
    }

    private void setupViewSwitcher() {
        viewSwitcher = rootView.findViewById(R.id.viewSwitcher);


        // viewFactory is still null on first creation, so the adapter starts without a factory and
        // receives it once the factory is built below.
        adapter = new AppLifecycle(context, viewFactory);
        Calendar selectedCal;

        // Any zero field selects today: with day 5, month 0 and year 2025, selectedCal is the
        // current date, and the else branch further down copies that same instant.
        if (day == 0  ||  month == 0  ||  year == 0) {
            selectedCal = Calendar.getInstance();
        }


        else {
            // gmonth starts from 0
            selectedCal = CalendarUtils.toCalendar(day, month - 1, year);
        }




        TranslatorImpl translatorImpl = new TranslatorImpl();

        PublicHolidayHelperImpl publicHolidayHelperImpl = new PublicHolidayHelperImpl();


        int gSundayColor = ColorUtil.getRedFromPrefs();
        int gTodayColor = ColorUtil.getPrimaryColorFromPrefs();

        viewFactory = new CalendarPageFactory(viewSwitcher, adapter, numDay,  getActivity()
                , Settings.isChinese, Settings.lunarCal, Settings.calendarType, translatorImpl, publicHolidayHelperImpl, gSundayColor, gTodayColor);



        adapter.pageFactory = viewFactory;


        // ViewSwitcher.setFactory asks the factory for both child views at once, so getCurrentView
        // and getNextView return DayViews from here on.
        viewSwitcher.setFactory(viewFactory);



        DayView currentDayView = (DayView) viewSwitcher.getCurrentView();



        if (day == 0  &&  month == 0  &&  year == 0) {
            Calendar nowCal = Calendar.getInstance();



            currentDayView.showDate(nowCal, false, false);
            currentDayView.reloadEvents();
            currentDayView.redraw();
        }

        else {
            Calendar nowCal = Calendar.getInstance();
            // The instant is copied into a fresh Calendar so the view does not share selectedCal.
            nowCal.setTimeInMillis(selectedCal.getTimeInMillis());

            currentDayView.showDate(nowCal, false, false);
            currentDayView.reloadEvents();
            currentDayView.redraw();
        }


    }



    public DayView getCurrentDayView() {
        return (DayView) viewSwitcher.getCurrentView();
    }

    public DayView getNextDayView() {
        return (DayView) viewSwitcher.getNextView();
    }

    /**
     * Clears events on both children before removing them, then drops the factory so later pause
     * and resume calls see the null and return early.
     */
    @Override
    public void onDestroy() {
        // clear memory
        if (viewSwitcher != null) {
            getCurrentDayView().clearEvents();

            DayView nextDayView = getNextDayView();
            nextDayView.clearEvents();
            nextDayView.destroyDrawingCache();
        }

        if (viewSwitcher != null) {
            viewSwitcher.removeAllViews();
        }

        viewFactory = null;


        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Before onCreateView has built the switcher, or after onDestroy, there is nothing to
        // pause.
        if (viewFactory == null) {
            return;
        }
        if (viewSwitcher == null) {
            return;
        }
        getCurrentDayView().pause();

        getNextDayView().pause();



        viewFactory.getLifecycle().pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (viewFactory == null) {
            return;
        }

        if (viewSwitcher == null) {
            return;
        }


        DayView currentView = getCurrentDayView();
        currentView.resume();
        currentView.redraw();

        DayView nextView = getNextDayView();
        nextView.resume();
        nextView.redraw();

        viewFactory.getLifecycle().resume();
    }


    /**
     * Passed to CalendarPageFactory; computePublicHoliday returns null when CalendarUtils has no
     * holiday for the date.
     */
    public class PublicHolidayHelperImpl implements PublicHolidayHelper {


        @Override
        public boolean IsPublicHoliday(int day, int month, int year) {
            return CalendarUtils.isPublicHoliday(day, month, year);
        }

        @Override
        public String computePublicHoliday(int day, int month, int year) {
            TextHolder holidayItem = CalendarUtils.getHoliday(day, month, year);
            if (holidayItem == null) {
                return null;
            }
            return holidayItem.text;
        }
    }



    /**
     * Both methods send the string through the same CalendarUtils.localize call, so translating by
     * locale and by preference give the same result.
     */
    public class TranslatorImpl implements ChineseTranslator {


        @Override
        public String translateChineseStringByLocale(Context context, String str) {
            return CalendarUtils.localize(context, str);
        }

        @Override
        public String translateStringByPref(Context context, String str) {
            return CalendarUtils.localize(context, str);
        }
    }
}
