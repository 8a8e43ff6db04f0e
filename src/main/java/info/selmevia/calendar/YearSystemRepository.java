/*
 * Produces a year table that runs from the first emperor-era start year to nine years past the
 * current year. It pairs each western year with a lunar cycle name from GanZhiUtils and with
 * era-year counts taken from two era lists. In each list, names and start years are matched by
 * index. The walk moves to the next era when the year reaches that era's start, counts years
 * within an era from 1 (written 元), and restarts the count when the index changes.
 * buildCalendarText renders the table as tab-separated lines, and buildCalendarRows returns it as
 * YearSystemRow objects; both use formatYearNumber.
 */
package info.selmevia.calendar;

import java.util.ArrayList;
import java.util.Calendar;

public class YearSystemRepository {

    public static String[] emperorEraNames = new String[]{"順治", "康熙", "雍正", "乾隆", "嘉慶", "道光", "咸豐", "同治", "光緒", "宣統", "民國"};

    /**
     * Must stay ascending and index-aligned with emperorEraNames, because the walk compares each
     * year only with the next entry's start and moves forward at most one index per year.
     */
    public static int[] emperorEraStartYears = new int[]{1644, 1662, 1723, 1736, 1796, 1821, 1851, 1862, 1875, 1909, 1912};

    public static int[] emperorEraEndYears = new int[]{1661, 1722, 1735, 1795, 1820, 1850, 1861, 1874, 1908, 1911, 2050};

    public static String[] reignEraNames = new String[]
            {"正保", "慶安", "承應", "明曆", "萬治", "寬文", "延寶", "天和", "貞享", "元祿",
             "寶永", "正德", "享保", "元文", "寬保", "延享", "寬延", "寶曆", "明和", "安永",
             "天明", "寬政", "享和", "文化", "文政", "天保", "弘化", "嘉永", "安政", "萬延",
             "文久", "元治", "慶應", "明治", "大正", "昭和", "平成", "令和"};

    // First western year of each entry in reignEraNames
    public static int[] reignEraYears = new int[]{
            1644, 1648, 1652, 1655, 1658, 1661, 1673, 1681, 1684, 1688,
            1704, 1711, 1716, 1736, 1741, 1744, 1748, 1751, 1764, 1772,
            1781, 1789, 1801, 1804, 1818, 1830, 1844, 1848, 1854, 1860,
            1861, 1864, 1865, 1868, 1912, 1926, 1989, 2019
    };

    public static String buildCalendarText() {

        // Both walks start at this year, which is also the first entry of reignEraYears, so the
        // first row is year 1 of both first eras.
        int startYear = emperorEraStartYears[0];

        int currYear = Calendar.getInstance().get(Calendar.YEAR);
        // endYear is exclusive: with current year Y, the last row is Y + 9, and the != test stops
        // the loop because the count starts below endYear.
        int endYear = currYear + 10;

        int currIdx = startYear;
        int reignIdx = 0;
        int reignYearSeq = 0;
        // -999 matches no index, so the first pass counts as a new era and both year counts start
        // at 1.
        int prevReignIdx = -999;
        int emperorIdx = 0;
        int emperorYearSeq = 0;
        int prevEmperorIdx = -999;

        StringBuffer sb = new StringBuffer();

        int emperorSize = emperorEraNames.length;

        int reignEraSize = reignEraNames.length;

        while (currIdx != endYear) {

            // Year count of the previous reign era, shown again in a year where the era changes
            int lastReignYearSeq = reignYearSeq;

            String lunarName = GanZhiUtils.getGanZhi(currIdx);

            // The last entry has no successor, so once the walk reaches it the index never changes
            // again and its count keeps rising.
            if (emperorIdx != emperorSize - 1) {
                // Example: at 1662 the year reaches entry 1's start, so the index moves from 0 to
                // 1 and the count resets, giving 元年 for that year.
                if (currIdx >= emperorEraStartYears[emperorIdx + 1]) {
                    emperorIdx++;
                }
            }

            boolean isSameReign = false;
            if (prevEmperorIdx == emperorIdx) {
                emperorYearSeq++;
                isSameReign = true;
            } else {
                emperorYearSeq = 1;
            }

            // Two full-width spaces take the name's place in continuing years, so the name appears
            // only in an era's first year.
            String txtEmperorReign = isSameReign? "　　": emperorEraNames[emperorIdx];
            String txtReignYear = formatYearNumber(emperorYearSeq) + "年";

            sb.append(txtEmperorReign).append(txtReignYear).append("\t\t\t\t").append(lunarName)
                    .append("\t\t\t").append(currIdx);

            if (reignIdx != reignEraSize - 1) {
                if (currIdx >= reignEraYears[reignIdx + 1]) {
                    reignIdx++;
                }
            }

            isSameReign = false;
            if (prevReignIdx == reignIdx) {
                reignYearSeq++;
                isSameReign = true;
            } else {
                reignYearSeq = 1;
            }

            txtEmperorReign = isSameReign? "　　": reignEraNames[reignIdx];
            txtReignYear = formatYearNumber(reignYearSeq) + "年";

            // A change year is both year N+1 of the old era and 元年 of the new one. Example: reign
            // era 0 runs from 1644, so 1647 is its year 4. At 1648 the index moves to 1, and the
            // line shows 5年, a slash, then the new name with 元年.
            if (isSameReign) {
                sb.append("\t\t\t")
                        .append(txtEmperorReign).append(txtReignYear).append("\n");
            } else {
                // The first row, 1644, has no earlier era, so it gets only the new-era part.
                if (reignIdx > 0) {
                    String prevReignYear = formatYearNumber(lastReignYearSeq + 1) + "年";
                    sb.append("\t\t　　").append(prevReignYear)
                            .append("\t\t/");
                }

                sb.append("\t\t").append(txtEmperorReign).append(txtReignYear).append("\n");
            }

            prevEmperorIdx = emperorIdx;
            prevReignIdx = reignIdx;

            currIdx++;
        }

        return sb.toString();
    }

    /**
     * Returns 元 for 1 and plain decimal digits otherwise, so 2 gives "2"; 0 and negative numbers
     * also come back as digits.
     */
    public static String formatYearNumber(int num) {

        String result = "";
        if (num == 1) {
            result = "元";
        } else {
            result = String.valueOf(num);
        }

        return result;
    }

    /**
     * Same year walk as buildCalendarText, but yields one YearSystemRow per year. type holds the
     * western year, title the emperor era and its year (the name is always included), and text the
     * lunar year name.
     */
    public static ArrayList<YearSystemRow> buildCalendarRows() {

        ArrayList<YearSystemRow> list = new ArrayList<YearSystemRow>();

        int startYear = emperorEraStartYears[0];

        int currYear = Calendar.getInstance().get(Calendar.YEAR);
        int endYear = currYear + 10;

        int currIdx = startYear;
        int reignIdx = 0;
        int reignYearSeq = 0;
        int prevReignIdx = -999;
        int emperorIdx = 0;
        int emperorYearSeq = 0;
        int prevEmperorIdx = -999;

        int emperorSize = emperorEraNames.length;

        int reignEraSize = reignEraNames.length;

        while (currIdx != endYear) {

            // Year count of the previous reign era, shown again in a year where the era changes
            int lastReignYearSeq = reignYearSeq;

            YearSystemRow evRec = new YearSystemRow(0);

            String lunarName = GanZhiUtils.getGanZhi(currIdx);

            if (emperorIdx != emperorSize - 1) {
                if (currIdx >= emperorEraStartYears[emperorIdx + 1]) {
                    emperorIdx++;
                }
            }

            if (prevEmperorIdx == emperorIdx) {
                emperorYearSeq++;
            } else {
                emperorYearSeq = 1;
            }

            String emperorName = emperorEraNames[emperorIdx];
            String emperorYearName = formatYearNumber(emperorYearSeq) + "年";

            evRec.type = currIdx;
            evRec.title = emperorName + emperorYearName;
            evRec.text = lunarName;

            if (reignIdx != reignEraSize - 1) {
                if (currIdx >= reignEraYears[reignIdx + 1]) {
                    reignIdx++;
                }
            }

            boolean isSameReign = false;
            if (prevReignIdx == reignIdx) {
                reignYearSeq++;
                isSameReign = true;
            } else {
                reignYearSeq = 1;
            }

            String preName = reignEraNames[reignIdx];
            String preYearName = formatYearNumber(reignYearSeq) + "年";

            // Continuing years fill only date. In a change year, date holds the previous era with
            // its count carried on, and time holds the new era with 元年: 1648 gets date 5年 of entry
            // 0 and time 元年 of entry 1. The first row, 1644, sets date alone.
            if (isSameReign) {
                evRec.date = preName + preYearName;
            } else {
                if (reignIdx > 0) {
                    String prevPreName = reignEraNames[reignIdx -1];
                    String prevPreYearName = formatYearNumber(lastReignYearSeq + 1) + "年";
                    evRec.time = preName + preYearName;
                    evRec.date = prevPreName + prevPreYearName;
                } else {
                    evRec.date = preName + preYearName;
                }
            }

            prevEmperorIdx = emperorIdx;
            prevReignIdx = reignIdx;

            list.add(evRec);
            currIdx++;
        }

        return list;
    }
}
