/*
 * Renders a strip of fourteen day cells into a home-screen widget. updateWidgets stores the
 * context and widget manager, initialises resources, the power manager and the static color
 * palette, then calls refreshWidgetViews, which depends on all of those being set first. The strip
 * starts on the configured first weekday on or before today and advances one day per cell. Each
 * cell is colored for weekends and holidays, today is bolded and gets a dot, and cells before
 * today are dimmed. The cell views are located by building resource names from a 1-based index.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MonthbarWidgetHelper {

    public Context context;
    /**
     * Static, so all helper instances share it; each updateWidgets call overwrites it.
     */
    public static AppWidgetManager appWidgetManager;

    /**
     * These palette fields are static and are filled only by initColors, so they stay zero until
     * that method has run once.
     */
    public static int defaultTextColor;
    public static int sundayColor;
    public static int saturdayColor;
    public static int greyColor;

    /**
     * Dimmed weekend variants, used for Saturday and Sunday cells that fall before today.
     */
    public static int sundayLightColor;
    public static int saturdayLightColor;

    /**
     * Obtained lazily in initServices and reused afterwards; refreshWidgetViews reads it, so
     * initServices has to run before any refresh.
     */
    public PowerManager powerManager;

    public boolean forceRefresh = false;

    public MonthbarWidgetHelper() {}

    /**
     * Looks up view ids named tvDay1 to tvDay14 at runtime; getIdentifier returns 0 when the
     * package has no id with that name.
     */
    public final int getTvDayId(Context context, int position) {
        return context.getResources().getIdentifier("tvDay" + position, "id", context.getPackageName());
    }

    public final int getTvTimeDotId(Context context, int position) {
        return context.getResources().getIdentifier("tvTimeDot" + position, "id", context.getPackageName());
    }

    /**
     * Creates the "MMM" formatter once and caches it in a static field of CalendarService, so the
     * default locale captured on first use is kept for every later call.
     */
    public final SimpleDateFormat getMonthFormat() {
        if (CalendarService.monthFormat == null) {
            CalendarService.monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
        }
        return CalendarService.monthFormat;
    }

    /**
     * Same lazy caching as getMonthFormat, using the "E" pattern for short weekday names.
     */
    public final SimpleDateFormat getWeekdayFormat() {
        if (CalendarService.weekdayFormat == null) {
            CalendarService.weekdayFormat = new SimpleDateFormat("E", Locale.getDefault());
        }
        return CalendarService.weekdayFormat;
    }

    public final int getTvWeekId(Context context, int position) {
        return context.getResources().getIdentifier("tvWeek" + position, "id", context.getPackageName());
    }

    /**
     * Upper-cases the locale's short weekday name and keeps its first two characters, so "Mon"
     * becomes "MO"; a name shorter than two characters is kept whole. If formatting throws, the
     * fixed English code for the Calendar day-of-week number is returned instead.
     */
    public final String getWeekdayShort(Calendar cd, int dayOfWeek) {
        try {
            String shortWeekday = getWeekdayFormat().format(cd.getTime()).toUpperCase();
            if (shortWeekday.length() >= 2) {
                shortWeekday = shortWeekday.substring(0, 2);
            }
            return shortWeekday;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getWeekdayAbbr(dayOfWeek);
    }

    /**
     * Maps Calendar.DAY_OF_WEEK values, 1 for Sunday through 7 for Saturday, to localized string
     * resources. It reads the context field, so updateWidgets must have set it. Any value outside
     * 1 to 7 returns null.
     */
    public final String getWeekdayName(int dayOfWeek) {
        if (dayOfWeek == 1) {
            // Sunday
            return context.getString(R.string.sun);
        }
        if (dayOfWeek == 7) {
            // Saturday
            return context.getString(R.string.sat);
        }
        if (dayOfWeek == 2) {
            // Monday
            return context.getString(R.string.mon);
        }
        if (dayOfWeek == 3) {
            // Tuesday
            return context.getString(R.string.tue);
        }
        if (dayOfWeek == 4) {
            // Wednesday
            return context.getString(R.string.wed);
        }
        if (dayOfWeek == 5) {
            // Thursday
            return context.getString(R.string.thu);
        }
        if (dayOfWeek == 6) {
            // Friday
            return context.getString(R.string.fri);
        }
        return null;
    }

    /**
     * Same 1 to 7 mapping as getWeekdayName, but to fixed two-letter codes; values outside that
     * range return null.
     */
    public final String getWeekdayAbbr(int dayOfWeek) {
        if (dayOfWeek == 1) {
            // Sunday
            return "SU";
        }
        if (dayOfWeek == 7) {
            // Saturday
            return "SA";
        }
        if (dayOfWeek == 2) {
            // Monday
            return "MO";
        }
        if (dayOfWeek == 3) {
            // Tuesday
            return "TU";
        }
        if (dayOfWeek == 4) {
            // Wednesday
            return "WE";
        }
        if (dayOfWeek == 5) {
            // Thursday
            return "TH";
        }
        if (dayOfWeek == 6) {
            // Friday
            return "FR";
        }
        return null;
    }

    /**
     * Depends on the context field, so it must follow the assignment in updateWidgets.
     */
    public final void initServices() {
        CalendarService.initResources(context);

        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }

    }

    /**
     * Chooses between two palettes. When Settings keeps the Sunday color index at 0 and the
     * Saturday index at 1, fixed built-in colors are used. Otherwise the weekend colors come from
     * the preference colors lightened by half, and their dimmed variants are the same colors with
     * alpha set to 80.
     */
    public final void initColors() {
        defaultTextColor = Color.WHITE;
        greyColor = Color.parseColor("#bdbdbd");

        if (Settings.sundayBgColorIndex == 0 && Settings.saturdayBgColorIndex == 1) {
            sundayColor = Color.parseColor("#f69988");
            saturdayColor = Color.parseColor("#72d572");

            sundayLightColor = Color.parseColor("#FFCCBC");
            saturdayLightColor = Color.parseColor("#B9F6CA");
        } else {
            sundayColor = ColorUtil.lighten(ColorUtil.getRedFromPrefs(), 0.5);
            saturdayColor = ColorUtil.lighten(ColorUtil.getPrimaryColorFromPrefs(), 0.5);

            sundayLightColor = ColorUtil.withAlpha(sundayColor, 80);
            saturdayLightColor = ColorUtil.withAlpha(saturdayColor, 80);
        }

    }

    /**
     * Returns without doing anything if either argument is null. The order matters: the fields are
     * stored first because initServices and the rendering read them, and the colors are set before
     * the cells are drawn.
     */
    public void updateWidgets(AppWidgetManager appWidgetManager, Context context, boolean forceRefresh) {
        if (context == null) {
            return;
        }
        if (appWidgetManager == null) {
            return;
        }
        this.context = context;
        this.appWidgetManager = appWidgetManager;

        initServices();

        this.initColors();

        this.forceRefresh = forceRefresh;

        this.refreshWidgetViews(this.context);
    }

    /**
     * Builds a single RemoteViews and pushes it for the MonthbarWidget provider as a whole, so
     * every placed instance of the widget shows the same strip.
     */
    public final void refreshWidgetViews(Context context) {

        ComponentName provider = new ComponentName(this.context, MonthbarWidget.class);
        int[] appWidgetIds = this.appWidgetManager.getAppWidgetIds(provider);

        // If at least one widget exists and the screen is off, the whole update is skipped. With
        // no widgets, the check below also skips the update.
        boolean isInteractive = powerManager.isScreenOn();
        if (!isInteractive && appWidgetIds.length > 0) {
            // Skip updates while the screen is off
            return;
        }

        if (appWidgetIds.length > 0) {

            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.monthbar_widget);

            // Tapping the holder layout opens AgeActivity. Request code 0 together with
            // FLAG_UPDATE_CURRENT reuses one pending intent across refreshes.
            Intent intent = new Intent(this.context, AgeActivity.class);
            PendingIntent pendingIntent = PendingIntentFactory.getImmutableActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.holderLayout, pendingIntent);

            Calendar cd = Calendar.getInstance();
            Calendar todayCd = Calendar.getInstance();
            int todayMonth = cd.get(Calendar.MONTH) + 1;
            int todayDay = cd.get(Calendar.DAY_OF_MONTH);

            // Setting DAY_OF_WEEK moves within the calendar's current week and can land after
            // today. For example, if today is Sunday and the week starts on Monday, it can land on
            // the next day. Stepping back 7 days makes the strip start at most six days before
            // today, so today always falls inside the 14 cells.
            int firstDow = WeekWidgetRenderer.getWeekStartDay();
            cd.set(Calendar.DAY_OF_WEEK, firstDow);

            if (cd.after(todayCd)) {
                cd.add(Calendar.DATE, -7);
            }

            // Stays false for every cell before today's and turns true at today's cell; only cells
            // reached while it is false get dimmed.
            boolean todayShown = false;

            int viewIndex = 0;

            // The index is incremented before use, so it runs from 1 to 14 and matches the view
            // names tvDay1 to tvDay14.
            while (viewIndex != 14) {
                viewIndex++;
                int id = getTvTimeDotId(this.context, viewIndex);
                int dateId = getTvDayId(this.context, viewIndex);
                int weekId = getTvWeekId(this.context, viewIndex);

                // Calendar.MONTH is 0-based, so 1 is added here for display and comparison, and
                // the holiday checks below subtract it again.
                int cdDay = cd.get(Calendar.DAY_OF_MONTH);
                int cdMonth = cd.get(Calendar.MONTH) + 1;
                int cdYear = cd.get(Calendar.YEAR);
                int cdDow = cd.get(Calendar.DAY_OF_WEEK);

                boolean isSunday = false;
                boolean isSaturday = false;

                // Only Sunday and Saturday are flagged here; the holiday check below may set or
                // clear the Sunday flag.
                if (cdDow == Calendar.SUNDAY) {
                    isSunday = true;
                } else if (cdDow == Calendar.SATURDAY) {
                    isSaturday = true;
                }

                if (!isSunday && !isSaturday) {
                    rv.setTextColor(dateId, defaultTextColor);
                    rv.setTextColor(weekId, defaultTextColor);
                } else if (isSaturday) {
                    rv.setTextColor(dateId, saturdayColor);
                    rv.setTextColor(weekId, saturdayColor);
                } else if (isSunday) {
                    rv.setTextColor(dateId, sundayColor);
                    rv.setTextColor(weekId, sundayColor);
                }

                // Holidays take the Sunday color unless they are marked as working days
                if (Settings.calendarType > 0) {
                    // Runs only when calendarType is positive. A holiday takes the Sunday color
                    // and counts as Sunday for the dimming step below. A holiday that is also a
                    // workday goes back to the default color and is no longer treated as Sunday.
                    boolean isHoliday = CalendarUtils.isHoliday(cdDay, cdMonth - 1, cdYear);
                    if (isHoliday) {
                        rv.setTextColor(dateId, sundayColor);
                        rv.setTextColor(weekId, sundayColor);
                        isSunday = true;

                        if (CalendarUtils.isWorkday(cdDay, cdMonth - 1, cdYear)) {
                            rv.setTextColor(dateId, defaultTextColor);
                            rv.setTextColor(weekId, defaultTextColor);
                            isSunday = false;
                        }
                    }
                }

                SpannableString sstr;

                String weekText;

                // Chinese mode uses the full localized names from string resources; other locales
                // use the two-letter form from the formatter.
                if (Settings.isChinese) {
                    weekText = this.getWeekdayName(cdDow);
                } else {
                    weekText = this.getWeekdayShort(cd, cdDow);
                }

                rv.setTextViewText(weekId, weekText);

                String cdDayStr = String.valueOf(cdDay);
                sstr = new SpannableString(cdDayStr);

                // The dot image is assigned to every cell, but the dot is shown only on today's
                // cell and set to GONE everywhere else.
                rv.setImageViewResource(id, R.drawable.greendot);

                // Today is matched by month and day only. Within a 14-day span that starts at most
                // six days before today, that pair cannot repeat.
                if (todayMonth == cdMonth && cdDay == todayDay) {

                    rv.setViewVisibility(id, View.VISIBLE);
                    sstr.setSpan(new StyleSpan(Typeface.BOLD), 0, cdDayStr.length(), 0);

                    rv.setTextViewText(dateId, sstr);

                    if (Settings.isChinese) {
                        // The month label is written only from today's cell and is upper-cased
                        // with Locale.US.
                        rv.setTextViewText(R.id.tvMonthBody, getMonthFormat().format(cd.getTime()).toUpperCase(Locale.US));

                    } else {
                        rv.setTextViewText(R.id.tvMonthBody, getMonthFormat().format(cd.getTime()).toUpperCase(Locale.US));
                    }

                    todayShown = true;

                } else {
                    // The explicit NORMAL span keeps the text unbolded; these views are reused
                    // across refreshes.
                    sstr.setSpan(new StyleSpan(Typeface.NORMAL), 0, cdDayStr.length(), 0);

                    rv.setTextViewText(dateId, sstr);
                    rv.setViewVisibility(id, View.GONE);
                }

                // Days before today are dimmed
                if (!todayShown) {
                    // Holidays marked as Sunday above get the light Sunday color here rather than
                    // grey.
                    if (isSunday) {
                        rv.setTextColor(dateId, sundayLightColor);
                        rv.setTextColor(weekId, sundayLightColor);
                    } else if (isSaturday) {
                        rv.setTextColor(dateId, saturdayLightColor);
                        rv.setTextColor(weekId, saturdayLightColor);
                    } else {
                        rv.setTextColor(dateId, greyColor);
                        rv.setTextColor(weekId, greyColor);
                    }
                }

                // Adding one day rolls over month and year boundaries, so a strip that crosses a
                // month end keeps counting correctly.
                cd.add(Calendar.DATE, 1);
            }

            // A single update is sent after all 14 cells have been written.
            this.appWidgetManager.updateAppWidget(provider, rv);
        }

    }

}
