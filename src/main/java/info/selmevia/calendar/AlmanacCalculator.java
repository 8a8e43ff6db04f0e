/*
 * Builds a one-day almanac entry from a Calendar date. getMonthIndex places the date in a solar
 * month numbered from 立春, and getDayOfficer turns that month and a branch from the stem-branch
 * text into a day officer. The apply methods then fill two instance tables with items to do and to
 * avoid, and getAlmanacInfo reads those tables back into a DayAlmanac. Solar-term results are
 * cached per year in static tables shared by every instance. The item tables, buffers and the
 * three text fields belong to one instance and are overwritten by each getAlmanacInfo call.
 */
package info.selmevia.calendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

public class AlmanacCalculator {
    /**
     * Keyed by year. Each value holds the twelve EventInfo pairs from SolarTermCalculator, whose
     * type fields getMonthIndex rewrites to solar month numbers. Entries are added on first use
     * and never removed, and the EventInfo objects themselves are stored, so later callers see the
     * same rewritten type and selected values.
     */
    public static Hashtable<Integer, ArrayList<EventInfo[]>> solarTermsByYear = new Hashtable<>();
    /**
     * Keyed by the year as text. Each list holds the formatted date of the day before each equinox
     * or solstice. Dates are compared as strings, so both sides must come from
     * CalendarUtils.formatDate.
     */
    public static Hashtable<String, ArrayList<String>> equinoxSolsticeDatesByYear = new Hashtable<>();
    /**
     * Same layout as equinoxSolsticeDatesByYear, but each list holds the formatted day before 立春,
     * 立夏, 立秋 or 立冬, filled by isSeasonStartEve for the date's calendar year only.
     */
    public static Hashtable<String, ArrayList<String>> seasonStartDatesByYear = new Hashtable<>();

    /**
     * Indexed as [branch index][month number − 1]. Each row is the row above shifted right one
     * place, so an entry is the sequence 建除滿平定執破危成收開閉 at position (row − column − 2) mod 12. For
     * month 1 and 寅 (row 2) that gives (2 − 0 − 2) = 0, which is 建.
     */
    public static String[][] dayOfficerTable = {
            {"開", "收", "成", "危", "破", "執", "定", "平", "滿", "除", "建", "閉"},
            {"閉", "開", "收", "成", "危", "破", "執", "定", "平", "滿", "除", "建"},
            {"建", "閉", "開", "收", "成", "危", "破", "執", "定", "平", "滿", "除"},
            {"除", "建", "閉", "開", "收", "成", "危", "破", "執", "定", "平", "滿"},
            {"滿", "除", "建", "閉", "開", "收", "成", "危", "破", "執", "定", "平"},
            {"平", "滿", "除", "建", "閉", "開", "收", "成", "危", "破", "執", "定"},
            {"定", "平", "滿", "除", "建", "閉", "開", "收", "成", "危", "破", "執"},
            {"執", "定", "平", "滿", "除", "建", "閉", "開", "收", "成", "危", "破"},
            {"破", "執", "定", "平", "滿", "除", "建", "閉", "開", "收", "成", "危"},
            {"危", "破", "執", "定", "平", "滿", "除", "建", "閉", "開", "收", "成"},
            {"成", "危", "破", "執", "定", "平", "滿", "除", "建", "閉", "開", "收"},
            {"收", "成", "危", "破", "執", "定", "平", "滿", "除", "建", "閉", "開"}
    };

    /**
     * Positions in this array are shared across the class: findBranchIndex, branchIndex and
     * getDayOfficer return them, and they index zodiacAnimals, oppositeZodiacAnimals and the rows
     * of dayOfficerTable.
     */
    public static String[] earthlyBranches = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};
    public static String[] zodiacAnimals = {"鼠", "牛", "虎", "兔", "龍", "蛇", "馬", "羊", "猴", "雞", "狗", "豬"};

    /**
     * Each entry is the animal six places on from the same index of zodiacAnimals. For example,
     * index 0 (鼠) gives 馬, which is zodiacAnimals[6].
     */
    public static String[] oppositeZodiacAnimals = {
            "馬", "羊", "猴", "雞", "狗", "豬", "鼠", "牛", "虎", "兔", "龍", "蛇"
    };


    /**
     * Both tables are used as sets, and the value is always true. getAlmanacInfo clears them
     * before marking each date.
     */
    public Hashtable<String, Boolean> auspiciousItems = new Hashtable<>();

    /**
     * markInauspicious also removes the item from auspiciousItems, so one item is never left in
     * this table and that one by the same call.
     */
    public Hashtable<String, Boolean> inauspiciousItems = new Hashtable<>();
    /**
     * Reused by the two list getters, which reset the length before appending.
     */
    public StringBuffer auspiciousBuffer = new StringBuffer();

    public StringBuffer inauspiciousBuffer = new StringBuffer();

    /**
     * Returns the sixth character as a one-character string. Text shorter than six characters, or
     * null, prints the exception and gives "".
     */
    public static String getDayBranch(String value) {
        try {
            return value.substring(5, 6);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Linear search that returns 0 to 11, or -1 when the text is not a single listed branch. Null
     * input throws, since equals is called on it.
     */
    public static int findBranchIndex(String value) {
        for (int i = 0; i != earthlyBranches.length; i++) {
            if (value.equals(earthlyBranches[i]))
                return i;
        }
        return -1;
    }

    /**
     * Returns the solar month number of the date (1 for the month starting at 立春), or -1.
     */
    public static int getMonthIndex(Calendar date, int year) {
        // The copy is moved to 23:59:59 so a solar term starting at any time on that day counts as
        // already begun, and the caller's Calendar stays untouched.
        Calendar checkingDate = Calendar.getInstance();
        checkingDate.setTime(date.getTime());
        checkingDate.set(Calendar.HOUR_OF_DAY, 23);
        checkingDate.set(Calendar.MINUTE, 59);
        checkingDate.set(Calendar.SECOND, 59);
        // Bounds the recursion below. When the date lies before the first term of year, the method
        // retries with year − 1, and a second miss makes the gap 2 and returns -1. A date more
        // than a year after year also gives -1.
        if (Math.abs(checkingDate.get(Calendar.YEAR)) - year > 1)
            return -1;
        if (solarTermsByYear == null)
            solarTermsByYear = new Hashtable<>();
        ArrayList<EventInfo[]> solarTerms = null;
        try {
            // Built once per year. The pair whose first event is 立春 becomes month 1, earlier pairs
            // are numbered back from 12, and later pairs are numbered forward from 2. For example,
            // with 立春 at index 1, index 0 becomes 12 and indexes 2 to 11 become 2 to 11. If no
            // first event is 立春, the types stay as the calculator left them.
            if (!solarTermsByYear.containsKey(year)) {
                solarTerms = new ArrayList<>();
                for (int i = 1; i != 13; i++) {
                    solarTerms.add(SolarTermCalculator.calculateSolarTerms(year, i));
                }
                int monthIndex = 12;
                for (int i = 0; i != solarTerms.size(); i++) {
                    EventInfo[] pearStr = solarTerms.get(i);
                    EventInfo month = pearStr[0];
                    EventInfo currentSolarTerm = pearStr[1];
                    if (month.title.equals("立春")) {
                        month.type = 1;
                        currentSolarTerm.type = 1;

                        month.selected = false;
                        currentSolarTerm.selected = false;
                        // months before 立春 belong to the previous solar year, counted back from 12
                        for (int j = i - 1; j != -1; j--) {
                            EventInfo[] pearStr2 = solarTerms.get(j);
                            EventInfo pearStr2_t = pearStr2[0];
                            pearStr2_t.type = monthIndex;
                            EventInfo pearStr2_2 = pearStr2[1];
                            pearStr2_2.type = monthIndex;

                            // selected ends up true only for pairs before 立春; the 立春 pair and
                            // those after it get false.
                            pearStr2_t.selected = true;
                            pearStr2_2.selected = true;
                            monthIndex--;
                        }
                        monthIndex = 2;
                        for (int j = i + 1; j != solarTerms.size(); j++) {
                            EventInfo[] pearStr2 = solarTerms.get(j);
                            EventInfo pearStr2_t = pearStr2[0];
                            pearStr2_t.type = monthIndex;
                            EventInfo pearStr2_2 = pearStr2[1];
                            pearStr2_2.type = monthIndex;

                            pearStr2_t.selected = false;
                            pearStr2_2.selected = false;
                            monthIndex++;
                        }
                        break;
                    }
                }
                solarTermsByYear.put(year, solarTerms);
            } else
                solarTerms = solarTermsByYear.get(year);
        } catch (Exception e) {
            // A failure here leaves the partly built list uncached, so the lookup runs on the
            // pairs added so far and the next call rebuilds the list.
            e.printStackTrace();
        }
        Calendar dMonth = Calendar.getInstance();
        Calendar dCurrSolarTern = Calendar.getInstance();
        Calendar dNextSolarTern = Calendar.getInstance();
        // A date before the first start is retried in the previous year. A date strictly between
        // two consecutive starts gets the earlier pair's type. The last pair returns its type for
        // any date not matched earlier.
        for (int i = 0; i != solarTerms.size(); i++) {
            EventInfo[] pearStr = solarTerms.get(i);
            EventInfo month = pearStr[0];
            EventInfo currentSolarTerm = pearStr[1];
            dMonth.setTime(month.date);
            dCurrSolarTern.setTime(currentSolarTerm.date);
            if (checkingDate.before(dMonth) && i == 0) {
                int targetYear = year - 1;
                return getMonthIndex(checkingDate, targetYear);
            } else if (i == solarTerms.size() - 1) {
                return month.type;
            } else {
                dNextSolarTern.setTime(solarTerms.get(i + 1)[0].date);
                if (dMonth.before(checkingDate) && dNextSolarTern.after(checkingDate))
                    return month.type;
            }
        }
        // Reached only when the list is empty.
        return -1;
    }

    /**
     * Calculate zodiac.
     */
    public static NamedCounter getZodiac(Calendar date) {
        // Only the -1 result of getMonthIndex is used here, to return null. The second character
        // of getGanZhiText(0) is looked up as a branch, so 子 gives count 0 and label 鼠.
        LunarCalendar lunarCalendar = new LunarCalendar(date);
        int currMonthIndex = getMonthIndex(date, date.get(Calendar.YEAR));
        if (currMonthIndex != -1) {
            String year = lunarCalendar.getGanZhiText(0);
            String zodiacStr = String.valueOf(year.charAt(1));
            NamedCounter zodiac = new NamedCounter();
            zodiac.count = findBranchIndex(zodiacStr);
            zodiac.label = zodiacAnimals[zodiac.count];
            return zodiac;
        } else
            return null;
    }

    /**
     * Same steps as getZodiac, returning only the animal, or "" on -1.
     */
    public static String getZodiacName(Calendar date) {
        LunarCalendar lunarCalendar = new LunarCalendar(date);
        int currMonthIndex = getMonthIndex(date, date.get(Calendar.YEAR));
        if (currMonthIndex != -1) {
            String year = lunarCalendar.getGanZhiText(0);
            String zodiacStr = String.valueOf(year.charAt(1));
            return zodiacAnimals[findBranchIndex(zodiacStr)];
        } else
            return "";
    }

    /**
     * Returns true when the date formats the same as the day before 立春, 立夏, 立秋 or 立冬 of its
     * calendar year. Each pair is checked on its first event, then its second, adding at most one
     * date per pair. Any exception is printed and gives false.
     */
    public boolean isSeasonStartEve(Calendar date) {
        try {
            int year = date.get(Calendar.YEAR);
            String strYear = String.valueOf(year);
            if (!seasonStartDatesByYear.containsKey(strYear)) {
                ArrayList<EventInfo[]> solarTerms = new ArrayList<>();
                for (int i = 1; i != 13; i++) {
                    solarTerms.add(SolarTermCalculator.calculateSolarTerms(year, i));
                }
                ArrayList<String> seasonEvenDateList = new ArrayList<>();
                for (int i = 0; i != solarTerms.size(); i++) {
                    EventInfo[] pearStr = solarTerms.get(i);
                    EventInfo month = pearStr[0];
                    EventInfo currentSolarTerm = pearStr[1];
                    if (month.title.equals("立春") || month.title.equals("立夏") || month.title.equals("立秋") || month.title.equals("立冬")) {
                        Calendar date2 = Calendar.getInstance();
                        date2.setTime(month.date);
                        // Stepping back on a Calendar rolls over month and year borders, so a term
                        // on March 1 yields the last day of February.
                        date2.add(Calendar.DAY_OF_MONTH, -1);
                        seasonEvenDateList.add(CalendarUtils.formatDate(date2));
                    } else if (currentSolarTerm.title.equals("立春") || currentSolarTerm.title.equals("立夏") || currentSolarTerm.title.equals("立秋") || currentSolarTerm.title.equals("立冬")) {
                        Calendar date2 = Calendar.getInstance();
                        date2.setTime(currentSolarTerm.date);
                        date2.add(Calendar.DAY_OF_MONTH, -1);
                        seasonEvenDateList.add(CalendarUtils.formatDate(date2));
                    }
                }
                seasonStartDatesByYear.put(strYear, seasonEvenDateList);
            }
            ArrayList<String> seasonEvenDateList = seasonStartDatesByYear.get(strYear);
            String checkingDate = CalendarUtils.formatDate(date);
            for (int i = 0; i != seasonEvenDateList.size(); i++) {
                if (checkingDate.equals(seasonEvenDateList.get(i)))
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same build and lookup as isSeasonStartEve, but for 春分, 秋分, 夏至 and 冬至; getAlmanacInfo stores
     * the result in fourSplit.
     */
    public boolean isEquinoxSolsticeEve(Calendar date) {
        try {
            int year = date.get(Calendar.YEAR);
            String strYear = String.valueOf(year);
            if (!equinoxSolsticeDatesByYear.containsKey(strYear)) {
                ArrayList<EventInfo[]> solarTerms = new ArrayList<>();
                for (int i = 1; i != 13; i++) {
                    solarTerms.add(SolarTermCalculator.calculateSolarTerms(year, i));
                }
                ArrayList<String> equinoxSolsticeDateList = new ArrayList<>();
                for (int i = 0; i != solarTerms.size(); i++) {
                    EventInfo[] pearStr = solarTerms.get(i);
                    EventInfo month = pearStr[0];
                    EventInfo currentSolarTerm = pearStr[1];
                    if (month.title.equals("春分") || month.title.equals("秋分") || month.title.equals("夏至") || month.title.equals("冬至")) {
                        Calendar date2 = Calendar.getInstance();
                        date2.setTime(month.date);
                        date2.add(Calendar.DAY_OF_MONTH, -1);
                        equinoxSolsticeDateList.add(CalendarUtils.formatDate(date2));
                    } else if (currentSolarTerm.title.equals("春分") || currentSolarTerm.title.equals("秋分") || currentSolarTerm.title.equals("夏至") || currentSolarTerm.title.equals("冬至")) {
                        Calendar date2 = Calendar.getInstance();
                        date2.setTime(currentSolarTerm.date);
                        date2.add(Calendar.DAY_OF_MONTH, -1);
                        equinoxSolsticeDateList.add(CalendarUtils.formatDate(date2));
                    }
                }
                equinoxSolsticeDatesByYear.put(strYear, equinoxSolsticeDateList);
            }
            ArrayList<String> equinoxSolsticeDateList = equinoxSolsticeDatesByYear.get(strYear);
            String checkingDate = CalendarUtils.formatDate(date);
            for (int i = 0; i != equinoxSolsticeDateList.size(); i++) {
                if (checkingDate.equals(equinoxSolsticeDateList.get(i)))
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Pairs the first character with characters 4 and 5. One combination per listed first
     * character returns true, for example 甲 with 癸亥. Text under six characters makes substring
     * throw, and getAlmanacInfo then returns null.
     */
    public boolean isSpecialDayPillar(String ganharTitle) {
        String gan = String.valueOf(ganharTitle.charAt(0));
        String zhi = ganharTitle.substring(4, 6);
        if (gan.equals("甲") && zhi.equals("癸亥"))
            return true;
        else if (gan.equals("乙") && zhi.equals("己巳"))
            return true;
        else if (gan.equals("丙") && zhi.equals("乙亥"))
            return true;
        else if (gan.equals("丁") && zhi.equals("辛巳"))
            return true;
        else if (gan.equals("戊") && zhi.equals("丁亥"))
            return true;
        else if (gan.equals("己") && zhi.equals("癸巳"))
            return true;
        else if (gan.equals("庚") && zhi.equals("己亥"))
            return true;
        else if (gan.equals("辛") && zhi.equals("乙巳"))
            return true;
        else if (gan.equals("壬") && zhi.equals("辛亥"))
            return true;
        else if (gan.equals("癸") && zhi.equals("丁巳"))
            return true;
        return false;
    }

    /**
     * Does not look at inauspiciousItems, so only a later markInauspicious for the same item moves
     * it out. A null item throws, because Hashtable rejects null keys.
     */
    public void markAuspicious(String item) {
        if (!auspiciousItems.containsKey(item))
            auspiciousItems.put(item, true);
    }

    /**
     * Null is ignored. Take officer 滿 with 亥 at character 5: the officer marks 嫁娶 auspicious, and
     * applyStemBranchRules later moves it here.
     */
    public void markInauspicious(String item) {
        if (item != null) {
            if (auspiciousItems.containsKey(item))
                auspiciousItems.remove(item);
            if (!inauspiciousItems.containsKey(item))
                inauspiciousItems.put(item, true);
        }
    }

    /**
     * Same search as findBranchIndex. In getAlmanacInfo, a result of -1 makes the zodiac array
     * reads throw, so the whole result becomes null.
     */
    public final int branchIndex(String branch) {
        for (int i = 0; i != earthlyBranches.length; i++) {
            if (branch.equals(earthlyBranches[i]))
                return i;
        }
        return -1;
    }

    /**
     * Every element must be non-null; a null str gives -1.
     */
    public int indexOf(String[] arr, String str) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals(str))
                return i;
        }
        return -1;
    }

    /**
     * Joins keys with single spaces and trims the last one, and an empty table gives "". Order
     * follows Hashtable enumeration, not the order of marking.
     */
    public String getAuspiciousItems() {
        auspiciousBuffer.setLength(0);
        Enumeration<String> e = auspiciousItems.keys();
        while (e.hasMoreElements()) {
            String item = e.nextElement();
            auspiciousBuffer.append(item).append(" ");
        }
        return auspiciousBuffer.toString().trim();
    }

    /**
     * When 大事不宜 is present it replaces the whole list, and the buffer is not touched.
     */
    public String getInauspiciousItems() {
        try {
            if (inauspiciousItems.containsKey("大事不宜"))
                return "大事不宜";
            inauspiciousBuffer.setLength(0);
            Enumeration<String> e = inauspiciousItems.keys();
            while (e.hasMoreElements()) {
                String item = e.nextElement();
                inauspiciousBuffer.append(item).append(" ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inauspiciousBuffer.toString().trim();
    }

    /**
     * Day officer.
     */
    public String getDayOfficer(int monthIndex, String zhi) {
        // A month outside 1 to 12 gives null. For example, month 3 with 寅 reads
        // dayOfficerTable[2][2], which is 開.
        if (monthIndex < 1 || monthIndex > 12)
            return null;
        int ind = indexOf(earthlyBranches, zhi);
        return dayOfficerTable[ind][monthIndex - 1];
    }

    /**
     * Side outputs of the latest getAlmanacInfo call: lunarDate holds the findWeekdayChar result,
     * dayGanZhi the stem-branch text and naYin the getDayNotes text. When a call returns null
     * early they keep older values.
     */
    public String lunarDate = "";
    public String dayGanZhi = "";
    public String naYin = "";

    /**
     * Returns null when getMonthIndex gives -1 or any step throws. Characters of getGanZhiText(0)
     * are used by position: 1 through getOppositeBranch, 4 as the stem for directionIndex, and 5
     * as the branch for the officer and the conflict fields.
     */
    public DayAlmanac getAlmanacInfo(Calendar date) {
        try {
            DayAlmanac ldi = null;
            LunarCalendar lunarCalendar = new LunarCalendar(date);
            int currMonthIndex = getMonthIndex(date, date.get(Calendar.YEAR));
            if (currMonthIndex != -1) {
                String ganzhi = lunarCalendar.getGanZhiText(0);
                String gan = String.valueOf(ganzhi.charAt(1));
                String zhi = String.valueOf(ganzhi.charAt(5));
                String day = getDayOfficer(currMonthIndex, zhi);
                String[] unluckyMark = ZodiacTables.markUnluckyIndex(ganzhi);
                naYin = AlmanacNotes.getDayNotes(ganzhi);
                String tianGan = String.valueOf(ganzhi.charAt(4));
                dayGanZhi = ganzhi;
                boolean seasonEve = isEquinoxSolsticeEve(date);
                boolean seasonStart = isSeasonStartEve(date);
                boolean sDay = isSpecialDayPillar(ganzhi);
                String dayBranch = getDayBranch(ganzhi);
                // For example, 子 at character 1 and 午 at character 5 make this true.
                boolean oppositeAnimalMatched = getOppositeBranch(gan).equals(zhi);
                String chineWeekDay = LunarConstants.findWeekdayChar(date, dayBranch);
                lunarDate = chineWeekDay;
                // Clearing first keeps the previous date's items out. The steps run officer, then
                // filters, then stem-branch rules, so the last can drop items the officer added.
                auspiciousItems.clear();
                inauspiciousItems.clear();
                applyDayOfficer(day);
                applyFilters(chineWeekDay);
                // Both characters are passed, so a stem rule and a branch rule can apply on one
                // date.
                ArrayList<String> ganzhiElement = new ArrayList<>();
                ganzhiElement.add("" + ganzhi.charAt(4));
                ganzhiElement.add("" + ganzhi.charAt(5));
                applyStemBranchRules(ganzhiElement);
                int monthZodiacIndex = branchIndex(zhi);
                //***********build result*********
                ldi = new DayAlmanac();
                // canDo receives the auspicious list text and cannotDo the inauspicious
                // list text.
                ldi.canDo = getAuspiciousItems();
                ldi.cannotDo = getInauspiciousItems();
                ldi.fourSplit = seasonEve;
                // Receives the day officer text, not the stem-branch text.
                ldi.dayGanzhi = day;
                ldi.yearBreak = oppositeAnimalMatched;
                ldi.fourEnd = seasonStart;
                ldi.upsor = sDay;
                ldi.luckyMarks = unluckyMark;
                ldi.directionIndex = ChineseCalendarTables.indexOfStem(tianGan);
                // For example, 子 gives index 0, conflictDay 鼠 and conflictAnimal 馬.
                ldi.conflictIndex = monthZodiacIndex;
                ldi.conflictDay = zodiacAnimals[monthZodiacIndex];
                ldi.conflictAnimal = oppositeZodiacAnimals[monthZodiacIndex];
            }

            return ldi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns earthlyBranches[(i + 6) % 12] for a listed branch i. Any other input gives "", which
     * never matches the one-character text it is compared with.
     */
    public final String getOppositeBranch(String branch) {
        if (branch.equals("子")) {
            return "午";
        } else if (branch.equals("丑")) {
            return "未";
        } else if (branch.equals("寅")) {
            return "申";
        } else if (branch.equals("卯")) {
            return "酉";
        } else if (branch.equals("辰")) {
            return "戌";
        } else if (branch.equals("巳")) {
            return "亥";
        } else if (branch.equals("午")) {
            return "子";
        } else if (branch.equals("未")) {
            return "丑";
        } else if (branch.equals("申")) {
            return "寅";
        } else if (branch.equals("酉")) {
            return "卯";
        } else if (branch.equals("戌")) {
            return "辰";
        } else if (branch.equals("亥")) {
            return "巳";
        } else
            return "";
    }

    /**
     * Each officer's auspicious marks come before its inauspicious marks, so the avoided marks
     * win. Unknown text changes nothing, and null (when getDayOfficer returned null) throws.
     */
    public void applyDayOfficer(String dayOfficer) {
        if (dayOfficer.equals("建")) {
            markAuspicious("納財");
            markAuspicious("祭祀");
            markAuspicious("掃舍");
            markAuspicious("交易");
            markAuspicious("遠行");

            markInauspicious("乘船");
            markInauspicious("開倉");
            markInauspicious("動土");
            markInauspicious("安葬");
        } else if (dayOfficer.equals("除")) {
            markAuspicious("沐浴");
            markAuspicious("掃舍");
            markAuspicious("求醫");
            markAuspicious("赴任");

            markInauspicious("嫁娶");
            markInauspicious("遠行");
        } else if (dayOfficer.equals("滿")) {
            markAuspicious("祭祀");
            markAuspicious("祈福");
            markAuspicious("修造");
            markAuspicious("嫁娶");
            markAuspicious("旅行");
            markAuspicious("開市");
            markInauspicious("求醫");
            markInauspicious("赴任");
            markInauspicious("造葬");
        } else if (dayOfficer.equals("平")) {
            markAuspicious("修造");
            markAuspicious("涂泥");

            markInauspicious("遠行");
            markInauspicious("赴任");
            markInauspicious("搬遷");
        } else if (dayOfficer.equals("定")) {
            markAuspicious("祭祀");
            markAuspicious("祈福");
            markAuspicious("嫁娶");
            markAuspicious("協議");
            markAuspicious("修造");
            markAuspicious("旅行");
            markAuspicious("動土");
            markAuspicious("入學");

            markInauspicious("訴訟");
            markInauspicious("出師");
        } else if (dayOfficer.equals("執")) {
            markAuspicious("捕捉");
            markAuspicious("修造");
            markAuspicious("嫁娶");

            markInauspicious("開市");
            markInauspicious("開倉");
            markInauspicious("遠行");
        } else if (dayOfficer.equals("破")) {
            markAuspicious("破屋");
            markAuspicious("拆卸");
            markAuspicious("求醫");

            markInauspicious("大事不宜");
        } else if (dayOfficer.equals("危")) {
            markAuspicious("安床");
            markAuspicious("祭祀");
            markAuspicious("祈福");

            markInauspicious("遠行");
            markInauspicious("大事不宜");
        } else if (dayOfficer.equals("成")) {
            markAuspicious("嫁娶");
            markAuspicious("開市");
            markAuspicious("入學");
            markAuspicious("赴任");
            markAuspicious("修造");
            markAuspicious("動土");
            markAuspicious("旅行");

            markInauspicious("訴訟");
        } else if (dayOfficer.equals("收")) {
            markAuspicious("開倉");
            markAuspicious("交易");
            markAuspicious("入學");
            markAuspicious("嫁娶");
            markAuspicious("修造");
            markAuspicious("動土");
            markAuspicious("納財");

            markInauspicious("遠行");
            markInauspicious("安葬");
        } else if (dayOfficer.equals("開")) {
            markAuspicious("祭祀");
            markAuspicious("祈福");
            markAuspicious("入學");
            markAuspicious("求仕");
            markAuspicious("嫁娶");
            markAuspicious("遠行");

            markInauspicious("安葬");
        } else if (dayOfficer.equals("閉")) {
            markAuspicious("安床");
            markAuspicious("造葬");
            markAuspicious("修屋");

            markInauspicious("築堤");
            markInauspicious("求醫");
        }
    }

    /**
     * 甲 removes 開倉, and 戊 or 己 remove 交易, from the auspicious items. Some other characters add
     * avoided items, and the rest have no rule. Because this runs after the officer, officer 收
     * marks 交易 and a 戊 removes it while adding 置產.
     */
    public final void applyStemBranchRules(ArrayList<String> params) {
        for (int i = 0; i != params.size(); i++) {
            String p = params.get(i);
            if (p.equals("甲")) {
                unmarkAuspicious("開倉");
            } else if (p.equals("乙")) {
            } else if (p.equals("丙")) {
                markInauspicious("作灶");
            } else if (p.equals("丁")) {

            } else if (p.equals("戊")) {
                markInauspicious("置產");
                unmarkAuspicious("交易");
            } else if (p.equals("己")) {
                markInauspicious("協議");
                unmarkAuspicious("交易");
            } else if (p.equals("庚")) {
            } else if (p.equals("辛")) {
            } else if (p.equals("壬")) {
                markInauspicious("開渠");
            } else if (p.equals("癸")) {
                markInauspicious("訴訟");
            } else if (p.equals("子")) {
                markInauspicious("問卜");
            } else if (p.equals("丑")) {
            } else if (p.equals("寅")) {
                markInauspicious("祭祀");
            } else if (p.equals("卯")) {
            } else if (p.equals("辰")) {
            } else if (p.equals("巳")) {
                markInauspicious("遠行");
            } else if (p.equals("午")) {
                markInauspicious("蓋頂");
            } else if (p.equals("未")) {
            } else if (p.equals("申")) {
                markInauspicious("安床");
            } else if (p.equals("酉")) {
                markInauspicious("宴客");
            } else if (p.equals("戌")) {

            } else if (p.equals("亥")) {
                markInauspicious("嫁娶");
            }
        }
    }

    /**
     * Hands both tables of this instance to LunarConstants.applyTaboos together with the weekday
     * character.
     */
    public final void applyFilters(String chineWeekDay) {
        LunarConstants.applyTaboos(chineWeekDay, auspiciousItems, inauspiciousItems);
    }

    /**
     * Unlike markInauspicious, it drops the item without adding it to inauspiciousItems.
     */
    public final void unmarkAuspicious(String item) {
        if (item != null) {
            if (auspiciousItems.containsKey(item))
                auspiciousItems.remove(item);
        }
    }
}
