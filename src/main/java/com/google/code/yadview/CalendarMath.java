/*
 * Converts between calendar dates and day counts, switching from the Julian to the Gregorian
 * leap-year rule at 1582, where 5 to 14 October are treated as nonexistent. dayOfYear is the base
 * that toMonthDay and toJulianDay build on. It asks isGregorianCalendar which rule applies, so a
 * date in the dropped range makes these methods throw.
 */
package com.google.code.yadview;

public class CalendarMath {


	
	/*
	 * Converts a day of the year into month * 100 + day of the month.
	 */
	public static double toMonthDay(int year, double yearDay) throws Exception
	{
		int months = 1;
		double dayCount = yearDay;

		while (months < 13)
		{
			// Month length is the difference of two day-of-year values; for December this asks for
			// month 13, which dayOfYear handles by summing the whole year. Example: in 2023,
			// yearDay 45 exceeds January's 31, leaves 14 and returns 214.
			int thisDays = dayOfYear(year, months + 1, 1) - dayOfYear(year, months, 1);

			if (dayCount <= thisDays || months == 12)
			{
				break;
			}

			dayCount -= thisDays;
			months++;
		}

		// 5 to 14 October 1582 were dropped, so later October days move up by ten
		if (year == 1582 && months == 10 && dayCount >= 5)
		{
			dayCount += 10;
		}

		return months * 100 + dayCount;
	}
	
	
	public static int dayOfYear(int year, int month, int day) throws Exception
	{
		// see if Gregorian or Julian
		boolean isGregorian = isGregorianCalendar(year, month, day, 1);

		int[] days = new int[13];

		days[0] = 0;
		days[1] = 31;
		days[2] = 28;
		days[3] = 31;
		days[4] = 30;
		days[5] = 31;
		days[6] = 30;
		days[7] = 31;
		days[8] = 31;
		days[9] = 30;
		days[10] = 31;
		days[11] = 30;
		days[12] = 31;

		if (isGregorian)
		{
			if (((year % 100) != 0 && (year % 4) == 0) || (year % 400) == 0)
			{
				days[2]++;
			}
		}
		else if ((year % 4) == 0)
		{
			days[2]++;
		}

		int sum = 0;

		// Adds the lengths of the months before the given one, with days[0] as 0, so month 1 adds
		// nothing.
		for (int i = 0; i <= month - 1; i++)
		{
			sum += days[i];
		}

		sum += day;

		if (year == 1582 && isGregorian)
		{
			// 10 days were dropped in October 1582
			sum = sum - 10;
		}

		return sum;
	}
	
	
	
	public static double toJulianDay(int year, int month, int day)
			throws Exception
	{
		int Y = year - 1;

		double sum = Y * 365 
				+ Math.floor(Y / 4) 
				+ dayOfYear(year, month, day) 
				- 2;

		if (year > 1582)
		{
			sum -= Math.floor(Y / 100);
			sum += Math.floor(Y / 400);
			sum += 2;
		}

		return sum;
	}
	
	
	/*
	 * Option 1 decides by the date, option 2 forces Gregorian,
	 * option 3 forces Julian.
	 */
	public static boolean isGregorianCalendar(int year, int month, int day, int option) throws Exception
	{
		boolean isGregorian = false;

		switch (option)
		{
		case 1:

			if (year > 1582
					|| (year == 1582 && month > 10)
					|| (year == 1582 && month == 10 && day > 14))
			{
				isGregorian = true;
			}
			else if (year == 1582 && month == 10 && day >= 5 && day <= 14)
			{
				throw new Exception("Gregorian - days removed");
			}

			break;

		case 2:

			isGregorian = true;
			break;

		case 3:

			isGregorian = false;
			break;

		default:

			throw new Exception("option argument not correct");
		}

		return isGregorian;
	}
	
	
	/**
	 * The result always lies in [0, 1): 2.75 gives 0.75, and -1.25 gives 0.75.
	 */
	public static double fractionalPart(double x)
	{
		return x - Math.floor(x);
	}
	
	
}
