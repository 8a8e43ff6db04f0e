package info.selmevia.calendar;

/**
 * One holiday region of the region list (LunarDate.holidayRegionList): its id, which is the
 * Settings.calendarType value, the code of its holiday files (YYYY_<code>.json) and its names.
 */
public class HolidayEntry {
    public int regionId;
    public String code;
    public String defaultName;
    public String chineseSimplifiedName;
    public String chineseTraditionalName;
    public String japaneseName;

    public HolidayEntry(int regionId, String code, String defaultName, String chineseSimplifiedName,
                        String chineseTraditionalName, String japaneseName) {
        this.regionId = regionId;
        this.code = code;
        this.defaultName = defaultName;
        this.chineseSimplifiedName = chineseSimplifiedName;
        this.chineseTraditionalName = chineseTraditionalName;
        this.japaneseName = japaneseName;
    }
}
