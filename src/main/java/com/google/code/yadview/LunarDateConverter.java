/*
 * Converts a Gregorian date into a lunar year, month, day and leap flag, then replaces the year
 * and month with solar-term based values from resolveYearMonth and formats stem-branch labels. The
 * constructor copies the date to midnight GMT+8 and counts days from baseDate. It then subtracts
 * lunar year and month lengths decoded from the bit-packed LunarDate.lunarInfo table. The static
 * dateFormat, baseDate and LunarCalendar.solarTermsByYear are shared by every instance.
 */
package com.google.code.yadview;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

public class LunarDateConverter {
	/**
	 * After construction this holds 23:59:59, because resolveYearMonth moves the time.
	 * getSexagenaryLabel still gets the right day count, since integer division drops the extra
	 * hours.
	 */
	public Calendar calendar;

	/**
	 * month and year are both -1 when no solar-term interval matched.
	 */
	public class DateResult {
		public int month = 0;
		public int year = 0;
	};

	public final static String[] heavenlyStems = { 
			"甲", 
			"乙", 
			"丙", 
			"丁", 
			"戊", 
			"己", 			
			"庚", 
			"辛", 
			"壬", 
			"癸" };
	public final static String[] earthlyBranches = { 
			"子", 
			"丑", 
			"寅", 
			"卯", 
			"辰",
			"巳", 
			"午", 
			"未", 
			"申", 
			"酉", 
			"戌", 
			"亥" };
	public static SimpleDateFormat dateFormat;

	static {
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	}

	public int year;
	public int month;
	public int day;
	public boolean isLeap;
	/**
	 * Parsed once, in GMT+8, by the first constructor call and reused afterwards.
	 */
	public static Date baseDate;
	/**
	 * Entry i is heavenlyStems[i % 10] + earthlyBranches[i % 12]; for example, index 10 is 甲戌.
	 */
	public static final String[] sexagenaryCycle = { "甲子", "乙丑", "丙寅", "丁卯", "戊辰", "己巳", "庚午",
		"辛未", "壬申", "癸酉", "甲戌", "乙亥", "丙子", "丁丑", "戊寅", "己卯", "庚辰", "辛巳", "壬午",
		"癸未", "甲申", "乙酉", "丙戌", "丁亥", "戊子", "己丑", "庚寅", "辛卯", "壬辰", "癸巳", "甲午", 
		"乙未", "丙申", "丁酉", "戊戌", "己亥", "庚子", "辛丑", "壬寅", "癸卯", "甲辰", "乙巳", "丙午", 
		"丁未", "戊申", "己酉", "庚戌", "辛亥", "壬子", "癸丑", "甲寅", "乙卯", "丙辰", "丁巳", "戊午", 
		"己未", "庚申", "辛酉", "壬戌", "癸亥" };

	// 依据某个日历信息，初始化实例对象
	public LunarDateConverter(Calendar calendar) {
		// The source calendar's fields are read in its own zone and copied into a GMT+8 calendar.
		// This lines the day count up with baseDate, which is parsed in the same zone.
		TimeZone timeZone = TimeZone.getTimeZone("GMT+8:00");
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTimeZone(timeZone);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		calendar2.set(Calendar.DAY_OF_MONTH, day);
		calendar2.set(Calendar.MONTH, month);
		calendar2.set(Calendar.YEAR, year);
		// 时间设为0
		calendar2.set(Calendar.HOUR_OF_DAY, 0);
		calendar2.set(Calendar.MINUTE, 0);
		calendar2.set(Calendar.SECOND, 0);
		// Clearing milliseconds keeps the difference a whole number of days.
		calendar2.clear(Calendar.MILLISECOND);
		this.calendar = calendar2;
		try {
			dateFormat.setTimeZone(timeZone);
			if (baseDate == null)
				baseDate = dateFormat.parse("1900-1-31");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// 求出和1900年1月31日相差的天数
		int offset = (int) ((calendar2.getTime().getTime() - baseDate.getTime()) / 86400000L);
		// 用offset减去每农历年的天数
		// 计算当天农历年离1900的年数
		int iYear;
		// The loop increment runs once more after the final subtraction, so an overshoot leaves
		// iYear one past. The correction below steps back and restores that year's days. For
		// example, offset 10 subtracts 1900's days, goes negative with iYear 1901, and is restored
		// to 10 in 1900. A result of exactly 0 means day 1 of the next year.
		for (iYear = 1900; iYear < 2100 && offset > 0; iYear++) {
			offset -= getYearDays(iYear);				
		}
		if (offset < 0) {
			offset += getYearDays(--iYear);
		}
		// 农历年
		this.year = iYear;
		int leap = getLeapMonth(iYear); // 闰哪个月,1-12
		isLeap = false;
		// 用当年的天数offset,逐个减去每月（农历）的天数，求出当天是本月的第几天
		int iMonth = 1;
		int daysOfMonth = 0;
		
		// When iMonth first reaches leap+1, it steps back and consumes the leap month with isLeap
		// true. The next pass handles the regular month leap+1 and then clears isLeap. With leap
		// 4, the order is 1, 2, 3, 4, leap 4, 5 and so on.
		for (; iMonth < 13 && offset > 0; iMonth++) {
			// 闰月
			if (leap > 0 && iMonth == (leap + 1) && !isLeap) {		
				--iMonth;
				isLeap = true;
				daysOfMonth = getLeapMonthDays(this.year);
			} else
				daysOfMonth = getMonthDays(this.year, iMonth);
			offset -= daysOfMonth;
			// 解除闰月
			if (isLeap && iMonth == (leap + 1))
				isLeap = false;			
		}
		
		// offset为0时，并且刚才计算的月份是闰月，要校正
		if (offset == 0 && leap > 0 && iMonth == leap + 1) {
			if (isLeap) {
				isLeap = false;
			} else {
				isLeap = true;
				--iMonth;
			}
		}
		
		// offset小于0时，也要校正
		if (offset < 0) {
			offset += daysOfMonth;
			--iMonth;
		}
		
		this.month = iMonth;
		this.day = offset + 1;		

		// This replaces year and month; day and isLeap keep the values computed above.
		computeLunarDate();
	}

	/**
	 * 传回农历y年的总天数
	 */
	public final static int getYearDays(int year) {
		// 348 is twelve 29-day months. Bits 0x8000 down to 0x10 (twelve bits) each add a day for a
		// 30-day month. year must index lunarInfo from 1900.
		int sum = 348;
		for (int i = 0x8000; i > 0x8; i >>= 1) {
			if ((info.selmevia.calendar.LunarDate.lunarInfo[year - 1900] & i) != 0)
				sum += 1;
		}
		return (sum + getLeapMonthDays(year));
	}

	/**
	 * 传回农历y年闰月的天数
	 */
	public final static int getLeapMonthDays(int year) {
		if (getLeapMonth(year) != 0) {	
			// Bit 0x10000 chooses a 30- or 29-day leap month.
			if ((info.selmevia.calendar.LunarDate.lunarInfo[year - 1900] & 0x10000) != 0)
				return 30;
			else
				return 29;
		} else
			return 0;
	}

	/**
	 * 传回农历y年闰哪个月 1-第一个月 2-第二个月 不是闰月 0
	 */
	public final static int getLeapMonth(int year) {
		// 2033 is a special case
		if (year == 2033)
			return 11;
		else
			return (int) ((info.selmevia.calendar.LunarDate.lunarInfo[year - 1900]) & 0xf);		
	}

	/**
	 * 传回农历y年m月的总天数
	 */
	public final static int getMonthDays(int year, int month) {
		
		int days=0;
		
		// 0x10000 >> month reads the same bits as getYearDays: month 1 reads 0x8000 and month 12
		// reads 0x10. For 2033, months 7 to 11 return fixed lengths.
		if (year == 2033 && month >= 7 && month < 12) {
			
			if (month == 7)
				return 30;
			else
			if (month == 8)
				return 29;
			else
			if (month == 9)
				return 30;
			else
				if (month == 10)
					return 30;
				else
					if (month == 11)
						return 30;
					else {
						if ((0x10000 >> month & info.selmevia.calendar.LunarDate.lunarInfo[year - 1900]) == 0)
							days = 29;
						else
							days = 30;
						return days;
					}					
		}
		
		if ((0x10000 >> month & info.selmevia.calendar.LunarDate.lunarInfo[year - 1900]) == 0)
			days = 29;
		else
			days = 30;
		return days;		
	}

	// 传回农历月和年
	public final void computeLunarDate() {
		// The Gregorian year is the first term year tried; resolveYearMonth steps back a year if
		// the date falls before it.
		int sy = calendar.get(Calendar.YEAR);
		
		DateResult result = resolveYearMonth(calendar, sy);
		this.month = result.month;
		this.year = result.year;
	}

	/**
	 * Sets the passed calendar to 23:59:59, so a term dated that same day counts as before it. The
	 * term pairs of each year are built once, numbered and cached. The 立春 pair gets order 1,
	 * earlier pairs count down from 12 with isPrevious true, and later pairs count up from 2. If
	 * 立春 heads list slot 1, slot 0 gets 12 and slots 2 to 11 get 2 to 11.
	 */
	public DateResult resolveYearMonth(Calendar calendar, int year) {
		
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		DateResult result = new DateResult();

		// 节气表最大偏差限制
		if (Math.abs(calendar.get(Calendar.YEAR)) - year > 1) {
			result.month = -1;
			result.year = -1;
			return result;
		}
		
		if (LunarCalendar.solarTermsByYear == null) {
			LunarCalendar.solarTermsByYear = new Hashtable<Integer, ArrayList<SolarTerm[]>>();
		}
		ArrayList<SolarTerm[]> solarTerms = null;
		
		try {
			
			// Each month contributes a two-term array from SolarTerms.solarTermsOfYear. If no pair
			// starts with 立春, every pair keeps termOrder -1 from the SolarTerm constructor.
			if (!LunarCalendar.solarTermsByYear.containsKey(year)) {
				solarTerms = new ArrayList<SolarTerm[]>();
				for (int i = 1; i != 13; ++i) {
					solarTerms.add(SolarTerms.solarTermsOfYear(year, i));
				}
				
				for (int i = 0; i != solarTerms.size(); ++i) {
					SolarTerm[] solarItem = solarTerms.get(i);
					SolarTerm term1 = solarItem[0];
					SolarTerm term2 = solarItem[1];
					
					if (term1.termName.equals("立春")) {
						term1.termOrder = term2.termOrder = 1;
						
						term1.isPrevious = false;
						term2.isPrevious = false;
						
						int order = 12;						
						for (int j = i-1; j!= -1; --j) {
							SolarTerm[] priorItem = solarTerms.get(j);
							SolarTerm p1 = priorItem[0];
							SolarTerm p2 = priorItem[1];
							p1.termOrder = p2.termOrder = order--;
							p1.isPrevious = p2.isPrevious = true;
						}
						
						order = 2;
						for (int j = i+1; j!= solarTerms.size(); ++j) {
							SolarTerm[] nextItem = solarTerms.get(j);
							SolarTerm p1 = nextItem[0];
							SolarTerm p2 = nextItem[1];
							p1.termOrder = p2.termOrder = order++;
							p1.isPrevious = p2.isPrevious = false;
						}
						break;
					}
				}
				
				LunarCalendar.solarTermsByYear.put(year, solarTerms);
			} else {
				solarTerms = LunarCalendar.solarTermsByYear.get(year);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		Calendar tmp = Calendar.getInstance();
		Calendar tmp2 = Calendar.getInstance();
		Calendar tmp3 = Calendar.getInstance();

		// Only the first term of each pair bounds an interval. A date before the first pair
		// recurses into the previous year. The last pair is returned with the current year. Any
		// other match uses its order, and the year minus one when isPrevious is set.
		for (int i = 0; i != solarTerms.size(); ++i) {
			SolarTerm[] solarItem = solarTerms.get(i);
			SolarTerm term1 = solarItem[0];
			SolarTerm term2 = solarItem[1];
			tmp.setTime(term1.termDate);
			tmp2.setTime(term2.termDate);

			// if first element is larger...
			// out of range of current year
			if (calendar.before(tmp) && i == 0) {
				// recursive
				return resolveYearMonth(calendar, year - 1);
			}

			// travelled to last, just return the last chinese month of the year
			if (i == solarTerms.size() - 1) {
				result.month = term1.termOrder;
				result.year = year;
				return result;
			}

			tmp3.setTime(solarTerms.get(i + 1)[0].termDate);
			if (tmp.before(calendar) && tmp3.after(calendar)) {
				// record order of month
				result.month = term1.termOrder;
				if (!term1.isPrevious)
					result.year = year;
				else
					result.year = year - 1;
				return result;
			}
		}

		result.month = -1;
		result.year = -1;
		return result;
	}

	/**
	 * hourBranchIndex must be 0 to 11. A year before 1864 gives a negative cycle index and throws.
	 */
	public String getSexagenaryLabel(int hourBranchIndex) {
		// 1864, 甲子
		int index = (year - 1864) % 60;
		String sexYear = sexagenaryCycle[index];
	
		// 农历月按五虎遁的月上起首干支索引,甲己起首为丙,乙庚起首为戊,以此类推		
		int firstmonth = (index % 5) + 1; // calculate	
		
		// first month of year 
		firstmonth = firstmonth == 5 ? 0 : firstmonth * 2; // formula
		// first month of year + offset of month
		int monthIndex = (firstmonth + month -1) % 10; // stem index
		
		// 十二地支索引
		int monthBranch = (month + 1) % 12;
		
		// month stem + month branch => (example) 庚申月
		String strMonth =  heavenlyStems[monthIndex] + earthlyBranches[monthBranch];
		
		// 日柱干支索引
		int offset = (int) ((calendar.getTime().getTime() - baseDate.getTime()) / 86400000L) + 40;		
		// stem index
		int stemIndex = (offset % 60) % 10; // stem index
		// branch index
		int branchIndex = (offset % 60) % 12; // branch index
		// 丁卯日 - ding mao day
		String dayStr = sexagenaryCycle[offset % 60];

		// 时干支
		// heavenly stem index  of first hour => (example) 庚子时
		int us_hourIdx = stemIndex % 5;
		// us_hourIdx * 2 as index of stem of hour offset of 23:00-1:00  
		stemIndex = us_hourIdx * 2 + hourBranchIndex;
		
		// hourBranchIndex also indexes earthlyBranches directly, so it must be 0 to 11.
		stemIndex %= 10;
		branchIndex = hourBranchIndex;
		String hourStr = heavenlyStems[stemIndex] + earthlyBranches[branchIndex];
		
		// (year) 甲子 (month)庚申月 (day)丁卯日 (hour) 庚子时 
		return (
				// (year) 甲子
				sexYear + " " 
				// (month)庚申月
				+ strMonth + " "
				// (day)丁卯日
				+ dayStr + " "
				// (hour) 庚子时 
				+ hourStr); 
	}
	 
}
