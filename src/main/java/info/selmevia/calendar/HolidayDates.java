/*
 * Looks up fixed festival dates by year. Each static method compares the year against a hard-coded
 * table and returns a month/day string, or an empty string when the year is not listed. The
 * methods share no state and can be called in any order, so callers must treat the empty string as
 * "no known date". Most tables cover only 2020; B and K run to 2025, I, D and L to 2021, and
 * getFestivalDateO covers 2015 to 2020.
 */
package info.selmevia.calendar;

public class HolidayDates {


    public static String getFestivalDateA(int year) {
        // Starts empty, so any year that matches no branch falls through and returns "", for
        // example getFestivalDateA(2021).
        String dateStr = "";
        if (year == 2020) {
            dateStr = "7/7";
        }
        return dateStr;
    }

    public static String getFestivalDateB(int year) {
        // Has one branch per year from 2020 through 2025. getFestivalDateB(2023) returns that
        // year's string, while getFestivalDateB(2019) and getFestivalDateB(2026) both return "".
        String dateStr = "";
        if (year == 2020) {
            dateStr = "1/25";
        }
         else if (year == 2021) {
        dateStr = "2/12";
    }
        else if (year == 2022) {
        dateStr = "2/1";
    }
        else if (year == 2023) {
        dateStr = "1/22";
    }
        else if (year == 2024) {
        dateStr = "2/10";
    }
        else if (year == 2025) {
        dateStr = "1/29";
    }
        return dateStr;
    }

    public static String getFestivalDateI(int year) {
        // Lists only 2020 and 2021; any other year returns the empty string.
        String dateStr = "";
        if (year == 2020) {
            dateStr = "6/21";
        }
        else if (year == 2021) {
            dateStr = "6/10";
        }

        return dateStr;
    }

    public static String getFestivalDateC(int year) {
        String dateStr = "";
        if (year == 2020) {
            dateStr = "7/22";
        }
        return dateStr;
    }

    public static String getFestivalDateD(int year) {
        // For 2020 this returns the same string as getFestivalDateH, so the two cannot be told
        // apart by value alone for that year.
        String dateStr = "";
        if (year == 2020) {
            dateStr = "12/14";
        }
        else if (year == 2021) {
            dateStr = "12/4";
        }
        return dateStr;
    }

    public static String getFestivalDateE(int year) {
        // For 2020 this gives the same string as getFestivalDateN.
        String dateStr = "";
        if (year == 2020) {
            dateStr = "8/20";
        }
        return dateStr;
    }

    public static String getFestivalDateF(int year) {
        String dateStr = "";
        if (year == 2020) {
            dateStr = "1/4";
        }
        return dateStr;
    }

    public static String getFestivalDateG(int year) {
        String dateStr = "";
        if (year == 2020) {
            dateStr = "8/12";
        }
        return dateStr;
    }

    public static String getFestivalDateH(int year) {
        String dateStr = "";
        if (year == 2020) {
            dateStr = "12/14";
        }
        return dateStr;
    }

    public static String getFestivalDateJ(int year) {
        String dateStr = "";
        if (year == 2020) {
            dateStr = "1/11";
        }
        return dateStr;
    }

    public static String getFestivalDateK(int year) {
        // Covers 2020 to 2025 like getFestivalDateB, with different strings; years before 2020
        // also return empty.
        String dateStr = "";
        if (year == 2020) {
            dateStr = "2/8";
        }
        else if (year == 2021) {
            dateStr = "1/28";
        }
        else if (year == 2022) {
            dateStr = "1/18";
        }
        else if (year == 2023) {
            dateStr = "2/5";
        }
        else if (year == 2024) {
            dateStr = "1/25";
        }
        else if (year == 2025) {
            dateStr = "2/11";
        }

        return dateStr;
    }

    public static String getFestivalDateL(int year) {
        // Only 2020 and 2021 have entries here.
        String dateStr = "";
        if (year == 2020) {
            dateStr = "11/14";
        }
        else if (year == 2021) {
            dateStr = "11/4";
        }
        return dateStr;
    }

    public static String getFestivalDateM(int year) {
        String dateStr = "";
        if (year == 2020) {
            dateStr = "11/3";
        }
        return dateStr;
    }

    public static String getFestivalDateN(int year) {
        String dateStr = "";
        if (year == 2020) {
            dateStr = "8/20";
        }
        return dateStr;
    }

    public static String getFestivalDateO(int year) {
        String dateStr = "";
        // Uses a switch instead of an if chain. The empty default keeps dateStr empty for any year
        // outside 2015 to 2020.
        switch (year) {

            case 2015:
                dateStr = "4/15";
                break;
            case 2016:
                // 2016 and 2017 map to the same string here.
                dateStr = "4/18";
                break;
            case 2017:
                dateStr = "4/18";
                break;
            case 2018:
                dateStr = "4/17";
                break;
            case 2019:
                dateStr = "4/15";
                break;
            case 2020:
                dateStr = "7/15";
                break;
            default:
        }
        return dateStr;
    }

}
