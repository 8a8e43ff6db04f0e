/*
 * Computes a daily almanac record for a Calendar date from solar-term data and the label returned
 * by LunarDateConverter.getSexagenaryLabel(0). buildDayInfo drives the flow: getLunarMonthNumber
 * turns the date into a month order counted from the pair that starts with 立春, getMonthName
 * crosses that order with a branch character to pick one of twelve officer values,
 * addYiJiByOfficer and applyYiJiFilter fill the instance's yi and ji tables, and the joined tables
 * plus several boolean checks go into an AlmanacEntry. Per-year solar-term lists and eve-date
 * lists sit in static Hashtables shared by all instances, while the yi/ji tables, their buffers
 * and the last-day fields belong to one instance. getZodiacAnimal also uses getLunarMonthNumber,
 * but only as a gate.
 */
package com.google.code.yadview;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

public  class LunarCalendar {

    /**
     * Used as a set: keys are activity names and values are always TRUE. Within this class only
     * addYi writes to it and nothing clears it, so repeated buildDayInfo calls on one instance
     * keep the names from earlier calls.
     */
    public Hashtable<String, Boolean> yiItems = new Hashtable<String, Boolean>();
    public Hashtable<String, Boolean> jiItems = new Hashtable<String, Boolean>();

    /**
     * Returns the single character at index 5, so "ABCDEFG" gives "F". A null or shorter string
     * throws inside the try, which prints the trace and yields an empty string.
     */
    public static String getPillarChar(String ganzhi) {
        try {
            // 取第6个字符
            return ganzhi.substring(5, 6);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Filled by getLunarMonthNumber. Each year maps to twelve SolarTerm pairs, one per month
     * argument 1..12, and their termOrder and isPrevious fields are set in place before the list
     * is stored, so later lookups reuse the labelled objects.
     */
    public static Hashtable<Integer, ArrayList<SolarTerm[]>> solarTermsByYear = new Hashtable<Integer, ArrayList<SolarTerm[]>>();
    // 每年二分二至前一天的日期
    public static Hashtable<String, ArrayList<String>> jieQiListCache = new Hashtable<String, ArrayList<String>>();
    // 每年四立前一天的日期
    public static Hashtable<String, ArrayList<String>> seasonalDayCache = new Hashtable<String, ArrayList<String>>();

    /**
     * Returns the termOrder of the pair whose first term date is before the date and whose
     * successor's first term date is after it. The last pair needs no successor check, and the
     * result is -1 when nothing matches.
     */
    public static int getLunarMonthNumber(Calendar currentDate, int year)
    {
        Calendar searchDate = Calendar.getInstance();
        searchDate.setTime(currentDate.getTime());
        // Moving the search point to 23:59:59 makes a term at any earlier time on that same day
        // count as already passed in the strict before/after tests below.
        searchDate.set(Calendar.HOUR_OF_DAY, 23);
        searchDate.set(Calendar.MINUTE, 59);
        searchDate.set(Calendar.SECOND, 59);
        // Rejects a date whose year is more than one above year. The recursive call below passes
        // year-1, so the gap there is exactly one and the check passes.
        if(Math.abs(searchDate.get(Calendar.YEAR))-year>1)
            return -1;
        // The field is public and not final, so it is re-created here if something set it to null.
        if (LunarCalendar.solarTermsByYear == null)
            LunarCalendar.solarTermsByYear = new Hashtable<Integer, ArrayList<SolarTerm[]>>();
        //如果key值不存在，则获取year各月的节气
        ArrayList<SolarTerm[]> solarTerms = null;

        try {
            // The first request for a year builds and labels the list. Later requests take the
            // cached list, labels included.
            if (!LunarCalendar.solarTermsByYear.containsKey(year)) {
                solarTerms = new ArrayList<SolarTerm[]> ();
                for (int n=1; n!=13; ++n)
                    solarTerms.add(SolarTerms.solarTermsOfYear (year, n));

                // 以立春所在项为1，之前的项依次为12、11...并标记为上一年，之后的项依次为2、3...
                for (int n = 0; n!=solarTerms.size(); ++n)
                {
                    SolarTerm[] sterms = solarTerms.get(n);
                    SolarTerm s0 = sterms[0];
                    SolarTerm s1 = sterms[1];

                    // Only the pair whose first term is 立春 anchors the numbering, and the loop
                    // breaks after labelling from it. If no pair starts with 立春, the orders stay
                    // as SolarTerms produced them.
                    if (!s0.termName.equals("立春"))
                        continue;

                    s0.isPrevious = s1.isPrevious = false;
                    s0.termOrder = s1.termOrder = 1; //只有此时的 termOrder = 1
                    int prevOrder = 12;
                    int s = 1;

                    // Entries before the anchor count down from 12 and are marked isPrevious. For
                    // example, if the anchor sits at index 1, index 0 gets 12, and indexes 2..11
                    // then get 2..11 in the loop below.
                    for (int p = n-1; p!=-1; --p) {
                        //previous
                        s0 = solarTerms.get(p)[0];
                        s0.termOrder = prevOrder;
                        SolarTerm s00 = solarTerms.get(p)[1];
                        s00.termOrder = prevOrder;
                        s0.isPrevious = s00.isPrevious = true;
                        --prevOrder;
                    }
                    for (int p = n+1; p!=solarTerms.size(); ++p) {
                        //next
                        s0 = solarTerms.get(p)[0];
                        s0.termOrder = s+1;
                        SolarTerm s00 = solarTerms.get(p)[1];
                        s00.termOrder = s+1;
                        s0.isPrevious = s00.isPrevious = false;
                        ++s;
                    }
                    break;
                }
                LunarCalendar.solarTermsByYear.put (year, solarTerms);
            } else {
                solarTerms = LunarCalendar.solarTermsByYear.get (year);
            }
        }catch(Exception ee)
        {
            ee.printStackTrace();
        }
        Calendar scal = Calendar.getInstance();
        Calendar sncal = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        //则对季节进行判断，必须的通过对节气的日期判断来得到“哪段时间处于哪个农历月份”
        for (int n = 0; n!=solarTerms.size(); ++n)
        {
            SolarTerm[] sterms = solarTerms.get(n);
            SolarTerm s0 = sterms[0];
            SolarTerm s1 = sterms[1];
            scal.setTime(s0.termDate);
            sncal.setTime(s1.termDate);

            // A date before the first pair's first term restarts the search on the previous year's
            // list. There, if no earlier pair brackets the date, the final pair's order is
            // returned.
            if(searchDate.before(scal) && n == 0)
            {
                // 需要返回到上一年的calendar
                return LunarCalendar.getLunarMonthNumber(searchDate,year-1);
            }
            else if(n == solarTerms.size() -1)
                return s0.termOrder; // 最后一项
            // The index n + 1 is always in range here because the last index has already returned
            // above.
            cal.setTime(solarTerms.get(n + 1)[0].termDate);
            if(scal.before(searchDate)&&cal.after(searchDate))
                return s0.termOrder; // 位于本项与下一项的节气之间
        }

        // Reached when no pair brackets the date, including an exact tie with a term date, because
        // before and after are both strict.
        return -1;
    }

    // Zodiac branches (地支 indices 0..11)
    public static String[] branchNames = { "子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥" };
    /**
     * The animal for each branch at the same index as in branchNames.
     */
    public static String[] zodiacAnimalsByBranch = { "鼠", "牛", "虎", "兔", "龍", "蛇", "馬", "羊", "猴", "雞", "狗", "豬" };
    /**
     * The same twelve animals rotated by six: index i holds the animal of branch (i + 6) mod 12.
     * For example, index 0 (子) gives 馬, the animal of 午, which matches getOppositeBranch.
     */
    public static String[] zodiacAnimalsOffset  = {"馬","羊","猴","雞","狗","豬","鼠","牛","虎","兔","龍","蛇"};

    /**
     * Linear search in branchNames that returns -1 when the branch is absent. getBranchIndex
     * repeats the same search as an instance method.
     */
    public static int indexOfBranch(String branch) {
        for (int i = 0; i != branchNames.length; ++i)
            if (branch.equals(branchNames[i]))
                return i;
        return -1;
    }

    /**
     * The month number acts only as a gate, and -1 gives an empty string. Otherwise the character
     * at index 1 of getSexagenaryLabel(0) is found in branchNames and mapped to its animal.
     */
    public static String getZodiacAnimal(Calendar calendar)
    {
        String zodiac = "";
        LunarDateConverter lunarCal = new LunarDateConverter(calendar);
        int monthLunar = LunarCalendar.getLunarMonthNumber(calendar, calendar.get(Calendar.YEAR));
        if (monthLunar == -1)
            return "";
        String thisBirthYear = lunarCal.getSexagenaryLabel(0);
        String branch = String.valueOf(thisBirthYear.charAt(1));

        zodiac = zodiacAnimalsByBranch[indexOfBranch(branch)];
        return zodiac;
    }

    /**
     * Returns true when the date, formatted by CalendarUtils.formatDate, equals the day before a
     * 立春, 立夏, 立秋 or 立冬 found among this calendar year's pairs. The per-year list is cached as
     * formatted strings, keyed by the year's decimal text.
     */
    public boolean isSeasonStartDay(Calendar calendar) {
        try {
            // 判断是否为四立（立春、立夏、立秋、立冬）的前一天
            int year = calendar.get(Calendar.YEAR);
            String yearKey = String.valueOf(year);

            // Check cache first
            if (!seasonalDayCache.containsKey(yearKey)) {
                ArrayList<SolarTerm[]> solarTerms = new ArrayList<SolarTerm[]>();

                // Get all 12 months' solar terms for the year
                for (int i = 1; i != 13; i++) {
                    solarTerms.add(SolarTerms.solarTermsOfYear(year, i));
                }

                // Find season start terms and their day before dates
                ArrayList<String> seasonStartDays = new ArrayList<String>();
                // Each pair contributes at most one date: the first term is checked first, and the
                // second only if the first did not match.
                for (int i = 0; i != solarTerms.size(); i++) {
                    SolarTerm[] terms = solarTerms.get(i);
                    SolarTerm currentTerm = terms[0];
                    SolarTerm nextTerm = terms[1];

                    // Check for LiChun, LiXia, LiQiu, LiDong in the current term, else in the next term
                    if (currentTerm.termName.equals("立春") || currentTerm.termName.equals("立夏") ||
                            currentTerm.termName.equals("立秋") || currentTerm.termName.equals("立冬")) {
                        // Add current term minus 1 day
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(currentTerm.termDate);
                        cal.add(Calendar.DATE, -1);

                        seasonStartDays.add(info.selmevia.calendar.CalendarUtils.formatDate(cal));

                    }
                    else if (nextTerm.termName.equals("立春") || nextTerm.termName.equals("立夏") ||
                            nextTerm.termName.equals("立秋") || nextTerm.termName.equals("立冬")) {
                        // Add next term minus 1 day
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(nextTerm.termDate);
                        cal.add(Calendar.DATE, -1);

                        seasonStartDays.add(info.selmevia.calendar.CalendarUtils.formatDate(cal));
                    }
                }
                seasonalDayCache.put(yearKey, seasonStartDays);
            }

            // Get cached list and compare with target date
            ArrayList<String> seasonStartDays = seasonalDayCache.get(yearKey);
            String targetDateStr = info.selmevia.calendar.CalendarUtils.formatDate(calendar);

            for (int i = 0; i != seasonStartDays.size(); i++) {
                if (targetDateStr.equals(seasonStartDays.get(i))) {
                    return true;
                }
            }
            return false;
        }
        catch (Exception exc) {
            exc.printStackTrace();
            return false;
        }
    }
    /**
     * Follows the same procedure as isSeasonStartDay, but looks for 春分, 秋分, 夏至 and 冬至 and uses its
     * own cache, jieQiListCache.
     */
    public boolean isEquinoxOrSolsticeDay(Calendar calendar) {
        try {
            // 判断是否为二分二至（春分、秋分、夏至、冬至）的前一天
            int year = calendar.get(Calendar.YEAR);
            String yearKey = String.valueOf(year);

            // Check cache first
            if (!jieQiListCache.containsKey(yearKey)) {
                ArrayList<SolarTerm[]> solarTerms = new ArrayList<SolarTerm[]>();

                // Get all 12 months' solar terms for the year
                for (int i = 1; i != 13; i++) {
                    solarTerms.add(SolarTerms.solarTermsOfYear(year, i));
                }

                // Find equinox and solstice terms and their day before dates
                ArrayList<String> jieQiTemporalDays = new ArrayList<String>();
                for (int i = 0; i != solarTerms.size(); i++) {
                    SolarTerm[] terms = solarTerms.get(i);
                    SolarTerm currentTerm = terms[0];
                    SolarTerm nextTerm = terms[1];

                    // Check for 春分, 秋分, 夏至, 冬至 in the current term, else in the next term
                    if (currentTerm.termName.equals("春分") || currentTerm.termName.equals("秋分") ||
                            currentTerm.termName.equals("夏至") || currentTerm.termName.equals("冬至")) {
                        // Add current term minus 1 day
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(currentTerm.termDate);
                        cal.add(Calendar.DATE, -1);

                        jieQiTemporalDays.add(info.selmevia.calendar.CalendarUtils.formatDate(cal));
                    }
                    else if (nextTerm.termName.equals("春分") || nextTerm.termName.equals("秋分") ||
                            nextTerm.termName.equals("夏至") || nextTerm.termName.equals("冬至")) {
                        // Add next term minus 1 day
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(nextTerm.termDate);
                        cal.add(Calendar.DATE, -1);

                        jieQiTemporalDays.add(info.selmevia.calendar.CalendarUtils.formatDate(cal));
                    }
                }
                jieQiListCache.put(yearKey, jieQiTemporalDays);
            }

            // Get cached list and compare with target date
            ArrayList<String> jieQiTemporalDays = jieQiListCache.get(yearKey);
            String targetDateStr = info.selmevia.calendar.CalendarUtils.formatDate(calendar);

            for (int i = 0; i != jieQiTemporalDays.size(); i++) {
                if (targetDateStr.equals(jieQiTemporalDays.get(i))) {
                    return true;
                }
            }
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Checks the character at index 0 together with the characters at indexes 4..5 against ten
     * fixed combinations, one per stem. A pillar starting with 甲 that has 癸亥 at 4..5 returns true,
     * while 甲 with any other pair returns false. A string shorter than six characters throws
     * StringIndexOutOfBoundsException.
     */
    public boolean isSpecialDayPillar(String pillar) {
        String element = String.valueOf(pillar.charAt(0));
        String exception = pillar.substring(4, 6);

        if (element.equals("甲") && exception.equals("癸亥"))
            return true;
        if (element.equals("乙") && exception.equals("己巳"))
            return true;
        if (element.equals("丙") && exception.equals("乙亥"))
            return true;
        if (element.equals("丁") && exception.equals("辛巳"))
            return true;
        if (element.equals("戊") && exception.equals("丁亥"))
            return true;
        if (element.equals("己") && exception.equals("癸巳"))
            return true;
        if (element.equals("庚") && exception.equals("己亥"))
            return true;
        if (element.equals("辛") && exception.equals("乙巳"))
            return true;
        if (element.equals("壬") && exception.equals("辛亥"))
            return true;
        return element.equals("癸") && exception.equals("丁巳");
    }


    /**
     * The containsKey check keeps each name once. Hashtable rejects a null key with a
     * NullPointerException.
     */
    public void addYi(String item) {
        if (!yiItems.containsKey(item)) {
            yiItems.put(item, Boolean.TRUE);
        }
    }

    public void addJi(String item) {
        if (!jiItems.containsKey(item)) {
            jiItems.put(item, Boolean.TRUE);
        }
    }
    public final int getBranchIndex(String branch) {
        for (int i = 0; i != branchNames.length; ++i)
            if (branch.equals(branchNames[i]))
                return i;
        return -1;
    }
    /**
     * Linear equals search that returns -1 when the value is missing. A null element in arr
     * throws.
     */
    public int indexOfString(String[] arr, String value) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reused by joinYiItems and joinJiItems. Each call resets its buffer first, so the buffer
     * holds only the latest join, while a String already returned stays valid.
     */
    public StringBuffer yiBuffer = new StringBuffer();
    public StringBuffer jiBuffer = new StringBuffer();

    /**
     * Space-joins the keys in Hashtable enumeration order, which is unspecified and not insertion
     * order. The trim drops the trailing space, so an empty table gives an empty string.
     */
    public String joinYiItems() {
        yiBuffer.setLength(0);

        Enumeration<String> keys = yiItems.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            yiBuffer.append(key).append(" ");
        }
        return yiBuffer.toString().trim();
    }

    public String joinJiItems() {
        jiBuffer.setLength(0);

        Enumeration<String> keys = jiItems.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            jiBuffer.append(key).append(" ");
        }
        return jiBuffer.toString().trim();
    }


    // 月建对照表
    public static String[][] monthNameTable = {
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
            {"收", "成", "危", "破", "執", "定", "平", "滿", "除", "建", "閉", "開"},
    };

    // 月建 返回建除值星
    public String getMonthName(int monthOfYear, String monthGanzhi) {
        // A month outside 1..12 returns null.
        if (monthOfYear < 1 || monthOfYear > 12)
            return null;

        // The row comes from the branch's index and the column from monthOfYear - 1. Each row is
        // the one above shifted right by one place, so the value equals row 0 at column (column -
        // row) mod 12. For example, month 1 with 寅 (index 2) reads row 2, column 0: 建. A branch
        // not in branchNames gives -1, which throws ArrayIndexOutOfBoundsException.
        int monthIndex = indexOfString(branchNames, monthGanzhi);
        return monthNameTable[monthIndex][monthOfYear - 1];
    }

    /**
     * Returns null when the month number is -1 or when any step throws, printing the trace in that
     * case. Otherwise it also overwrites dayElement, ganZhiDay and dayXiu, and adds to the
     * instance's yi/ji tables before joining them.
     */
    public AlmanacEntry buildDayInfo(Calendar currentDate)
    {
        try {
            LunarDateConverter lunarCal = new LunarDateConverter(currentDate);
            int monthLunar = LunarCalendar.getLunarMonthNumber(currentDate, currentDate.get(Calendar.YEAR));
            if (monthLunar == -1)
                return null;

            // Characters at indexes 1, 4 and 5 of this label feed the opposite-branch test, the
            // stem lookup for order, the officer row and the zodiac index. The label therefore
            // needs at least six characters, or charAt throws and the method returns null.
            String ganzhi = lunarCal.getSexagenaryLabel(0);
            String thisBirthYear = String.valueOf(ganzhi.charAt(1));
            String thisBirthMonth = String.valueOf(ganzhi.charAt(5));
            // monthLunar picks the column. A null officer, which comes from a month outside 1..12,
            // makes addYiJiByOfficer throw, and the method then returns null.
            String monthDayName = getMonthName (monthLunar, thisBirthMonth);
            String[] marks = LuckyHours.markUnlucky(ganzhi);
            String zxMark = AlmanacAdvice.getDayAdvice(ganzhi);
            String thisColorTGDiGa = String.valueOf(ganzhi.charAt(4));

            dayElement = zxMark;
            ganZhiDay = ganzhi;

            boolean isEquinoxSolsticeDay = isEquinoxOrSolsticeDay(currentDate);
            boolean isLiJieDay = isSeasonStartDay(currentDate);
            boolean isSpecialDay = isSpecialDayPillar(ganzhi);
            String pillarChar = LunarCalendar.getPillarChar(ganzhi);
            String tgjs = getOppositeBranch(thisBirthYear);
            // hasLuck is true when index 5 holds the branch opposite the one at index 1, for
            // example 子 at index 1 with 午 at index 5.
            boolean hasLuck = tgjs.equals(thisBirthMonth);

            info.selmevia.calendar.LunarDate ps = new info.selmevia.calendar.LunarDate(currentDate);
            dayXiu = AlmanacTables.getBranchWeekday(currentDate, pillarChar);

            // The officer's items go in first, and then the star name from getBranchWeekday is
            // passed with both tables to applyStarRules, so that call sees the officer's items.
            addYiJiByOfficer(monthDayName);
            applyYiJiFilter(dayXiu);

            // Gives -1 when index 5 is not a branch; the zodiac array reads below then throw and
            // the method returns null.
            int monthIndex = getBranchIndex(thisBirthMonth);
            AlmanacEntry retinfo = new AlmanacEntry();
            retinfo.name = this.joinYiItems();
            retinfo.alias = this.joinJiItems();
            retinfo.hasLuck = hasLuck;
            retinfo.description = monthDayName;
            retinfo.isLeap = isEquinoxSolsticeDay;
            retinfo.isHidden= isLiJieDay;
            retinfo.isFestival = isSpecialDay;
            retinfo.marks = marks;
            retinfo.order = FortuneDirections.indexOfStem(thisColorTGDiGa);
            retinfo.index = monthIndex;
            retinfo.shortName = zodiacAnimalsByBranch[monthIndex];
            // category reads the table rotated by six, so it holds the animal of the branch
            // opposite index 5.
            retinfo.category = zodiacAnimalsOffset[monthIndex];
            return retinfo;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Side outputs of the latest buildDayInfo call on this instance: the full label, the star name
     * and the advice string. They are empty until the first call.
     */
    public String ganZhiDay = "";
    public String dayXiu = "";
    public String dayElement = "";

    /**
     * Maps each branch to the one six places away in branchNames, such as 子↔午 or 寅↔申. Any other
     * input yields an empty string, and null throws.
     */
    public final String getOppositeBranch(String branch) {
        // 宜忌冲煞
        if (branch.equals("子"))			return "午";
        else if (branch.equals("丑"))		return "未";
        else if (branch.equals("寅"))		return "申";
        else if (branch.equals("卯"))		return "酉";
        else if (branch.equals("辰"))		return "戌";
        else if (branch.equals("巳"))		return "亥";
        else if (branch.equals("午"))		return "子";
        else if (branch.equals("未"))		return "丑";
        else if (branch.equals("申"))		return "寅";
        else if (branch.equals("酉"))		return "卯";
        else if (branch.equals("戌"))		return "辰";
        else if (branch.equals("亥"))		return "巳";
        else 								return "";
    }

    /**
     * Adds a fixed set of yi and ji names for each officer value, and an unmatched value adds
     * nothing. Names already present stay single because addYi and addJi skip duplicates.
     */
    public void addYiJiByOfficer(String officer) {
        // 根据建除值星添加宜忌
        if(officer.equals("建"))
        {
            addYi("裁衣");
            addYi("納財");
            addYi("祭祀");
            addYi("掃舍");
            addYi("交易");
            addYi("遠行");

            addJi("乘船");
            addJi("開倉");
            addJi("動土");
            addJi("安葬");
        }
        else if(officer.equals("除"))
        {
            addYi("沐浴");
            addYi("掃舍");
            addYi("求醫");
            addYi("赴任");

            addJi("嫁娶");
            addJi("遠行");
        }
        else if(officer.equals("滿"))
        {
            addYi("祭祀");
            addYi("祈福");
            addYi("修造");
            addYi("嫁娶");
            addYi("旅行");
            addYi("開市");

            addJi("求醫");
            addJi("赴任");
            addJi("造葬");
        }
        else if(officer.equals("平"))
        {
            addYi("修造");
            addYi("涂泥");

            addJi("遠行");
            addJi("赴任");
            addJi("搬遷");
        }
        else if(officer.equals("定"))
        {
            addYi("祭祀");
            addYi("祈福");
            addYi("嫁娶");
            addYi("協議");
            addYi("修造");
            addYi("旅行");
            addYi("動土");
            addYi("納畜");
            addYi("入學");

            addJi("訴訟");
            addJi("出師");
        }
        else if(officer.equals("執"))
        {
            addYi("捕捉");
            addYi("修造");
            addYi("嫁娶");

            addJi("開市");
            addJi("開倉");
            addJi("遠行");
        }
        else if(officer.equals("破"))
        {
            addYi("破屋");
            addYi("拆卸");
            addYi("求醫");

            addJi("大事不宜");
        }
        else if(officer.equals("危"))
        {
            addYi("安床");
            addYi("祭祀");
            addYi("祈福");

            addJi("遠行");
            addJi("大事不宜");
        }
        else if(officer.equals("成"))
        {
            addYi("嫁娶");
            addYi("開市");
            addYi("入學");
            addYi("赴任");
            addYi("修造");
            addYi("動土");
            addYi("旅行");

            addJi("訴訟");
        }
        else if(officer.equals("收"))
        {
            addYi("收獲");
            addYi("開倉");
            addYi("交易");
            addYi("入學");
            addYi("嫁娶");
            addYi("修造");
            addYi("動土");
            addYi("納財");

            addJi("遠行");
            addJi("安葬");
            addJi("針灸");
        }
        else if(officer.equals("開"))
        {
            addYi("祭祀");
            addYi("祈福");
            addYi("入學");
            addYi("求仕");
            addYi("嫁娶");
            addYi("遠行");

            addJi("安葬");
        }
        else if(officer.equals("閉"))
        {
            addYi("安床");
            addYi("造葬");
            addYi("修屋");

            addJi("築堤");
            addJi("求醫");
        }
    }

    /**
     * Passes the live tables rather than copies, so whatever applyStarRules changes is what
     * joinYiItems and joinJiItems read later.
     */
    public final void applyYiJiFilter(String starName)
    {
        AlmanacTables.applyStarRules(starName, yiItems, jiItems);
    }
}
