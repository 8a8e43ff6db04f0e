/*
 * Computes the moments of the 24 named seasonal terms. solarTermTime gives a fractional day count
 * within a year for term numbers 1 to 24. solarTermsOfYear calls it for a month's two terms and
 * turns each result into a Date with hour and minute, named from solarTermNames[n-1].
 */
package com.google.code.yadview;

import java.util.Date;

public class SolarTerms {
	public static final String[] solarTermNames = 
		{"小寒", "大寒", "立春", "雨水", "惊蛰",
		 "春分", "清明", "谷雨", "立夏","小满",
		 "芒种", "夏至", "小暑", "大暑", "立秋",
		 "处暑", "白露", "秋分", "寒露", "霜降",
		 "立冬", "小雪", "大雪", "冬至"};

	/**
	 * 得到某年某月的两个节气
	 */
	public static SolarTerm[] solarTermsOfYear(int yr, int mon) throws Exception {
		int st0 = mon * 2 - 1;
		SolarTerm[] st = new SolarTerm[2];
		// For month mon the terms are 2*mon-1 and 2*mon, so March gives terms 5 and 6, stored in
		// slots 0 and 1.
		for ( ; st0 <= mon * 2; st0++) {
			SolarTerm stm = new SolarTerm();
			double t = solarTermTime(yr, st0, true);
			double c = CalendarMath.toMonthDay(yr, Math.floor(t));
			// The fractional day gives the time: a fraction of 0.75 becomes hour 18, minute 0.
			int h = (int)Math.floor((t - Math.floor(t)) * 24);
			int m = (int)Math.floor(((t - Math.floor(t)) * 24 - h) * 60);
			// ceil(st0/2) maps both terms back to mon, and the Date constructor takes a year
			// offset from 1900 and a zero-based month.
			int mn = (int)Math.ceil((double)st0 / 2.0);
			int d = (int)c % 100;
			stm.termDate = new Date(yr - 1900, mn - 1, d, h, m, 0);
			stm.termName = solarTermNames[st0-1];
			st[st0 - mon * 2 + 1] = stm;
		}
		return st;
	}

	public static double solarTermTime(int yr, int nterm, boolean isInChina) throws Exception {
		double cy = (double)yr;
		double cy1 = cy - 100;
		double t = (double)nterm;
		double raw = cy * (365.2423112 - 6.4e-14 * cy1 * cy1 - 0.00000003047 * cy1);
		double k = 15.218427 * t + raw + 1721050.71301;
		double t2 = 0.0003 * cy - 0.372781384 - 0.2617913325 * t;
		// The two sine-based corrections are added to k only when isInChina is true.
		if (isInChina) {
			double delt1 = (1.945 * Math.sin(t2) - 0.01206 * Math.sin(2 * t2)) * (1.048994 - 0.00002583 * cy);
			double paramA = 2.313908653 * cy;
			double paramB = 3.0443 * t;
			double delt2 = -0.0018 * Math.sin(paramA - 0.439822951 - paramB);
			k = k + delt1 + delt2;
		}
		return k - CalendarMath.toJulianDay(yr, 1, 0) - 1721425.0;
	}
}
