package info.selmevia.calendar;

/**
 * Final and declares no members, so it holds no state and cannot be subclassed.
 * Has no members and carries no state or behavior.
 * Has no fields or methods; final, so it cannot be subclassed.
 */
public final class EmptyStub {}
