/*
 * Pairs a public key and value string, both starting empty.
 */
package info.selmevia.calendar;

public class KeyValueEntry {

	public String key = "";
	public String value = "";
}
