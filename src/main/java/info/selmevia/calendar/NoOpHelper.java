/*
 * Holds one static method whose body is empty, so calling it changes nothing.
 */
package info.selmevia.calendar;

public final class NoOpHelper
{
    public static void doNothing()
    {
    }
}
