/*
 * Holds fixed twelve-entry tables and two lookups that pick a table row from the character at
 * index 5 of a string. Rows are keyed by pairs of names from earthlyBranchNames. markUnluckyIndex
 * returns a marked copy of a jiXiongTable row, while getShenShaByBranch returns a shenShaByBranch
 * row itself.
 */
package info.selmevia.calendar;

import java.util.Hashtable;

public class ZodiacTables {
    static public String[] hourRanges = {"23-1","1-3","3-5","5-7","7-9","9-11","11-13","13-15","15-17","17-19","19-21","21-23"};
    static public String[] earthlyBranchNames = {"子","丑","寅","卯","辰","巳","午","未","申","酉","戌","亥"};

    static public Hashtable<String,String> cache = new Hashtable<>();

    /**
     * Gives the order of columns 1 to 12 in both row tables: branchOrder[k] is the branch for
     * column k+1.
     */
    static public String[] branchOrder = {"午","未","申","酉","戌","亥","子","丑","寅","卯","辰","巳"};

    /**
     * branchIndexes[i] is the table column of earthlyBranchNames[i]. For example, 子 at index 0
     * maps to column 7, matching its place at branchOrder[6].
     */
    static public int[] branchIndexes = {7,8,9,10,11,12,1,2,3,4,5,6};

    /**
     * Each row holds its pair key in column 0 and twelve names after it. Every row is shenShaNames
     * rotated to a different start; the 寅申 row, for example, starts at the first entry.
     */
    static public String[][] shenShaByBranch = {
            {"子午","金匱","天德","白虎","玉堂","天牢","玄武","司命","勾陳","青龍","明堂","天刑","朱雀"},
            {"卯酉","司命","勾陳","青龍","明堂","天刑","朱雀","金匱","天德","白虎","玉堂","天牢","玄武"},
            {"寅申","青龍","明堂","天刑","朱雀","金匱","天德","白虎","玉堂","天牢","玄武","司命","勾陳"},
            {"丑未","天刑","朱雀","金匱","天德","白虎","玉堂","天牢","玄武","司命","勾陳","青龍","明堂"},
            {"辰戌","天牢","玄武","司命","勾陳","青龍","明堂","天刑","朱雀","金匱","天德","白虎","玉堂"},
            {"巳亥","白虎","玉堂","天牢","玄武","司命","勾陳","青龍","明堂","天刑","朱雀","金匱","天德"}
    };

    static public String[] shenShaNames = {"青龍","明堂","天刑","朱雀","金匱","天德","白虎","玉堂","天牢","玄武","司命","勾陳"};

    static public String[] jiXiongMarks = {"吉","吉","凶","凶","吉","吉","凶","吉","凶","凶","?","凶"};

    /**
     * Same layout as shenShaByBranch: the pair key sits in column 0, followed by twelve marks in
     * branchOrder column order.
     */
    static public String[][] jiXiongTable = {
            {"子午","吉","吉","凶","吉","凶","凶","吉","凶","吉","吉","凶","凶"},
            {"卯酉","凶","凶","吉","吉","凶","凶","吉","吉","凶","吉","凶","凶"},
            {"寅申","吉","吉","凶","凶","吉","吉","凶","吉","凶","凶","凶","凶"},
            {"丑未","凶","凶","吉","吉","凶","吉","凶","凶","吉","凶","吉","吉"},
            {"辰戌","凶","凶","吉","凶","吉","吉","凶","凶","吉","吉","凶","吉"},
            {"巳亥","凶","吉","凶","凶","吉","凶","吉","吉","凶","凶","吉","吉"},
    };

    /**
     * Needs a string of at least six characters, or charAt throws; if the character at index 5 is
     * not a branch, the method returns null. Example: 午 picks row 0 and sits at index 6 of
     * earthlyBranchNames, and branchIndexes[6] is 1, so column 1 of the copy becomes 凶.
     */
    static public String[] markUnluckyIndex(String compositeStr) {
        String[] ret = null;
        String hour = compositeStr.charAt(5) + "";

        if (hour.equals("子") ||
                hour.equals("午")) {
            ret = jiXiongTable[0];
        } else if (hour.equals("卯") ||
                hour.equals("酉")) {
            ret = jiXiongTable[1];
        } else if (hour.equals("寅") ||
                hour.equals("申")) {
            ret = jiXiongTable[2];
        } else if (hour.equals("丑") ||
                hour.equals("未")) {
            ret = jiXiongTable[3];
        } else if (hour.equals("辰") ||
                hour.equals("戌")) {
            ret = jiXiongTable[4];
        } else if (hour.equals("巳") ||
                hour.equals("亥")) {
            ret = jiXiongTable[5];
        }
        if (ret != null) {
            int index = 0;
            // Linear search that always finds a match here, because the row choice above only
            // succeeds for one of these twelve names.
            for (int i = 0; i != earthlyBranchNames.length; i++) {
                if (earthlyBranchNames[i].equals(hour)) {
                    index = i;
                    break;
                }
            }
            // Marks a copy, so the shared table row stays as it is for later days.
            // branchIndexes values run 1 to 12, so the key column is never overwritten.
            ret = ret.clone();
            ret[branchIndexes[index]] = "凶";
        }
        return ret;
    }

    /**
     * Uses the same row choice as markUnluckyIndex but returns the shared row itself, so a caller
     * that writes to it changes the table for every later lookup.
     */
    static public String[] getShenShaByBranch(String compositeStr) {
        String[] ret = null;
        String hour = compositeStr.charAt(5) + "";

        if (hour.equals("子") ||
                hour.equals("午")) {
            ret = shenShaByBranch[0];
        } else if (hour.equals("卯") ||
                hour.equals("酉")) {
            ret = shenShaByBranch[1];
        } else if (hour.equals("寅") ||
                hour.equals("申")) {
            ret = shenShaByBranch[2];
        } else if (hour.equals("丑") ||
                hour.equals("未")) {
            ret = shenShaByBranch[3];
        } else if (hour.equals("辰") ||
                hour.equals("戌")) {
            ret = shenShaByBranch[4];
        } else if (hour.equals("巳") ||
                hour.equals("亥")) {
            ret = shenShaByBranch[5];
        }
        return ret;
    }

    static public void reportCacheSize() {
        cache.size();
    }
}
