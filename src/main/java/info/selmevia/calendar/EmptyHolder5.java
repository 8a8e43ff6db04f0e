package info.selmevia.calendar;

// empty class
public final class EmptyHolder5 {
}
