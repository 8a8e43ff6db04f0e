/*
 * Holds four public, mutable static strings that stay null until other code assigns them.
 */
package info.selmevia.calendar;

public class CalendarStrings {
	public static String primaryText;
	public static String secondaryText;
	public static String tertiaryText;
	public static String quaternaryText;
}
