/*
 * Carries the text of one dated entry, with dateText in yyyy-MM-dd form, and derives display
 * values from it. parseDate is the only parser. getFormattedDate, getFormattedDateShort and
 * getDayOfWeek go through it and catch failures, falling back to the raw text or Monday.
 * toCalendar lets ParseException reach the caller. getFilteredRemark reshapes remarkText sentence
 * by sentence, but only when Settings.isChinese is set.
 */
package info.selmevia.calendar;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class EventDateInfo {
    public String title = "";
    public String dateText = "";
    /**
     * Shared by every instance, and SimpleDateFormat is lenient by default, so an out-of-range
     * part such as month 13 rolls over instead of failing.
     */
    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Null or empty dateText comes back unchanged; text that fails to parse is also returned as
     * given.
     */
    public String getFormattedDate() {
        try {
            if (dateText == null || dateText.equals("")) {
                return dateText;
            }
            Date date = parseDate();
            return CalendarService.monthDayFormat.format(date);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return dateText;
    }

    /**
     * Returns a Calendar.DAY_OF_WEEK value from 1 (Sunday) to 7 (Saturday) in the default time
     * zone; null or unparsable dateText gives Calendar.MONDAY.
     */
    public int getDayOfWeek() {
        try {
            Date date = parseDate();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar.get(Calendar.DAY_OF_WEEK);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return Calendar.MONDAY;
    }

    public String getFormattedDateShort() {
        try {
            if (dateText == null || dateText.equals("")) {
                return dateText;
            }
            Date date = parseDate();
            return CalendarService.weekdayShortFormat.format(date);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return dateText;
    }


    public String subtitle = "";
    public int codeValue = -1;

    public String tagText = "";
    public int tagCode = 0;

    public String nameText = "";
    public int nameCode = 0;

    public String description = "";
    public int descriptionCode = 0;

    public String extraText = "";
    public int extraCode = 0;

    public final Date parseDate() throws ParseException {
        return DATE_FORMAT.parse(dateText);
    }

    public Calendar toCalendar() throws ParseException {
        Date date = parseDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public String remark = "";
    public String remarkText = "";
    public String info = "";
    public String info2 = "";
    /** The weather screen's lunar date and holiday lines under the day. */
    public String lunarText = "";
    public String holidayText = "";

    /**
     * Splits remarkText on 。, drops pieces starting with 吹 unless includeBlow is true, and joins
     * the rest with ， ending in one 。. Example: A。吹B。C with includeBlow false gives A，C。. Trailing
     * empty pieces vanish in split, and if every piece is dropped the result is empty.
     */
    public String getFilteredRemark(boolean includeBlow) {
        if (Settings.isChinese && !TextUtils.isEmpty(remarkText)) {
            StringBuffer buffer = new StringBuffer();
            String[] tokens = remarkText.split("。");
            ArrayList<String> newTokens = new ArrayList<>();
            for(int i=0; i!= tokens.length;i++) {
                String s = tokens[i];
                if(!includeBlow && s.startsWith("吹")) {
                } else {
                    newTokens.add(s);
                }
            }
            for(int i=0; i!= newTokens.size();i++) {
                String s = newTokens.get(i);
                buffer.append(s);
                if (i != newTokens.size() - 1) {
                    buffer.append("，");
                } else {
                    buffer.append("。");
                }
            }
            return buffer.toString();
        }
        return remarkText;
    }
}
