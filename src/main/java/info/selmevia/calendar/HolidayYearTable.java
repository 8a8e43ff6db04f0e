/*
 * Answers whether a year belongs to one of three fixed year sets. Each check first calls
 * initYearTables, which fills all three tables on the first call and does nothing on later calls.
 * The check then tests key presence; the stored values are always true, so only the keys matter.
 */
package info.selmevia.calendar;

import java.util.Hashtable;

public class HolidayYearTable {
    /**
     * Filled only by initYearTables. Together the three tables cover each year from 2006 through
     * 2057 exactly once, so for years outside that span all three checks return false.
     */
    public static Hashtable<Integer, Boolean> yearsGroupA = new Hashtable<Integer, Boolean>();
    public static Hashtable<Integer, Boolean> yearsGroupB = new Hashtable<Integer, Boolean>();
    public static Hashtable<Integer, Boolean> yearsGroupC = new Hashtable<Integer, Boolean>();
    public static boolean isGroupCYear(int year) {
        initYearTables();

        return yearsGroupC.containsKey(year);
    }
    public static boolean isGroupAYear(int year) {
        initYearTables();

        return yearsGroupA.containsKey(year);
    }

    public static boolean isGroupBYear(int year) {
        initYearTables();

        return yearsGroupB.containsKey(year);
    }
    /**
     * Only yearsGroupA's size is checked, so all three tables are filled in one pass the first
     * time any check runs.
     */
    public static void initYearTables() {
        if (yearsGroupA.size() == 0) {
            // Listed years here are 2 or 3 apart: 2006, 2009, 2012, 2014.
            yearsGroupA.put(2006, true);
            yearsGroupA.put(2009, true);
            yearsGroupA.put(2012, true);
            yearsGroupA.put(2014, true);
            yearsGroupA.put(2017, true);
            yearsGroupA.put(2020, true);
            yearsGroupA.put(2023, true);
            yearsGroupA.put(2025, true);
            yearsGroupA.put(2028, true);
            yearsGroupA.put(2031, true);
            yearsGroupA.put(2033, true);
            yearsGroupA.put(2036, true);
            yearsGroupA.put(2039, true);
            yearsGroupA.put(2042, true);
            yearsGroupA.put(2044, true);
            yearsGroupA.put(2047, true);
            yearsGroupA.put(2050, true);
            yearsGroupA.put(2052, true);
            yearsGroupA.put(2055, true);

            // Listed years here are 3 or 4 apart: 2007, 2011, 2015, 2018.
            yearsGroupB.put(2007, true);
            yearsGroupB.put(2011, true);
            yearsGroupB.put(2015, true);
            yearsGroupB.put(2018, true);
            yearsGroupB.put(2022, true);
            yearsGroupB.put(2026, true);
            yearsGroupB.put(2030, true);
            yearsGroupB.put(2034, true);
            yearsGroupB.put(2038, true);
            yearsGroupB.put(2041, true);
            yearsGroupB.put(2045, true);
            yearsGroupB.put(2049, true);
            yearsGroupB.put(2053, true);
            yearsGroupB.put(2057, true);

            // These years fill every gap left by the two tables above within 2006 through 2057.
            yearsGroupC.put(2008, true);
            yearsGroupC.put(2010, true);
            yearsGroupC.put(2013, true);
            yearsGroupC.put(2016, true);
            yearsGroupC.put(2019, true);
            yearsGroupC.put(2021, true);
            yearsGroupC.put(2024, true);
            yearsGroupC.put(2027, true);
            yearsGroupC.put(2029, true);
            yearsGroupC.put(2032, true);
            yearsGroupC.put(2035, true);
            yearsGroupC.put(2037, true);
            yearsGroupC.put(2040, true);
            yearsGroupC.put(2043, true);
            yearsGroupC.put(2046, true);
            yearsGroupC.put(2048, true);
            yearsGroupC.put(2051, true);
            yearsGroupC.put(2054, true);
            yearsGroupC.put(2056, true);
        }
    }
}
