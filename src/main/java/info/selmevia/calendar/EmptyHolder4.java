/*
 * Declares a final class with no members, so it cannot be subclassed.
 */
package info.selmevia.calendar;

public final class EmptyHolder4 {


}
