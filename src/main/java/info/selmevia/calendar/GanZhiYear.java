/*
 * Plain holder for a year's stem, branch and animal texts and an int colour id.
 */
package info.selmevia.calendar;

public class GanZhiYear {
    public GanZhiYear(){}

    public String stem = "";
    public String branch = "";
    public String animal = "";
    public int colorId;
}
