package info.selmevia.calendar;

/**
 * Has no fields or methods; final, so it cannot be subclassed.
 */
public final class EmptyStub {

}
