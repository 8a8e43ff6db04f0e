/*
 * Maps Gregorian years onto the sixty-year stem-branch cycle, and clock hours onto twelve two-hour
 * periods. getCycleIndex turns a year into a non-negative offset counted from BASE_YEAR. getStem,
 * getBranch and getAnimal take that offset modulo 10 or 12 to pick a character or a string-array
 * resource entry. getYearInfo combines the three into a GanZhiYear and keeps it in the shared
 * static yearInfoCache, so later calls for the same year return that same object.
 */
package info.selmevia.calendar;

import android.content.Context;

import java.util.Calendar;
import java.util.Hashtable;

public class GanZhiUtils {

    /**
     * Keyed by Gregorian year and filled lazily by getYearInfo; nothing in this class removes
     * entries.
     */
    public static Hashtable<Integer, GanZhiYear> yearInfoCache = new Hashtable<Integer, GanZhiYear>();

    public static GanZhiYear getYearInfo(Context context, int year)
    {
        // The field is public and non-final, so it is rebuilt empty if other code has set it to
        // null.
        if(yearInfoCache == null)
            yearInfoCache = new Hashtable<Integer, GanZhiYear>();

        GanZhiYear eventRecord;

        // On a hit, the cached record is returned as is and the Context's resources are not read
        // again.
        if(yearInfoCache.containsKey(year))
            eventRecord = yearInfoCache.get(year);
        else {
            eventRecord = new GanZhiYear();
            eventRecord.animal = GanZhiUtils.getAnimal(context, year);
            eventRecord.stem = GanZhiUtils.getStem(year);
            eventRecord.branch = GanZhiUtils.getBranch(year);
            yearInfoCache.put(year, eventRecord);
        }

        return eventRecord;
    }

    /**
     * The record of a two-character stem-branch name such as "甲辰", found through the year of the
     * cycle that bears it.
     */
    public static GanZhiYear getYearInfo(Context context, String ganZhi)
    {
        // The 60 offsets from BASE_YEAR give 60 distinct stem-branch pairs, because lcm(10, 12) is
        // 60, so this scan covers the whole cycle. A name no year yields gets a new, empty
        // GanZhiYear that is not cached.
        for (int i = 0; i < 60; i++) {
            if (getGanZhi(BASE_YEAR + i).equals(ganZhi)) {
                return getYearInfo(context, BASE_YEAR + i);
            }
        }
        return new GanZhiYear();
    }

    public static String getShiSun(Context context, Calendar calendar)
    {
        // Needs at least twelve entries: entry 0 serves 23:00 to 00:59, entry 1 serves 01:00 to
        // 02:59, and so on.
        String[] shisunArray = context.getResources().getStringArray(R.array.shisunArray);

        String shisunZhi;
        // Every hour from 0 to 23 falls into one branch below, so this default is always replaced;
        // for example, hour 14 lands in 13 to 15 and picks entry 7.
        shisunZhi = shisunArray[0];

        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // two-hour periods, the first one starting at 23:00
        if(hour >= 23 || hour < 1)
            shisunZhi = shisunArray[0];
        else if(hour >= 1 && hour < 3)
            shisunZhi = shisunArray[1];
        else if(hour >= 3 && hour < 5)
            shisunZhi = shisunArray[2];
        else if(hour >= 5 && hour < 7)
            shisunZhi = shisunArray[3];
        else if(hour >= 7 && hour < 9)
            shisunZhi = shisunArray[4];
        else if(hour >= 9 && hour < 11)
            shisunZhi = shisunArray[5];
        else if(hour >= 11 && hour < 13)
            shisunZhi = shisunArray[6];
        else if(hour >= 13 && hour < 15)
            shisunZhi = shisunArray[7];
        else if(hour >= 15 && hour < 17)
            shisunZhi = shisunArray[8];
        else if(hour >= 17 && hour < 19)
            shisunZhi = shisunArray[9];
        else if(hour >= 19 && hour < 21)
            shisunZhi = shisunArray[10];
        else if(hour >= 21 && hour < 23)
            shisunZhi = shisunArray[11];
        return shisunZhi;
    }

    public static String getAnimal(Context context, int year)
    {
        // Uses the same offset as getBranch, so entry n of the array pairs with branch n of
        // stemsAndBranches; for example, 2024 gives offset 220, and 220 % 12 = 4.
        String[] animals = context.getResources().getStringArray(R.array.animalYearArray);
        return animals[getCycleIndex(year) % 12];
    }

    /**
     * Offset 0 of the cycle, where both stems and branches start at their first entries.
     */
    public static final int BASE_YEAR = 1804;

    /**
     * Row 0 holds the ten stems and row 1 the twelve branches; both are indexed by the cycle
     * offset, modulo 10 and 12.
     */
    public final static String[][] stemsAndBranches = {
            {"甲", "乙","丙","丁","戊","己","庚","辛","壬","癸"},
            {"子", "丑","寅","卯","辰","巳","午","未","申","酉","戌","亥"}};

    public static String getBranch(int year)
    {
        return stemsAndBranches[1][getCycleIndex(year) % 12];
    }

    public static String getStem(int year)
    {
        return stemsAndBranches[0][getCycleIndex(year) % 10];
    }

    public static String getGanZhi(int year)
    {
        // Example: 2024 has offset 220, so the stem is 220 % 10 = 0 (甲), the branch is 220 % 12 =
        // 4 (辰), and the result is 甲辰.
        return getStem(year) + getBranch(year);
    }

    // years before BASE_YEAR are measured from a 60-year cycle start below them
    public static int getCycleIndex(int year){
        // From BASE_YEAR on, the offset is year - 1804, so 2024 gives 220. Below it, the base
        // drops to a multiple of 60 under the year so the offset stays positive. For 1800, (4 / 60
        // * 60 + 60) = 60, so the base is 1744 and the offset is 56. For 1744 itself, the base is
        // 1684 and the offset is 60, which equals offset 0 modulo 10 and 12.
        return year - (year < BASE_YEAR ? BASE_YEAR - ((BASE_YEAR - year) / 60 * 60 + 60) : BASE_YEAR);
    }
}
