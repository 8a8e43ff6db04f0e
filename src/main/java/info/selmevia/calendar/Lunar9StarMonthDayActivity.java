/*
 * Shows a date and its year, month and day stem-branch pairs, plus the nine-star names for that
 * year, month and day. The date comes from the intent, or is today. loadDateFromIntent must run
 * before changeAppearance, which binds the views and then fills them in order. First the label
 * gets the lunar year's stem and branch. Then it gets the almanac pairs when the almanac yields
 * them. Last, displayDate fills the date and star fields.
 */
package info.selmevia.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

public class Lunar9StarMonthDayActivity extends AppCompatActivity {

    /**
     * year, month and day start from this calendar's current date. month is zero-based, as in
     * Calendar.
     */
    public Calendar calendar = Calendar.getInstance();

    public TextView yearView;
    public TextView monthView;
    public TextView dayView;
    public TextView ganzhiView;
    public TextView nineStarDayView;
    public TextView nineStarMonthView;
    public TextView nineStarYearView;

    public int year = calendar.get(Calendar.YEAR);
    public int month = calendar.get(Calendar.MONTH);
    public int day = calendar.get(Calendar.DAY_OF_MONTH);

    private void changeAppearance() {
        setContentView(R.layout.activity_9star_month_day);

        this.yearView = (TextView)findViewById(R.id.tvYear);
        this.monthView = (TextView)findViewById(R.id.tvMonth);
        this.dayView = (TextView)findViewById(R.id.tvDay);
        this.ganzhiView = (TextView)findViewById(R.id.tvTgdg);
        this.nineStarDayView = (TextView)findViewById(R.id.tv9StarDay);
        this.nineStarMonthView = (TextView)findViewById(R.id.tv9StarMonth);
        this.nineStarYearView = (TextView)findViewById(R.id.tv9StarYear);

        showCycleLabel();

        updateGanzhiText();

        displayDate();
    }

    private void loadDateFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            year = intent.getIntExtra("year", year);
            // "monthZero" is read as the zero-based month, so displayDate adds one when showing
            // it.
            month = intent.getIntExtra("monthZero", month);
            day = intent.getIntExtra("day", day);

            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            // Zeroes the time so the calendar holds midnight of the chosen day. Without an intent
            // it keeps the current time of day.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
    }

    private void displayDate() {
        yearView.setText(year + "");
        monthView.setText((month + 1) + "");
        dayView.setText(day + "");

        // Works on a copy so the almanac lookup cannot change this.calendar.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this.calendar.getTime());
        AlmanacCalculator almanacUtil = new AlmanacCalculator();
        String ganzhi = "";
        // Runs only for an eight-character dayGanZhi, whose first three two-character pairs are
        // the year, month and day pairs. Otherwise the ganzhi and star views keep their earlier
        // text.
        if (almanacUtil.getAlmanacInfo(calendar) != null && !almanacUtil.dayGanZhi.equals("") &&  almanacUtil.dayGanZhi.length() == 8) {
            String yearGz = almanacUtil.dayGanZhi.substring(0, 2);
            String monthGz = almanacUtil.dayGanZhi.substring(2, 4);
            String dayGz = almanacUtil.dayGanZhi.substring(4, 6);

            ganzhi = yearGz + "年  " + monthGz + "月  " + dayGz + "日";

            ganzhiView.setText(ganzhi);

            // The almanac year pair can still belong to the previous year early in the calendar
            // year. The lunar year of 1 July of year is looked up, and if its stem plus branch
            // differs from yearGz the star year becomes year - 1. For example, a January date
            // whose pillar shows last year's pair uses year - 1.
            int tempYear = year;
            Calendar calendar1 = Calendar.getInstance();
            calendar1.set(Calendar.YEAR, year);
            calendar1.set(Calendar.MONTH, 6);
            calendar1.set(Calendar.DAY_OF_MONTH, 1);
            LunarDate jDate = new LunarDate(calendar1);
            GanZhiYear eventRecord = GanZhiUtils.getYearInfo(this, jDate.lunarYear);
            String ganzhiCheckingStr = eventRecord.stem + eventRecord.branch;
            if (!yearGz.equals(ganzhiCheckingStr))
                tempYear--;

            String yearStarLabel = LunarDateCheckActivity.getYearNineStarName(this, tempYear);
            nineStarYearView.setText(yearStarLabel + "(" + tempYear + ")");

            // The month star comes from the second character of the year and month pairs.
            int monthNumber = LunarDateCheckActivity.getNineStarFromBranches(yearGz.substring(1), monthGz.substring(1));

            String monthStarLabel = LunarDateCheckActivity.getNineStarName(this, monthNumber);
            nineStarMonthView.setText(monthStarLabel);

            int dayStarNumber = LunarDateCheckActivity.getNineStarForDate(this, dayGz, this.calendar).star;
            // A star of -1 from getNineStarForDate is shown as "-".
            if (dayStarNumber != -1) {
                String dayStarLabel = LunarDateCheckActivity.getNineStarName(this, dayStarNumber);
                nineStarDayView.setText(dayStarLabel);
            } else {
                nineStarDayView.setText("-");
            }
        }
    }

    /**
     * Same almanac lookup as displayDate, but it only sets the ganzhi label.
     */
    public final void updateGanzhiText() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this.calendar.getTime());
        AlmanacCalculator almanacUtil = new AlmanacCalculator();
        String ganzhi = "";
        if (almanacUtil.getAlmanacInfo(calendar) != null && !almanacUtil.dayGanZhi.equals("") &&  almanacUtil.dayGanZhi.length() == 8) {
            String yearGz = almanacUtil.dayGanZhi.substring(0, 2);
            String monthGz = almanacUtil.dayGanZhi.substring(2, 4);
            String dayGz = almanacUtil.dayGanZhi.substring(4, 6);

            ganzhi = yearGz + "年  " + monthGz + "月  " + dayGz + "日";

            ganzhiView.setText(ganzhi);
        }
    }

    /**
     * Sets the label to the stem and branch of this.calendar's lunar year. The almanac text
     * written later replaces it when available.
     */
    public final void showCycleLabel() {
        LunarDate jDate = new LunarDate(this.calendar);

        GanZhiYear eventRecord = GanZhiUtils.getYearInfo(this, jDate.lunarYear);
        String ganzhi = eventRecord.stem + eventRecord.branch;
        ganzhiView.setText(ganzhi);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CalendarUtils.prepareActivity(this, this);
        ActivityHelper.apply(this);

        // Read before the views are built because displayDate and the label lookups use the date.
        loadDateFromIntent();

        this.changeAppearance();
    }
}
