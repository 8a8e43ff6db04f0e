/*
 * Starts a StringBuilder holding the decimal text of an int; for example, 42 gives "42".
 */
package info.selmevia.calendar;

public final class StringBuilderHelper
{
    public static StringBuilder newStringBuilder(int i)
    {
        return new StringBuilder().append(i);
    }
}
