/*
 * Declares an empty final class with no members and no constants.
 */
package info.selmevia.calendar;

public final class FormatConstants {
}
