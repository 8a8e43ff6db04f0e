/*
 * Mutable holder for one day's display data: a number plus lunar date, solar date, weekday,
 * holiday, festival, solar term and zodiac texts. Every field is public and can also be read and
 * written through matching getters and setters, so callers may use either form.
 */
package info.selmevia.calendar;

public class DayInfo {
    public int number;
    public String lunarDate;
    public String solarDate;
    public String weekday;
    public String holiday;
    public String festival;
    public String solarTerm;
    public String zodiac;

    /**
     * Leaves every string null and the number zero until fields are set.
     */
    public DayInfo() {
    }

    /**
     * Copies each argument into the field of the same name, in the order the fields are declared;
     * nothing is checked, so null strings are stored as given.
     */
    public DayInfo(int number, String lunarDate, String solarDate, String weekday, String holiday, String festival, String solarTerm, String zodiac) {
        this.number = number;
        this.lunarDate = lunarDate;
        this.solarDate = solarDate;
        this.weekday = weekday;
        this.holiday = holiday;
        this.festival = festival;
        this.solarTerm = solarTerm;
        this.zodiac = zodiac;
    }

    /**
     * The argument is ignored, so this behaves like the no-argument constructor: null strings and
     * a zero number.
     */
    public DayInfo(int i) {
    }

    /**
     * Plain accessors follow; each returns or replaces one field with no checks or side effects.
     */
    public String getWeekday() {
        return weekday;
    }

    public String getSolarTerm() {
        return solarTerm;
    }

    public int getNumber() {
        return number;
    }

    public String getZodiac() {
        return zodiac;
    }

    public String getFestival() {
        return festival;
    }

    public String getHoliday() {
        return holiday;
    }

    public String getLunarDate() {
        return lunarDate;
    }

    public String getSolarDate() {
        return solarDate;
    }

    public void setWeekday(String weekday) {
        this.weekday = weekday;
    }

    public void setSolarTerm(String solarTerm) {
        this.solarTerm = solarTerm;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setZodiac(String zodiac) {
        this.zodiac = zodiac;
    }

    public void setFestival(String festival) {
        this.festival = festival;
    }

    public void setHoliday(String holiday) {
        this.holiday = holiday;
    }

    public void setLunarDate(String lunarDate) {
        this.lunarDate = lunarDate;
    }

    public void setSolarDate(String solarDate) {
        this.solarDate = solarDate;
    }
    
}
