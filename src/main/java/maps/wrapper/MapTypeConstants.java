/*
 * Integer codes for the map types none, normal and satellite.
 */
package maps.wrapper;

public final class MapTypeConstants
{
    public static final int TYPE_NONE = 0;
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_SATELLITE = 2;
}
