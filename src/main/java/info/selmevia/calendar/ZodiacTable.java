/*
 * Static lookup table of twelve rows, one per month, each holding five strings.
 */
package info.selmevia.calendar;

public class ZodiacTable {

    // five zodiac animal entries for each of the 12 months
    public static String[][] animalNames = {
            {"鼠", "馬", "兔", "羊", "雞"},
            {"牛", "羊", "羊 狗", "馬", "龍"},
            {"虎", "猴", "蛇 猴", "蛇", "豬"},
            {"兔", "雞", "鼠", "龍", "馬"},
            {"龍", "狗", "龍", "兔", "牛"},
            {"蛇", "豬", "虎 猴", "虎", "猴"},
            {"馬", "鼠", "馬", "牛", "兔"},
            {"羊", "牛", "牛 狗", "鼠", "狗"},
            {"猴", "虎", "虎 蛇", "豬", "蛇"},
            {"雞", "兔", "雞", "狗", "鼠"},
            {"狗", "龍", "牛 羊", "雞", "羊"},
            {"豬", "蛇", "豬", "猴", "虎"}

    };


    /**
     * mm is a zero-based row index, and values outside 0 to 11 throw
     * ArrayIndexOutOfBoundsException. The table's own row array is returned.
     */
    public static String[] getAnimalNames(int mm){
        return animalNames[mm];
    }

}
