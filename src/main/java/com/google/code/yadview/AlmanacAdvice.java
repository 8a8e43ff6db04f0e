/*
 * Turns an eight-character string into advice text. It takes the fifth and sixth characters, finds
 * each one's position through the shared stemBranchIndex table, and returns the dayAdvices entry
 * at that position. The table is static state filled on the first call, so stemBranchNames and
 * dayAdvices must stay parallel, in the same order.
 */
package com.google.code.yadview;

import java.util.Hashtable;

/**
 * 每天输出的宜忌信息.\n
 * 每天的宜忌不同,主要根据天干词取消息\n
 *
 */
public class AlmanacAdvice {
	/**
	 * Maps each name to its index in stemBranchNames; it stays empty until getDayAdvice first
	 * runs.
	 */
	public static Hashtable<String, Integer> stemBranchIndex = new Hashtable<String, Integer>();
	
	public static String[] dayAdvices = 
		{"甲不開倉，財物耗亡。", "乙不栽植，千株不長。",
		 "丙不修灶，必見災殃。", "丁不剃頭，頭主生瘡。",
		 "戊不受田，田主不祥。", "己不破券，二比並亡。",
		 "庚不經絡，織機虛張。", "辛不合醬，主人不嘗。",
		 "壬不決水，更難提防。", "癸不詞訟，理弱敵強。",
		 "子不問卜，自惹禍殃。", "醜不冠帶，主不還鄉。",
		 "寅不祭祀，神鬼不嘗。", "卯不穿井，水泉不香。",
		 "辰不哭泣，必主重喪。", "巳不遠行，財物伏藏。",
		 "午不苫蓋，屋主更張。", "未不服藥，毒氣入腸。",
		 "申不安床，鬼祟入房。", "酉不宴客，醉坐顛狂。",
		 "戌不吃犬，作怪上床。", "亥不嫁娶，不利新郎。",
		 "建宜出行，不可開倉。", "除可服藥，針灸宜良。",
		 "滿可肆市，服藥遭殃。", "平可塗泥，安機吉昌。",
		 "定宜進畜，入學名揚。", "執可捕捉，盜賊難藏。",
		 "破宜治病，主必安康。", "危可捕魚，不利行船。",
		 "成可入學，爭訟不強。", "收宜納財，卻忌安葬。",
		 "開可求仕，安葬不詳。", "閉不豎造，只許安床。"};

	public static String[] stemBranchNames = 
		{"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸",
		 "子", "醜", "寅", "卯", "辰", "巳", "午", "未", "申", "酉",
		 "戌", "亥", "建", "除", "滿", "平", "定", "執", "破", "危",
		 "成", "收", "開", "閉"};

	/**
	 * 得到天干词当日的宜忌信息.\n
	 * @param stemBranch 天干词地支词信息.长度不为8个字符为非法.取第5、6个字符查表
	 * @return 返回的宜忌信息,每个查到的字符一行. 如果输入的不合法,返回为空串. <br>
	 *         宜忌信息格式为甲不開倉，財物耗亡。 或 建宜出行，不可開倉。
	 */
	public static String getDayAdvice(String stemBranch){
		if (stemBranchIndex.size() == 0){
			for (int i = 0; i < stemBranchNames.length; ++i) {
				stemBranchIndex.put(stemBranchNames[i], i);
			}
		}
		StringBuffer buf = new StringBuffer();
		// Any other length, including an empty string, gives an empty result.
		if (stemBranch.length() == 8) {
			String stem = stemBranch.substring(4, 5);
			String branch = stemBranch.substring(5, 6);
			// For example, 甲 maps to 0 and 子 maps to 10, selecting the first and eleventh advice
			// lines.
			if (stemBranchIndex.containsKey(stem)) {
				int idx = stemBranchIndex.get(stem);
				buf.append(dayAdvices[idx]);
				// The newline follows only a matched first character, so an unmatched one leaves
				// just the second advice.
				buf.append("\n");
			}
			if (stemBranchIndex.containsKey(branch)) {
				int idx = stemBranchIndex.get(branch);
				buf.append(dayAdvices[idx]);
			}
		}
		return buf.toString();
	}
}
