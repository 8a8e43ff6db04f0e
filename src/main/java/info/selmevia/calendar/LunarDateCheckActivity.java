/*
 * Shows one chosen date in several calendar systems and almanac readings: the Gregorian date and
 * time, a Buddhist-era date, a Hijrah date, Japanese-style rows, the lunar date with its solar
 * term or holiday, the year, month and day pillars, nine-star year, month, day and hour stars,
 * good hours and directions, do and don't lists, the 28 mansions and the 12 signs. The chosen date
 * and every bound view live in static fields, so onCreate must bind the views before
 * updateDateDisplay, populateDetails or any listener class redraws them. onCreate reads the date
 * and pick extras, binds and sizes the views and draws once; the step buttons and the pickers
 * change selectedDate and draw again. The day star comes from getNineStarForDate, which snaps to
 * 60-day cycle starts to build ascending and descending 180-day ranges plus split gap ranges, and
 * counts days from the matching range start modulo nine. In pick mode the save action hands the
 * date back to the caller as a digit string.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.appcompat.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.chrono.HijrahChronology;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Keeps its views and the chosen date in static fields so that the static helpers and the static
 * listener classes below can redraw the screen without holding an instance; each onCreate rebinds
 * those fields to the newest instance's views.
 */
public class LunarDateCheckActivity extends AdActivity
{
	/**
	 * Tag for the debug log lines written while the nine-star ranges are searched and matched.
	 */
	private static final String LOG_TAG = "calendar";

	/**
	 * Not private because Constellation12ClickListener and Constellation12MoreClickListener read
	 * its current text at click time and pass it on as the selected sign.
	 */
	static TextView constellation12Text;
	/**
	 * Set by a field initializer, so it is this activity; onCreate passes it wherever a Context is
	 * needed.
	 */
	Context context = this;

	/**
	 * Set from the "pick" extra; it changes the title and action bar colour, decides whether the
	 * save and cancel menu is shown, and makes the save action return the date.
	 */
	private boolean pickMode = false;

	private static TextView buddhaCalendarText;
	private static TextView buddhaCalendarDescText;

	private static TextView constellation12DescText;

	private static TextView nineStarYearText;
	private static TextView nineStarMonthText;
	private static TextView nineStarDayText;

	private static TextView nineStarYearNatureText;
	private static TextView nineStarMonthNatureText;
	private static TextView nineStarDayNatureText;
	private static TextView nineStarDescText;

	private static TextView nineStarHourText;

	private static TextView nineStarHourNatureText;

	private static ImageView nineStarYearMoreIcon;

	private static LinearLayout islamicCalendarLayout;
	private static TextView islamicCalendarDescText;
	private static TextView islamicCalendarText;
	private static ImageView constellation28MoreIcon;
	private static ImageView constellation12MoreIcon;

	private static LinearLayout nineStarDayLayout;
	private static LinearLayout nineStarHourLayout;

	private static LinearLayout nineStarYearLayout;
	private static LinearLayout nineStarMonthLayout;

	private static ImageView nineStarYearNatureIcon;
	private static ImageView nineStarMonthNatureIcon;
	private static ImageView nineStarDayNatureIcon;

	private static TextView westDateText;
	private static TextView westTimeText;
	private static TextView lunarDateText;
	private static TextView constellationText;
	private static TextView eightziText;
	private static TextView goodHourText;
	private static TextView goodDirectionText;
	private static TextView canDoText;
	private static TextView cannotDoText;
	private static TextView animalText;
	private static TextView pangRuleText;

	private static TextView westDateDescText;
	private static TextView lunarDescText;
	private static TextView constellationDescText;

	private static TextView eightziDescText;
	private static TextView goodDirectionDescText;
	private static TextView goodHourDescText;
	private static TextView pangRuleDescText;

	private static TextView sixYukDescText;
	private static TextView sixYukText;

	private static TextView japNameDescText;
	private static TextView japNameText;
	private static TextView japCalText;
	private static TextView japCalDescText;
	private TextView dummyRightText;

	private ImageButton subtractStartDateButton;
	private ImageButton addStartDateButton;

	/**
	 * The single date the whole screen shows, shared by every static method and listener. onCreate
	 * replaces it with the current moment and then overwrites day, month and year, so the time of
	 * day starts as the launch time. getNineStarForDate resets its time of day to 00:00:00.001
	 * whenever the details are drawn.
	 */
	static Calendar selectedDate = Calendar.getInstance();
	/**
	 * The year used for the nine-star year star; populateDetails sets it to the calendar year, or
	 * to the year before when the year pillar has not yet changed.
	 */
	static int displayYear = 0;

	/**
	 * Loaded from resources the first time findFanPeriod, findShunPeriod or getNineStarForDate
	 * needs it, then kept; a name's position in this array is its index in the 60-day cycle used
	 * to snap to a cycle start.
	 */
	private static String[] sixtyGapZiArray = null;
	/**
	 * Set to true in onCreate when either mode flag is on; onCreate sets the two flags as
	 * opposites, so it is true after any onCreate has run.
	 */
	private static boolean showIslamicCalendar = false;

	/**
	 * Lets other classes reuse the private star-to-icon mapping of setNatureIcon with the same
	 * tint rules.
	 */
	static void applyNatureIcon(Context context, int sect, ImageView icon)
	{
		setNatureIcon(context, sect, icon);
	}

	/**
	 * Inflates the shared ring dialog layout, sets the centre image and lets the
	 * Star28ShowActivity helpers place the 28 mansion labels and the inner ring labels on the
	 * holder, passing the mansion to mark. Nothing is shown when context is null.
	 */
	static void showConstellation28Dialog(Context context, String mansion)
	{
		if (context != null)
		{
			String title = context.getString(R.string.constellation);
			String ok = context.getString(R.string.ok);
			View view = LayoutInflater.from(context).inflate(R.layout.stars_28_dialog, null);
			ConstraintLayout holderLayout = (ConstraintLayout) view.findViewById(R.id.holderConstraintLayout);
			ImageView centerIcon = (ImageView) view.findViewById(R.id.ivCenter);
			TextView sampleText = (TextView) view.findViewById(R.id.tvSample);
			centerIcon.setImageResource(R.drawable.ic_stars_28_center);
			Star28ShowActivity.addStar28Labels(context, holderLayout, sampleText, mansion, true);
			Star28ShowActivity.addInnerRingLabels(context, holderLayout, sampleText, true);
			CalendarUtils.showViewDialog(context, title, ok, new Constellation28DialogListener(), view);
		}
	}

	/**
	 * Builds one dialog row per hour name in shisunWithHourArray, pairing each name with the star
	 * at the same index. Nothing is shown when context or hourStars is null or when the two
	 * lengths differ.
	 */
	static void showNineStarHourDialog(Context context, int[] hourStars)
	{
		if (context != null && hourStars != null)
		{
			String[] hourNames = context.getResources().getStringArray(R.array.shisunWithHourArray);
			// The pairing is by index, so JiaZiCalculator.getHourStars must return exactly one
			// star per entry of the hour name array or the dialog silently stays closed.
			if (hourStars.length == hourNames.length)
			{
				ArrayList<NineStarHourItem> list = new ArrayList<>();
				for (int i = 0; i != hourNames.length; i++)
				{
					NineStarHourItem item = new NineStarHourItem();
					item.name = hourNames[i];
					item.star = hourStars[i];
					// getNineStarName gives "-" for 0 or any value outside 1 to 9, so such rows
					// show a dash; the colour is still looked up from the raw star number by the
					// adapter.
					item.starName = getNineStarName(context, hourStars[i]);
					list.add(item);
				}
				String title = context.getString(R.string.nine_star_hour_dialog_title);
				String ok = context.getString(R.string.ok);
				View view = LayoutInflater.from(context).inflate(R.layout.dialog_nine_star_hour_list, null);
				((ListView) view.findViewById(R.id.lvNinestarhour))
						.setAdapter(new NineStarHourListAdapter(context, R.layout.lunar_ninestar_hour_dialog_list_row, list));
				CalendarUtils.showViewDialog(context, title, ok, new NineStarHourDialogListener(), view);
			}
		}
	}

	/**
	 * Reuses the 28-mansion dialog layout with an earth centre image and draws the 12-sign ring,
	 * with its sun icons and date labels, around the given sign. Nothing is shown when context is
	 * null.
	 */
	static void showConstellation12Dialog(Context context, String mansion)
	{
		if (context != null)
		{
			String title = context.getString(R.string.constellation12);
			String ok = context.getString(R.string.ok);
			View view = LayoutInflater.from(context).inflate(R.layout.stars_28_dialog, null);
			ConstraintLayout holderLayout = (ConstraintLayout) view.findViewById(R.id.holderConstraintLayout);
			ImageView centerIcon = (ImageView) view.findViewById(R.id.ivCenter);
			TextView sampleText = (TextView) view.findViewById(R.id.tvSample);
			centerIcon.setImageResource(R.drawable.ic_stars_earth);
			// addShortNameLabels returns an index that addDateDiagramLabels needs, so these calls
			// must keep this order.
			int zodiacIndex = Star28ShowActivity.addShortNameLabels(context, holderLayout, sampleText, mansion, false);
			Star28ShowActivity.addSunIcons(context, holderLayout, sampleText, mansion, false);
			Star28ShowActivity.addDateDiagramLabels(context, holderLayout, sampleText, mansion, true, zodiacIndex);
			CalendarUtils.showViewDialog(context, title, ok, new Constellation12DialogListener(), view);
		}
	}

	/**
	 * Package-visible wrapper that redraws only the date and time texts; it does not recompute the
	 * details below them.
	 */
	static void refreshDateDisplay()
	{
		updateDateDisplay();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Runs before the mode flags are read and before the title and content view are set.
		CalendarUtils.prepareActivity(context, this);

		// Japanese screens show the lunar (六曜) rows, the others the Chinese almanac rows.
		AppSettings.isLunarMode = Settings.isJapanese;
		AppSettings.isGregorianMode = !Settings.isJapanese;

		Intent intent = this.getIntent();
		// A fresh Calendar on every launch, so when an extra is missing its field keeps today's
		// value.
		selectedDate = Calendar.getInstance();
		displayYear = 0;

		if (AppSettings.isLunarMode || AppSettings.isGregorianMode)
		{
			showIslamicCalendar = true;
		}

		if (intent != null)
		{
			// The "month" extra is 1-based, unlike Calendar.MONTH, and is turned into a 0-based
			// month when it is set below; each missing extra defaults to the matching part of
			// today.
			int day = intent.getIntExtra("day", selectedDate.get(Calendar.DAY_OF_MONTH));
			int month = intent.getIntExtra("month", (selectedDate.get(Calendar.MONTH) + 1));
			int year = intent.getIntExtra("year", selectedDate.get(Calendar.YEAR));

			pickMode = intent.getBooleanExtra("pick", false);
			// Calendar is lenient by default and resolves the three fields together at the next
			// read, so an out-of-range extra such as day 31 with month 4 rolls over into the
			// following month instead of failing.
			selectedDate.set(Calendar.DAY_OF_MONTH, day);
			selectedDate.set(Calendar.MONTH, month - 1);
			selectedDate.set(Calendar.YEAR, year);
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		CalendarUtils.refreshAppearance(this);

		// Normal mode only sets the title; pick mode also paints the action bar black and the
		// status bar dark grey so the picker can be told apart from the normal screen.
		if (!pickMode)
		{
			this.setTitle(context.getString(R.string.lunar_date_check));
		}
		else
		{
			this.setTitle(context.getString(R.string.select_day_by_lunar_check));
			
			if (actionBar != null)
			{
				actionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
				CalendarUtils.setStatusBarColor(this, Color.DKGRAY);
			}
		}

		// Must come before every findViewById below; the static view fields are all bound from
		// this layout.
		setContentView(R.layout.activity_lunar_date_check);

		dummyRightText = (TextView) findViewById(R.id.tvDummyRight);
		westDateText = (TextView) findViewById(R.id.tvDateWest);
		westTimeText = (TextView) findViewById(R.id.tvTimeWest);
		lunarDateText = (TextView) findViewById(R.id.tvLunarDate);
		constellationText = (TextView) findViewById(R.id.tvConstellation);

		nineStarYearText = (TextView) findViewById(R.id.tvNineStarYear);
		nineStarMonthText = (TextView) findViewById(R.id.tvNineStarMonth);
		nineStarDayText = (TextView) findViewById(R.id.tvNineStarDay);
		nineStarHourText = (TextView) findViewById(R.id.tvNineStarHour);

		nineStarHourNatureText = (TextView) findViewById(R.id.tvNineStarHourNature);
		nineStarYearNatureText = (TextView) findViewById(R.id.tvNineStarYearNature);
		nineStarMonthNatureText = (TextView) findViewById(R.id.tvNineStarMonthNature);
		nineStarDayNatureText = (TextView) findViewById(R.id.tvNineStarDayNature);

		nineStarYearNatureIcon = (ImageView) findViewById(R.id.ivNineStarYearNature);
		nineStarMonthNatureIcon = (ImageView) findViewById(R.id.ivNineStarMonthNature);
		nineStarDayNatureIcon = (ImageView) findViewById(R.id.ivNineStarDayNature);

		findViewById(R.id.ivNineStarHourDropdown);

		nineStarDescText = (TextView) findViewById(R.id.tvNineStarDesc);
		nineStarDayLayout = (LinearLayout) findViewById(R.id.nineStarDayLayout);
		nineStarHourLayout = (LinearLayout) findViewById(R.id.nineStarHourLayout);

		nineStarYearLayout = (LinearLayout) findViewById(R.id.nineStarYearLayout);
		nineStarMonthLayout = (LinearLayout) findViewById(R.id.nineStarMonthLayout);

		findViewById(R.id.nineStarPanel);

		nineStarYearMoreIcon = (ImageView) findViewById(R.id.ivNineStarYearMore);

		eightziText = (TextView) findViewById(R.id.tvEightzi);
		goodHourText = (TextView) findViewById(R.id.tvGoodHour);
		goodDirectionText = (TextView) findViewById(R.id.tvGoodDirection);
		canDoText = (TextView) findViewById(R.id.tvCanDo);
		cannotDoText = (TextView) findViewById(R.id.tvCannotDo);
		animalText = (TextView) findViewById(R.id.tvAnimal);
		pangRuleText = (TextView) findViewById(R.id.tvPangRule);

		westDateDescText = (TextView) findViewById(R.id.tvDateWestDesc);
		lunarDescText = (TextView) findViewById(R.id.tvLunarDesc);
		eightziDescText = (TextView) findViewById(R.id.tvEightziDesc);
		constellationDescText = (TextView) findViewById(R.id.tvConstellationDesc);
		goodDirectionDescText = (TextView) findViewById(R.id.tvGoodDirectionDesc);
		goodHourDescText = (TextView) findViewById(R.id.tvGoodHourDesc);
		pangRuleDescText = (TextView) findViewById(R.id.tvPangRuleDesc);

		sixYukDescText = (TextView) findViewById(R.id.tvSixYukDesc);
		sixYukText = (TextView) findViewById(R.id.tvSixYuk);

		japNameDescText = (TextView) findViewById(R.id.tvJapNameDesc);
		japNameText = (TextView) findViewById(R.id.tvJapName);

		japCalDescText = (TextView) findViewById(R.id.tvJapCalDesc);
		japCalText = (TextView) findViewById(R.id.tvJapCal);

		buddhaCalendarText = (TextView) findViewById(R.id.tvBuddhaCal);
		buddhaCalendarDescText = (TextView) findViewById(R.id.tvBuddhaCalDesc);

		islamicCalendarLayout = (LinearLayout) findViewById(R.id.islamicCalendarLayout);
		islamicCalendarDescText = (TextView) findViewById(R.id.tvIslamicCalendarDesc);
		islamicCalendarText = (TextView) findViewById(R.id.tvIslamicCalendar);

		constellation12DescText = (TextView) findViewById(R.id.tvConstellation12Desc);
		constellation12Text = (TextView) findViewById(R.id.tvConstellation12);

		constellation28MoreIcon = (ImageView) findViewById(R.id.ivConstellation28More);
		constellation12MoreIcon = (ImageView) findViewById(R.id.ivConstellation12More);

		subtractStartDateButton = (ImageButton) findViewById(R.id.ivSubtractStartDate);
		addStartDateButton = (ImageButton) findViewById(R.id.ivAddStartDate);

		// Each button moves selectedDate by one day through moveDays, which redraws both the date
		// texts and the details.
		subtractStartDateButton.setOnClickListener(new SubtractStartDateListener(this));
		addStartDateButton.setOnClickListener(new AddStartDateListener(this));

		if (context != null)
		{
			// Three size tiers are used: labels and main values 18, the almanac lists 16 and the
			// small nine-star cells 14.
			CalendarUtils.setTextSize(context, dummyRightText, 18);
			CalendarUtils.setTextSize(context, westDateText, 18);
			CalendarUtils.setTextSize(context, westTimeText, 18);

			CalendarUtils.setTextSize(context, lunarDateText, 18);
			CalendarUtils.setTextSize(context, constellationText, 18);
			CalendarUtils.setTextSize(context, eightziText, 18);

			CalendarUtils.setTextSize(context, westDateDescText, 18);
			CalendarUtils.setTextSize(context, lunarDescText, 18);
			CalendarUtils.setTextSize(context, eightziDescText, 18);
			CalendarUtils.setTextSize(context, constellationDescText, 18);
			CalendarUtils.setTextSize(context, nineStarDescText, 18);
			CalendarUtils.setTextSize(context, goodDirectionDescText, 18);
			CalendarUtils.setTextSize(context, goodHourDescText, 18);
			CalendarUtils.setTextSize(context, pangRuleDescText, 18);

			CalendarUtils.setTextSize(context, sixYukText, 18);
			CalendarUtils.setTextSize(context, sixYukDescText, 18);

			CalendarUtils.setTextSize(context, japNameDescText, 18);
			CalendarUtils.setTextSize(context, japNameText, 18);

			CalendarUtils.setTextSize(context, japCalDescText, 18);
			CalendarUtils.setTextSize(context, japCalText, 18);

			CalendarUtils.setTextSize(context, buddhaCalendarDescText, 18);
			CalendarUtils.setTextSize(context, buddhaCalendarText, 18);

			CalendarUtils.setTextSize(context, islamicCalendarDescText, 18);
			CalendarUtils.setTextSize(context, islamicCalendarText, 18);

			CalendarUtils.setTextSize(context, constellation12DescText, 18);
			CalendarUtils.setTextSize(context, constellation12Text, 18);

			CalendarUtils.setTextSize(context, goodHourText, 16);
			CalendarUtils.setTextSize(context, goodDirectionText, 16);
			CalendarUtils.setTextSize(context, canDoText, 16);
			CalendarUtils.setTextSize(context, cannotDoText, 16);
			CalendarUtils.setTextSize(context, animalText, 16);
			CalendarUtils.setTextSize(context, pangRuleText, 16);

			CalendarUtils.setTextSize(context, nineStarDayNatureText, 14);
			CalendarUtils.setTextSize(context, nineStarMonthNatureText, 14);
			CalendarUtils.setTextSize(context, nineStarYearNatureText, 14);
			CalendarUtils.setTextSize(context, nineStarHourNatureText, 14);
			CalendarUtils.setTextSize(context, nineStarYearText, 14);
			CalendarUtils.setTextSize(context, nineStarMonthText, 14);
			CalendarUtils.setTextSize(context, nineStarDayText, 14);
			CalendarUtils.setTextSize(context, nineStarHourText, 14);
		}

		// Tapping the date opens a date picker and tapping the time opens a time picker; both
		// write into selectedDate.
		westDateText.setOnClickListener(new DateWestClickListener(this));
		westTimeText.setOnClickListener(new TimeWestClickListener(this));

		// The date texts are written before populateDetails, which resets selectedDate's time of
		// day while it works out the day star.
		updateDateDisplay();

		populateDetails(context);

		// The default result; it is replaced only by the save action in pick mode, so closing the
		// screen any other way reports cancellation to the caller.
		setResult(RESULT_CANCELED);

		prepareConsentBanner(false);
	}

	/**
	 * Gregorian mode uses the full date format and otherwise the shorter one; the time text uses
	 * the same time format either way. It reads the static view fields, so onCreate must have
	 * bound them first.
	 */
	private static void updateDateDisplay()
	{
		if (AppSettings.isGregorianMode)
		{
			westDateText.setText(CalendarService.fullDateFormat.format(selectedDate.getTime()));
			westTimeText.setText(CalendarService.timeOnlyFormat.format(selectedDate.getTime()));
		}
		else
		{
			westDateText.setText(CalendarService.dateFormat.format(selectedDate.getTime()));
			westTimeText.setText(CalendarService.timeOnlyFormat.format(selectedDate.getTime()));
		}
	}

	/**
	 * Recomputes every detail row for selectedDate and writes it into the static views; it does
	 * nothing when context is null. Rows that a mode or an empty result does not need are hidden
	 * rather than cleared.
	 */
	static void populateDetails(Context context)
	{
		if (context != null)
		{
			// month is 0-based here; it goes unchanged to getSpecialDayText, getSolarTerm and
			// formatLunarDate, and as month + 1 to formatLunarMonthDay.
			int day = selectedDate.get(Calendar.DAY_OF_MONTH);
			int month = selectedDate.get(Calendar.MONTH);
			int year = selectedDate.get(Calendar.YEAR);

			LunarDate.prepareYear(year);
			LunarDate cd = new LunarDate(selectedDate);
			String chineseYearGanZhi = cd.yearGanZhi;
			String day2 = cd.getLunarDateText();

			String holiday = cd.getSpecialDayText(year, month, day);
			String solarTerm = cd.getSolarTerm(year, month, day);

			// Despite its name this holds the stem, branch and animal of the lunar year's gan-zhi,
			// which heads the lunar date line.
			GanZhiYear ganZhiMonth = GanZhiUtils.getYearInfo(context, chineseYearGanZhi);

			String islamicCalendarDateText = "";

			String buddhaCalText = "";

			// day, month, year format
			if (context != null)
			{
				Calendar calendar = selectedDate;

				if (context != null)
				{
					LunarDate cd1 = new LunarDate(calendar);

					int termMonth = cd1.lunarMonth;
					int termDay = cd1.lunarDay;

					int y = calendar.get(Calendar.YEAR);
					int m = calendar.get(Calendar.MONTH) + 1;
					int d = calendar.get(Calendar.DAY_OF_MONTH);

					// Adds one to the Buddhist-era year from lunar month 4 day 8 onward. For
					// example a date in lunar month 4 day 13 gives 1, and lunar month 3 gives 0.
					// It is then zeroed when the lunar and calendar months are more than six
					// apart, e.g. lunar month 12 against January gives 11, and always in lunar
					// mode.
					int gapYear = 0;

					// normal procedure
					if (termMonth < 4)
					{
						gapYear = 0;
					}
					else if (termMonth > 4)
					{
						gapYear = 1;
					}
					else if (termDay >= 8)
					{
						gapYear = 1;
					}

					// solar-term month far from the calendar month: no year offset
					if (java.lang.Math.abs(termMonth - m) > 6)
					{
						gapYear = 0;
					}

					// In lunar mode the Buddhist year is just the calendar year plus
					// BUDDHIST_ERA_OFFSET, whatever the lunar month.
					if (AppSettings.isLunarMode)
					{
						gapYear = 0;
					}


					String w_yr = context.getString(R.string.year_unit_short);
					String w_m = context.getString(R.string.month_unit_short);
					String w_d = context.getString(R.string.day_unit_short);

					// With either mode flag set the date is written as year, month and day with
					// their unit strings; otherwise it is a slash-separated year/month/day.
					if (AppSettings.isGregorianMode || AppSettings.isLunarMode)
					{
						buddhaCalText = (y + BuddhistDateFormatter.BUDDHIST_ERA_OFFSET + gapYear) + w_yr + m + w_m + d + w_d;
					}
					else
					{
						buddhaCalText = (y + BuddhistDateFormatter.BUDDHIST_ERA_OFFSET + gapYear) + "/" + m + "/" + d;
					}
					
				}

				buddhaCalendarText.setText(buddhaCalText);

				// Islamic Calendar
				if (showIslamicCalendar)
				{
					if (CalendarUtils.isIslamicSupported())
					{
						islamicCalendarDateText = getIslamicDateText(context, selectedDate);
						if (!islamicCalendarDateText.equals(""))
						{
							islamicCalendarText.setText(islamicCalendarDateText);
							islamicCalendarLayout.setVisibility(View.VISIBLE);
						}
						else
						{
							islamicCalendarLayout.setVisibility(View.GONE);
						}
					}
					else
					{
						islamicCalendarLayout.setVisibility(View.GONE);
					}
				}
				else
				{
					islamicCalendarLayout.setVisibility(View.GONE);
				}
			}

			// Lunar mode builds the line from the lunar year's stem and branch and the lunar day
			// text; the other mode adds the animal in brackets and uses the full lunar date text.
			String input = "";
			if (AppSettings.isLunarMode)
			{
				String w_h = cd.getLunarDayText();
				input = ganZhiMonth.stem + ganZhiMonth.branch + "年 " + w_h + "日" + " ";
				// Unlike the lunar date line, the Japanese name row takes the gan-zhi of the
				// Gregorian year number.
				GanZhiYear ganZhiYear = GanZhiUtils.getYearInfo(context, year);
				// formatLunarMonthDay is given the 1-based month, while formatLunarDate on the
				// next line gets the 0-based one.
				japNameText.setText(ganZhiYear.stem + ganZhiYear.branch + "年 " + LunarDateFormatter.formatLunarMonthDay(month + 1, day));
				japCalText.setText(LunarDateFormatter.formatLunarDate(year, month, day));

				japNameText.setVisibility(View.VISIBLE);
				japCalText.setVisibility(View.VISIBLE);
				japNameDescText.setVisibility(View.VISIBLE);
				japCalDescText.setVisibility(View.VISIBLE);
			}
			else
			{
				input = ganZhiMonth.stem + ganZhiMonth.branch + "年" + " (" + ganZhiMonth.animal + ") " + day2 + "日" + " ";
				// Outside lunar mode the four Japanese rows are hidden on every redraw, so an
				// earlier lunar-mode screen leaves nothing behind.
				japNameText.setVisibility(View.GONE);
				japCalText.setVisibility(View.GONE);
				japNameDescText.setVisibility(View.GONE);
				japCalDescText.setVisibility(View.GONE);
			}

			// Localised before the solar term or holiday is appended, so those names are added as
			// returned.
			input = CalendarUtils.localize(context, input);

			// Example: solar term "A" and holiday "B" give " (B / A)". If the solar term text
			// contains the holiday text only " (B)" is added, and with both empty nothing is
			// added.
			if (!solarTerm.equals("") || !holiday.equals(""))
			{
				if (!solarTerm.equals("") && holiday.equals("") ) // case 1: contain solar term
				{
					input += " (" + solarTerm + ")";
				}
				else if (solarTerm.equals("") && !holiday.equals("")) // case 2: contain holiday only
				{
					input += " (" + holiday + ")";
				}
				else
				{
					if (! solarTerm.contains(holiday)) // case 3: contain both of them
					{
						input += " (" + holiday + " / " + solarTerm + ")";
					}
					else
					{
						input += " (" + holiday + ")"; // both names are same, so display one only.
					}
				}
			}

			lunarDateText.setText(input);

			// A separate copy is passed, so the almanac calculation cannot move selectedDate.
			Calendar selectDateCalendar = Calendar.getInstance();
			selectDateCalendar.setTime(selectedDate.getTime());
			
			AlmanacCalculator dr = new AlmanacCalculator();
			// A null result sends control to the last branch, which hides the list rows and the
			// six-yuk rows.
			DayAlmanac dayInfo = dr.getAlmanacInfo(selectDateCalendar);
			
			if (dayInfo != null)
			{
				String canDoPrefix = context.getString(R.string.cando) + ": ";
				String cannotDoPrefix = context.getString(R.string.cannotdo) + ": ";
				
				// dayGanZhi must be 8 characters, read as four two-character pairs; only the first
				// three are used here, as year, month and day. The second character of each pair
				// is what the nine-star lookups below use.
				if ( !dr.dayGanZhi.equals("") && dr.dayGanZhi.length() == 8)
				{
					String yearDiZhi = dr.dayGanZhi.substring(0, 2);
					String monthDiZhi = dr.dayGanZhi.substring(2, 4);
					String dayDiZhi = dr.dayGanZhi.substring(4, 6);
					
					String eightziInput = "";
					eightziInput = yearDiZhi + "年  " + monthDiZhi +"月  " + dayDiZhi + "日";
					eightziText.setText(eightziInput);
					
					if (AppSettings.isGregorianMode || AppSettings.isLunarMode)
					{
						displayYear = year;
						
						// Built from Calendar.getInstance, so its time of day is now; 1 July of
						// the same year gives that year's gan-zhi as a reference point.
						Calendar c = Calendar.getInstance();
						c.set(Calendar.YEAR,  year);
						c.set(Calendar.MONTH, Calendar.JULY);
						c.set(Calendar.DAY_OF_MONTH, 1);
						
						LunarDate cd1 = new LunarDate(c);
						String m_chineseYearGanZhi = cd1.yearGanZhi;
						
						GanZhiYear m_ganZhiMonth = GanZhiUtils.getYearInfo(context, m_chineseYearGanZhi);

						// the pillar year differs from the year of mid-year: it still belongs to the previous year
						if (! yearDiZhi.equals(m_ganZhiMonth.stem + m_ganZhiMonth.branch))
						{
							displayYear = year - 1;
						}
						
						// The first argument picks the group by the year pillar's second character
						// and the second is the month pillar's second character; e.g. 辰 and 午 give
						// 1. An unmatched month character gives 0.
						int monthStar = getNineStarFromBranches(yearDiZhi.substring(1), monthDiZhi.substring(1));
						// Returns -1 for years up to 1000, which later leaves the year name empty.
						int yearStar = yearToNineStar(displayYear);
						
						String yearInput = yearDiZhi.substring(1);
						String monthStarName = monthDiZhi.substring(1);
						
						// This call sets selectedDate's time of day to 00:00:00.001, so any later
						// updateDateDisplay shows midnight until the time picker changes it.
						NineStarResult nineStarResult = getNineStarForDate(context, dayDiZhi, selectedDate);
						
						String dayInput = dayDiZhi.substring(1);
						// The hour stars depend on the day pillar's second character and on
						// whether the matched range counts up; the listener keeps this array for
						// the hour dialog.
						int[] nsh = JiaZiCalculator.getHourStars(dayInput, nineStarResult.ascending);
						
						nineStarHourLayout.setOnClickListener(new NineStarHourClickListener(context, nsh));
						
						// In Gregorian mode the hour row shows when any of the year, month, day or
						// hour A, B, C display settings is on; lunar mode always shows it and
						// hides the year "more" icon.
						if (AppSettings.isGregorianMode)
						{
							if (AppSettings.showNineStarYear || AppSettings.showNineStarMonth)
							{
								nineStarHourLayout.setVisibility(View.VISIBLE);
							}
							else
							{
								boolean showYearExtra = AppSettings.showNineStarYearExtra;
								if (AppSettings.showNineStarDay
										|| AppSettings.showNineStarHourA || AppSettings.showNineStarHourB || AppSettings.showNineStarHourC)
								{
									nineStarHourLayout.setVisibility(View.VISIBLE);
								}
								else
								{
									nineStarHourLayout.setVisibility(View.GONE);
								}
							}
						}
						else if (AppSettings.isLunarMode)
						{
							nineStarHourLayout.setVisibility(View.VISIBLE);
							nineStarYearMoreIcon.setVisibility(View.GONE);
						}
						else
						{
							nineStarHourLayout.setVisibility(View.GONE);
							nineStarYearMoreIcon.setVisibility(View.GONE);
						}
						
						// Each of these opens the month and day nine-star screen for selectedDate;
						// null views are skipped.
						setDetailClickListener(context, nineStarDescText);
						setDetailClickListener(context, nineStarYearMoreIcon);
						setDetailClickListener(context, nineStarMonthLayout);
						setDetailClickListener(context, nineStarDayLayout);
						setDetailClickListener(context, nineStarYearLayout);
						
						String nineStarYearName = "";
						String nineStarMonthName = "";
						String nineStarDayName = "";
						
						// -1 means no star was found; the name stays empty. A month star of 0
						// still goes through getNineStarName and shows "-".
						if (yearStar != -1)
						{
							nineStarYearName = getNineStarName(context, yearStar);
						}
						
						if (monthStar != -1)
						{
							nineStarMonthName = getNineStarName(context, monthStar);
						}
						
						if (nineStarResult.star != -1)
						{
							nineStarDayName = getNineStarName(context, nineStarResult.star);
						}
						
						// -1 and 0 fall into the last branch of setNatureIcon and get its default
						// icon.
						setNatureIcon(context, yearStar, nineStarYearNatureIcon);
						setNatureIcon(context, monthStar, nineStarMonthNatureIcon);
						setNatureIcon(context, nineStarResult.star, nineStarDayNatureIcon);
						
						nineStarYearNatureText.setText(nineStarYearName);
						nineStarMonthNatureText.setText(nineStarMonthName);
						
						// The colour is looked up by resource name, e.g. star 5 reads "sq_color5";
						// "sq_color-1" has no matching resource, so getColorByName falls back to
						// black.
						nineStarYearNatureText.setTextColor(getColorByName(context, "sq_color" + yearStar));
						nineStarMonthNatureText.setTextColor(getColorByName(context, "sq_color" + monthStar));
						nineStarDayNatureText.setTextColor(getColorByName(context, "sq_color" + nineStarResult.star));
						
						// With no day star the day cells are hidden instead of showing an empty
						// value.
						if ( ! nineStarDayName.equals(""))
						{
							nineStarDayNatureText.setText(nineStarDayName);
							nineStarDayNatureText.setVisibility(View.VISIBLE);
							nineStarDayText.setVisibility(View.VISIBLE);
						}
						else
						{
							nineStarDayNatureText.setVisibility(View.GONE);
							nineStarDayText.setVisibility(View.GONE);
						}
						nineStarYearText.setText(context.getString(R.string.year_unit_short));
						nineStarMonthText.setText(context.getString(R.string.month_unit_short));
						nineStarDayText.setText(context.getString(R.string.day_unit_short));
					}
				}
				
				// Taken before the texts below are localised in place, so the emptiness test uses
				// the raw values.
				boolean canDoBool = false;
				boolean cannotDoBool = false;
				if ( ! dayInfo.canDo.equals(""))
				{
					canDoBool = true;
				}
				
				if ( ! dayInfo.cannotDo.equals(""))
				{
					cannotDoBool = true;
				}
				
				boolean yearBreak = dayInfo.yearBreak;
				boolean fourSplit = dayInfo.fourSplit;
				boolean fourEnd = dayInfo.fourEnd;
				boolean upsor = dayInfo.upsor;
				// True on fixed festival days of the lunar calendar, judged from the lunar month
				// and day of cd; it has the highest priority in the do and don't choice below.
				boolean isYeung = com.google.code.yadview.FestivalDates.isFixedDate(cd.lunarMonth, cd.lunarDay);
		
				// Overwrites the fields of dayInfo and dr with their localised forms, so later
				// reads in this call see the localised text.
				dayInfo.conflictDay = CalendarUtils.localizeText(context, dayInfo.conflictDay);
				dayInfo.canDo = CalendarUtils.localizeText(context, dayInfo.canDo);
				dayInfo.cannotDo = CalendarUtils.localizeText(context, dayInfo.cannotDo);
				dr.naYin = CalendarUtils.localizeText(context, dr.naYin);

				String sixYukName = "";
				if (AppSettings.isLunarMode)
				{
					// Only lunar mode computes the six-yuk name; elsewhere it stays empty and its
					// rows are hidden below.
					sixYukName = cd.getSixYuk();
				}
				
				// The hour unit string is passed in to be appended to each good hour.
				String good_hours = dayInfo.getGoodHours(context.getString(R.string.hour_unit));

				goodHourText.setText(good_hours);

				// Formats the direction summary from directionIndex with the five given label
				// prefixes.
				String shen_sha = ChineseCalendarTables.formatSummary(dayInfo.directionIndex,
						context.getString(R.string.fook) + ": ",
						context.getString(R.string.hey) + ": ",
						context.getString(R.string.choi) + ": ",
						context.getString(R.string.qperson1) + ": ",
						context.getString(R.string.qperson2) + ": ");
				
				goodDirectionText.setText(shen_sha);

				// The mansion name is shown with a trailing 宿; the same name is captured by both
				// listeners below, which open the 28 mansion ring dialog.
				constellationText.setText(dr.lunarDate + "宿" + " ");
				String mansionStr = dr.lunarDate;

				constellationText.setOnClickListener(new LunarDescClickListener(context, mansionStr));
				constellation28MoreIcon.setOnClickListener(new ShisunClickListener(context, mansionStr));

				pangRuleText.setText(dr.naYin);

				/* 12 constellation */
				try
				{
					// Inside this block the name refers to a local String, not the static field of
					// the same name. The month is given 1-based, and any exception leaves the
					// 12-sign text empty.
					String constellationText = ConstellationHelper.getConstellation(context, selectedDate.get(Calendar.MONTH) + 1, selectedDate.get(Calendar.DAY_OF_MONTH));
					constellation12Text.setText(constellationText);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					constellation12Text.setText("");
				}

				// The listeners read the sign text again when clicked, so they show whatever sign
				// is on screen at that moment.
				constellation12Text.setOnClickListener(new Constellation12ClickListener(context));
				constellation12MoreIcon.setOnClickListener(new Constellation12MoreClickListener(context));

				// The conflict text is written only when conflictIndex is not -1; otherwise the
				// row keeps its earlier text.
				if (dayInfo.conflictIndex != -1)
				{
					String conflict_animal_day = dayInfo.conflictDay + context.getString(R.string.conflict_day_postfix) + " " + context.getString(R.string.conflict_with) + " " + dayInfo.conflictAnimal + context.getString(R.string.conflict_animal_postfix);
					animalText.setText(conflict_animal_day);
				}

				// The first true case wins, in this order: fixed festival day, four split, four
				// end, year break, upsor, both lists, do list only, don't list only. Each of the
				// first five shows only its warning and hides the do row. With all false and both
				// lists empty the visibility of both rows is left as it was.
				if (isYeung)
				{
					cannotDoText.setText(context.getString(R.string.not_do_big_thing_yeung));
					canDoText.setVisibility(View.GONE);
					cannotDoText.setVisibility(View.VISIBLE);
				}
				else if (fourSplit)
				{
					cannotDoText.setText(context.getString(R.string.not_do_big_thing_4split));
					canDoText.setVisibility(View.GONE);
					cannotDoText.setVisibility(View.VISIBLE);
				}
				else if (fourEnd)
				{
					cannotDoText.setText(context.getString(R.string.not_do_big_thing_4end));
					canDoText.setVisibility(View.GONE);
					cannotDoText.setVisibility(View.VISIBLE);
				}
				else if (yearBreak)
				{
					cannotDoText.setText(context.getString(R.string.not_do_big_thing_year_break));
					canDoText.setVisibility(View.GONE);
					cannotDoText.setVisibility(View.VISIBLE);
				}
				else if (upsor)
				{
					cannotDoText.setText(context.getString(R.string.not_do_big_thing_upsor));
					canDoText.setVisibility(View.GONE);
					cannotDoText.setVisibility(View.VISIBLE);
				}
				else if (canDoBool && cannotDoBool)
				{
					canDoText.setText(canDoPrefix + dayInfo.canDo);
					cannotDoText.setText(cannotDoPrefix + dayInfo.cannotDo);
					canDoText.setVisibility(View.VISIBLE);
					cannotDoText.setVisibility(View.VISIBLE);
				}
				else if (canDoBool)
				{
					canDoText.setText(canDoPrefix + dayInfo.canDo);
					canDoText.setVisibility(View.VISIBLE);
					cannotDoText.setVisibility(View.GONE);
				}
				else if (cannotDoBool)
				{
					cannotDoText.setText(cannotDoPrefix + dayInfo.cannotDo);
					canDoText.setVisibility(View.GONE);
					cannotDoText.setVisibility(View.VISIBLE);
				}

				// The nayin row is filled above but is hidden on every redraw.
				pangRuleDescText.setVisibility(View.GONE);
				pangRuleText.setVisibility(View.GONE);

				// Gregorian mode hides the six-yuk rows; lunar mode shows the name, red when it
				// contains 大安 and grey otherwise, and hides the hour, direction, list, nayin and
				// conflict rows.
				if (AppSettings.isGregorianMode)
				{
					sixYukDescText.setVisibility(View.GONE);
					sixYukText.setVisibility(View.GONE);
				}
				else if (AppSettings.isLunarMode)
				{
					sixYukText.setText(sixYukName);

					if (sixYukName.contains("大安"))
					{
						sixYukText.setTextColor(Color.RED);
					}
					else
					{
						sixYukText.setTextColor(Color.GRAY);
					}

					goodHourText.setVisibility(View.GONE);
					goodHourDescText.setVisibility(View.GONE);

					canDoText.setVisibility(View.GONE);
					cannotDoText.setVisibility(View.GONE);
					pangRuleText.setVisibility(View.GONE);
					animalText.setVisibility(View.GONE);

					goodDirectionText.setVisibility(View.GONE);
					goodDirectionDescText.setVisibility(View.GONE);
				}
			}
			else
			{
				// With no almanac data the list, nayin and six-yuk rows are hidden; the other rows
				// keep what they showed before.
				canDoText.setVisibility(View.GONE);
				cannotDoText.setVisibility(View.GONE);
				pangRuleText.setVisibility(View.GONE);
				sixYukDescText.setVisibility(View.GONE);
				sixYukText.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Does nothing if the view or the context is null, since some layouts may not have every
	 * nine-star view.
	 */
	private static void setDetailClickListener(Context context, View view)
	{
		if (view != null && context != null)
		{
			view.setOnClickListener(new ViewClickListener(context));
		}
	}
	
	/**
	 * Star 9 gets the good icon with its own tint, stars 1, 4, 6 and 8 the good icon in black,
	 * stars 2 and 5 the very-bad icon with another tint, and every other value, including 3, 7, 0
	 * and -1, the bad icon in black. Nothing happens when icon is null.
	 */
	private static void setNatureIcon(Context context, int sect, ImageView icon)
	{
		// set nature icon
		if (icon != null)
		{
			if (sect == 9)
			{
				Drawable drawable = context.getResources().getDrawable(R.drawable.ic_sq_nature_good);
				drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#7e3ff2"), PorterDuff.Mode.SRC_ATOP));
				icon.setImageDrawable(drawable);
			}
			else if (sect == 1 || sect == 4 || sect == 6 || sect == 8)
			{
				Drawable drawable = context.getResources().getDrawable(R.drawable.ic_sq_nature_good);
				drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP));
				icon.setImageDrawable(drawable);
			}
			else if (sect == 5 || sect == 2)
			{
				Drawable drawable = context.getResources().getDrawable(R.drawable.ic_sq_nature_very_bad);
				drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#ff2200"), PorterDuff.Mode.SRC_ATOP));
				icon.setImageDrawable(drawable);
			}
			else
			{
				Drawable drawable = context.getResources().getDrawable(R.drawable.ic_sq_nature_bad);
				drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP));
				icon.setImageDrawable(drawable);
			}
		}
	}

	/**
	 * Returns the Hijrah year, month and day with the unit strings, or an empty string on
	 * platforms below API 26 or when the conversion throws, for example for a date outside the
	 * range the Hijrah chronology supports.
	 */
	private static String getIslamicDateText(Context context, Calendar selectedDate)
	{
		String islamicDateText = "";

		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				int year = selectedDate.get(Calendar.YEAR);
				int month = selectedDate.get(Calendar.MONTH) + 1; // note- need to +1
				int day = selectedDate.get(Calendar.DAY_OF_MONTH);

				// The month is given 1-based to LocalDate.of, as the note above it says; an
				// invalid day throws and is caught below.
				HijrahDate c = HijrahChronology.INSTANCE.date(LocalDate.of(year, month, day));

				int hDay = c.get(ChronoField.DAY_OF_MONTH);
				int hMonth = c.get(ChronoField.MONTH_OF_YEAR);
				int hYear = c.get(ChronoField.YEAR);

				islamicDateText = hYear + context.getString(R.string.year_unit_short)
						+ hMonth + context.getString(R.string.month_unit_short)
						+ hDay + context.getString(R.string.day_unit_short);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return islamicDateText;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * The argument is a star number: 1 to 9 give their short names; 0, negatives and anything
	 * above 9, and a null context, all give "-".
	 */
	public static String getNineStarName(Context context, int year)
	{
		String result = "";
		
		if (year != 0 && context != null)
		{
			if (year == 1)
			{
				result = context.getString(R.string.sq_short_name1);
			}
			else if (year == 2)
			{
				result = context.getString(R.string.sq_short_name2);
			}
			else if (year == 3)
			{
				result = context.getString(R.string.sq_short_name3);
			}
			else if (year == 4)
			{
				result = context.getString(R.string.sq_short_name4);
			}
			else if (year == 5)
			{
				result = context.getString(R.string.sq_short_name5);
			}
			else if (year == 6)
			{
				result = context.getString(R.string.sq_short_name6);
			}
			else if (year == 7)
			{
				result = context.getString(R.string.sq_short_name7);
			}
			else if (year == 8)
			{
				result = context.getString(R.string.sq_short_name8);
			}
			else if (year == 9)
			{
				result = context.getString(R.string.sq_short_name9);
			}
			else
			{
				result = "-";
			}
		}
		else
		{
			result = "-";
		}
		
		return result;
	}
	
	/**
	 * Finds the descending range near the date. findReverseDay gives a cycle day and its name; the
	 * name's index in the 60-day cycle snaps the start to the nearer cycle start; the range runs
	 * 180 days. It is marked enabled only if the almanac confirms the start day's pillar.
	 */
	private static CalendarState findFanPeriod(Context context, Calendar selectedDate)
	{
		CalendarState range = new CalendarState();
		range.isEnabled = false;

		int sixtyGapZiIndex = 0;
		
		if (sixtyGapZiArray == null)
		{
			sixtyGapZiArray = context.getResources().getStringArray(R.array.sixtyGapZiArray);
		}
		
		Calendar tmp = Calendar.getInstance();
		tmp.setTimeInMillis(selectedDate.getTimeInMillis());
		
		// A copy is passed, so the search cannot move the caller's Calendar; a null result leaves
		// the range disabled.
		DateEntry2 jiazi = JiaZiCalculator.findReverseDay(tmp);
		if (jiazi != null)
		{
			String dayTgDg = jiazi.label;

			// based on 60 Jia Zi name to find the index
			for (sixtyGapZiIndex = 0; sixtyGapZiIndex < sixtyGapZiArray.length; sixtyGapZiIndex ++)
			{
				String item = sixtyGapZiArray[sixtyGapZiIndex];
				
				if (item.equals(dayTgDg))
				{
					break;
				}
			}

			// not found: start from the first one
			if (sixtyGapZiIndex == sixtyGapZiArray.length)
			{
				sixtyGapZiIndex = 0;
			}
			
			// Snaps to the nearer cycle start: index 10 moves back 10 days, index 40 moves forward
			// 20 days to the next start.
			boolean isBefore30 = sixtyGapZiIndex < 30;
			
			range.startDate.setTimeInMillis(jiazi.date.getTimeInMillis());
			
			// part B
			Log.d(LOG_TAG, "~~~~~ [PART B - 反]");

			int diff = 0;

			if (isBefore30)
			{
				// start: go back to the Jia Zi day
				range.startDate.add(Calendar.DAY_OF_MONTH, -sixtyGapZiIndex);

				String line1 = "~~~~~  [B  反開始]\t夏至甲子 START@\t(反)(" + (-sixtyGapZiIndex) + ")\t\t";
				CalendarUtils.logSeparator();

				// end (start + 179 days)
				range.endDate.setTimeInMillis(range.startDate.getTimeInMillis());
				// Start plus 179 days covers 180 days counting both ends.
				range.endDate.add(Calendar.DAY_OF_MONTH, 179);
				
				CalendarUtils.logSeparator();
			}
			else
			{
				diff = 60 - sixtyGapZiIndex;

				// start: go forward to the next Jia Zi day
				range.startDate.add(Calendar.DAY_OF_MONTH, diff);

				String line = "~~~~~  [B  反開始]\t夏至甲子 START@\t(反)(+" + diff + ")\t\t";
				CalendarUtils.logSeparator();

				// end (start + 179 days)
				range.endDate.setTimeInMillis(range.startDate.getTimeInMillis());
				range.endDate.add(Calendar.DAY_OF_MONTH, 179);

				CalendarUtils.logSeparator();
			}
			
			AlmanacCalculator reader = new AlmanacCalculator();
			DayAlmanac dayInfo = reader.getAlmanacInfo(range.startDate);
			
			if (dayInfo != null)
			{
				String dayPillar = reader.dayGanZhi;
				
				if (! dayPillar.equals("") && dayPillar.length() == 8)
				{
					dayPillar = dayPillar.substring(4, 6);
					
					// Characters 4 and 5 are the day pair; only when it is 甲子 did the snapping
					// land on a cycle start, and a disabled range makes getNineStarForDate skip
					// all matching.
					if (dayPillar.equals("甲子"))
					{
						range.isEnabled = true;
					}
				}
			}
		}
		
		return range;
	}

	/**
	 * Same steps as findFanPeriod but starting from findForwardDay, giving the ascending range
	 * that getNineStarForDate counts upward from.
	 */
	private static CalendarState findShunPeriod(Context context, Calendar selectedDate)
	{
		CalendarState range = new CalendarState();
		range.isEnabled = false;

		int sixtyGapZiIndex = 0;
		
		if (sixtyGapZiArray == null)
		{
			sixtyGapZiArray = context.getResources().getStringArray(R.array.sixtyGapZiArray);
		}
		
		Calendar tmp = Calendar.getInstance();
		tmp.setTimeInMillis(selectedDate.getTimeInMillis());
		
		// Searched on a copy, so selectedDate is not moved; a null result leaves the range
		// disabled.
		DateEntry2 jiazi = JiaZiCalculator.findForwardDay(tmp);
		if (jiazi != null)
		{
			String dayTgDg = jiazi.label;

			// based on 60 Jia Zi name to find the index
			for (sixtyGapZiIndex = 0; sixtyGapZiIndex < sixtyGapZiArray.length; sixtyGapZiIndex ++)
			{
				String item = sixtyGapZiArray[sixtyGapZiIndex];
				
				if (item.equals(dayTgDg))
				{
					break;
				}
			}

			// not found: start from the first one
			if (sixtyGapZiIndex == sixtyGapZiArray.length)
			{
				sixtyGapZiIndex = 0;
			}
			
			// Index below 30 moves back to the cycle start, otherwise forward by 60 minus the
			// index; e.g. index 59 moves 1 day forward.
			boolean isBefore30 = sixtyGapZiIndex < 30;
			
			range.startDate.setTimeInMillis(jiazi.date.getTimeInMillis());
			
			// part A
			String line1 = "";
			Log.d(LOG_TAG, "~~~~~ [PART A - 順]");

			int diff = 0;

			if (isBefore30)
			{
				// start: go back to the Jia Zi day
				range.startDate.add(Calendar.DAY_OF_MONTH, -sixtyGapZiIndex);

				line1 = "~~~~~  [A  順開始]\t冬至甲子 START@\t(順)(" + (-sixtyGapZiIndex) + ")\t\t";
				CalendarUtils.logSeparator();

				// end (start + 179 days)
				range.endDate.setTimeInMillis(range.startDate.getTimeInMillis());
				range.endDate.add(Calendar.DAY_OF_MONTH, 179);
				
				CalendarUtils.logSeparator();
			}
			else
			{
				diff = 60 - sixtyGapZiIndex;

				// start: go forward to the next Jia Zi day
				range.startDate.add(Calendar.DAY_OF_MONTH, diff);

				String line = "~~~~~  [A  順開始]\t冬至甲子 START@\t(順)(+" + diff + ")\t\t";
				CalendarUtils.logSeparator();

				// end (start + 179 days)
				range.endDate.setTimeInMillis(range.startDate.getTimeInMillis());
				// The end is again start plus 179, so each ascending range covers 180 days.
				range.endDate.add(Calendar.DAY_OF_MONTH, 179);

				CalendarUtils.logSeparator();
			}
			
			AlmanacCalculator reader = new AlmanacCalculator();
			DayAlmanac dayInfo = reader.getAlmanacInfo(range.startDate);
			
			if (dayInfo != null)
			{
				String dayPillar = reader.dayGanZhi;
				
				if (! dayPillar.equals("") && dayPillar.length() == 8)
				{
					dayPillar = dayPillar.substring(4, 6);
					
					// Enabled only when the start day's pillar is confirmed as 甲子, as in
					// findFanPeriod.
					if (dayPillar.equals("甲子"))
					{
						range.isEnabled = true;
					}
				}
			}
		}
		
		return range;
	}
	
	/**
	 * Adds one day to date1 and compares only DAY_OF_YEAR with date2, so the year is not checked:
	 * 31 December plus one day matches 1 January of any year.
	 */
	private static boolean isConsecutiveDay(Calendar date1, Calendar date2)
	{
		boolean result = false;
		Calendar tmp = Calendar.getInstance();
		tmp.setTimeInMillis(date1.getTimeInMillis());
		Calendar tmp2 = Calendar.getInstance();
		tmp2.setTimeInMillis(date2.getTimeInMillis());
		
		tmp.add(Calendar.DAY_OF_MONTH, 1);
		
		if (tmp.get(Calendar.DAY_OF_YEAR) == tmp2.get(Calendar.DAY_OF_YEAR))
		{
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Splits the days between earlier and later into two back-to-back ranges of equal length
	 * starting the day after earlier; the caller uses the first as descending and the second as
	 * ascending.
	 */
	private static DatePair buildAdjacentRanges(Context context, Calendar earlier, Calendar later)
	{
		DatePair result = new DatePair();
		CalendarState r1 = new CalendarState();
		CalendarState r2 = new CalendarState();
		
		result.first = r1;
		result.second = r2;

		long totalDays = 2;
		long diffBy2 = totalDays / 2;
		Log.d(LOG_TAG, "~~~~~ [補B1, B2]");
		
		Calendar earlierPlus1 = Calendar.getInstance();
		earlierPlus1.setTimeInMillis(earlier.getTimeInMillis());
		
		earlierPlus1.add(Calendar.DAY_OF_MONTH, 1);
		
		// The gap is counted from the day after earlier up to later.
		totalDays = CalendarUtils.daysBetween(earlierPlus1, later);
		
		r1.startDate.setTimeInMillis(earlierPlus1.getTimeInMillis());
		CalendarUtils.logSeparator();

		// the gap is split into two halves
		diffBy2 = (int) totalDays / 2;

		r1.endDate.setTimeInMillis(earlierPlus1.getTimeInMillis());
		r1.endDate.add(Calendar.DATE, (int) diffBy2 - 1);
		
		String line = "~~~~~  [B1 完結] END@" + "\t(反)(+" + diffBy2 + ")" + "    ";
		CalendarUtils.logSeparator();

		// start new day (date + 1)
		r2.startDate = Calendar.getInstance();
		r2.startDate.setTimeInMillis(r1.endDate.getTimeInMillis());
		r2.startDate.add(Calendar.DAY_OF_MONTH, 1);
		
		CalendarUtils.logSeparator();

		r2.endDate = Calendar.getInstance();
		r2.endDate.setTimeInMillis(r2.startDate.getTimeInMillis());
		r2.endDate.add(Calendar.DATE, (int) diffBy2 - 1);
		
		line = "~~~~~  [B2 完結] END@" + "\t(順)(+" + diffBy2 + ")" + "    ";
		CalendarUtils.logSeparator();
		
		return result;
	}
	
	
	/**
	 * Gives the day star and whether the day's hour stars ascend. It builds the ascending range
	 * after the date, the descending range before it, last year's descending range from 1 June,
	 * next year's ascending range, and the split ranges filling any gaps. It then counts days from
	 * the first range that contains the date. If the ascending or descending range is not enabled
	 * the star stays -1.
	 */
	public static NineStarResult getNineStarForDate(Context context, String dayTgDg, Calendar selectedDate)
	{
		NineStarResult result = new NineStarResult();
		
		if (sixtyGapZiArray == null)
		{
			sixtyGapZiArray = context.getResources().getStringArray(R.array.sixtyGapZiArray);
		}
		
		// This changes the passed Calendar, which is the shared selectedDate; the extra
		// millisecond puts it just after midnight so after() can be true for a range that starts
		// at midnight of the same day.
		selectedDate.set(Calendar.HOUR_OF_DAY, 0);
		selectedDate.set(Calendar.MINUTE, 0);
		selectedDate.set(Calendar.SECOND, 0);
		selectedDate.set(Calendar.MILLISECOND, 1);

		CalendarUtils.logSeparator();
		
		Calendar day1 = Calendar.getInstance();
		day1.setTimeInMillis(selectedDate.getTimeInMillis());
		
		CalendarState rangeA = findShunPeriod(context, selectedDate);
		
		CalendarState rangeB = findFanPeriod(context, selectedDate);
		
		// previous year's B range, searched from 1 June
		Calendar cB = Calendar.getInstance();
		cB.set(Calendar.YEAR,  selectedDate.get(Calendar.YEAR) - 1);
		cB.set(Calendar.MONTH, Calendar.JUNE);
		cB.set(Calendar.DAY_OF_MONTH, 1);
		
		CalendarState prevRangeB = findFanPeriod(context, cB);
		
		DatePair aPair = null;
		
		DatePair bDouble = null;
		DatePair aDouble = null;
		
		Calendar cNextA = Calendar.getInstance();
		cNextA.setTimeInMillis(selectedDate.getTimeInMillis());
		// One year later than the date, to find the next ascending range for the gap after the
		// descending range.
		cNextA.add(Calendar.YEAR, 1);
		CalendarState nextAanceRangeA = findShunPeriod(context, cNextA);

		String line = "";
		
		if (rangeA.isEnabled && rangeB.isEnabled)
		{
			// populate the A1, A2
			if (!isConsecutiveDay(rangeA.endDate, rangeB.startDate))
			{
				aPair = new DatePair();
				CalendarState range1 = new CalendarState();
				CalendarState range2 = new CalendarState();
				
				aPair.first = range1;
				aPair.second = range2;

				Log.d(LOG_TAG, "~~~~~ [補A1, A2]");
				
				Calendar earlierPlus1 = Calendar.getInstance();
				earlierPlus1.setTimeInMillis(rangeA.endDate.getTimeInMillis());
				
				earlierPlus1.add(Calendar.DAY_OF_MONTH, 1);
				
				long totalDays = CalendarUtils.daysBetween(earlierPlus1, rangeB.startDate);
				
				range1.startDate.setTimeInMillis(earlierPlus1.getTimeInMillis());
				CalendarUtils.logSeparator();

				// e.g. a 10-day gap gives two 5-day ranges; an odd gap leaves its last day in
				// neither.
				int diffBy2 = (int) totalDays / 2;

				range1.endDate.setTimeInMillis(earlierPlus1.getTimeInMillis());
				range1.endDate.add(Calendar.DATE, diffBy2 - 1);
				
				line = "~~~~~  [A1 完結] END@" + "\t(順)(+" + diffBy2 + ")" + "    ";
				CalendarUtils.logSeparator();

				// start new day (date + 1)
				range2.startDate = Calendar.getInstance();
				range2.startDate.setTimeInMillis(range1.endDate.getTimeInMillis());
				range2.startDate.add(Calendar.DAY_OF_MONTH, 1);
				
				CalendarUtils.logSeparator();

				range2.endDate = Calendar.getInstance();
				range2.endDate.setTimeInMillis(range2.startDate.getTimeInMillis());
				range2.endDate.add(Calendar.DATE, diffBy2 - 1);
				
				line = "~~~~~  [A2 完結] END@" + "\t(反)(+" + diffBy2 + ")" + "    ";
				CalendarUtils.logSeparator();
			}
			
			// Gap before this year's ascending range, filled from last year's descending range.
			if (!isConsecutiveDay(prevRangeB.endDate, rangeA.startDate))
			{
				bDouble = buildAdjacentRanges(context, prevRangeB.endDate, rangeA.startDate);
			}

			// Gap after this year's descending range, filled up to next year's ascending range.
			if (!isConsecutiveDay(rangeB.endDate, nextAanceRangeA.startDate))
			{
				aDouble = buildAdjacentRanges(context, rangeB.endDate, nextAanceRangeA.startDate);
			}
			
			// make the range ends inclusive for the before() checks
			if (rangeA.endDate != null)
			{
				rangeA.endDate.add(Calendar.SECOND, 1);
			}

			if (rangeB.endDate != null)
			{
				rangeB.endDate.add(Calendar.SECOND, 1);
			}

			if (aPair != null)
			{
				if (aPair.first != null && aPair.first.endDate != null)
				{
					aPair.first.endDate.add(Calendar.SECOND, 1);
				}

				if (aPair.second != null && aPair.second.endDate != null)
				{
					aPair.second.endDate.add(Calendar.SECOND, 1);
				}
			}

			if (prevRangeB.endDate != null)
			{
				prevRangeB.endDate.add(Calendar.SECOND, 1);
			}

			if (nextAanceRangeA.endDate != null)
			{
				nextAanceRangeA.endDate.add(Calendar.SECOND, 1);
			}

			if (bDouble != null)
			{
				if (bDouble.first != null && bDouble.first.endDate != null)
				{
					bDouble.first.endDate.add(Calendar.SECOND, 1);
				}

				if (bDouble.second != null && bDouble.second.endDate != null)
				{
					bDouble.second.endDate.add(Calendar.SECOND, 1);
				}
			}

			if (aDouble != null)
			{
				if (aDouble.first != null && aDouble.first.endDate != null)
				{
					aDouble.first.endDate.add(Calendar.SECOND, 1);
				}

				if (aDouble.second != null && aDouble.second.endDate != null)
				{
					aDouble.second.endDate.add(Calendar.SECOND, 1);
				}
			}

			// The first matching range wins, checked in this order: A, B, A1, A2, B1, B2, NB1,
			// NB2, last year's B, next year's A. Ascending ranges give days % 9 + 1; e.g. 12 days
			// from the start gives 4.
			if (selectedDate.after(rangeA.startDate) && selectedDate.before(rangeA.endDate))
			{
				Log.d(LOG_TAG, "~~~~~ A (ASC)");
				
				int dist = nineStarByDistance(dayTgDg, selectedDate, rangeA.startDate);
				result.star = dist;
				result.ascending = true;
			}
			else if (selectedDate.after(rangeB.startDate) && selectedDate.before(rangeB.endDate))
			{
				Log.d(LOG_TAG, "~~~~~ B (DESC)");
				
				// Descending count: 12 days from the range start gives 10 - (12 % 9 + 1) = 6.
				int dist = reverseNineStarByDistance(dayTgDg, selectedDate, rangeB.startDate);
				result.star = dist;
				result.ascending = false;
			}
			else if (aPair != null && aPair.first != null && aPair.first.startDate != null && selectedDate.after(aPair.first.startDate) && selectedDate.before(aPair.first.endDate))
			{
				Log.d(LOG_TAG, "~~~~~ A1 (ASC)");

				int dist2 = nineStarByDistance(dayTgDg, selectedDate, aPair.first.startDate);
				result.star = dist2;
				result.ascending = true;
			}
			else if (aPair != null && aPair.second != null && aPair.second.startDate != null && selectedDate.after(aPair.second.startDate) && selectedDate.before(aPair.second.endDate))
			{
				Log.d(LOG_TAG, "~~~~~ A2 (DESC)");

				// A2 counts from its end date and uses days % 9 + 1 directly, not
				// reverseNineStarIndex, while still marking the hours as descending.
				Calendar yearStart2 = aPair.second.startDate;
				Calendar yearEnd2 = aPair.second.endDate;

				long dateDiff = CalendarUtils.daysBetween(yearEnd2, selectedDate);
				long originDiff = CalendarUtils.daysBetween(yearEnd2, yearStart2);
				
				Log.d(LOG_TAG, "~~~~~ Diff date to end:" + dateDiff);
				Log.d(LOG_TAG, "~~~~~ Diff start to end:" + originDiff);
				Log.d(LOG_TAG, "~~~~~ Diff (Reversed):" + (originDiff - dateDiff));

				int method1 = (int) dateDiff % 9 + 1;
				Log.d(LOG_TAG, "~~~~~ Method 1 (Computation): " + method1);

				result.star = method1;
				result.ascending = false;
			}
			else if (bDouble != null && bDouble.first != null && bDouble.first.startDate != null && selectedDate.after(bDouble.first.startDate) && selectedDate.before(bDouble.first.endDate))
			{
				Log.d(LOG_TAG, "~~~~~ B1 (DESC)");

				int dist2 = reverseNineStarByDistance(dayTgDg, selectedDate, bDouble.first.startDate);
				result.star = dist2;
				result.ascending = false;
			}
			else if (bDouble != null && bDouble.second != null && bDouble.second.startDate != null && selectedDate.after(bDouble.second.startDate) && selectedDate.before(bDouble.second.endDate))
			{
				Log.d(LOG_TAG, "~~~~~ B2 (ASC)");

				// The end date is passed as the third argument, so the star is counted from the
				// end of B2 through reverseNineStarIndex, and the hours are marked ascending.
				int dist2 = reverseNineStarFromRange(selectedDate, bDouble.second.startDate, bDouble.second.endDate);
				result.star = dist2;
				result.ascending = true;
			}
			else if (aDouble != null && aDouble.first != null && aDouble.first.startDate != null && selectedDate.after(aDouble.first.startDate) && selectedDate.before(aDouble.first.endDate))
			{
				Log.d(LOG_TAG, "~~~~~ NB1 (DESC)");

				int dist2 = reverseNineStarByDistance(dayTgDg, selectedDate, aDouble.first.startDate);
				result.star = dist2;
				result.ascending = false;
			}
			else if (aDouble != null && aDouble.second != null && aDouble.second.startDate != null && selectedDate.after(aDouble.second.startDate) && selectedDate.before(aDouble.second.endDate))
			{
				Log.d(LOG_TAG, "~~~~~ NB2 (ASC)");

				int dist2 = reverseNineStarFromRange(selectedDate, aDouble.second.startDate, aDouble.second.endDate);
				result.star = dist2;
				result.ascending = true;
			}
			else if (prevRangeB.startDate != null && prevRangeB.endDate != null && selectedDate.after(prevRangeB.startDate) && selectedDate.before(prevRangeB.endDate))
			{
				int dist2 = reverseNineStarByDistance(dayTgDg, selectedDate, prevRangeB.startDate);
				result.star = dist2;
				result.ascending = false;
			}
			else if (nextAanceRangeA.startDate != null && nextAanceRangeA.endDate != null && selectedDate.after(nextAanceRangeA.startDate) && selectedDate.before(nextAanceRangeA.endDate))
			{
				int dist2 = nineStarByDistance(dayTgDg, selectedDate, nextAanceRangeA.startDate);
				result.star = dist2;
				result.ascending = true;
			}
			else
			{
				// no matched range
				Log.d(LOG_TAG, "~~~~~ WARNING: Cannot find the range, please check it.");
				CalendarUtils.logSeparator();
			}
		}
		
		return result;
	}

	/**
	 * Only the distance between the third argument and selectedDate decides the star, through
	 * reverseNineStarIndex; the other differences are just logged.
	 */
	private static int reverseNineStarFromRange(Calendar selectedDate, Calendar originDate, Calendar yearStart)
	{
		long dateDiff = CalendarUtils.daysBetween(yearStart, selectedDate);
		long originDiff = CalendarUtils.daysBetween(yearStart, originDate);
		
		long x = CalendarUtils.daysBetween(selectedDate, originDate) - dateDiff;
		
		Log.d(LOG_TAG, "~~~~~ Diff date to end:" + dateDiff);
		Log.d(LOG_TAG, "~~~~~ Diff start to end:" + originDiff);
		Log.d(LOG_TAG, "~~~~~ Diff (Reversed):" + (originDiff - dateDiff));
		Log.d(LOG_TAG, "~~~~~ dayDiff:" + x);

		int method1 = reverseNineStarIndex((int) dateDiff);

		Log.d(LOG_TAG, "~~~~~ Method 1 (Computation): " + method1);
		
		return method1;
	}
	
	/**
	 * Example: a distance of 0 gives 9, 1 gives 8, and 9 gives 9 again; dayTgDg is only logged.
	 */
	private static int reverseNineStarByDistance(String dayTgDg, Calendar selectedDate, Calendar yearStart)
	{
		long dateDiff = CalendarUtils.daysBetween(selectedDate, yearStart);
		
		Log.d(LOG_TAG, "~~~~~  Difference " + dateDiff);
		Log.d(LOG_TAG, "~~~~~  dayTgDg " + dayTgDg);
		
		int method1 = reverseNineStarIndex((int) dateDiff);
		
		Log.d(LOG_TAG, "~~~~~ Method 1 (Computation): " + method1);
		
		return method1;
	}

	/**
	 * Counts upward from the range start: a distance of 0 gives 1, 8 gives 9, 9 gives 1; dayTgDg
	 * is only logged.
	 */
	private static int nineStarByDistance(String dayTgDg, Calendar selectedDate, Calendar yearStart)
	{
		long dateDiff = CalendarUtils.daysBetween(selectedDate, yearStart);
		
		Log.d(LOG_TAG, "~~~~~  Difference " + dateDiff);
		Log.d(LOG_TAG, "~~~~~  dayTgDg: " + dayTgDg);
		
		int method1 = (int) dateDiff % 9 + 1;
		Log.d(LOG_TAG, "~~~~~ Method 1 (Computation): " + method1);
		
		return method1;
	}
	
	// counts the stars downwards: 9, 8, ..., 1
	private static int reverseNineStarIndex(int dayDiff)
	{
		// Maps 0, 1, ..., 8 to 9, 8, ..., 1 and repeats every nine days. Java's remainder keeps
		// the sign, so a negative distance leaves 1 to 9; e.g. -1 gives 10.
		int index = dayDiff;
		
		index = index % 9 + 1;
		
		return 10 - index;
	}
	
	/**
	 * The first argument chooses the group: 子午卯酉, 辰戌丑未, or any other text, which falls into the
	 * 寅申巳亥 branch. The second runs from 寅 to 丑, counting down from 8, 5 or 2 respectively and
	 * wrapping from 1 to 9.
	 */
	public static int getNineStarFromBranches(String rb, String year)
	{
		// 0 is returned for a second argument outside the twelve branches, and getNineStarName
		// then shows "-".
		int result = 0;
		
		if (rb.equals("子") || rb.equals("午") || rb.equals("卯") || rb.equals("酉"))
		{
			// 子午卯酉
			if (year.equals("寅"))
			{
				return 8;
			}
			else if (year.equals("卯"))
			{
				return 7;
			}
			else if (year.equals("辰"))
			{
				return 6;
			}
			else if (year.equals("巳"))
			{
				return 5;
			}
			else if (year.equals("午"))
			{
				return 4;
			}
			else if (year.equals("未"))
			{
				return 3;
			}
			else if (year.equals("申"))
			{
				return 2;
			}
			else if (year.equals("酉"))
			{
				return 1;
			}
			else if (year.equals("戌"))
			{
				return 9;
			}
			else if (year.equals("亥"))
			{
				return 8;
			}
			else if (year.equals("子"))
			{
				return 7;
			}
			else if (year.equals("丑"))
			{
				return 6;
			}
			else
			{
				return result;
			}
		}
		else if (rb.equals("辰") || rb.equals("戌") || rb.equals("丑") || rb.equals("未"))
		{
			// 辰戌丑未
			if (year.equals("寅"))
			{
				return 5;
			}
			else if (year.equals("卯"))
			{
				return 4;
			}
			else if (year.equals("辰"))
			{
				return 3;
			}
			else if (year.equals("巳"))
			{
				return 2;
			}
			else if (year.equals("午"))
			{
				return 1;
			}
			else if (year.equals("未"))
			{
				return 9;
			}
			else if (year.equals("申"))
			{
				return 8;
			}
			else if (year.equals("酉"))
			{
				return 7;
			}
			else if (year.equals("戌"))
			{
				return 6;
			}
			else if (year.equals("亥"))
			{
				return 5;
			}
			else if (year.equals("子"))
			{
				return 4;
			}
			else if (year.equals("丑"))
			{
				return 3;
			}
			else
			{
				return result;
			}
		}
		else // 寅申巳亥
		{
			// This last group also takes any unrecognised first argument, so only the second
			// argument can yield 0.
			if (year.equals("寅"))
			{
				return 2;
			}
			else if (year.equals("卯"))
			{
				return 1;
			}
			else if (year.equals("辰"))
			{
				return 9;
			}
			else if (year.equals("巳"))
			{
				return 8;
			}
			else if (year.equals("午"))
			{
				return 7;
			}
			else if (year.equals("未"))
			{
				return 6;
			}
			else if (year.equals("申"))
			{
				return 5;
			}
			else if (year.equals("酉"))
			{
				return 4;
			}
			else if (year.equals("戌"))
			{
				return 3;
			}
			else if (year.equals("亥"))
			{
				return 2;
			}
			else if (year.equals("子"))
			{
				return 1;
			}
			else if (year.equals("丑"))
			{
				return 9;
			}
			else
			{
				return result;
			}
		}
	}
	
	/**
	 * Sums the four digits, keeps summing the two digits of the total while it exceeds 11, and
	 * returns 11 minus the result, with 0 turned into 9. Examples: 2024 gives 8, so 3; 1999 gives
	 * 28 then 10, so 1; 2009 gives 11, so 9. Years up to 1000 give -1.
	 */
	private static int yearToNineStar(int year)
	{
		StringBuffer buff = new StringBuffer();
		
		if (year > 1000)
		{
			String yearStr = String.valueOf(year);
			
			// 先將年份四個數字拆開
			int first = Integer.parseInt("" + yearStr.charAt(0));
			int second = Integer.parseInt("" + yearStr.charAt(1));
			int third = Integer.parseInt("" + yearStr.charAt(2));
			int forth = Integer.parseInt("" + yearStr.charAt(3));
			
			// 加總起來
			int number = first + second + third + forth;
			String numTemp;
			
			// 總和大於11就繼續
			while (number > 11)
			{
				numTemp = String.valueOf(number);
				
				// 把總和再分開拆成兩個數字相加
				first = Integer.parseInt("" + numTemp.charAt(0));
				second = Integer.parseInt("" + numTemp.charAt(1));
				
				int number2 = first + second;
				number = number2;
			}
			
			int z2 = 11 - number;
			if (z2 == 0)
			{
				z2 = 9;
				
				return z2;
			}
			else
			{
				return z2;
			}
		}
		else
		{
			return -1;
		}
	}
	
	/**
	 * Applies the yearToNineStar digit reduction and returns the matching short name; years up to
	 * 1000 give an empty string. context must not be null for later years.
	 */
	public static String getYearNineStarName(Context context, int year)
	{
		StringBuffer buff = new StringBuffer();
		
		if (year > 1000)
		{
			String yearStr = String.valueOf(year);
			
			// 先將年份四個數字拆開
			int first = Integer.parseInt("" + yearStr.charAt(0));
			int second = Integer.parseInt("" + yearStr.charAt(1));
			int third = Integer.parseInt("" + yearStr.charAt(2));
			int forth = Integer.parseInt("" + yearStr.charAt(3));
			
			// 加總起來
			int number = first + second + third + forth;
			String numTemp;
			
			// 總和大於11就繼續
			while (number > 11)
			{
				numTemp = String.valueOf(number);
				
				// 把總和再分開拆成兩個數字相加
				first = Integer.parseInt("" + numTemp.charAt(0));
				second = Integer.parseInt("" + numTemp.charAt(1));
				
				int number2 = first + second;
				number = number2;
			}
			
			int z2 = 11 - number;
			if (z2 == 0)
			{
				z2 = 9;
			}
			
			String chineseName = "";
			
			if (z2 == 1)
			{
				chineseName = context.getString(R.string.sq_short_name1);
			}
			else if (z2 == 2)
			{
				chineseName = context.getString(R.string.sq_short_name2);
			}
			else if (z2 == 3)
			{
				chineseName = context.getString(R.string.sq_short_name3);
			}
			else if (z2 == 4)
			{
				chineseName = context.getString(R.string.sq_short_name4);
			}
			else if (z2 == 5)
			{
				chineseName = context.getString(R.string.sq_short_name5);
			}
			else if (z2 == 6)
			{
				chineseName = context.getString(R.string.sq_short_name6);
			}
			else if (z2 == 7)
			{
				chineseName = context.getString(R.string.sq_short_name7);
			}
			else if (z2 == 8)
			{
				chineseName = context.getString(R.string.sq_short_name8);
			}
			else if (z2 == 9)
			{
				chineseName = context.getString(R.string.sq_short_name9);
			}
			
			return chineseName;
		}
		
		String x = buff.toString();
		
		return x;
	}

	/**
	 * Only pick mode adds the save and cancel actions; the normal screen has only the up arrow.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (pickMode)
		{
			getMenuInflater().inflate(R.menu.lunar_check_pick, menu);
		}

		return true;
	}

	/**
	 * Save in pick mode returns a "date" extra made of the year followed by padTwoDigits of the
	 * 1-based month and of the day, with RESULT_OK; outside pick mode save only closes. Cancel and
	 * up close with the cancelled result from onCreate.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean result = true;
		switch (item.getItemId())
		{
			case R.id.action_save:
			
			if (pickMode)
			{
				Intent intent = new Intent();
				String day = CalendarUtils.padTwoDigits(selectedDate.get(Calendar.DAY_OF_MONTH));
				String month = CalendarUtils.padTwoDigits((selectedDate.get(Calendar.MONTH) + 1));
				String year = "" + selectedDate.get(Calendar.YEAR);
				String dateStr = year + month + day;

				intent.putExtra("date", dateStr);
				setResult(RESULT_OK, intent);
			}

			finish();
			break;

			case R.id.action_cancel:
			setResult(RESULT_CANCELED);

			finish();
			break;
			
			case android.R.id.home:
			
			finish();
			break;

			default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Finds a string resource by name and parses it as a colour; a missing name or an unparsable
	 * value is caught and gives black.
	 */
	static int getColorByName(Context context, String name)
	{
		int color = Color.BLACK;
		try
		{
			color = Color.parseColor(context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName())));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return color;
	}

	/** The day star (-1 = none) and whether the hour stars of the day ascend. */
	static class NineStarResult
	{
		int star = -1;
		boolean ascending;
	}

	/** One row of the hour-star dialog. */
	static class NineStarHourItem
	{
		String name;
		/**
		 * The raw star number, kept for the colour lookup by name in the adapter.
		 */
		int star;
		String starName;
	}

	/**
	 * Binds one row per hour: the hour name, and the star name coloured by its star number.
	 */
	static class NineStarHourListAdapter extends android.widget.ArrayAdapter<NineStarHourItem>
	{
		private final int layoutId;

		NineStarHourListAdapter(Context context, int layoutId, ArrayList<NineStarHourItem> items)
		{
			super(context, layoutId, items);
			this.layoutId = layoutId;
		}

		@Override
		public View getView(int position, View convertView, android.view.ViewGroup parent)
		{
			// Reuses a recycled row when the list hands one in, so every field of the row is set
			// again.
			View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
			NineStarHourItem item = getItem(position);
			((TextView) row.findViewById(R.id.tvHourName)).setText(item.name);
			TextView starText = (TextView) row.findViewById(R.id.tvHourStar);
			starText.setText(item.starName);
			starText.setTextColor(getColorByName(getContext(), "sq_color" + item.star));
			return row;
		}
	}

	/** Moves the shown day by a number of days and fills the screen again. */
	static void moveDays(Context context, int days)
	{
		// Adding to DAY_OF_MONTH carries into month and year; a step of 0 only redraws. The date
		// texts are drawn before the details, which reset the time of day.
		selectedDate.add(Calendar.DAY_OF_MONTH, days);
		updateDateDisplay();
		populateDetails(context);
	}

	/**
	 * Steps the shown date back one day.
	 */
	static class SubtractStartDateListener implements View.OnClickListener
	{
		private final android.app.Activity activity;

		SubtractStartDateListener(android.app.Activity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onClick(View v)
		{
			moveDays(activity, -1);
		}
	}

	/**
	 * Steps the shown date forward one day.
	 */
	static class AddStartDateListener implements View.OnClickListener
	{
		private final android.app.Activity activity;

		AddStartDateListener(android.app.Activity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onClick(View v)
		{
			moveDays(activity, 1);
		}
	}

	/** Picks another date. */
	static class DateWestClickListener implements View.OnClickListener
	{
		private final android.app.Activity activity;

		DateWestClickListener(android.app.Activity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onClick(View v)
		{
			// The picker's month is 0-based like Calendar's, so it is set as given; set(year,
			// month, day) keeps the time of day and moveDays(0) redraws everything.
			new android.app.DatePickerDialog(activity, (picker, year, month, day) -> {
				selectedDate.set(year, month, day);
				moveDays(activity, 0);
			}, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH)).show();
		}
	}

	/** Picks another time of day. */
	static class TimeWestClickListener implements View.OnClickListener
	{
		private final android.app.Activity activity;

		TimeWestClickListener(android.app.Activity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onClick(View v)
		{
			// Only the date and time texts are redrawn; the details depend on the date alone.
			new android.app.TimePickerDialog(activity, (picker, hour, minute) -> {
				selectedDate.set(Calendar.HOUR_OF_DAY, hour);
				selectedDate.set(Calendar.MINUTE, minute);
				updateDateDisplay();
			}, selectedDate.get(Calendar.HOUR_OF_DAY), selectedDate.get(Calendar.MINUTE),
					android.text.format.DateFormat.is24HourFormat(activity)).show();
		}
	}

	/** The 28-mansion ring, from the mansion text. */
	static class LunarDescClickListener implements View.OnClickListener
	{
		/**
		 * The mansion is captured when the details are drawn; a new listener replaces this one on
		 * each redraw.
		 */
		private final Context context;
		private final String mansion;

		LunarDescClickListener(Context context, String mansion)
		{
			this.context = context;
			this.mansion = mansion;
		}

		@Override
		public void onClick(View v)
		{
			showConstellation28Dialog(context, mansion);
		}
	}

	/** The 28-mansion ring, from the "more" icon. */
	static class ShisunClickListener extends LunarDescClickListener
	{
		/**
		 * Same dialog as its parent; it exists only as a separate type for the "more" icon.
		 */
		ShisunClickListener(Context context, String mansion)
		{
			super(context, mansion);
		}
	}

	/** The 12-sign ring with the shown sign. */
	static class Constellation12ClickListener implements View.OnClickListener
	{
		private final Context context;

		Constellation12ClickListener(Context context)
		{
			this.context = context;
		}

		@Override
		public void onClick(View v)
		{
			// Reads the sign text at click time, so the dialog marks the sign that is currently
			// shown.
			showConstellation12Dialog(context, constellation12Text.getText().toString());
		}
	}

	/** The 12-sign screen with the shown sign. */
	static class Constellation12MoreClickListener implements View.OnClickListener
	{
		private final Context context;

		Constellation12MoreClickListener(Context context)
		{
			this.context = context;
		}

		@Override
		public void onClick(View v)
		{
			// Opens the mansion and sign screen with the shown sign passed as the "selection"
			// extra.
			Intent intent = new Intent(context, Star28ShowActivity.class);
			intent.putExtra("selection", constellation12Text.getText().toString());
			context.startActivity(intent);
		}
	}

	static class NineStarHourClickListener implements View.OnClickListener
	{
		private final Context context;
		/**
		 * The hour stars captured when the details were drawn; a new listener with a new array is
		 * set on each redraw.
		 */
		private final int[] hourStars;

		NineStarHourClickListener(Context context, int[] hourStars)
		{
			this.context = context;
			this.hourStars = hourStars;
		}

		@Override
		public void onClick(View v)
		{
			showNineStarHourDialog(context, hourStars);
		}
	}

	/** The nine stars of the shown date, on their own screen. */
	static class ViewClickListener implements View.OnClickListener
	{
		private final Context context;

		ViewClickListener(Context context)
		{
			this.context = context;
		}

		@Override
		public void onClick(View v)
		{
			// Passes the date as separate extras, with the month 0-based under "monthZero".
			Intent intent = new Intent(context, Lunar9StarMonthDayActivity.class);
			intent.putExtra("year", selectedDate.get(Calendar.YEAR));
			intent.putExtra("monthZero", selectedDate.get(Calendar.MONTH));
			intent.putExtra("day", selectedDate.get(Calendar.DAY_OF_MONTH));
			context.startActivity(intent);
		}
	}

	/** OK of the ring and hour dialogs: the dialog closes. */
	static class Constellation28DialogListener implements android.content.DialogInterface.OnClickListener
	{
		@Override
		public void onClick(android.content.DialogInterface dialog, int which)
		{
			// The OK button only closes the dialog.
			dialog.dismiss();
		}
	}

	/**
	 * Same closing behaviour, as its own type for the 12-sign dialog.
	 */
	static class Constellation12DialogListener extends Constellation28DialogListener
	{
	}

	/**
	 * Same closing behaviour, as its own type for the hour-star dialog.
	 */
	static class NineStarHourDialogListener extends Constellation28DialogListener
	{
	}
}
