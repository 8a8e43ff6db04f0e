/*
 * Models one calendar event as a set of public fields and derives display facts from them. Markers
 * such as "[!]", "[C]", "[!/C]" and "[iN]" are parsed out of rawTitle and rawContent. Questions
 * about which days the event covers are answered by turning startMillis, endMillis or the duration
 * text into Calendar values in the default time zone. getTitle relies on isImportant and
 * isCompleted, and stripIndexTag relies on getIndex and the shared indexPattern. Colors come from
 * displayColor, or from EventLoader.allCalendars when displayColor is 0.
 */
package info.selmevia.calendar;

import android.graphics.Color;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarEvent {
    /**
     * A null or empty rawTitle yields CalendarService.noTitleText. For a marked title, a marker at
     * the very start keeps the title whole; otherwise the text before the first marker is returned
     * untrimmed, so "Lunch [!]" gives "Lunch " and "Pay rent [C]" gives "Pay rent ". Unmarked
     * titles are trimmed. Any unexpected exception returns rawTitle as it is.
     */
    public String getTitle(){
        try{
            if(rawTitle == null){
                return CalendarService.noTitleText;
            }

            if(rawTitle.equals("")){
                return CalendarService.noTitleText;
            }

            if(isImportant() || isCompleted()){
                if(rawTitle.startsWith("[!]") || rawTitle.startsWith("[!/C]")){
                    return rawTitle;
                }else{
                    if(rawTitle.contains("[!]")){
                        try{
                            return rawTitle.split("\\[!\\]")[0];
                        }
                        catch(Exception e){
                            return rawTitle;
                        }
                    }else if(rawTitle.contains("[!/C]")){
                        try{
                            return rawTitle.split("\\[!\\/C\\]")[0];
                        }
                        catch(Exception e){
                            return rawTitle;
                        }
                    }else if(rawTitle.contains("[C]")){
                        try{
                            return rawTitle.split("\\[C\\]")[0];
                        }
                        catch(Exception e){
                            return rawTitle;
                        }
                    }
                    return rawTitle;
                }
            }

            return rawTitle.trim();
        }
        catch(Exception e){
            e.printStackTrace();
            return rawTitle;
        }
    }



    /**
     * Returns the number in the first "[iN]" tag of rawContent, so "[i12] notes" gives 12; with no
     * tag it returns -1. The pattern also matches "[i]", whose empty group makes parseInt throw
     * NumberFormatException, which is caught here so the result is -1. Only that exception is
     * caught: a null rawContent throws NullPointerException from equals.
     */
    public int getIndex(){
        try {
            if (!rawContent.equals("")) {
                Pattern pattern = indexPattern;
                Matcher matcher = pattern.matcher(rawContent);
                if (matcher.find()) {
                    return Integer.parseInt(matcher.group(1));
                }

            }
        }
        catch(NumberFormatException nfe){
            nfe.printStackTrace();
        }


        return -1;
    }



    /**
     * The tag is rebuilt from the parsed number, and every occurrence of it is removed before
     * trimming. Because the number is rebuilt, "[i07] x" parses to 7, "[i7]" is not found, and the
     * result is the empty string rather than the content. With no parseable tag the content comes
     * back untouched.
     */
    public String stripIndexTag(){
        int index = getIndex();

        if (index == -1){
            return this.rawContent;
        }

        String indexTag = "[i" + index + "]";

        if (this.rawContent.contains(indexTag)){
            return this.rawContent.replace(indexTag, "").trim();
        }

        return "";
    }


    /**
     * Shared by getIndex; group 1 holds the digits and may be empty.
     */
    public static Pattern indexPattern = Pattern.compile("\\[i([0-9]*)\\]");


    /**
     * True when rawTitle contains "[C]" or "[!/C]" anywhere. getTitle combines this with
     * isImportant to decide whether to cut the title at a marker.
     */
    public boolean isCompleted(){
        if(rawTitle == null){
            return false;
        }

        if(rawTitle.contains("[C]")){
            return true;
        }
        else if(rawTitle.contains("[!/C]")){
            return true;
        }

        return false;
    }

    /**
     * Two tests in turn. A parseable duration longer than 86,400,000 ms (one day) answers true.
     * Otherwise, including after a parse failure, the start moved forward one calendar day must
     * fall strictly before the end. Start Monday 10:00 and end Tuesday 10:00 give equal times and
     * so false; an end of Tuesday 10:01 gives true.
     */
    public boolean isMultiDay(){
        if(duration != null && !duration.equals("")){
            try {
                EventDuration durationWrapper = new EventDuration();
                durationWrapper.parse(duration);
                long millis = durationWrapper.getMillis();

                if(millis > 1 * 24 * 3600 * 1000){
                    return true;
                }
            } catch (DurationParseException e) {
                e.printStackTrace();
            }
        }

        Calendar startDayCal = Calendar.getInstance();
        Calendar endDayCal = Calendar.getInstance();

        startDayCal.setTimeInMillis(startMillis);
        endDayCal.setTimeInMillis(endMillis);

        startDayCal.add(Calendar.DAY_OF_MONTH, 1);

        if(startDayCal.before(endDayCal)){
            return true;
        }

        return false;
    }

    /**
     * The all-zero date 0/0/0 always counts as spanned.
     */
    public boolean spansDays(int day, int month, int year) {
        if(day == 0 && month == 0 && year == 0){
            return true;
        }

        Calendar startDayCal = Calendar.getInstance();
        Calendar endDayCal = Calendar.getInstance();

        startDayCal.setTimeInMillis(startMillis);
        endDayCal.setTimeInMillis(endMillis);

        // An event stored with endMillis 0 takes its end from startMillis plus the parsed
        // duration; a parse failure leaves the end at epoch 0.
        if(endMillis == 0 && duration != null && !duration.equals("")){
            try {
                EventDuration durationWrapper = new EventDuration();
                durationWrapper.parse(duration);
                long millis = durationWrapper.getMillis();
                endDayCal.setTimeInMillis(startMillis + millis);
            } catch (DurationParseException e) {
                e.printStackTrace();
            }
        }

        // An event that starts and ends on the same calendar day does not span days, so it returns
        // false before the requested date is examined.
        if((""+startDayCal.get(Calendar.DAY_OF_MONTH) + "/" + startDayCal.get(Calendar.MONTH) + "/" + startDayCal.get(Calendar.YEAR)).equals(
                ""+endDayCal.get(Calendar.DAY_OF_MONTH) + "/" + endDayCal.get(Calendar.MONTH) + "/" + endDayCal.get(Calendar.YEAR))){
            return false;
        }

        // The probe is the requested date at 00:00:01 and must lie strictly after the start and
        // before the end. For an event from the 3rd at 22:00 to the 5th at 09:00, the 4th and 5th
        // pass, but the 3rd does not, because its 00:00:01 comes before the start.
        Calendar tempDayCal = com.google.code.yadview.CalendarNow.with(Calendar.DAY_OF_MONTH, day, Calendar.MONTH, month);
        tempDayCal.set(Calendar.YEAR, year);

        tempDayCal.set(Calendar.HOUR_OF_DAY, 0);
        tempDayCal.set(Calendar.MINUTE, 0);
        tempDayCal.set(Calendar.SECOND, 1);


        if(tempDayCal.after(startDayCal) && tempDayCal.before(endDayCal)){
            return true;
        }

        return false;

    }




    /**
     * True only when endMillis falls before the calendar CalendarUtils.buildCalendar makes for the
     * date and both share the same DAY_OF_YEAR number; the years are not compared. Any exception
     * gives false.
     */
    public boolean isPastOn(int day, int month, int year){
        try {

            Calendar tempDayCal = CalendarUtils.buildCalendar(day, month, year);

            Calendar endDayCal = Calendar.getInstance();
            endDayCal.setTimeInMillis(endMillis);

            if(endDayCal.before(tempDayCal)){
                if(tempDayCal.get(Calendar.DAY_OF_YEAR) == endDayCal.get(Calendar.DAY_OF_YEAR)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The start must have exactly the given day, month and year, compared with Calendar fields, so
     * month is zero-based. The result is then false only if the start lies before the calendar
     * from CalendarUtils.toCalendar. A different date gives false, while an exception falls
     * through to true.
     */
    public boolean isStartedOn(int day, int month, int year){
        try {

            Calendar tempDayCal = CalendarUtils.toCalendar(day, month, year);

            Calendar startDayCal = Calendar.getInstance();
            startDayCal.setTimeInMillis(startMillis);

            if(startDayCal.get(Calendar.DAY_OF_MONTH)==day && startDayCal.get(Calendar.MONTH)==month && startDayCal.get(Calendar.YEAR)==year){
                if(startDayCal.before(tempDayCal)){
                    return false;
                }else{
                    return true;
                }
            }else{
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Substring match, so any category text containing "#holiday" counts; a null category is not a
     * holiday.
     */
    public boolean isHoliday(){
        if(category != null){
            return category.contains("#holiday");
        }

        return false;
    }

    public boolean isImportant(){
        if(rawTitle == null){
            return false;
        }

        if(rawTitle.contains("[!]")){
            return true;
        }else if(rawTitle.contains("[!/C]")){
            return true;
        }

        return false;
    }

    /**
     * When either the category or the filter is null, every event passes; otherwise the match is
     * exact and case-sensitive.
     */
    public boolean matchesCategory(){
        if(category != null && matchCategory != null){
            return category.equals(matchCategory);
        }

        return true;
    }


    /**
     * Null and empty are treated alike; whitespace-only text still counts as present.
     */
    public boolean hasLocationText(){
        if(location == null){
            return false;
        }

        if(location.equals("")){
            return false;
        }

        return true;
    }

    public boolean hasDescription(){
        if(description == null){
            return false;
        }

        if(description.equals("")){
            return false;
        }

        return true;
    }

    /**
     * A displayColor of 0 means no own color, so colorFor supplies the calendar's color; either
     * value is then passed through ColorUtil.getInvertedColor.
     */
    public int getColor(){
        int color = displayColor;
        if(color == 0){
            color = colorFor(eventId);
        }

        return ColorUtil.getInvertedColor(color);
    }

    /**
     * Returns the owning calendar's color, or the fixed grey 0xFF888888 when the calendar map is
     * not loaded or has no entry for the id.
     */
    public final int colorFor(long eventId) {
        if(EventLoader.allCalendars != null) {
            // allCalendars is keyed by the calendar id (held in eventId) converted to a string.
            String key = String.valueOf(eventId);
            if(EventLoader.allCalendars.containsKey(key)){
                CalendarAccount calendar = EventLoader.allCalendars.get(key);
                return calendar.color;
            }
        }

        return 0xFF888888;
    }
    /**
     * Fixed red for every event, independent of its fields.
     */
    public int getAlertColor(){
        return Color.RED;
    }

    public long rowId;





    public long eventId;
    /**
     * Stored title, possibly holding the markers that isImportant, isCompleted and getTitle look
     * for; getTitle gives the display form.
     */
    public String rawTitle;
    public String location;
    public String description;
    /**
     * Epoch milliseconds; an endMillis of 0 makes spansDays derive the end from duration.
     */
    public long startMillis;
    public long endMillis;
    public int visibility;
    public int transparency = 0;
    public int status = 0;
    public int priority = 0;
    public long lastModifiedMillis;
    public int sequence = 0;
    public String uid;
    /**
     * Compared exactly with matchCategory and searched for "#holiday".
     */
    public String category;
    public int importance = 0;
    public String ownerName;
    public String accountName;
    public long createdMillis;
    public String timeZoneName;
    /**
     * Text parsed by EventDuration; null or empty skips the duration branches in isMultiDay and
     * spansDays.
     */
    public String duration;
    public String recurrenceRule;
    public String matchCategory;
    public int defaultColorIndex = -999;



    public long originalStartMillis;
    public long originalEndMillis;
    public String prefix = "";
    public String suffix = "";
    public String syncId;
    public String calendarName;
    public String eventStatus;
    public boolean spanned = false;
    public String spannedTitle;
    public String dateKey;
    public boolean isFirstDay = false;
    public String extraText = "";


    public String rdate;
    public String exDate;
    public String rrule;
    public String exRule;


    public boolean isFlagged = false;
    public long snoozeMillis;
    public long reminderMillis;
    /**
     * Body text that may hold an "[iN]" tag; getIndex and stripIndexTag call methods on it
     * directly, so it must be non-null there.
     */
    public String rawContent;

    public boolean isRecurring = false;
    public boolean isPending = false;
    public boolean isDeleted = false;
    public boolean isReadOnly = false;
    public boolean isSynced = false;
    public boolean isDirty = false;
    public boolean hasLocation = false;

    public long recurrenceEndMillis = 0;
    public long timeStampMillis = 0;
    public long dtStampMillis = 0;
    public long dueMillis = 0;
    public long completedMillis = 0;


    public long allDay = 0;
    /**
     * A value of 0 makes getColor fall back to colorFor.
     */
    public int displayColor;
    public EventDateInfo alarmInfo;
    public boolean hasAlarm = false;
    public WeatherForecast colorInfo;

    public CurrentWeatherData organizerInfo;
    public int reminderCount = 0;
    public DateInfo reminderInfo;
    public int repeatCount = 0;
    public ForecastRecord repeatInfo;
    public String attendances;
    public int tzOffset;

    public int attendeeCount = 0;
    public TimestampedItem attendeeInfo;
}
