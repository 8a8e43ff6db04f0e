package info.selmevia.calendar;

/**
 * Has no members and carries no state or behaviour.
 */
public class PlaceholderConfig {
}
