/*
 * AlmanacEntry holds the text fields and flags of one almanac item, plus a marks array of per-hour
 * luck labels. Both buildLuckyText and getLuckyIndices read marks like a LuckyHours.luckTable row:
 * slot 0 is skipped and slot i is the mark for LuckyHours.hourRanges[i-1]. An empty or null marks
 * gives an empty result.
 */
package com.google.code.yadview;

import java.util.ArrayList;

public class AlmanacEntry
{
	/**
	 * Maps an hour slot to positions in the list. Slot 0 adds only 0; any other slot adds 2*ele-1
	 * and 2*ele. For example, ele 3 adds 5 and 6.
	 */
	public void addIndices(int ele, ArrayList<Integer> indices)
	{
		if (ele == 0)
		{
			indices.add(0);
			return;
		} else
		{
			int index = ele * 2;
			indices.add(index - 1);
			indices.add(index);				
		}		
	}
	
	/**
	 * Joins the 吉 ranges, merging a range into the previous one when the previous one ends where
	 * it starts. For example, "23-1" then "1-3": srcKey "-1" is found in "23-1", so " 23-1" is cut
	 * to " 23-" and becomes " 23-3". Every range, the last included, ends up followed by
	 * formatString and a space. With ",", the result is "23-3, 7-9, ".
	 */
	public String buildLuckyText(String formatString)
	{
		String luck = "";
		String last = "";
		if (marks == null || marks.length == 0)
			return "";
		
		for (int i = 1; i != marks.length; ++i)
		{
			if (marks[i].equals("吉"))
			{
				String ele = LuckyHours.hourRanges[i-1];
				String srcKey = "-" + ele.split("-")[0];
				// merge with the previous range when they are adjacent
				if (last.contains(srcKey))
					luck = luck.substring(0,luck.length() - srcKey.length() + 1)
					+ ele.split("-")[1];
				else
					luck = luck + " " + ele;
				last = ele;				
			}
		}
		// trailing
		luck = luck.trim() + " ";
		return luck.replace(" ", formatString + " ");
	}
	
	// get all indices of lucky hours arrangement
	public ArrayList<Integer> getLuckyIndices()
	{
		ArrayList<Integer> indices = new ArrayList<Integer>();
		if (marks == null || marks.length == 0)
			return indices;
		
		// Starting at 1 skips the row key, so marks[1] being 吉 adds index 0.
		for (int i = 1; i != marks.length; ++i)
		{
			if (marks[i].equals("吉"))
				addIndices(i-1, indices);
		}
		return indices;
	}
	
	public String category;
	public String name;
	public String shortName;
	public String alias;
	public String description;
	public String notes = "";
	public String extra = "";
	public String[] marks;  // 吉， or 凶
	public boolean hasLuck = false;
	public boolean isLeap = false;
	public boolean isHidden = false;
	public boolean isFestival = false;
	public boolean isSolar = false;
	public int index = -1;
	public String ganzhi = ""; 
	public String remark = "";
	
	public int order = -1;
}
