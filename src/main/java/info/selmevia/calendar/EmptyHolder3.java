/*
 * Declares a final class with no fields, methods or state of its own.
 */
package info.selmevia.calendar;

public final class EmptyHolder3
{
}
