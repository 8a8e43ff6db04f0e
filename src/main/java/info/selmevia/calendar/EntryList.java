/*
 * Wraps a mutable list of Entry items, empty when created.
 */
package info.selmevia.calendar;

import java.util.ArrayList;

public class EntryList {
    public ArrayList<Entry> items = new ArrayList<>();
}
