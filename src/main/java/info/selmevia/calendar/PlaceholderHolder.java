/*
 * Has no fields; both constructors do nothing and ignore the int argument.
 */
package info.selmevia.calendar;

public class PlaceholderHolder {

    public PlaceholderHolder() {}

    public PlaceholderHolder(int i) {}
}
