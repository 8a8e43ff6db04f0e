/*
 * Declares an empty final class with no members, so it holds no constants.
 */
package info.selmevia.calendar;

public final class WeatherConstants {
}
