/*
 * Declares a final class with no fields, methods or declared constructors.
 */
package info.selmevia.calendar;

public final class EmptyHolder2 {
}
