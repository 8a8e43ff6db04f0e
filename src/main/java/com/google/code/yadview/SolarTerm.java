/*
 * Mutable record of one solar term. termOrder starts at -1 and isPrevious at false until
 * resolveYearMonth numbers the year's terms.
 */
package com.google.code.yadview;

import java.util.Date;

public class SolarTerm {
	public SolarTerm()
	{
		termOrder = -1;
		isPrevious = false;
	}
	
	public int termOrder;
	public boolean isPrevious;
	public String termName;
	public Date termDate;
}
