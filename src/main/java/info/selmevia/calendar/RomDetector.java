package info.selmevia.calendar;

import android.os.Build;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Tells which vendor system (ROM) the device runs, so the special-configuration help can show that
 * vendor's steps. A ROM is known by its system property, or else by the device maker.
 */
public final class RomDetector
{
    /**
     * ROM names with their version property and maker.
     */
    public static final String[][] roms = {
            {"EMUI", "ro.build.version.emui", "huawei"},
            {"MIUI", "ro.miui.ui.version.name", "xiaomi"},
            {"OPPO", "ro.build.version.opporom", "oppo"},
            {"VIVO", "ro.vivo.os.version", "vivo"},
    };

    public static boolean isRom(String name)
    {
        for (String[] rom : roms) {
            if (rom[0].equalsIgnoreCase(name)) {
                return getProperty(rom[1]).length() > 0 || manufacturer().equals(rom[2]);
            }
        }
        return false;
    }

    public static boolean isSamsung()
    {
        return manufacturer().equals("samsung");
    }

    public static String manufacturer()
    {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
    }

    /**
     * Reads a system property through the hidden android.os.SystemProperties; "" when it is unset
     * or cannot be read.
     */
    public static String getProperty(String key)
    {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            Object value = get.invoke(null, key);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
