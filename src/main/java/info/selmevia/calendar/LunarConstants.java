/*
 * Holds the 28 names in MANSION_NAMES and two lookup grids, plus helpers that read a name by lunar
 * day and month or by branch and weekday. Other helpers apply one name's rules to a pair of
 * Hashtables, good and taboos. A caller takes a name from getLunarName or findWeekdayChar and
 * passes it to applyTaboos. Repeated calls on the same tables accumulate. Starting from disjoint
 * tables, these helpers never leave a key in both.
 */
package info.selmevia.calendar;

import java.util.Calendar;
import java.util.Hashtable;

public class LunarConstants {
    /**
     * Twenty-eight names in a fixed cyclic order. Each month column of MONTH_DAY_NAMES walks this
     * order downward but leaves out 牛, so a column repeats every 27 rows.
     */
    public static String[] MANSION_NAMES =
            {"虛", "危", "室", "壁",
                    "奎", "婁", "胃", "昴",
                    "畢", "觜", "參", "井",
                    "鬼", "柳", "星", "張",
                    "翼", "軫",
                    "角", "亢", "氐", "房", "心", "尾",
                    "箕", "斗", "牛", "女"
            };

    /**
     * Row 0 holds month labels in columns 1–12 after an empty cell. Rows 1–30 hold a day label in
     * column 0 and, in column m, the name for that day of lunar month m. Every row has 13 cells,
     * indices 0–12. Rows 28–30 repeat rows 1–3. Each month column starts two names further on than
     * the one before; for example, column 2 row 1 equals column 1 row 3.
     */
    public static String[][] MONTH_DAY_NAMES =
            {
                    {"", "正月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "十一月", "十二月"},
                    {"1日", "室", "奎", "胃", "畢", "參", "鬼", "張", "角", "氐", "心", "斗", "虛",},
                    {"2日", "壁", "婁", "昴", "觜", "井", "柳", "翼", "亢", "房", "尾", "女", "危",},
                    {"3日", "奎", "胃", "畢", "參", "鬼", "星", "軫", "氐", "心", "箕", "虛", "室",},
                    {"4日", "婁", "昴", "觜", "井", "柳", "張", "角", "房", "尾", "斗", "危", "壁",},
                    {"5日", "胃", "畢", "參", "鬼", "星", "翼", "亢", "心", "箕", "女", "室", "奎",},
                    {"6日", "昴", "觜", "井", "柳", "張", "軫", "氐", "尾", "斗", "虛", "壁", "婁",},
                    {"7日", "畢", "參", "鬼", "星", "翼", "角", "房", "箕", "女", "危", "奎", "胃",},
                    {"8日", "觜", "井", "柳", "張", "軫", "亢", "心", "斗", "虛", "室", "婁", "昴",},
                    {"9日", "參", "鬼", "星", "翼", "角", "氐", "尾", "女", "危", "壁", "胃", "畢",},
                    {"10日", "井", "柳", "張", "軫", "亢", "房", "箕", "虛", "室", "奎", "昴", "觜",},
                    {"11日", "鬼", "星", "翼", "角", "氐", "心", "斗", "危", "壁", "婁", "畢", "參",},
                    {"12日", "柳", "張", "軫", "亢", "房", "尾", "女", "室", "奎", "胃", "觜", "井",},
                    {"13日", "星", "翼", "角", "氐", "心", "箕", "虛", "壁", "婁", "昴", "參", "鬼",},
                    {"14日", "張", "軫", "亢", "房", "尾", "斗", "危", "奎", "胃", "畢", "井", "柳",},
                    {"15日", "翼", "角", "氐", "心", "箕", "女", "室", "婁", "昴", "觜", "鬼", "星",},
                    {"16日", "軫", "亢", "房", "尾", "斗", "虛", "壁", "胃", "畢", "參", "柳", "張",},
                    {"17日", "角", "氐", "心", "箕", "女", "危", "奎", "昴", "觜", "井", "星", "翼",},
                    {"18日", "亢", "房", "尾", "斗", "虛", "室", "婁", "畢", "參", "鬼", "張", "軫",},
                    {"19日", "氐", "心", "箕", "女", "危", "壁", "胃", "觜", "井", "柳", "翼", "角",},
                    {"20日", "房", "尾", "斗", "虛", "室", "奎", "昴", "參", "鬼", "星", "軫", "亢",},
                    {"21日", "心", "箕", "女", "危", "壁", "婁", "畢", "井", "柳", "張", "角", "氐",},
                    {"22日", "尾", "斗", "虛", "室", "奎", "胃", "觜", "鬼", "星", "翼", "亢", "房",},
                    {"23日", "箕", "女", "危", "壁", "婁", "昴", "參", "柳", "張", "軫", "氐", "心",},
                    {"24日", "斗", "虛", "室", "奎", "胃", "畢", "井", "星", "翼", "角", "房", "尾",},
                    {"25日", "女", "危", "壁", "婁", "昴", "觜", "鬼", "張", "軫", "亢", "心", "箕",},
                    {"26日", "虛", "室", "奎", "胃", "畢", "參", "柳", "翼", "角", "氐", "尾", "斗",},
                    {"27日", "危", "壁", "婁", "昴", "觜", "井", "星", "軫", "亢", "房", "箕", "女",},
                    {"28日", "室", "奎", "胃", "畢", "參", "鬼", "張", "角", "氐", "心", "斗", "虛",},
                    {"29日", "壁", "婁", "昴", "觜", "井", "柳", "翼", "亢", "房", "尾", "女", "危",},
                    {"30日", "奎", "胃", "畢", "參", "鬼", "星", "軫", "氐", "心", "箕", "虛", "室",},
            };

    /**
     * Row 0 has an empty cell and then weekday labels starting with Sunday in column 1. Column
     * numbers therefore match Calendar.DAY_OF_WEEK (SUNDAY is 1, SATURDAY is 7), so
     * findWeekdayChar indexes with that value directly. Rows 1–12 are keyed by the branch name in
     * column 0. The values repeat every four branches, so 子, 辰 and 申 share the same cells.
     */
    public static String[][] BRANCH_NAMES =
            {
                    {"", "日", "一", "二", "三", "四", "五", "六",},
                    {"子", "虛", "畢", "翼", "箕", "奎", "鬼", "氐",},
                    {"丑", "房", "危", "觜", "軫", "斗", "婁", "柳",},
                    {"寅", "星", "心", "室", "參", "角", "牛", "胃",},
                    {"卯", "昴", "張", "尾", "壁", "井", "亢", "女",},
                    {"辰", "虛", "畢", "翼", "箕", "奎", "鬼", "氐",},
                    {"巳", "房", "危", "觜", "軫", "斗", "婁", "柳",},
                    {"午", "星", "心", "室", "參", "角", "牛", "胃",},
                    {"未", "昴", "張", "尾", "壁", "井", "亢", "女",},
                    {"申", "虛", "畢", "翼", "箕", "奎", "鬼", "氐",},
                    {"酉", "房", "危", "觜", "軫", "斗", "婁", "柳",},
                    {"戌", "星", "心", "室", "參", "角", "牛", "胃",},
                    {"亥", "昴", "張", "尾", "壁", "井", "亢", "女",},
            };

    /**
     * Puts the key into good only when neither table has it. An earlier taboo therefore always
     * wins, and a repeated call changes nothing. The stored value is always true.
     */
    public static void addIfAbsent(String taboo, Hashtable<String, Boolean> good, Hashtable<String, Boolean> taboos) {
        if (!good.containsKey(taboo) && !taboos.containsKey(taboo)) {
            good.put(taboo, true);
        }
    }
    /**
     * Moves the key into taboos, dropping it from good first. Together with addIfAbsent, the
     * outcome does not depend on order: once any rule calls this for a key, the key ends in taboos
     * and not in good, whichever rule ran first.
     */
    public static void addOpposite(String opposite, Hashtable<String, Boolean> good, Hashtable<String, Boolean> taboos) {
        if (good.containsKey(opposite)) {
            good.remove(opposite);
        }
        if (!taboos.containsKey(opposite)) {
            taboos.put(opposite, true);
        }
    }

    /**
     * The first argument picks the row (0 for month labels, 1–30 for days) and the second the
     * column (0 for the day label, 1–12 for months). For example, getLunarName(1, 2) returns 奎.
     * Indices outside those ranges throw ArrayIndexOutOfBoundsException.
     */
    public static String getLunarName(int type, int indexDay) {
        return MONTH_DAY_NAMES[type][indexDay];
    }

    /**
     * Returns the cell of the row whose label equals input, in the column given by the calendar's
     * weekday; for example, 子 on a Wednesday (DAY_OF_WEEK 4) gives 箕. The scan starts at row 1, so
     * the empty header label never matches. An unknown, empty or null input matches no row and
     * returns an empty string, as does any exception caught below.
     */
    public static String findWeekdayChar(Calendar calendar, String input) {
        String ret = "";
        try {
            int dd = calendar.get(Calendar.DAY_OF_WEEK);

            for (int i = 1; i != BRANCH_NAMES.length; i++) {
                if (BRANCH_NAMES[i][0].equals(input)) {
                    return (LunarConstants.BRANCH_NAMES[i][dd]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Applies the rule for one name to the shared tables. A name with no branch, including 虛,
     * leaves them unchanged, and a null name throws NullPointerException. Keys are compared as
     * exact strings, so 安葬 and 葬禮, or 開業 and 開市, are separate entries. Example: applying 室 and
     * then 危 first puts 修造 into good, then addOpposite moves it to taboos. Applying 危 and then 室
     * leaves 修造 in taboos, because addIfAbsent skips it.
     */
    public static void applyTaboos(String input, Hashtable<String, Boolean> good, Hashtable<String, Boolean> taboos) {
        if (input.equals("虛")) {
            // 虛宿不影響宜忌
        } else if (input.equals("危")) {
            addOpposite("安葬", good, taboos);
            addOpposite("修造", good, taboos);
        } else if (input.equals("室")) {
            addIfAbsent("修造", good, taboos);
            addIfAbsent("搬遷", good, taboos);
            addIfAbsent("嫁娶", good, taboos);
        } else if (input.equals("壁")) {
            addIfAbsent("嫁娶", good, taboos);
            addIfAbsent("安葬", good, taboos);
        } else if (input.equals("奎")) {
            addIfAbsent("出門", good, taboos);
            addIfAbsent("修造", good, taboos);
            addOpposite("開業", good, taboos);
        } else if (input.equals("婁")) {
            addIfAbsent("嫁娶", good, taboos);
            addIfAbsent("修造", good, taboos);
        } else if (input.equals("胃")) {
            addIfAbsent("嫁娶", good, taboos);
            addIfAbsent("安葬", good, taboos);
        } else if (input.equals("昴")) {
            addOpposite("嫁娶", good, taboos);
        } else if (input.equals("畢")) {
            addIfAbsent("嫁娶", good, taboos);
            addIfAbsent("修造", good, taboos);
            addIfAbsent("葬禮", good, taboos);
        } else if (input.equals("觜")) {
            addOpposite("修造", good, taboos);
            addOpposite("安葬", good, taboos);
        } else if (input.equals("參")) {
            addIfAbsent("修造", good, taboos);
            addOpposite("安葬", good, taboos);
            addOpposite("嫁娶", good, taboos);
        } else if (input.equals("井")) {
            addIfAbsent("祭祀", good, taboos);
            addIfAbsent("修造", good, taboos);
        } else if (input.equals("鬼")) {
            addIfAbsent("安葬", good, taboos);
            addOpposite("修造", good, taboos);
            addOpposite("嫁娶", good, taboos);
        } else if (input.equals("柳")) {
            addOpposite("葬禮", good, taboos);
        } else if (input.equals("星")) {
            addIfAbsent("嫁娶", good, taboos);
            addOpposite("葬禮", good, taboos);
        } else if (input.equals("張")) {
            addIfAbsent("嫁娶", good, taboos);
            addIfAbsent("開市", good, taboos);
            addIfAbsent("祭祀", good, taboos);
            addIfAbsent("安葬", good, taboos);
        } else if (input.equals("翼")) {
            addOpposite("安葬", good, taboos);
            addOpposite("嫁娶", good, taboos);
            addOpposite("修造", good, taboos);
        } else if (input.equals("軫")) {
            addIfAbsent("置產", good, taboos);
            addIfAbsent("嫁娶", good, taboos);
            addIfAbsent("修造", good, taboos);
        } else if (input.equals("角")) {
            addIfAbsent("遠行", good, taboos);
            addIfAbsent("嫁娶", good, taboos);
            addIfAbsent("動土", good, taboos);
            addIfAbsent("搬遷", good, taboos);
        } else if (input.equals("亢")) {
            addIfAbsent("嫁娶", good, taboos);
            addOpposite("安葬", good, taboos);
        } else if (input.equals("氐")) {
            addIfAbsent("置產", good, taboos);
            addOpposite("安葬", good, taboos);
            addOpposite("修造", good, taboos);
        } else if (input.equals("房")) {
            addIfAbsent("祭祀", good, taboos);
            addIfAbsent("嫁娶", good, taboos);
            addIfAbsent("修造", good, taboos);
            addIfAbsent("搬遷", good, taboos);
        } else if (input.equals("心")) {
            addOpposite("祭祀", good, taboos);
            addOpposite("遠行", good, taboos);
        } else if (input.equals("尾")) {
            addIfAbsent("嫁娶", good, taboos);
            addIfAbsent("修造", good, taboos);
        } else if (input.equals("箕")) {
            addIfAbsent("修造", good, taboos);
            addIfAbsent("安葬", good, taboos);
        } else if (input.equals("斗")) {
            addIfAbsent("修造", good, taboos);
        } else if (input.equals("牛")) {
            addOpposite("嫁娶", good, taboos);
            addOpposite("修造", good, taboos);
        } else if (input.equals("女")) {
            addOpposite("訴訟", good, taboos);
        }
    }
}
