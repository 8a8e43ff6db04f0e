/*
 * Tables for the twelve two-hour periods of a day, keyed by earthly branch. markUnlucky and
 * getStarNames both take the character at index 5 of a ganzhi string and choose one of six rows;
 * each row is shared by two branches six places apart. Within a row, slot 0 holds the pair key and
 * slots 1 to 12 follow hourRanges order.
 */
package com.google.code.yadview;

import java.util.Hashtable;

public class LuckyHours
{
	public static Hashtable<String, String> luckCache = new Hashtable<String, String>();
		
	/**
	 * Slot i is the period of branches[i]; slot 0 wraps past midnight.
	 */
	public static String[] hourRanges = {
		"23-1",
		"1-3",
		"3-5",
		"5-7",
		"7-9",
		"9-11",
		"11-13",
		"13-15",
		"15-17",
		"17-19",
		"19-21",
		"21-23"
	};	
	
	public static void checkCache() {
		luckCache.size();
	}
	
	public static String[] branches = { "子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥" };
	
	// clash branches
	public static String[] oppositeBranches = {
		"午", 
		"未", 
		"申", 
		"酉", 
		"戌", 
		"亥", 
		"子", 
		"丑", 
		"寅", 
		"卯", 
		"辰", 
		"巳"};	
		
	// offset of opposite branch
	public static int[] clashOffsets = { 7, 8, 9, 10, 11, 12, 1, 2, 3, 4, 5, 6 };

	/**
	 * Each row lists the twelve starNames in cyclic order, starting from a different name.
	 */
	public static String[][] starGroups = {
		{ "子午" , "金匱", "天德", "白虎", "玉堂", "天牢", "玄武", "司命", "勾陳", "青龍", "明堂", "天刑", "朱雀" },
		{ "卯酉" , "司命", "勾陳", "青龍", "明堂", "天刑", "朱雀", "金匱", "天德", "白虎", "玉堂", "天牢", "玄武" },
		{ "寅申" , "青龍", "明堂", "天刑", "朱雀", "金匱", "天德", "白虎", "玉堂", "天牢", "玄武", "司命", "勾陳" },
		{ "丑未" , "天刑", "朱雀", "金匱", "天德", "白虎", "玉堂", "天牢", "玄武", "司命", "勾陳", "青龍", "明堂" },
		{ "辰戌" , "天牢", "玄武", "司命", "勾陳", "青龍", "明堂", "天刑", "朱雀", "金匱", "天德", "白虎", "玉堂" },
		{ "巳亥" , "白虎", "玉堂", "天牢", "玄武", "司命", "勾陳", "青龍", "明堂", "天刑", "朱雀", "金匱", "天德" },
	};
	
	public static String[] starNames = { "青龍", "明堂", "天刑", "朱雀", "金匱", "天德",	"白虎", "玉堂", "天牢", "玄武", "司命", "勾陳" };
	
	public static String[] luckMarks = { "吉", "吉", "凶", "凶", "吉", "吉", "凶", "吉", "凶", "凶", "?", "凶"};
	
	/**
	 * Rows use the same keys and order as starGroups; slot k holds the mark for hourRanges[k-1].
	 */
	public static String[][] luckTable = {
		{ "子午" , "吉", "吉", "凶", "吉", "凶", "凶", "吉", "凶", "吉", "吉", "凶", "凶" },
		{ "卯酉" , "凶", "凶", "吉", "吉", "凶", "凶", "吉", "吉", "凶", "吉", "凶", "凶" },
		{ "寅申" , "吉", "吉", "凶", "凶", "吉", "吉", "凶", "吉", "凶", "凶", "凶", "凶" },
		{ "丑未" , "凶", "凶", "吉", "吉", "凶", "吉", "凶", "凶", "吉", "凶", "吉", "吉" },
		{ "辰戌" , "凶", "凶", "吉", "凶", "吉", "吉", "凶", "凶", "吉", "吉", "凶", "吉" },
		{ "巳亥" , "凶", "吉", "凶", "凶", "吉", "凶", "吉", "吉", "凶", "凶", "吉", "吉" },
	};
	
	/**
	 * Input shorter than six characters throws StringIndexOutOfBoundsException. A character at
	 * index 5 that is not one of the twelve branches leaves sels null, and null is returned.
	 */
	public static String[] markUnlucky(String timeGanzhi)
	{
		String currentBranch = String.valueOf(timeGanzhi.charAt(5));
		
		String[] sels = null;
		if (currentBranch.equals("子") || currentBranch.equals("午"))
			sels = luckTable[0];
		else
		if (currentBranch.equals("卯") || currentBranch.equals("酉"))
			sels = luckTable[1];
		else
		if (currentBranch.equals("寅") || currentBranch.equals("申"))
			sels = luckTable[2];
		else
		if (currentBranch.equals("丑") || currentBranch.equals("未"))
			sels = luckTable[3];
		else
		if (currentBranch.equals("辰") || currentBranch.equals("戌"))
			sels = luckTable[4];
		else 
		if (currentBranch.equals("巳") || currentBranch.equals("亥"))
			sels = luckTable[5];
		
		if (sels != null) {
			
			// sels is non-null only when the branch matched, so this loop always finds it. For 卯,
			// index is 3, clashOffsets[3] is 10, and slot 10 is hourRanges[9] "17-19", the 酉
			// period.
			int index = 0;
			for (int i = 0; i != branches.length; ++i) {
				if (branches[i].equals(currentBranch)) {
					index = i;
					break;
				}
			}
			// mark a copy so the shared table keeps its original values
			sels = sels.clone();
			sels[clashOffsets[index]] = "凶";
		}
		
		return sels;				
	}
	
	/**
	 * Returns the shared starGroups row itself, not a copy, so writing into the result changes the
	 * table. Returns null when the character is not a branch.
	 */
	public static String[] getStarNames(String timeGanzhi)
	{		
		// 12 hours for each group
		
		// Current element
		String ele = String.valueOf(timeGanzhi.charAt(5));
		
		String[] sel = null;
		if (ele.equals("子") || ele.equals("午"))				
			sel = starGroups[0];
		else
		if (ele.equals("卯") || ele.equals("酉"))				
			sel = starGroups[1];
		else
		if (ele.equals("寅") || ele.equals("申"))				
			sel = starGroups[2];
		else
		if (ele.equals("丑") || ele.equals("未"))				
			sel = starGroups[3];
		else
		if (ele.equals("辰") || ele.equals("戌"))				
			sel = starGroups[4];
		else 
		if (ele.equals("巳") || ele.equals("亥"))
			sel = starGroups[5];
	
		return sel;				
	}	
}
