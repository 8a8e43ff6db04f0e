package info.selmevia.calendar;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * The lunar date of one Gregorian day, with its day, month and year texts, festivals, solar terms,
 * six-day (rokuyo) name and the regional holiday of the day. Month arguments of the (y, m, d)
 * methods are 0-based, as Calendar.MONTH.
 *
 * The static part holds the lunar year table and the per-year holiday tables: the regional public
 * holidays of Settings.calendarType, read from the bundled assets YYYY_<region code>.json (an object
 * of "M/D" keys and holiday names).
 */
public class LunarDate {

    /**
     * One entry per lunar year 1900-2099. Bits 0x8000 down to 0x10: months 1 to 12 have 30 days
     * (else 29). Bits 0xF: the leap month (0 = none). Bit 0x10000: the leap month has 30 days.
     * Built from android.icu.util.ChineseCalendar (China time).
     */
    public static final long[] lunarInfo = {
            0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2,
            0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x18da3, 0x095b0, 0x14977,
            0x04970, 0x0a4b0, 0x1b0b6, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970,
            0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950,
            0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557,
            0x06ca0, 0x0b550, 0x15355, 0x04db0, 0x025b0, 0x18573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0,
            0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0,
            0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6,
            0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x1ad47, 0x0ab60, 0x09570,
            0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096e5, 0x092e0,
            0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5,
            0x0a950, 0x0b4a0, 0x0bca4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x05270, 0x0a930,
            0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4f0, 0x05260, 0x0ea65, 0x0d520,
            0x0daa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45,
            0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0,
            0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0,
            0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4,
            0x092d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0,
            0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160,
            0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252};

    static final String[] stems = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
    static final String[] branches = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};
    static final String[] animals = {"鼠", "牛", "虎", "兔", "龍", "蛇", "馬", "羊", "猴", "雞", "狗", "豬"};
    static final String[] monthNames = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "十二"};
    static final String[] tens = {"初", "十", "廿", "三"};
    static final String[] digits = {"十", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
    static final String[] rokuyoNames = {"大安", "赤口", "先勝", "友引", "先負", "仏滅"};
    /** The 24 solar terms in Japanese, in the order of SolarTermCalculator.chineseNumbers. */
    static final String[] japaneseTerms = {"小寒", "大寒", "立春", "雨水", "啓蟄", "春分", "清明", "穀雨",
            "立夏", "小満", "芒種", "夏至", "小暑", "大暑", "立秋", "処暑", "白露", "秋分", "寒露", "霜降",
            "立冬", "小雪", "大雪", "冬至"};

    /** Lunar festivals, keyed "month/day" of the lunar calendar. The last day of month 12 is 除夕. */
    public static Hashtable<String, String> chineseFests = new Hashtable<>();
    /** Taiwanese worship days, keyed "month/day" of the lunar calendar. */
    public static Hashtable<String, String> twWorship = new Hashtable<>();
    /** Western festivals of the year last passed to loadGeneralFests, keyed "month/day". */
    public static Hashtable<String, String> generalFests = new Hashtable<>();
    private static int generalFestsYear = -1;

    static {
        chineseFests.put("1/1", "春節");
        chineseFests.put("1/15", "元宵節");
        chineseFests.put("4/8", "佛誕");
        chineseFests.put("5/5", "端午節");
        chineseFests.put("7/7", "七夕");
        chineseFests.put("7/15", "中元節");
        chineseFests.put("8/15", "中秋節");
        chineseFests.put("9/9", "重陽節");
        chineseFests.put("12/8", "臘八節");

        twWorship.put("1/9", "天公生");
        twWorship.put("2/2", "頭牙");
        twWorship.put("3/23", "媽祖生");
        twWorship.put("7/15", "中元普渡");
        twWorship.put("12/16", "尾牙");
        twWorship.put("12/24", "送神");
    }

    /**
     * Regional public holidays of the loaded years, keyed "year/month/day" (1-based month). The
     * other names below are the same table, read by callers as its "loaded" marker.
     */
    public static Hashtable<String, String> holidayNames = new Hashtable<>();
    public static Hashtable<String, String> data = holidayNames, currentLunar = holidayNames,
            festivalData = holidayNames, holidayMap = holidayNames, holidayTable = holidayNames,
            yearTable = holidayNames, lunarData = holidayNames, cache = holidayNames;
    /** Years whose holiday file has been read, for the region in loadedRegion. */
    private static final HashSet<Integer> loadedYears = new HashSet<>();
    private static int loadedRegion = -1;
    /** The year of the last loadYear/prepareYear call (both names are read). */
    public static int loadedYear = -1, cachedYear = -1;
    private static Context appContext;

    /** The holiday regions, in list order and by regionId (= Settings.calendarType). */
    public static List<HolidayEntry> holidayRegionList = new ArrayList<>();
    public static Hashtable<Integer, HolidayEntry> holidayRegionMap = new Hashtable<>();

    static {
        addRegion(1, "hk", "Hong Kong", "香港", "香港", "香港");
        addRegion(2, "tw", "Taiwan", "台湾", "台灣", "台湾");
        addRegion(3, "cn", "China", "中国", "中國", "中国");
        addRegion(4, "mo", "Macau", "澳门", "澳門", "マカオ");
        addRegion(5, "sg", "Singapore", "新加坡", "新加坡", "シンガポール");
        addRegion(6, "my", "Malaysia", "马来西亚", "馬來西亞", "マレーシア");
        addRegion(7, "jp", "Japan", "日本", "日本", "日本");
        addRegion(8, "kr", "South Korea", "韩国", "韓國", "韓国");
        addRegion(9, "us", "United States", "美国", "美國", "アメリカ");
        addRegion(10, "ca", "Canada", "加拿大", "加拿大", "カナダ");
        addRegion(11, "uk1", "United Kingdom (England and Wales)", "英国 (英格兰及威尔士)", "英國 (英格蘭及威爾斯)", "イギリス (イングランド・ウェールズ)");
        addRegion(12, "uk2", "United Kingdom (Scotland)", "英国 (苏格兰)", "英國 (蘇格蘭)", "イギリス (スコットランド)");
        addRegion(13, "uk3", "United Kingdom (Northern Ireland)", "英国 (北爱尔兰)", "英國 (北愛爾蘭)", "イギリス (北アイルランド)");
        addRegion(14, "nz", "New Zealand", "新西兰", "紐西蘭", "ニュージーランド");
        addRegion(15, "th", "Thailand", "泰国", "泰國", "タイ");
        addRegion(16, "ph", "Philippines", "菲律宾", "菲律賓", "フィリピン");
        addRegion(17, "in", "India", "印度", "印度", "インド");
        addRegion(18, "ir", "Ireland", "爱尔兰", "愛爾蘭", "アイルランド");
        addRegion(19, "za", "South Africa", "南非", "南非", "南アフリカ");
        addRegion(21, "au_atc", "Australia (ACT)", "澳大利亚 (首都领地)", "澳洲 (首都領地)", "オーストラリア (首都特別地域)");
        addRegion(22, "au_nws", "Australia (New South Wales)", "澳大利亚 (新南威尔士)", "澳洲 (新南威爾斯)", "オーストラリア (ニューサウスウェールズ)");
        addRegion(23, "au_nt", "Australia (Northern Territory)", "澳大利亚 (北领地)", "澳洲 (北領地)", "オーストラリア (北部準州)");
        addRegion(24, "au_ql", "Australia (Queensland)", "澳大利亚 (昆士兰)", "澳洲 (昆士蘭)", "オーストラリア (クイーンズランド)");
        addRegion(25, "au_sa", "Australia (South Australia)", "澳大利亚 (南澳)", "澳洲 (南澳)", "オーストラリア (南オーストラリア)");
        addRegion(26, "au_tas", "Australia (Tasmania)", "澳大利亚 (塔斯马尼亚)", "澳洲 (塔斯曼尼亞)", "オーストラリア (タスマニア)");
        addRegion(27, "au_vic", "Australia (Victoria)", "澳大利亚 (维多利亚)", "澳洲 (維多利亞)", "オーストラリア (ビクトリア)");
        addRegion(28, "au_wa", "Australia (Western Australia)", "澳大利亚 (西澳)", "澳洲 (西澳)", "オーストラリア (西オーストラリア)");
        addRegion(29, "ru", "Russia", "俄罗斯", "俄羅斯", "ロシア");
        addRegion(30, "de", "Germany", "德国", "德國", "ドイツ");
        addRegion(31, "fr", "France", "法国", "法國", "フランス");
        addRegion(32, "it", "Italy", "意大利", "義大利", "イタリア");
        addRegion(33, "es", "Spain", "西班牙", "西班牙", "スペイン");
        addRegion(34, "nl", "Netherlands", "荷兰", "荷蘭", "オランダ");
        addRegion(35, "be", "Belgium", "比利时", "比利時", "ベルギー");
        addRegion(36, "at", "Austria", "奥地利", "奧地利", "オーストリア");
        addRegion(37, "dk", "Denmark", "丹麦", "丹麥", "デンマーク");
        addRegion(38, "fi", "Finland", "芬兰", "芬蘭", "フィンランド");
        addRegion(39, "no", "Norway", "挪威", "挪威", "ノルウェー");
        addRegion(40, "se", "Sweden", "瑞典", "瑞典", "スウェーデン");
        addRegion(41, "ma", "Morocco", "摩洛哥", "摩洛哥", "モロッコ");
        addRegion(42, "ja_rokuyo", "Japan (rokuyo)", "日本 (六曜)", "日本 (六曜)", "日本 (六曜)");
    }

    private static void addRegion(int id, String code, String name, String cn, String hk, String jp) {
        HolidayEntry e = new HolidayEntry(id, code, name, cn, hk, jp);
        holidayRegionList.add(e);
        holidayRegionMap.put(id, e);
    }

    // ===== this date =====
    public int lunarYear, lunarMonth, lunarDay;
    /** The lunar month and day again, under the names most callers read. */
    public int month, day;
    public boolean isLeapMonth;
    /** 1 on the first day of a lunar month, else 0. */
    public int type;
    /** lunarYear * 10000 + lunarMonth * 100 + lunarDay. */
    public int dayCode;
    /** The lunar year's stem and branch, e.g. "甲辰". */
    public String yearGanZhi;
    public String dayText, monthText, holidayText;
    private final int solarYear, solarMonth, solarDay;
    private int monthLength;

    public LunarDate(Calendar calendar) {
        solarYear = calendar.get(Calendar.YEAR);
        solarMonth = calendar.get(Calendar.MONTH);
        solarDay = calendar.get(Calendar.DAY_OF_MONTH);
        long offset = epochDay(solarYear, solarMonth + 1, solarDay) - epochDay(1900, 1, 31);
        if (offset >= 0 && offset < 73000 && fromTable(offset)) {
            // converted from lunarInfo
        } else {
            fromIcu();
        }
        month = lunarMonth;
        day = lunarDay;
        type = lunarDay == 1 ? 1 : 0;
        dayCode = lunarYear * 10000 + lunarMonth * 100 + lunarDay;
        yearGanZhi = yearGanZhi(lunarYear);
        dayText = dayName(lunarDay);
        monthText = monthName(lunarMonth, isLeapMonth);
        holidayText = getSpecialText(solarYear, solarMonth, solarDay);
    }

    private boolean fromTable(long offset) {
        int y = 1900;
        while (y < 2100 && offset >= yearDays(y)) {
            offset -= yearDays(y);
            y++;
        }
        if (y >= 2100) {
            return false;
        }
        int leap = leapMonth(y);
        for (int m = 1; m <= 12; m++) {
            int days = monthDays(y, m);
            if (offset < days) {
                set(y, m, false, (int) offset + 1, days);
                return true;
            }
            offset -= days;
            if (m == leap) {
                days = leapDays(y);
                if (offset < days) {
                    set(y, m, true, (int) offset + 1, days);
                    return true;
                }
                offset -= days;
            }
        }
        return false;
    }

    /** Years outside the table: android.icu's Chinese calendar. */
    private void fromIcu() {
        android.icu.util.ChineseCalendar cc = new android.icu.util.ChineseCalendar(
                android.icu.util.TimeZone.getTimeZone("GMT+8"));
        Calendar noon = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        noon.clear();
        noon.set(solarYear, solarMonth, solarDay, 12, 0);
        cc.setTimeInMillis(noon.getTimeInMillis());
        int m = cc.get(android.icu.util.ChineseCalendar.MONTH) + 1;
        // the lunar year starts in the Gregorian year, or the year before for months 11 and 12 in January/February
        int y = (m >= 11 && solarMonth < 2) ? solarYear - 1 : solarYear;
        set(y, m, cc.get(android.icu.util.ChineseCalendar.IS_LEAP_MONTH) == 1,
                cc.get(android.icu.util.ChineseCalendar.DAY_OF_MONTH),
                cc.getActualMaximum(android.icu.util.ChineseCalendar.DAY_OF_MONTH));
    }

    private void set(int y, int m, boolean leap, int d, int length) {
        lunarYear = y;
        lunarMonth = m;
        isLeapMonth = leap;
        lunarDay = d;
        monthLength = length;
    }

    static long epochDay(int y, int m, int d) {
        return java.time.LocalDate.of(y, m, d).toEpochDay();
    }

    // ===== the year table =====
    public static int yearDays(int year) {
        int sum = 348;
        for (int i = 0x8000; i > 0x8; i >>= 1) {
            sum += (lunarInfo[year - 1900] & i) != 0 ? 1 : 0;
        }
        return sum + leapDays(year);
    }

    public static int leapMonth(int year) {
        return (int) (lunarInfo[year - 1900] & 0xf);
    }

    public static int leapDays(int year) {
        return leapMonth(year) == 0 ? 0 : ((lunarInfo[year - 1900] & 0x10000) != 0 ? 30 : 29);
    }

    public static int monthDays(int year, int month) {
        return (lunarInfo[year - 1900] & (0x10000 >> month)) == 0 ? 29 : 30;
    }

    /** The leap month of a lunar year, 0 when it has none. */
    public int getLeapMonth(int year) {
        return year >= 1900 && year < 2100 ? leapMonth(year) : 0;
    }

    // ===== texts of this date =====
    public static String yearGanZhi(int lunarYear) {
        int i = Math.floorMod(lunarYear - 4, 60);
        return stems[i % 10] + branches[i % 12];
    }

    /** 初一 .. 初十, 十一 .. 十九, 二十, 廿一 .. 廿九, 三十. */
    public static String dayName(int d) {
        if (d == 20) {
            return "二十";
        }
        if (d == 30) {
            return "三十";
        }
        return tens[(d - 1) / 10] + digits[d % 10];
    }

    public static String monthName(int m, boolean leap) {
        if (Settings.isJapanese) {
            return (leap ? "閏" : "") + m + "月";
        }
        return (leap ? "閏" : "") + monthNames[m - 1] + "月";
    }

    /** The day name, e.g. "初五" (Japanese: the number, "5"). */
    public String getDayName(int d) {
        if (Settings.isJapanese) {
            return String.valueOf(d);
        }
        return dayName(d);
    }

    public String getDayName() {
        return getDayName(lunarDay);
    }

    public String getMonthName() {
        return monthText;
    }

    /** The month and day, e.g. "四月初五" (Japanese: "4月5日"). */
    public String getLunarDateText() {
        return monthText + getDayName() + (Settings.isJapanese ? "日" : "");
    }

    public String getLunarDateText(int y, int m, int d) {
        return getLunarDateText();
    }

    public String getDateText() {
        return getLunarDateText();
    }

    public String getLunarText() {
        return getLunarDateText();
    }

    public String getShortText() {
        return getLunarDateText();
    }

    public String lunarText() {
        return getLunarDateText();
    }

    public String format() {
        return getLunarDateText();
    }

    /** Year, month and day, e.g. "甲辰年四月初五". */
    public String getFullText() {
        return yearGanZhi + "年" + getLunarDateText();
    }

    /** The stem-branch year with its animal, e.g. "甲辰(龍)年". */
    public String getLunarName() {
        return yearGanZhi + "(" + animals[Math.floorMod(lunarYear - 4, 12)] + ")年";
    }

    /** The day name, or the month name on the first day of a month (Japanese: month and day number, "4月5"). */
    public String getLunarDayText() {
        if (Settings.isJapanese) {
            return monthText + lunarDay;
        }
        return lunarDay == 1 ? monthText : getDayName();
    }

    public String lunarShortText() {
        return getLunarDayText();
    }

    public String getLunarTitle(int type) {
        return type == 1 ? monthText : getDayName();
    }

    /** The month with its length: 大 for 30 days, 小 for 29. */
    public String getAltTitle() {
        return monthText + (monthLength == 30 ? "大" : "小");
    }

    /** The lunar month/day and the six-day name, e.g. "4/5 大安". */
    public String getAltDateText() {
        return lunarMonth + "/" + lunarDay + " " + getRokuyo();
    }

    public int getDay() {
        return lunarDay;
    }

    public int getMonth() {
        return lunarMonth;
    }

    public int getLunarDay() {
        return lunarDay;
    }

    public int getLunarMonth() {
        return lunarMonth;
    }

    public int getDayIndex() {
        return lunarDay;
    }

    public int getMonthIndex() {
        return lunarMonth;
    }

    // ===== six-day names =====
    public String getRokuyo() {
        return rokuyoNames[(lunarMonth + lunarDay) % 6];
    }

    public String getSixYuk() {
        return getRokuyo();
    }

    public String getSixYukText() {
        return getRokuyo();
    }

    public String getSixDayName() {
        return getRokuyo();
    }

    public String getExtraText() {
        return getRokuyo();
    }

    public String getExtraInfo() {
        return getRokuyo();
    }

    // ===== festivals and solar terms of a date (y, 0-based m, d) =====
    /** The lunar festival of this date, "" when none. */
    public String getLunarFestival(int y, int m, int d) {
        if (isLeapMonth) {
            return "";
        }
        if (lunarMonth == 12 && lunarDay == monthLength) {
            return "除夕";
        }
        String name = chineseFests.get(lunarMonth + "/" + lunarDay);
        return name == null ? "" : name;
    }

    /** The western festival of a date, "" when none. */
    public String getSolarFestival(int y, int m, int d) {
        String name = loadGeneralFests(y).get((m + 1) + "/" + d);
        return name == null ? "" : name;
    }

    /** Lunar and western festivals of a date, joined by a space. */
    public String getFestival(int y, int m, int d) {
        return join(getLunarFestival(y, m, d), getSolarFestival(y, m, d));
    }

    public String festivalText(int y, int m, int d) {
        return getFestival(y, m, d);
    }

    public String getFestivalText(int y, int m, int d) {
        return getFestival(y, m, d);
    }

    public String specialDay(int y, int m, int d) {
        return getFestival(y, m, d);
    }

    /** The solar term that falls on a date (China time), "" when none. */
    public String getSolarTerm(int y, int m, int d) {
        int i = termIndex(y, m, d);
        return i < 0 ? "" : SolarTermCalculator.chineseNumbers[i];
    }

    public String solarTerm(int y, int m, int d) {
        return getSolarTerm(y, m, d);
    }

    public String getSolarTermText() {
        return getSolarTerm(solarYear, solarMonth, solarDay);
    }

    /** The solar term of the given day of this date's year, as LunarDateCheckActivity asks. */
    public String getFestivalName(int m, int d) {
        return getSolarTerm(solarYear, m, d);
    }

    /** Index 0-23 into SolarTermCalculator.chineseNumbers of the term on a date, or -1. */
    static int termIndex(int y, int m, int d) {
        try {
            EventInfo[] terms = SolarTermCalculator.calculateSolarTerms(y, m + 1);
            for (int i = 0; i < terms.length; i++) {
                if (terms[i].date.getDate() == d) {
                    return m * 2 + i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /** Japanese seasonal days: the solar term, or 節分 on the eve of 立春. */
    public String getJapaneseTerm(int y, int m, int d) {
        int i = termIndex(y, m, d);
        if (i >= 0) {
            return japaneseTerms[i];
        }
        Calendar next = Calendar.getInstance();
        next.clear();
        next.set(y, m, d + 1);
        if (termIndex(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH)) == 2) {
            return "節分";
        }
        return "";
    }

    public String getJapaneseHoliday(int y, int m, int d) {
        return getJapaneseTerm(y, m, d);
    }

    public String getJapaneseFestival(int y, int m, int d) {
        return getJapaneseTerm(y, m, d);
    }

    /**
     * The text that takes the place of the lunar date: the regional holiday, else (Japanese) the
     * seasonal day, else (Chinese) a festival or the solar term; "" when none.
     */
    public String getSpecialText(int y, int m, int d) {
        String text = getLocalHoliday(y, m, d);
        if (!text.equals("")) {
            return text;
        }
        if (Settings.isJapanese) {
            return getJapaneseTerm(y, m, d);
        }
        if (Settings.isChinese) {
            text = getFestival(y, m, d);
            return text.equals("") ? getSolarTerm(y, m, d) : text;
        }
        return "";
    }

    public String getSpecialDayText(int y, int m, int d) {
        return getSpecialText(y, m, d);
    }

    public String formatWithDate(int y, int m, int d) {
        return getSpecialText(y, m, d);
    }

    public String getHolidayName(int y, int m, int d) {
        return getSpecialText(y, m, d);
    }

    /** Argument order day, 0-based month, year. */
    public String getFestivalName(int d, int m, int y) {
        return getSpecialText(y, m, d);
    }

    /** The special text of any date (see getSpecialText). */
    public static String formatLunarDate(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m, d);
        return new LunarDate(c).getSpecialText(y, m, d);
    }

    private static String join(String a, String b) {
        if (a.equals("")) {
            return b;
        }
        return b.equals("") ? a : a + " " + b;
    }

    // ===== western festivals =====
    /** Fills generalFests for a year: fixed days plus Mother's Day and Father's Day. */
    public static synchronized Hashtable<String, String> loadGeneralFests(int year) {
        if (year == generalFestsYear) {
            return generalFests;
        }
        Hashtable<String, String> fests = new Hashtable<>();
        fests.put("1/1", "元旦");
        fests.put("2/14", "情人節");
        fests.put("3/8", "婦女節");
        fests.put("4/1", "愚人節");
        fests.put("5/1", "勞動節");
        fests.put("5/" + nthSunday(year, Calendar.MAY, 2), "母親節");
        fests.put("6/" + nthSunday(year, Calendar.JUNE, 3), "父親節");
        fests.put("10/31", "萬聖節");
        fests.put("12/24", "平安夜");
        fests.put("12/25", "聖誕節");
        generalFests = fests;
        generalFestsYear = year;
        return fests;
    }

    private static int nthSunday(int year, int month, int n) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, 1);
        int first = 1 + Math.floorMod(Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK), 7);
        return first + (n - 1) * 7;
    }

    // ===== regional holidays =====
    public static void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static String getTimezoneId() {
        return TimeZone.getDefault().getID();
    }

    /** Reads the holiday files of year-1, year and year+1 for the current region. */
    public static synchronized void loadYear(int year) {
        if (loadedRegion != Settings.calendarType) {
            holidayNames.clear();
            loadedYears.clear();
            loadedRegion = Settings.calendarType;
        }
        for (int y = year - 1; y <= year + 1; y++) {
            if (loadedYears.add(y)) {
                readHolidayFile(y);
            }
        }
        loadedYear = year;
        cachedYear = year;
    }

    public static void prepareYear(int year) {
        loadYear(year);
    }

    public static void clearYearCache(int year) {
        loadGeneralFests(year);
        loadYear(year);
    }

    public static synchronized void clearCache() {
        holidayNames.clear();
        loadedYears.clear();
        loadedRegion = -1;
        generalFestsYear = -1;
    }

    /** Reloads the holiday tables for the current year, after the region changed. */
    public static void rebuild(boolean reload) {
        clearCache();
        if (reload) {
            loadYear(Calendar.getInstance().get(Calendar.YEAR));
        }
    }

    private static void readHolidayFile(int year) {
        HolidayEntry region = holidayRegionMap.get(Settings.calendarType);
        Context context = appContext != null ? appContext : Settings.appContext;
        if (region == null || context == null) {
            return;
        }
        String name = year + "_" + region.code + ".json";
        CalendarDataFiles.initFileMap();
        if (!CalendarDataFiles.availableFiles.containsKey(name)) {
            return;
        }
        try (InputStream in = context.getAssets().open(name)) {
            JSONObject days = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            for (Iterator<String> it = days.keys(); it.hasNext(); ) {
                String monthDay = it.next();
                holidayNames.put(year + "/" + monthDay, days.getString(monthDay));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The regional holiday of a date (0-based month), "" when none or not loaded. */
    public static String getLocalHoliday(int y, int m, int d) {
        String name = holidayNames.get(y + "/" + (m + 1) + "/" + d);
        return name == null ? "" : name;
    }

    public static String getSolarHoliday(int y, int m, int d) {
        return getLocalHoliday(y, m, d);
    }

    public static String getDayLabel(int y, int m, int d) {
        return getLocalHoliday(y, m, d);
    }

    public static String getAltCalendarText(int y, int m, int d) {
        return getLocalHoliday(y, m, d);
    }

    public static String lunarTextAt(int y, int m, int d) {
        return getLocalHoliday(y, m, d);
    }

    /** Argument order day, 0-based month, year. */
    public static String getLunarInfo(int d, int m, int y) {
        return getLocalHoliday(y, m, d);
    }

    /** The regional holidays of one year, keyed "month/day"; null when the region has none. */
    public static Hashtable<String, String> loadPublicHolidays(int year) {
        loadYear(year);
        Hashtable<String, String> result = new Hashtable<>();
        String prefix = year + "/";
        for (String key : holidayNames.keySet()) {
            if (key.startsWith(prefix)) {
                result.put(key.substring(prefix.length()), holidayNames.get(key));
            }
        }
        return result.isEmpty() ? null : result;
    }
}
