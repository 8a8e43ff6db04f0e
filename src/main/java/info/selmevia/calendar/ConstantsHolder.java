package info.selmevia.calendar;

/**
 * Declares no members and cannot be subclassed.
 */
public final class ConstantsHolder {
}
