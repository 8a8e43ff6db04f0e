/*
 * Declares a final class with no fields, constructors or methods.
 */
package info.selmevia.calendar;

public final class UnusedStub {
}
