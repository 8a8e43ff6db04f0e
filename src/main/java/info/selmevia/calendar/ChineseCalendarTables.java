/*
 * Lookup tables indexed 0 to 9 by stem position, each holding matching long or short direction
 * strings, plus helpers that build text or arrays from them. indexOfStem maps a stem string to
 * that index, and the same index fits every table. Each table has ten entries, so an index outside
 * 0 to 9, including the -1 for an unknown stem, throws ArrayIndexOutOfBoundsException.
 */
package info.selmevia.calendar;

import java.util.Hashtable;

public class ChineseCalendarTables {
  /**
   * Shared static map filled lazily by indexOfStem; Hashtable synchronizes its individual get and
   * put calls.
   */
  public static Hashtable<String, Integer> stemIndexCache =
      new Hashtable<String, Integer>();

  public static String[] stems = { "\u7532", "\u4e59", "\u4e19", "\u4e01",
      "\u620a", "\u5df1", "\u5e9a", "\u8f9b", "\u58ec", "\u7678" };

  public static String[] directionsA = { "\u6771\u5357", "\u6771\u5357",
      "\u6b63\u6771", "\u6b63\u6771", "\u6b63\u5317", "\u6b63\u5357",
      "\u897f\u5357", "\u897f\u5357", "\u897f\u5317", "\u6b63\u897f" };

  public static String[] directionsB = { "\u6771\u5317", "\u897f\u5317",
      "\u897f\u5357", "\u6b63\u5357", "\u6771\u5357", "\u6771\u5317",
      "\u897f\u5317", "\u897f\u5357", "\u6b63\u5357", "\u6771\u5357" };

  public static String[] directionsC = { "\u6771\u5317", "\u6771\u5317",
      "\u897f\u5357", "\u897f\u5357", "\u6b63\u5317", "\u6b63\u5317",
      "\u6b63\u6771", "\u6b63\u6771", "\u6b63\u5357", "\u6b63\u5357" };

  /**
   * Each entry is two values separated by one space, which formatSummary and getSectorInfo split
   * into two parts; sectorPairs uses the same format.
   */
  public static String[] directionPairs = { "\u897f\u5357 \u6771\u5317",
      "\u897f\u5357 \u6b63\u5317", "\u6b63\u897f \u897f\u5317",
      "\u897f\u5317 \u6b63\u897f", "\u6771\u5317 \u897f\u5357",
      "\u6b63\u5317 \u897f\u5357", "\u6771\u5317 \u897f\u5357",
      "\u6771\u5317 \u6b63\u5357", "\u6b63\u6771 \u6771\u5357",
      "\u6771\u5357 \u6b63\u6771" };

  public static String[] shortDirectionsA = { "SE", "SE", "E", "E", "N", "S", "SW",
      "SW", "NW", "W" };

  public static String[] shortDirectionsB = { "NE", "NW", "SW", "S", "SE", "NE",
      "NW", "SW", "S", "SE" };

  public static String[] shortDirectionsC = { "NE", "NE", "SW", "SW", "N", "N",
      "E", "E", "S", "S" };

  public static String[] sectorPairs = { "SW NE", "SW N", "W NW", "NW W",
      "NE SW", "N SW", "NE SW", "NE S", "E SE", "SE E" };

  /**
   * Builds two lines. The first pairs bone, two and floor with the C, A and B directions at ndx,
   * separated by three spaces. The second pairs threee and city with the two halves of
   * directionPairs[ndx].
   */
  public static String formatSummary(int ndx, String two, String floor,
      String bone, String threee, String city) {
    StringBuffer sb = new StringBuffer();
    String[] parts = directionPairs[ndx].split(" ");
    return sb.append(bone).append(directionsC[ndx]).append("   ").append(two)
        .append(directionsA[ndx]).append("   ").append(floor)
        .append(directionsB[ndx]).append("\n").append(threee).append(parts[0])
        .append("   ").append(city).append(parts[1]).toString();
  }

  /**
   * Returns five short codes for ndx in the order C, A, B, then the two halves of sectorPairs. For
   * ndx 0 this gives NE, SE, NE, SW, NE.
   */
  public static String[] getSectorInfo(int ndx) {
    String[] info = new String[5];
    String[] sectors = sectorPairs[ndx].split(" ");
    info[0] = shortDirectionsC[ndx];
    info[1] = shortDirectionsA[ndx];
    info[2] = shortDirectionsB[ndx];
    info[3] = sectors[0];
    info[4] = sectors[1];
    return info;
  }

  // Caches the index of a stem once it has been found.
  public static int indexOfStem(String cyclicalMark) {
    // Unknown marks return -1 and are not cached, so each lookup of one scans all ten stems again.
    // A found mark skips the scan on later calls.
    if (!stemIndexCache.containsKey(cyclicalMark)) {
      for(int ndx = 0; ndx != stems.length; ++ndx) {
        if(stems[ndx].equals(cyclicalMark)) {
          stemIndexCache.put(cyclicalMark, ndx);
          return ndx;
        }
      }
      return -1;
    } else {
      return stemIndexCache.get(cyclicalMark);
    }
  }

  public static String getDirectionA(int ndx) {
    return directionsA[ndx];
  }

  public static String getShortDirectionA(int ndx) {
    return shortDirectionsA[ndx];
  }

  public static String getDirectionB(int ndx) {
    return directionsB[ndx];
  }

  public static String getShortDirectionB(int ndx) {
    return shortDirectionsB[ndx];
  }

  public static String getDirectionPair(int ndx) {
    return directionPairs[ndx];
  }

  public static String getSectorPair(int ndx) {
    return sectorPairs[ndx];
  }

  public static String getDirectionC(int ndx) {
    return directionsC[ndx];
  }

  public static String getShortDirectionC(int ndx) {
    return shortDirectionsC[ndx];
  }
}
