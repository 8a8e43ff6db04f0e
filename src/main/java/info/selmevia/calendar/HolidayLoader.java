/*
 * Builds a fixed list of holidays per year and a lookup table from date string to holiday.
 * addHolidays appends one ValueBundle per holiday, each made by createHoliday, for the years 2023
 * through 2027 to a list the caller supplies. indexHolidays then reads the shared static holidays
 * list and fills holidayIndex with keys of the form month/day/year. The index is filled only on a
 * call that finds it empty, so entries added to the static list after that are never indexed.
 */
package info.selmevia.calendar;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;

public class HolidayLoader {
	/**
	 * Maps "month/day/year" keys without zero padding, for example "1/23/2023", to the first
	 * holiday with that date. It is shared by all callers and is filled only by indexHolidays.
	 */
	public static Hashtable<String, ValueBundle> holidayIndex;
	static {
		holidayIndex = new Hashtable<String, ValueBundle>();
	}
	
	/**
	 * Source list read by indexHolidays. addHolidays does not touch it unless a caller passes this
	 * same list in.
	 */
	public static ArrayList<ValueBundle> holidays = new ArrayList<ValueBundle>();
	
	/**
	 * Fills holidayIndex from the static holidays list, at most once while the index holds
	 * entries.
	 */
	public static void indexHolidays(){
		try {
			// A non-empty index means it was already built, so the call does nothing. An empty
			// source list leaves the index empty, and a later call will try again.
			if (holidays == null || holidayIndex.size() != 0){
				return;
			}
			
			// Any exception, for example from a null entry in the list, ends the loop. Entries
			// indexed before it stay in the index.
			for (int i=0; i!=holidays.size(); i++){
				ValueBundle item = holidays.get(i);
				
				// Key order is month, day, year, so createHoliday(2024, 2, 10, ...) gives
				// "2/10/2024".
				String key = item.secondValue + "/" + item.thirdValue + "/" + item.firstValue;
				// When two holidays share a date, the earlier one in the list wins and later ones
				// are skipped.
				if (!holidayIndex.containsKey(key)){
					holidayIndex.put(key, item);
				}
			}

		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Appends this year's holidays to the given list and returns the same list object. The
	 * parameter shadows the static holidays field. Years outside 2023 to 2027 add nothing, and
	 * calling twice for one year appends every entry twice.
	 */
	public static ArrayList<ValueBundle> addHolidays(Context context, ArrayList<ValueBundle> holidays, int year){
		// Labels can't be read from resources without a context, so the list is returned
		// untouched. When the list itself is null, the result is null.
		if (context == null || holidays == null){
    		return holidays;
    	}
		

		// Each year lists its dates in calendar order, with a 1-based month and the day of month
		// as createHoliday expects. Labels come from string resources, so they follow the resource
		// configuration of the given context.
		if (year == 2023){
			holidays.add(createHoliday(year, 1, 1, context.getString(R.string.stat_hk_1_1)));
			holidays.add(createHoliday(year, 1, 23, context.getString(R.string.stat_hk_lunar_2)));
			holidays.add(createHoliday(year, 1, 24, context.getString(R.string.stat_hk_lunar_3)));
			holidays.add(createHoliday(year, 1, 25, context.getString(R.string.stat_hk_lunar_4)));
			holidays.add(createHoliday(year, 4, 5, context.getString(R.string.stat_hk_ching_ming)));
			holidays.add(createHoliday(year, 5, 1, context.getString(R.string.stat_hk_5_1)));
			holidays.add(createHoliday(year, 5, 26, context.getString(R.string.stat_hk_buddha)));
			holidays.add(createHoliday(year, 6, 22, context.getString(R.string.stat_hk_dragonboat)));
			holidays.add(createHoliday(year, 7, 1, context.getString(R.string.stat_hk_sar_day)));
			holidays.add(createHoliday(year, 9, 30, context.getString(R.string.stat_hk_mid_aut)));
			holidays.add(createHoliday(year, 10, 1, context.getString(R.string.stat_hk_national)));
			holidays.add(createHoliday(year, 10, 23, context.getString(R.string.stat_hk_9_9)));
			holidays.add(createHoliday(year, 12, 22, context.getString(R.string.stat_hk_winter)));
			holidays.add(createHoliday(year, 12, 25, context.getString(R.string.stat_hk_christmas)));
		}

		// The set of entries differs by year: 2024 has no stat_hk_lunar_2 entry and adds
		// stat_hk_christmas_holiday, which 2023 lacks.
		if (year == 2024){
			holidays.add(createHoliday(year, 1, 1, context.getString(R.string.stat_hk_1_1)));
			holidays.add(createHoliday(year, 2, 10, context.getString(R.string.stat_hk_lunar_1)));
			holidays.add(createHoliday(year, 2, 12, context.getString(R.string.stat_hk_lunar_3)));
			holidays.add(createHoliday(year, 2, 13, context.getString(R.string.stat_hk_lunar_4)));
			holidays.add(createHoliday(year, 4, 4, context.getString(R.string.stat_hk_ching_ming)));
			holidays.add(createHoliday(year, 5, 1, context.getString(R.string.stat_hk_5_1)));
			holidays.add(createHoliday(year, 5, 15, context.getString(R.string.stat_hk_buddha)));
			holidays.add(createHoliday(year, 6, 10, context.getString(R.string.stat_hk_dragonboat)));
			holidays.add(createHoliday(year, 7, 1, context.getString(R.string.stat_hk_sar_day)));
			holidays.add(createHoliday(year, 9, 18, context.getString(R.string.stat_hk_mid_aut)));
			holidays.add(createHoliday(year, 10, 1, context.getString(R.string.stat_hk_national)));
			holidays.add(createHoliday(year, 10, 11, context.getString(R.string.stat_hk_9_9)));
			holidays.add(createHoliday(year, 12, 21, context.getString(R.string.stat_hk_winter)));
			holidays.add(createHoliday(year, 12, 25, context.getString(R.string.stat_hk_christmas)));
			holidays.add(createHoliday(year, 12, 26, context.getString(R.string.stat_hk_christmas_holiday)));
		}

		if (year == 2025){
			holidays.add(createHoliday(year, 1, 1, context.getString(R.string.stat_hk_1_1)));
			holidays.add(createHoliday(year, 1, 29, context.getString(R.string.stat_hk_lunar_1)));
			holidays.add(createHoliday(year, 1, 30, context.getString(R.string.stat_hk_lunar_2)));
			holidays.add(createHoliday(year, 1, 31, context.getString(R.string.stat_hk_lunar_3)));
			holidays.add(createHoliday(year, 4, 4, context.getString(R.string.stat_hk_ching_ming)));
			holidays.add(createHoliday(year, 5, 1, context.getString(R.string.stat_hk_5_1)));
			holidays.add(createHoliday(year, 5, 5, context.getString(R.string.stat_hk_buddha)));
			holidays.add(createHoliday(year, 5, 31, context.getString(R.string.stat_hk_dragonboat)));
			holidays.add(createHoliday(year, 7, 1, context.getString(R.string.stat_hk_sar_day)));
			holidays.add(createHoliday(year, 10, 1, context.getString(R.string.stat_hk_national)));
			holidays.add(createHoliday(year, 10, 7, context.getString(R.string.stat_hk_mid_aut)));
			holidays.add(createHoliday(year, 10, 29, context.getString(R.string.stat_hk_9_9)));
			holidays.add(createHoliday(year, 12, 21, context.getString(R.string.stat_hk_winter)));
			holidays.add(createHoliday(year, 12, 25, context.getString(R.string.stat_hk_christmas)));
			holidays.add(createHoliday(year, 12, 26, context.getString(R.string.stat_hk_christmas_holiday)));
		}	

		// 2026 and 2027 are the only years here with a stat_hk_easter_monday entry. In 2027 that
		// entry sits before stat_hk_ching_ming because its date is earlier.
		if (year == 2026){
			holidays.add(createHoliday(year, 1, 1, context.getString(R.string.stat_hk_1_1)));
			holidays.add(createHoliday(year, 2, 17, context.getString(R.string.stat_hk_lunar_1)));
			holidays.add(createHoliday(year, 2, 18, context.getString(R.string.stat_hk_lunar_2)));
			holidays.add(createHoliday(year, 2, 19, context.getString(R.string.stat_hk_lunar_3)));
			holidays.add(createHoliday(year, 4, 5, context.getString(R.string.stat_hk_ching_ming)));
			holidays.add(createHoliday(year, 4, 6, context.getString(R.string.stat_hk_easter_monday)));
			holidays.add(createHoliday(year, 5, 1, context.getString(R.string.stat_hk_5_1)));
			holidays.add(createHoliday(year, 5, 24, context.getString(R.string.stat_hk_buddha)));
			holidays.add(createHoliday(year, 6, 19, context.getString(R.string.stat_hk_dragonboat)));
			holidays.add(createHoliday(year, 7, 1, context.getString(R.string.stat_hk_sar_day)));
			holidays.add(createHoliday(year, 9, 26, context.getString(R.string.stat_hk_mid_aut)));
			holidays.add(createHoliday(year, 10, 1, context.getString(R.string.stat_hk_national)));
			holidays.add(createHoliday(year, 10, 18, context.getString(R.string.stat_hk_9_9)));
			holidays.add(createHoliday(year, 12, 22, context.getString(R.string.stat_hk_winter)));
			holidays.add(createHoliday(year, 12, 25, context.getString(R.string.stat_hk_christmas)));
			holidays.add(createHoliday(year, 12, 26, context.getString(R.string.stat_hk_christmas_holiday)));
		}

		if (year == 2027){
			holidays.add(createHoliday(year, 1, 1, context.getString(R.string.stat_hk_1_1)));
			holidays.add(createHoliday(year, 2, 6, context.getString(R.string.stat_hk_lunar_1)));
			holidays.add(createHoliday(year, 2, 8, context.getString(R.string.stat_hk_lunar_3)));
			holidays.add(createHoliday(year, 2, 9, context.getString(R.string.stat_hk_lunar_4)));
			holidays.add(createHoliday(year, 3, 29, context.getString(R.string.stat_hk_easter_monday)));
			holidays.add(createHoliday(year, 4, 5, context.getString(R.string.stat_hk_ching_ming)));
			holidays.add(createHoliday(year, 5, 1, context.getString(R.string.stat_hk_5_1)));
			holidays.add(createHoliday(year, 5, 13, context.getString(R.string.stat_hk_buddha)));
			holidays.add(createHoliday(year, 6, 9, context.getString(R.string.stat_hk_dragonboat)));
			holidays.add(createHoliday(year, 7, 1, context.getString(R.string.stat_hk_sar_day)));
			holidays.add(createHoliday(year, 9, 16, context.getString(R.string.stat_hk_mid_aut)));
			holidays.add(createHoliday(year, 10, 1, context.getString(R.string.stat_hk_national)));
			holidays.add(createHoliday(year, 10, 8, context.getString(R.string.stat_hk_9_9)));
			holidays.add(createHoliday(year, 12, 22, context.getString(R.string.stat_hk_winter)));
			holidays.add(createHoliday(year, 12, 25, context.getString(R.string.stat_hk_christmas)));
			holidays.add(createHoliday(year, 12, 27, context.getString(R.string.stat_hk_christmas_holiday)));
		}
		
		return holidays;

	}
	
	/**
	 * Packs a date and label into a ValueBundle: firstValue holds the year, secondValue the month
	 * and thirdValue the day. indexHolidays relies on these field roles when it builds its keys.
	 */
	public static ValueBundle createHoliday(int year, int month, int date, String label){
		ValueBundle item = new ValueBundle(0);
		item.firstValue = year;
		item.secondValue = month;
		item.thirdValue = date;
		item.label = label;
		
		return item;
	}
}
