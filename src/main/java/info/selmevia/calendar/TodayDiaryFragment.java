/*
 * Shows today's day number, month and weekday, plus a lunar line under Chinese settings, with
 * colours chosen by weekday. onCreateView stores the activity in the static hostContext and
 * initialises CalendarService before updateViews. The order matters because updateViews formats
 * with CalendarService's shared formats and reads strings through hostContext.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Calendar;

public class TodayDiaryFragment extends Fragment {

    // ui
    public static Context hostContext;
    public View rootView;
    public TextView dayText;
    public TextView monthText;
    public TextView lunarText;
    public TextView weekdayText;
    public Calendar calendar;
    // prefs
    public SharedPreferences prefs;

    /**
     * Reads the current date on each run, so the card shows the day on which the view was created.
     */
    private void updateViews(){
        dayText = (TextView)rootView.findViewById(R.id.tvDay);
        monthText = (TextView)rootView.findViewById(R.id.tvMonth);
        lunarText = (TextView)rootView.findViewById(R.id.tvLunar);
        weekdayText = (TextView)rootView.findViewById(R.id.tvWeekday);

        calendar = Calendar.getInstance();
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        int m = calendar.get(Calendar.MONTH);
        int w = calendar.get(Calendar.DAY_OF_WEEK);
        int y = calendar.get(Calendar.YEAR);

        int wColor = weekdayColor(w);


        dayText.setText(String.valueOf(d));
        String monthValue = "";

        if(Settings.isChinese){
            monthValue = CalendarService.chineseMonthFormat.format(calendar.getTime());
            monthText.setText(monthValue);

            LunarDate lunarDate = new LunarDate(calendar);
            String lunarMonth = lunarDate.getLunarDateText();
            // Prefers the special-day text for the date; when that is empty, it shows the lunar
            // label plus the lunar date. m is Calendar's zero-based month, passed as is.
            String lunarMonthDay = lunarDate.getSpecialDayText(y,m,d);
            String lunarName = hostContext.getString(R.string.lunar_name);
            if(!lunarMonthDay.equals("")){
                lunarText.setText(lunarMonthDay);
            }else{
                lunarText.setText(lunarName + " " +  lunarMonth);
            }
            lunarText.setVisibility(View.VISIBLE);
        }else{
            monthValue = CalendarService.monthFormat.format(calendar.getTime());
            monthText.setText(monthValue);

            lunarText.setText("");
            // Using GONE means the hidden line takes no layout space outside Chinese mode.
            lunarText.setVisibility(View.GONE);
        }

        String weekdayValue = CalendarService.weekdayFormat.format(calendar.getTime());
        weekdayText.setText(weekdayValue);

        dayText.setTextColor(wColor);
        lunarText.setTextColor(wColor);
    }

    /**
     * Maps a Calendar.DAY_OF_WEEK value to a colour: red for Sunday, green for Saturday and gray
     * for any other value.
     */
    public final int weekdayColor(int w){
        int wColor = Color.GRAY;
        switch (w){
            case Calendar.SUNDAY:
                wColor =  Color.RED;
            break;
            case Calendar.SATURDAY:
                wColor = Color.argb(255,82,167,82);
            break;
        }
        return wColor;
    }

    private void initPrefs(){
        if(prefs == null){
            prefs = PreferenceManager.getDefaultSharedPreferences(hostContext);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){

        hostContext = this.getActivity();

        rootView = inflater.inflate(R.layout.fragment_today_diary, container, false);
        CalendarService.initialize(hostContext);
        updateViews();

        initPrefs();


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the shared context only if it still belongs to this fragment's activity.
        if (hostContext == getActivity()) {
            hostContext = null;
        }
    }
}
