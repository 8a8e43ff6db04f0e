/*
 * Plain holder for one row's fields; the int constructor ignores its argument.
 */
package info.selmevia.calendar;

public class YearSystemRow {
    public int type;
    public String title;
    public String text;
    public String date;
    public String time;

    public YearSystemRow() {}

    public YearSystemRow(int unused) {}
}
