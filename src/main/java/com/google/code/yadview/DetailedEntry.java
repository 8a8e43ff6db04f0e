/*
 * Mutable entry record; the constructor sets every string empty, both ints zero and the flag
 * false, so none starts null.
 */
package com.google.code.yadview;

public class DetailedEntry {
    public int index;
    public String title;
    public String note;
    public String subtitle;
    public boolean flagged;
    public int count;

    public String detail;

    public DetailedEntry()
    {
        title = "";
        subtitle = "";
        flagged = false;
        count = 0;
        index = 0;
        note = "";
        detail = "";
    }

}
