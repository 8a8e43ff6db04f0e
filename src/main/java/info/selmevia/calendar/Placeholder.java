/*
 * An empty final class in the calendar package, with no fields or methods.
 */
package info.selmevia.calendar;

public final class Placeholder {}
