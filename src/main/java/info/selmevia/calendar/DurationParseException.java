package info.selmevia.calendar;

/** Thrown by EventDuration.parse for text that is no RFC 5545 duration. */
public class DurationParseException extends Exception {
    public DurationParseException(String message) {
        super(message);
    }
}
