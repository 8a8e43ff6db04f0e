/*
 * Holds lookup tables and rules for a day's lunar mansion and for the actions that mansion favours
 * or rules out. A caller gets a mansion in one of two ways: from lunarDayTable by lunar day and
 * month through getLunarDayName, or from branchWeekdayTable by earthly branch and weekday through
 * getBranchWeekday. The caller then passes that mansion to applyStarRules with two hashtables,
 * which the rules fill in place. The two hashtables act as sets keyed by action name. addIfNeither
 * and transfer keep any action from sitting in both, and an exclusion always wins over an
 * inclusion whatever order the rules run in.
 */
package com.google.code.yadview;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * Every member is static, and the two tables are public, non-final arrays, so a write to them
 * through any reference changes the lookups for all callers.
 */
public class AlmanacTables {

	/*
	 * Lunar mansion for each lunar day and lunar month.
	 * 
	 * Rows are the lunar days 1..30, with the day label in column 0.
	 * Columns are the lunar months 1..12, with the month names in row 0.
	 * 
	 * So for lunar day D and lunar month M the mansion is lunarDayTable[D][M].
	 */
	public static String[][] lunarDayTable =
		{
			{"",		"正月",	"二月",	"三月",	"四月",	"五月",	"六月",	"七月",	"八月",	"九月",	"十月",	"十一月",	"十二月"},
			{"1日",	"室",	"奎",	"胃",	"畢",	"參",	"鬼",	"張",	"角",	"氐",	"心",	"斗",	"虛"},
			{"2日",	"壁",	"婁",	"昴",	"觜",	"井",	"柳",	"翼",	"亢",	"房",	"尾",	"女",	"危"},
			{"3日",	"奎",	"胃",	"畢",	"參",	"鬼",	"星",	"軫",	"氐",	"心",	"箕",	"虛",	"室"},
			{"4日",	"婁",	"昴",	"觜",	"井",	"柳",	"張",	"角",	"房",	"尾",	"斗",	"危",	"壁"},
			{"5日",	"胃",	"畢",	"參",	"鬼",	"星",	"翼",	"亢",	"心",	"箕",	"女",	"室",	"奎"},
			{"6日",	"昴",	"觜",	"井",	"柳",	"張",	"軫",	"氐",	"尾",	"斗",	"虛",	"壁",	"婁"},
			{"7日",	"畢",	"參",	"鬼",	"星",	"翼",	"角",	"房",	"箕",	"女",	"危",	"奎",	"胃"},
			{"8日",	"觜",	"井",	"柳",	"張",	"軫",	"亢",	"心",	"斗",	"虛",	"室",	"婁",	"昴"},
			{"9日",	"參",	"鬼",	"星",	"翼",	"角",	"氐",	"尾",	"女",	"危",	"壁",	"胃",	"畢"},
			{"10日",	"井",	"柳",	"張",	"軫",	"亢",	"房",	"箕",	"虛",	"室",	"奎",	"昴",	"觜"},
			{"11日",	"鬼",	"星",	"翼",	"角",	"氐",	"心",	"斗",	"危",	"壁",	"婁",	"畢",	"參"},
			{"12日",	"柳",	"張",	"軫",	"亢",	"房",	"尾",	"女",	"室",	"奎",	"胃",	"觜",	"井"},
			{"13日",	"星",	"翼",	"角",	"氐",	"心",	"箕",	"虛",	"壁",	"婁",	"昴",	"參",	"鬼"},
			{"14日",	"張",	"軫",	"亢",	"房",	"尾",	"斗",	"危",	"奎",	"胃",	"畢",	"井",	"柳"},
			{"15日",	"翼",	"角",	"氐",	"心",	"箕",	"女",	"室",	"婁",	"昴",	"觜",	"鬼",	"星"},
			{"16日",	"軫",	"亢",	"房",	"尾",	"斗",	"虛",	"壁",	"胃",	"畢",	"參",	"柳",	"張"},
			{"17日",	"角",	"氐",	"心",	"箕",	"女",	"危",	"奎",	"昴",	"觜",	"井",	"星",	"翼"},
			{"18日",	"亢",	"房",	"尾",	"斗",	"虛",	"室",	"婁",	"畢",	"參",	"鬼",	"張",	"軫"},
			{"19日",	"氐",	"心",	"箕",	"女",	"危",	"壁",	"胃",	"觜",	"井",	"柳",	"翼",	"角"},
			{"20日",	"房",	"尾",	"斗",	"虛",	"室",	"奎",	"昴",	"參",	"鬼",	"星",	"軫",	"亢"},
			{"21日",	"心",	"箕",	"女",	"危",	"壁",	"婁",	"畢",	"井",	"柳",	"張",	"角",	"氐"},
			{"22日",	"尾",	"斗",	"虛",	"室",	"奎",	"胃",	"觜",	"鬼",	"星",	"翼",	"亢",	"房"},
			{"23日",	"箕",	"女",	"危",	"壁",	"婁",	"昴",	"參",	"柳",	"張",	"軫",	"氐",	"心"},
			{"24日",	"斗",	"虛",	"室",	"奎",	"胃",	"畢",	"井",	"星",	"翼",	"角",	"房",	"尾"},
			{"25日",	"女",	"危",	"壁",	"婁",	"昴",	"觜",	"鬼",	"張",	"軫",	"亢",	"心",	"箕"},
			{"26日",	"虛",	"室",	"奎",	"胃",	"畢",	"參",	"柳",	"翼",	"角",	"氐",	"尾",	"斗"},
			{"27日",	"危",	"壁",	"婁",	"昴",	"觜",	"井",	"星",	"軫",	"亢",	"房",	"箕",	"女"},
			{"28日",	"室",	"奎",	"胃",	"畢",	"參",	"鬼",	"張",	"角",	"氐",	"心",	"斗",	"虛"},
			{"29日",	"壁",	"婁",	"昴",	"觜",	"井",	"柳",	"翼",	"亢",	"房",	"尾",	"女",	"危"},
			{"30日",	"奎",	"胃",	"畢",	"參",	"鬼",	"星",	"軫",	"氐",	"心",	"箕",	"虛",	"室"}
		};

	/*
	 * Mansion for each earthly branch and day of the week.
	 * 
	 * Rows are the twelve branches, with the branch name in column 0.
	 * Columns are the weekdays as given by Calendar.DAY_OF_WEEK
	 * (Sunday = 1 ... Saturday = 7), with their names in row 0.
	 * 
	 * So for branch row B and weekday W the mansion is branchWeekdayTable[B][W].
	 */
	public static String[][] branchWeekdayTable =
		{
			{"",	"日",	"一",	"二",	"三",	"四",	"五",	"六"},
			{"子",	"虛",	"畢",	"翼",	"箕",	"奎",	"鬼",	"氐"},
			{"丑",	"房",	"危",	"觜",	"軫",	"斗",	"婁",	"柳"},
			{"寅",	"星",	"心",	"室",	"參",	"角",	"牛",	"胃"},
			{"卯",	"昴",	"張",	"尾",	"壁",	"井",	"亢",	"女"},
			{"辰",	"虛",	"畢",	"翼",	"箕",	"奎",	"鬼",	"氐"},
			{"巳",	"房",	"危",	"觜",	"軫",	"斗",	"婁",	"柳"},
			{"午",	"星",	"心",	"室",	"參",	"角",	"牛",	"胃"},
			{"未",	"昴",	"張",	"尾",	"壁",	"井",	"亢",	"女"},
			{"申",	"虛",	"畢",	"翼",	"箕",	"奎",	"鬼",	"氐"},
			{"酉",	"房",	"危",	"觜",	"軫",	"斗",	"婁",	"柳"},
			{"戌",	"星",	"心",	"室",	"參",	"角",	"牛",	"胃"},
			{"亥",	"昴",	"張",	"尾",	"壁",	"井",	"亢",	"女"}
		};

	
	/*
	 * Marks the action as suitable unless it is already in either list.
	 */
	public static void addIfNeither(String action, Hashtable<String, Boolean> included,
			Hashtable<String, Boolean> excluded)
	{
		// Checking excluded as well is what makes an exclusion stick: once transfer has put an
		// action there, later favourable rules for it are ignored.
		if (!included.containsKey(action) && !excluded.containsKey(action))
		{
			// Only the key matters; the stored value is always true and is never read back here.
			included.put(action, true);
		}
	}

	
	/*
	 * Moves the action out of the included list into the excluded list.
	 */
	public static void transfer(String action, Hashtable<String, Boolean> included,
			Hashtable<String, Boolean> excluded)
	{
		// Removing from included and adding to excluded keeps the two sets disjoint, and calling
		// transfer twice for the same action leaves the same state as calling it once.
		if (included.containsKey(action))
		{
			included.remove(action);
		}

		if (!excluded.containsKey(action))
		{
			excluded.put(action, true);
		}
	}

	
	/**
	 * Indexes the table directly with no range check. Day 1..30 with month 1..12 gives a mansion,
	 * index 0 returns a header label, and anything outside 0..30 or 0..12 throws
	 * ArrayIndexOutOfBoundsException. Example: day 1 of month 1 gives 室, and since rows 28 to 30
	 * repeat rows 1 to 3, day 28 of month 1 gives 室 too.
	 */
	public static String getLunarDayName(int day, int month)
	{
		return lunarDayTable[day][month];
	}
	
	
	/*
	 * Looks up the row of the given branch and returns the mansion for the
	 * calendar's day of the week, or "" if the branch is not found.
	 */
	public static String getBranchWeekday(Calendar calendar, String branch)
	{
		try
		{
			// DAY_OF_WEEK returns 1 for Sunday through 7 for Saturday, which is already the
			// table's column index, so no offset is applied. Example: branch 子 on a Sunday reads
			// row 1, column 1 and returns 虛.
			int wday = calendar.get(Calendar.DAY_OF_WEEK);

			// Starts at 1 to skip the header row, whose column 0 is an empty string; a null or
			// unknown branch matches no row and falls through to the empty result.
			for (int i = 1; i != branchWeekdayTable.length; i++)
			{
				// Rows repeat in groups of four branches (子, 辰 and 申 hold the same values), so
				// several branches give the same mansion on a given weekday.
				if (branchWeekdayTable[i][0].equals(branch))
				{
					return branchWeekdayTable[i][wday];
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, such as the NullPointerException from a null calendar, is printed and
			// swallowed, so the caller gets the same empty string as for an unknown branch.
			e.printStackTrace();
		}

		return "";
	}

	
	/*
	 * Adds the actions favoured by the given mansion to includeList and
	 * moves the actions it rules out to excludeList.
	 */
	static public void applyStarRules(String star, Hashtable<String, Boolean> includeList,
			Hashtable<String, Boolean> excludeList)
	{
		// Mansion 虛 has no rules. A star matching none of the branches, including the empty string
		// returned by getBranchWeekday, also leaves both lists untouched. A null star throws
		// NullPointerException here.
		if (star.equals("虛"))
		{
		}
		else
			if (star.equals("危"))
			{
				// Each transfer removes the action from includeList if an earlier mansion added it
				// and blocks any later addIfNeither for it, so an action excluded by any applied
				// mansion stays excluded.
				transfer ("安葬", includeList, excludeList);
				transfer ("修造", includeList, excludeList);
			}
			else
				if (star.equals("室"))
				{
					addIfNeither ("修造", includeList, excludeList);
					addIfNeither ("搬遷", includeList, excludeList);
					addIfNeither ("嫁娶", includeList, excludeList);
				}
				else
					if (star.equals("壁"))
					{
						addIfNeither ("嫁娶", includeList, excludeList);
						addIfNeither ("安葬", includeList, excludeList);
					}
					else
						if (star.equals("奎"))
						{
							addIfNeither ("出門", includeList, excludeList);
							addIfNeither ("修造", includeList, excludeList);
							addIfNeither ("裁衣", includeList, excludeList);
							transfer ("開業", includeList, excludeList);
						}
						else
							if (star.equals("婁"))
							{
								addIfNeither ("嫁娶", includeList, excludeList);
								addIfNeither ("修造", includeList, excludeList);
							}
							else
								if (star.equals("胃"))
								{
									addIfNeither ("嫁娶", includeList, excludeList);
									addIfNeither ("安葬", includeList, excludeList);
								}
								else
									if (star.equals("昴"))
									{
										transfer ("嫁娶", includeList, excludeList);
									}
									else
										if (star.equals("畢"))
										{
											addIfNeither ("嫁娶", includeList, excludeList);
											addIfNeither ("修造", includeList, excludeList);
											// Keys are matched as exact strings, so 葬儀 here and 安葬
											// in other branches are tracked as separate actions.
											addIfNeither ("葬儀", includeList, excludeList);
										}
										else
											if (star.equals("觜"))
											{
												transfer ("修造", includeList, excludeList);
												transfer ("安葬", includeList, excludeList);
											}
											else
												if (star.equals("參"))
												{
													addIfNeither ("修造", includeList, excludeList);
													transfer ("安葬", includeList, excludeList);
													transfer ("嫁娶", includeList, excludeList);
												}
												else
													if (star.equals("井"))
													{
														addIfNeither ("祭祀", includeList, excludeList);
														addIfNeither ("修造", includeList, excludeList);
														transfer ("裁衣", includeList, excludeList);
													}
													else
														if (star.equals("鬼"))
														{
															addIfNeither ("安葬", includeList, excludeList);
															transfer ("修造", includeList, excludeList);
															transfer ("嫁娶", includeList, excludeList);
														}
														else
															if (star.equals("柳"))
															{
																transfer ("葬儀", includeList, excludeList);
															}
															else
																if (star.equals("星"))
																{
																	addIfNeither ("嫁娶", includeList, excludeList);
																	transfer ("葬儀", includeList, excludeList);
																}
																else
																	if (star.equals("張"))
																	{
																		addIfNeither ("嫁娶", includeList, excludeList);
																		addIfNeither ("開市", includeList, excludeList);
																		addIfNeither ("祭祀", includeList, excludeList);
																		addIfNeither ("安葬", includeList, excludeList);
																	}
																	else
																		if (star.equals("翼"))
																		{
																			transfer ("安葬", includeList, excludeList);
																			transfer ("嫁娶", includeList, excludeList);
																			transfer ("修造", includeList, excludeList);
																		}
																		else
																			if (star.equals("軫"))
																			{
																				addIfNeither ("置產", includeList, excludeList);
																				addIfNeither ("嫁娶", includeList, excludeList);
																				addIfNeither ("修造", includeList, excludeList);
																			}
																			else
																				if (star.equals("角"))
																				{
																					addIfNeither ("遠行", includeList, excludeList);
																					addIfNeither ("嫁娶", includeList, excludeList);
																					addIfNeither ("動土", includeList, excludeList);
																					addIfNeither ("搬遷", includeList, excludeList);
																				}
																				else
																					if (star.equals("亢"))
																					{
																						addIfNeither ("嫁娶", includeList, excludeList);
																						transfer ("安葬", includeList, excludeList);
																					}
																					else
																						if (star.equals("氐"))
																						{
																							addIfNeither ("置產", includeList, excludeList);
																							transfer ("安葬", includeList, excludeList);
																							transfer ("修造", includeList, excludeList);
																						}
																						else
																							if (star.equals("房"))
																							{
																								addIfNeither ("祭祀", includeList, excludeList);
																								addIfNeither ("嫁娶", includeList, excludeList);
																								addIfNeither ("修造", includeList, excludeList);
																								addIfNeither ("搬遷", includeList, excludeList);
																							}
																							else
																								if (star.equals("心"))
																								{
																									transfer ("祭祀", includeList, excludeList);
																									transfer ("遠行", includeList, excludeList);
																								}
																								else
																									if (star.equals("尾"))
																									{
																										addIfNeither ("嫁娶", includeList, excludeList);
																										addIfNeither ("修造", includeList, excludeList);
																									}
																									else
																										if (star.equals("箕"))
																										{
																											addIfNeither ("修造", includeList, excludeList);
																											addIfNeither ("安葬", includeList, excludeList);
																										}
																										else
																											if (star.equals("斗"))
																											{
																												addIfNeither ("修造", includeList, excludeList);
																											}
																											else
																												if (star.equals("牛"))
																												{
																													// 牛 appears only in branchWeekdayTable, not in
																													// lunarDayTable, so a star from getLunarDayName
																													// never reaches this branch.
																													transfer ("嫁娶", includeList, excludeList);
																													transfer ("修造", includeList, excludeList);
																												}
																												else
																													if (star.equals("女"))
																													{
																														transfer ("訴訟", includeList, excludeList);
																													}
	}
}
