/*
 * Four mutable static strings with no defaults; each is null until assigned.
 */
package com.google.code.yadview;

public class DisplayStrings {
	public static String first;
	public static String second;
	public static String third;
	public static String fourth;
}
