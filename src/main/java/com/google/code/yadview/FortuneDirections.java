/*
 * Static tables of direction labels, each indexed 0 to 9 in heavenlyStems order, the position
 * indexOfStem returns. formatDirections puts the noble, cheer and wealth directions on one line
 * and the two halves of a directionPairs entry on a second. indexOfStem memoizes its lookups in a
 * shared static Hashtable.
 */
package com.google.code.yadview;

import java.util.Hashtable;

public class FortuneDirections
{	
	public static Hashtable<String, Integer> stemIndexCache = new Hashtable<String, Integer>();
	
	/**
	 * index must be 0 to 9 or an array access throws. Each caller label is placed directly before
	 * its direction, and the directionPairs entry is split on its single space.
	 */
	public static String formatDirections(int index, String cheerTxt, String wealthTxt, String nobleTxt, String spaceTxt1, String spaceTxt2)
	{
		String[] parts = directionPairs[index].split(" ");
		
		StringBuffer result = new StringBuffer();		
		result.append(nobleTxt + nobleDirections[index] + "   ");
		result.append(cheerTxt + cheerDirections[index] + "   ");
		result.append(wealthTxt + wealthDirections[index]);
		result.append("\n");
		
		result.append(spaceTxt1 + parts[0] + "   " + spaceTxt2 + parts[1]);
		return result.toString();		
	}
	
	public static String[] heavenlyStems = {
		"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"
		};
	
	/**
	 * On a cache miss this scans heavenlyStems and caches only stems it finds. A string that
	 * matches no stem returns -1 without being cached, so it is scanned again on every call.
	 */
	public static int indexOfStem(String path) {
		// check if it's in cache
		if (stemIndexCache.containsKey(path) == false) {					
			for (int i = 0; i != heavenlyStems.length; ++i) {
				if (heavenlyStems[i].equals(path)) {
					// cache it
					stemIndexCache.put(path, i);
					return i;
				}
			}			
		} else 
			// return it
			return (int) stemIndexCache.get(path);
		return -1;
	}	
	
	// auspicious directions
	public static String[] cheerDirections = {	
		"東南",
		"東南",
		"正東",
		"正東",
		"正北",
		"正南",
		"西南",
		"西南",
		"西北",
		"正西"		
	};
	
	public static String getCheerDirection(int index)
	{
		return cheerDirections[index];
	}
	
	// wealth
	public static String[] wealthDirections = {	
		"東北",
		"西北",
		"西南",
		"正南",
		"東南",
		"東北",
		"西北",
		"西南",
		"正南",
		"東南"		
	};
	
	public static String getWealthDirection(int index)
	{
		return wealthDirections[index];
	}
	
	// noble
	public static String[] nobleDirections = {	
		"東北",
		"東北",
		"西南",
		"西南",
		"正北",
		"正北",
		"正東",
		"正東",
		"正南",
		"正南"		
	};
	
	public static String getNobleDirection(int index)
	{
		return nobleDirections[index];
	}
	
	/**
	 * Each entry holds exactly two directions separated by one space; formatDirections relies on
	 * that split.
	 */
	public static String[] directionPairs = {	
		"西南 東北",
		"西南 正北",
		"正西 西北",
		"西北 正西",
		"東北 西南",
		"正北 西南",		
		"東北 西南",
		"東北 正南",
		"正東 東南",
		"東南 正東"
	};
	
	public static String getDirectionPair(int index)
	{
		return directionPairs[index];
	}
}
