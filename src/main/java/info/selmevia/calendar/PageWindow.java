/*
 * Paging window: a start offset and a page size of ten.
 */
package info.selmevia.calendar;

public class PageWindow {
    public int offset = 0;
    public int limit = 10;
}
