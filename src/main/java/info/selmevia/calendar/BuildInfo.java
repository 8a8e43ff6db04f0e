/*
 * Compile-time build constants: a non-debug release build with its application id and version
 * identifiers.
 */
package info.selmevia.calendar;

public final class BuildInfo {
    public static final boolean debug = false;
    public static final String applicationId = "info.selmevia.calendar";
    public static final String buildType = "release";
    public static final int versionCode = 320;
    public static final String versionName = "1.0.320";
}
