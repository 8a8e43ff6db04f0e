package info.selmevia.calendar;

/**
 * Final and declares no members, so it holds no state and cannot be subclassed.
 */
public final class EmptyStub {}
