/*
 * Name and value strings plus a flag; defaults: empty, empty, false.
 */
package com.google.code.yadview;

public class NamedFlag {
    public String name = "";
    public String value = "";
    public boolean enabled = false;

}
