/*
 * Empty class with no members; unlike NoOpStub, it can be subclassed.
 */
package info.selmevia.calendar;

public class PlainStub {}
