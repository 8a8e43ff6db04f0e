/*
 * Shows a ring diagram of text labels and icons placed around the ivCenter image by
 * ConstraintLayout circle constraints, highlighting the entry named by the intent's selection
 * extra. onCreate reads that extra before building the views, because changeAppearance passes it
 * to each ring builder. The public static builders share one pattern: a radius from getDiagramSize
 * times a layout-size factor, halved and shrunk in popup style, then one view per array entry
 * spaced by 360 divided by the count. The short-name ring returns the index it highlighted, and
 * the date ring uses that index to darken the entry at the same position.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.Arrays;

public class Star28ShowActivity extends AdActivity
{
	public ImageView centerImage;
	public TextView sampleView;
	public ConstraintLayout holderLayout;

	/**
	 * Holds the intent's selection extra. getStringExtra gives null when the extra is absent, and
	 * the ring builders check for null before matching.
	 */
	public String selection = "";

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		CalendarUtils.prepareActivity(this, this);

		readSelection();

		changeAppearance();

		prepareActionBar();

		prepareConsentBanner(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The up arrow closes the screen, and the item is still passed on to the superclass.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private void changeAppearance()
	{
		setContentView(R.layout.activity_stars_28_show);

		holderLayout = (ConstraintLayout) findViewById(R.id.holderConstraintLayout);

		centerImage =  (ImageView) findViewById(R.id.ivCenter);
		sampleView = (TextView) findViewById(R.id.tvSample);

		centerImage.setImageResource(R.drawable.ic_stars_28_center);

		centerImage.setImageResource(R.drawable.ic_stars_earth);

		// The returned index, or -1 when nothing matched, is reused by the date ring, so entries
		// at the same position in both arrays are treated as one constellation.
		int selectedConstellation = addShortNameLabels(this, holderLayout, sampleView, selection, false);
		addSunIcons(this, holderLayout, sampleView, selection, false);

		addDateDiagramLabels(this, holderLayout, sampleView, selection, false, 
		selectedConstellation);
	}

	private void prepareActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			CalendarUtils.styleActionBar(actionBar);
		}

		setTitle(getString(R.string.constellation));
	}

	/**
	 * Adds one square icon per short name on a ring, hidden with GONE unless selectedName starts
	 * with that name. A matching icon shows the sunrise drawable without tint. Example: a 360 dp
	 * diagram on a small layout gives 360 × 0.4 / 2 = 72 dp radius, or 57 dp in popup style after
	 * 57.6 is truncated.
	 */
	public static void addSunIcons(Context context, ConstraintLayout mainLayout, TextView prototype, String selectedName, boolean popupStyle)
	{
		final float step;

		float diagramSize = getDiagramSize(context);
		float factor;
		if (!CalendarUtils.isLargeLayout(context))
		{
			factor = 0.4f;
		}
		else
		{
			factor = 0.45f;
		}
		float diameter = diagramSize * (popupStyle ? factor * 0.8f : factor) / 2;

		ArrayList<String> names = new ArrayList<>();
		names.addAll(Arrays.asList(context.getResources().getStringArray(R.array.constellation_12_short_name)));

		ArrayList<Integer> iconColors = new ArrayList<>();
		iconColors.add(Color.parseColor("#BBDEFB"));
		iconColors.add(Color.parseColor("#D7CCC8"));
		iconColors.add(Color.parseColor("#F8BBD0"));
		iconColors.add(Color.parseColor("#64FFDA"));

		ArrayList<Integer> colors = new ArrayList<>();
		colors.add(Color.BLACK);
		colors.add(Color.WHITE);
		colors.add(Color.RED);
		colors.add(Color.parseColor("#69F0AE"));

		int iconColor = iconColors.get(0);

		int outerColor = colors.get(0);

		// Whole degrees per slot: 12 names give 30, so angle runs 0, 30 and so on up to 330.
		step = Math.round(360f / names.size());

		diameter = CalendarUtils.dpToPx(context, (int) diameter);

		final int outerCircle = (int) diameter;

		int inlineRadius = (int) CalendarUtils.dpToPx(context, 24);

		int angle = 0;
		for (String name : names)
		{
			ImageView icon = new ImageView(context);

			icon.setImageResource(R.drawable.ic_yellow_road);
			icon.setColorFilter(Color.parseColor("#E0E0E0"));
			icon.setVisibility(View.GONE);

			if ((selectedName != null) && (!selectedName.equals("")) && (selectedName.startsWith(name)))
			{
				icon.setImageResource(R.drawable.ic_sunrise);
				icon.setColorFilter(null);

				icon.setVisibility(View.VISIBLE);
			}

			// Each icon starts from the prototype's width and height, which the circle fields and
			// the fixed 24 dp size then override. The ring is anchored on ivCenter, so mainLayout
			// must contain a view with that id.
			ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(prototype.getLayoutParams());
			layoutParams.circleAngle = angle;
			layoutParams.circleRadius = outerCircle;

			layoutParams.circleConstraint = R.id.ivCenter;

			layoutParams.height = inlineRadius;
			layoutParams.width = inlineRadius;

			mainLayout.addView(icon, layoutParams);
			angle += step;
		}
	}

	/**
	 * Adds the date labels on an inner ring, drawing the label at position selectedConstellation
	 * in dark grey and all others in light grey, so -1 leaves every label light. Text is 12 dip
	 * bold with 3 px padding.
	 */
	public static void addDateDiagramLabels(Context context, ConstraintLayout mainLayout, TextView prototype, String selectedName, boolean popupStyle, int selectedConstellation)
	{
		final float step;

		float diagramSize = getDiagramSize(context);
		float factor;
		if (!CalendarUtils.isLargeLayout(context))
		{
			factor = 0.35f;
		}
		else
		{
			factor = 0.4f;
		}
		final float diameter = diagramSize * (popupStyle ? factor * 0.8f : factor) / 2;

		ArrayList<String> names = new ArrayList<>();
		names.addAll(Arrays.asList(context.getResources().getStringArray(R.array.constellation_12_date_diagram_name)));

		ArrayList<Integer> colors = new ArrayList<>();
		colors.add(Color.parseColor("#757575"));
		colors.add(Color.parseColor("#E0E0E0"));

		ArrayList<Integer> colorsWhite = new ArrayList<>();
		colorsWhite.add(Color.GRAY);

		int selectedColor = colorsWhite.get(0);

		int surnameColor = colors.get(0);
		int nameColor = colors.get(1);

		step = Math.round(360f / names.size());

		// The radius is truncated to whole dp before conversion: a 360 dp diagram on a small
		// layout gives 360 × 0.35 / 2 = 63 dp.
		int inlineRadius = (int) CalendarUtils.dpToPx(context, (int) diameter);

		int angle = 0;
		int index = 0;

		for (String name : names)
		{
			TextView label = new TextView(context);
			label.setText(name);
			label.setGravity(Gravity.CENTER);
			label.setIncludeFontPadding(false);
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			label.setTypeface(null, Typeface.BOLD);
			label.setPadding(3, 3, 3, 3);

			if (index == selectedConstellation)
			{
				label.setTextColor(surnameColor);
			}
			else
			{
				label.setTextColor(nameColor);
			}

			ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(prototype.getLayoutParams());
			layoutParams.circleAngle = angle;
			layoutParams.circleRadius = inlineRadius;
			layoutParams.circleConstraint = R.id.ivCenter;
			mainLayout.addView(label, layoutParams);

			angle += step;
			index++;
		}
	}

	/**
	 * Lays the short names evenly on a ring around ivCenter and returns the index of the
	 * highlighted name. When nothing matches it returns -1. The name array must have no more than
	 * 13 entries, or nameColors.get throws.
	 */
	public static int addShortNameLabels(Context context, ConstraintLayout mainLayout, TextView prototype, String selectedName, boolean popupStyle)
	{
		float diagramSize = getDiagramSize(context);
		float factor;
		if (!CalendarUtils.isLargeLayout(context))
		{
			factor = 0.62f;
		}
		else
		{
			factor = 0.65f;
		}
		float diameter = diagramSize * (popupStyle ? factor * 0.8f : factor) / 2;

		ArrayList<String> names = new ArrayList<>();
		names.addAll(Arrays.asList(context.getResources().getStringArray(R.array.constellation_12_short_name)));

		ArrayList<Integer> colorValues = new ArrayList<>();
		colorValues.add(Color.parseColor("#FADBD8"));

		ArrayList<Integer> nameColors = new ArrayList<>();
		nameColors.add(Color.parseColor("#C0392B"));
		nameColors.add(Color.parseColor("#E74C3C"));
		nameColors.add(Color.parseColor("#9B59B6"));
		nameColors.add(Color.parseColor("#2471A3"));
		nameColors.add(Color.parseColor("#2E86C1"));
		nameColors.add(Color.parseColor("#17A589"));
		nameColors.add(Color.parseColor("#138D75"));
		nameColors.add(Color.parseColor("#229954"));
		nameColors.add(Color.parseColor("#28B463"));
		nameColors.add(Color.parseColor("#D4AC0D"));
		nameColors.add(Color.parseColor("#D68910"));
		nameColors.add(Color.parseColor("#CA6F1E"));
		nameColors.add(Color.parseColor("#BA4A00"));

		int selectedColor = nameColors.get(0);

		int backgroundColor = colorValues.get(0);

		float step = Math.round(360f / names.size());

		int outerCircle = (int) CalendarUtils.dpToPx(context, (int) diameter);

		int angle = 0;
		int selectedIndex = -1;
		int itemIndex = 0;
		for (String name : names)
		{
			TextView label = new TextView(context);
			label.setText(name);
			label.setGravity(Gravity.CENTER);
			label.setIncludeFontPadding(false);

			int nameColor = nameColors.get(itemIndex);
			label.setTextColor(nameColor);

			// Matching is by prefix. A selection that starts with several names highlights each of
			// them, and the last match sets the returned index.
			if ((selectedName != null) && (!selectedName.equals("")) && (selectedName.startsWith(name)))
			{
				Drawable roundedDrawable = ContextCompat.getDrawable(context, R.drawable.rounded_rect_bg);
				DrawableCompat.setTint(roundedDrawable, backgroundColor);
				label.setBackgroundDrawable(roundedDrawable);
				selectedIndex = itemIndex;
			}

			ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(prototype.getLayoutParams());
			layoutParams.circleAngle = angle;
			layoutParams.circleRadius = outerCircle;

			layoutParams.circleConstraint = R.id.ivCenter;

			mainLayout.addView(label, layoutParams);
			angle += step;
			itemIndex++;
		}
		
		return selectedIndex;
	}

	/**
	 * Places the strings of star28Inner1Array as bold labels on a ring with no highlight. Popup
	 * style shrinks the factor by 0.7 instead of 0.8.
	 */
	public static void addInnerRingLabels(Context context, ConstraintLayout mainLayout, TextView prototype, boolean popupStyle)
	{
		float diagramSize = getDiagramSize(context);
		float factor;
		if (!CalendarUtils.isLargeLayout(context))
		{
			factor = 0.4f;
		}
		else
		{
			factor = 0.5f;
		}
		float diammeter = diagramSize * (popupStyle ? factor * 0.7f : factor) / 2;

		// make at least 50
		if (diammeter < 50)
		{
			diammeter = 50;
		}

		ArrayList<String> names1 = new ArrayList<>();
		names1.addAll(Arrays.asList(context.getResources().getStringArray(R.array.star28Inner1Array)));

		float step = Math.round(360f / names1.size());

		// The 50 floor applies in dp before conversion. For example, a 180 dp diagram in popup
		// style on a small layout gives 180 × 0.28 / 2 = 25.2, which is raised to 50.
		int outerCircle = (int) CalendarUtils.dpToPx(context, (int) diammeter);

		int angle = 0;
		for (String name : names1)
		{
			TextView label = new TextView(context);
			label.setText(name);

			label.setTypeface(null, Typeface.BOLD);

			ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(prototype.getLayoutParams());
			layoutParams.circleAngle = angle;
			layoutParams.circleRadius = outerCircle;

			layoutParams.circleConstraint = R.id.ivCenter;

			mainLayout.addView(label, layoutParams);
			angle += step;
		}
	}

	/**
	 * Places each mansion name on the outermost ring, coloured by its index group. A tinted circle
	 * goes behind the name that equals selectedName exactly, not by the prefix match the other
	 * rings use.
	 */
	public static void addStar28Labels(Context context, ConstraintLayout mainLayout, TextView prototype, String selectedName, boolean popupStyle)
	{
		float diagramSize = getDiagramSize(context);
		float factor;
		if (!CalendarUtils.isLargeLayout(context))
		{
			factor = 0.7f;
		}
		else
		{
			factor = 0.8f;
		}
		float diameter = diagramSize * (popupStyle ? factor * 0.8f : factor) / 2;

		ArrayList<String> names = new ArrayList<>();
		names.addAll(Arrays.asList(LunarConstants.MANSION_NAMES));

		ArrayList<Integer> colorValues1 = new ArrayList<>();
		colorValues1.add(Color.parseColor("#bbfbf8"));
		colorValues1.add(Color.parseColor("#e2dad7"));
		colorValues1.add(Color.parseColor("#fad2e0"));
		colorValues1.add(Color.parseColor("#00f2d1"));

		ArrayList<Integer> nameColorValues = new ArrayList<>();
		nameColorValues.add(Color.BLACK);
		nameColorValues.add(Color.WHITE);
		nameColorValues.add(Color.RED);
		nameColorValues.add(Color.parseColor("#1b5e20"));

		int shadowColor = Color.BLACK;

		int nameColor = nameColorValues.get(0);

		int primaryGroupColor = colorValues1.get(0);

		float step = Math.round(360f / names.size());

		int inlineRadius = (int) CalendarUtils.dpToPx(context, (int) diameter);

		int angle = 0;
		int itemIndex = 0;
		for (String name : names)
		{
			TextView label = new TextView(context);
			label.setText(name);

			// Index groups: 0–3 black, 4–10 white, 11–17 red, 18–24 dark green, and 25 and above
			// black again; the circle tint uses the matching entry of colorValues1. Example: index
			// 11 fails the first two tests and passes > 10, so it is red.
			if (itemIndex > 24)
			{
				nameColor = nameColorValues.get(0);
				primaryGroupColor = colorValues1.get(0);
			}
			else if (itemIndex > 17)
			{
				nameColor = nameColorValues.get(3);
				primaryGroupColor = colorValues1.get(3);
			}
			else if (itemIndex > 10)
			{
				nameColor = nameColorValues.get(2);
				primaryGroupColor = colorValues1.get(2);
			}
			else if (itemIndex > 3)
			{
				nameColor = nameColorValues.get(1);
				primaryGroupColor = colorValues1.get(1);
			}
			else // itemIndex == 0 and 1 and 2 and 3
			{
				nameColor = nameColorValues.get(0);
				primaryGroupColor = colorValues1.get(0);
			}

			label.setTextColor(nameColor);

			// A shadow is added only to white text. shadowColor is reset to black at the end of
			// every pass and is changed only for black text, so that shadow is black, with radius
			// 3 and a 3 px offset.
			if (nameColor == Color.BLACK)
			{
				shadowColor = Color.GRAY;
			}
			if (nameColor == Color.WHITE)
			{
				// set border
				label.setShadowLayer(3, 3, 3, shadowColor);
			}

			label.setGravity(Gravity.CENTER);
			label.setIncludeFontPadding(false);
			label.setPadding(3, 3, 3, 3);

			if ((selectedName != null) && (name.equals(selectedName)) && (!selectedName.equals("")))
			{
				Drawable circleDrawable = ContextCompat.getDrawable(context, R.drawable.circular_bg);
				DrawableCompat.setTint(circleDrawable, primaryGroupColor);
				label.setBackgroundDrawable(circleDrawable);
			}

			ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(prototype.getLayoutParams());
			layoutParams.circleAngle = angle;
			layoutParams.circleRadius = inlineRadius;

			layoutParams.circleConstraint = R.id.ivCenter;

			mainLayout.addView(label, layoutParams);
			angle += step;

			itemIndex++;
			shadowColor = Color.BLACK;
		}
	}

	/**
	 * Returns the smaller of screen height and screen width in dp, so the rings are sized to the
	 * short side in either orientation.
	 */
	public static float getDiagramSize(Context context)
	{
		float diameter = CalendarUtils.getScreenHeightDp(context);

		float screenWidth = context.getResources().getConfiguration().screenWidthDp;

		if (diameter < screenWidth)
		{
			return diameter;
		}
		else
		{
			return screenWidth;
		}
	}

	/**
	 * Must run before changeAppearance, which reads selection. selection stays the empty string
	 * only when there is no intent.
	 */
	public final void readSelection()
	{
		Intent srcIntent = getIntent();
		if (srcIntent != null)
		{
			selection = srcIntent.getStringExtra("selection");
		}
	}
}
