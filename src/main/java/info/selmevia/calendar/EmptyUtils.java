/*
 * Declares a final class with no members and no utility methods.
 */
package info.selmevia.calendar;

public final class EmptyUtils {
}
