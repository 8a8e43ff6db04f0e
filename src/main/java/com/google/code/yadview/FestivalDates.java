/*
 * Recognises a fixed set of lunar month/day dates and reads a localized name from Android string
 * resources.
 */
package com.google.code.yadview;

import android.content.Context;

import info.selmevia.calendar.R;

import java.util.Hashtable;

public class FestivalDates {

	// lunar dates as "month/day"
	public static String [] fixedDateStrings = {
		"1/13",
		"2/11",
		"3/9",
		"4/7",
		"5/5",
		"6/3",
		"7/1", 
		"7/29",
		"8/27",
		"9/25",
		"10/23",
		"11/21", 
		"12/19"
	};
	
	public static Hashtable<String, Boolean> fixedDateCache = null;
	
	
	public static boolean isFixedDate(int month, int day)
	{
		// The set is built on first use and then reused; keys are unpadded month/day, so
		// isFixedDate(1, 13) matches "1/13".
		if (null == fixedDateCache)
		{
			fixedDateCache = new Hashtable<String, Boolean>();
			
			for (int i = 0; i != fixedDateStrings.length; i++)
				fixedDateCache.put(fixedDateStrings[i], true);
		}
		
		String lunarDate = month + "/" + day;
		
		return fixedDateCache.containsKey(lunarDate);
	}
	
	
	public String getLocalizedName (Context context)
	{
		return context.getString(R.string.localized_name);
	}
}
