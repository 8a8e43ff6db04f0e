/*
 * Maps characters of a date string to short almanac notes. Two parallel static tables pair each of
 * 34 key characters in stems with the description at the same index in dayDescriptions, and each
 * description begins with its key. getDayNotes builds stemIndexMap from stems on first use, then
 * looks up the characters at positions 4 and 5.
 */
package info.selmevia.calendar;

import java.util.Hashtable;

public class AlmanacNotes {
    static public Hashtable<String, Integer> stemIndexMap = new Hashtable<String, Integer>();
    static public String[] dayDescriptions = new String[]{
            "甲不開倉，財物耗亡。", "乙不栽植，千株不長。",
            "丙不修灶，必見災殃。", "丁不剃頭，頭主生瘡。",
            "戊不受田，田主不祥。", "己不破券，二比並亡。",
            "庚不經絡，織機虛張。", "辛不合醬，主人不嘗。",
            "壬不決水，更難提防。", "癸不詞訟，理弱敵強。",
            "子不問卜，自惹禍殃。", "丑不冠帶，主不還鄉。",
            "寅不祭祀，神鬼不嘗。", "卯不穿井，水泉不香。",
            "辰不哭泣，必主重喪。", "巳不遠行，財物伏藏。",
            "午不苫蓋，屋主更張。", "未不服藥，毒氣入腸。",
            "申不安床，鬼祟入房。", "酉不宴客，醉坐顛狂。",
            "戌不吃犬，作怪上床。", "亥不嫁娶，不利新郎。",
            "建宜出行，不可開倉。",
            "除可服藥，針灸宜良。",
            "滿可肆市，服藥遭殃。",
            "平可塗泥，安機吉昌。",
            "定宜進畜，入學名揚。",
            "執可捕捉，盜賊難藏。",
            "破宜治病，主必安康。",
            "危可捕魚，不利行船。",
            "成可入學，爭訟不強。",
            "收宜納財，卻忌安葬。",
            "開可求仕，安葬不詳。",
            "閉不豎造，只許安床。"
    };
    /**
     * Must keep the same length and order as dayDescriptions, because an index found here is used
     * there directly.
     */
    static public String[] stems = new String[]{
            "甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸",
            "子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉",
            "戌", "亥",
            "建", "除", "滿", "平", "定", "執", "破", "危", "成", "收",
            "開", "閉"
    };

    public static String getDayNotes(String lunarDate) {


        // init stemIndexMap
        if (stemIndexMap.size() == 0) {
            for (int i = 0; i < stems.length; i++) {
                stemIndexMap.put(stems[i], i);
            }
        }


        StringBuffer notes = new StringBuffer();

        // Any other length returns an empty string, and a null argument throws.
        if (lunarDate.length() == 8) {
            String dayStemFour = lunarDate.substring(4, 5);
            String dayStemFive = lunarDate.substring(5, 6);
            // A character that is not a key adds nothing. Example: 甲 at index 4 and 子 at index 5
            // give dayDescriptions[0], a newline, then dayDescriptions[10].
            if (stemIndexMap.containsKey(dayStemFour)) {
                int index = (int) stemIndexMap.get(dayStemFour);
                notes.append(dayDescriptions[index]).append("\n");
            }
            if (stemIndexMap.containsKey(dayStemFive)) {
                int index = stemIndexMap.get(dayStemFive);
                notes.append(dayDescriptions[index]);
            }
        }

        return notes.toString();
    }
}
