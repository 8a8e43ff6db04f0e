/*
 * Holds one day's almanac readings and turns its per-hour marks into text and index lists.
 * luckyMarks is read from index 1, mark i stands for ZodiacTables.hourRanges[i - 1], and only
 * marks equal to "吉" count as lucky.
 */
package info.selmevia.calendar;

import java.util.ArrayList;

public class DayAlmanac {
    public String dayGanzhi;
    public String conflictDay;
    public String cannotDo;
    public String canDo;
    public boolean fourEnd;
    public boolean hasLuckyExtra;
    public boolean upsor;
    public boolean fourSplit;
    public boolean yearBreak;
    public int conflictIndex;
    public String conflictAnimal;
    public String[] luckyMarks;
    public String note1;
    public String note2;
    public String note3;
    public int directionIndex;
    public String remark;

    /**
     * Flags start false, both indices at -1 and the notes empty; dayGanzhi, canDo, cannotDo,
     * conflictDay, conflictAnimal and luckyMarks stay null.
     */
    public DayAlmanac() {
        yearBreak = false;
        fourSplit = false;
        fourEnd = false;
        upsor = false;
        hasLuckyExtra = false;
        conflictIndex = -1;
        directionIndex = -1;
        note1 = "";
        note2 = "";
        note3 = "";
        remark = "";
    }

    /**
     * Slot 0 adds only 0; any other slot i adds 2i-1 and 2i, so 3 adds 5 and 6.
     */
    public void addLuckyIndices(int i, ArrayList<Integer> luckyIndices) {
        if (i == 0) {
            luckyIndices.add(0);
        } else {
            luckyIndices.add(((i * 2) - 1));
            luckyIndices.add((i * 2));
        }
    }

    public String getGoodHours(String suffix) {
        if (luckyMarks == null || luckyMarks.length == 0) {
            return "";
        }
        String luckyTime = "";
        String pre = "";
        for (int i = 1; i != luckyMarks.length; i++) {
            // 吉
            if (luckyMarks[i].equals("吉")) {
                String time = ZodiacTables.hourRanges[i - 1];
                String sub = "-" + time.split("-")[0];
                // Merge a range that starts where the previous one ended
                if (pre.contains(sub)) {
                    luckyTime = luckyTime.substring(0, (luckyTime.length() - sub.length()) + 1) + time.split("-")[1];
                } else {
                    luckyTime += " " + time;
                }
                pre = time;
            }
        }
        // Every space, including one added at the end, becomes suffix plus a space, so each range
        // ends in suffix; with no lucky mark the result is suffix and a space.
        return (luckyTime.trim() + " ").replace(" ", suffix + " ");
    }

    /**
     * Mark 1 yields 0, mark 2 yields 1 and 2, and mark 3 yields 3 and 4.
     */
    public ArrayList<Integer> getLuckyIndices() {
        ArrayList<Integer> luckyIndices = new ArrayList();
        if (luckyMarks == null || luckyMarks.length == 0) {
            return luckyIndices;
        }
        for (int i = 1; i != luckyMarks.length; i++) {
            // 吉
            if (luckyMarks[i].equals("吉")) {
                addLuckyIndices(i - 1, luckyIndices);
            }
        }
        return luckyIndices;
    }
}
