/*
 * Paints the background of one calendar day cell: the day number, an optional red corner triangle,
 * colored event lines stacked from the bottom edge, and one icon at the right edge. onDraw drives
 * everything. It first recomputes the shared aspectRatio and icon size limits from the current
 * width and height, then draws each layer, so the icon helpers depend on updateBoxSize having run
 * first. Most paints, paths, offsets and positions are static, so all instances share them. The
 * lazily built ones are made once, from the first box that draws them, and resetStatics clears
 * only part of that cache. The default icon comes from the first event with an icon index, picked
 * either by pickFirstEventIcon or at the end of drawEventLines.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarDayBoxBg extends RelativeLayout {

    public Context context;
    public boolean showTitle = false;
    public boolean showSubtitle = false;
    public boolean selected = false;
    public boolean visible = true;
    /**
     * When true, onDraw fills the red triangle in the top-left corner.
     */
    public boolean showRedCorner = false;

    /**
     * Each of these four is passed to CalendarUtils.getIconResId. onDraw uses only the first one
     * above 0, in the order primary, secondary, tertiary, quaternary, and that icon wins over the
     * event icon.
     */
    public int primaryIconResId = -1;
	public int secondaryIconResId = -1;
    public int tertiaryIconResId = -1;
    public int quaternaryIconResId = -1;
	public int dayNumber = -1;//day number drawn on the left side of the box

	/**
	 * onDraw switches to event lines only when this is non-null. The lines themselves come from
	 * events, which must be set before any draw because both drawing paths iterate it.
	 */
	public ArrayList<Integer> eventColors = null;
	public ArrayList<CalendarEvent> events = null;

	public Bitmap iconBitmap = null;
	/**
	 * Icon index of the first event that has one, or -1; it is set again on every draw and then
	 * resolved with CalendarUtils.getIconResId. iconTint holds that event's raw color, used as a
	 * SRC_IN tint.
	 */
	public int iconResId = -1;
	public int iconTint = -1;

	/**
	 * Leg length, in dp, of the corner triangles.
	 */
	public static int triangleSizeDp = 8;

	public static float stripeOffsetDp = 3F;
	/**
	 * Left and right inset of the event lines; it defaults to 0, which gives no inset.
	 */
	public static float startInsetDp;
	public static float iconScale = 0.55F;
	public static float pinIconScale = 0.55F;

	public static float strokeWidthDp = 3F;//current stroke width in dp
	public static float defaultStrokeWidthDp = 3F;//default stroke width in dp, restored by resetStatics()

	public static boolean stripesDrawn;
	/**
	 * Pixel values computed from the dp fields whenever drawEventLines finds them at 0. All boxes
	 * share them until resetStatics zeroes them.
	 */
	public static int stripeInset;
	public static int stripeStartX;//start X of stripes inside a day box

	/**
	 * Icon size limits recomputed by updateBoxSize on each draw; because they are shared, they
	 * always reflect the box drawn last.
	 */
	public static int maxIconWidth;
	public static int maxIconHeight;

	/**
	 * Built once by drawPin and reused for every box until resetStatics sets it back to null,
	 * which triggers a rebuild.
	 */
	public static Paint pinPaint;
	/**
	 * Corner paths and paints are built once at the origin and resetStatics never clears them, so
	 * their size follows the density seen on the first draw.
	 */
	public static Path redCornerPath;
	public static Paint redCornerPaint;
	public static Path grayCornerPath;
	public static Paint grayCornerPaint;

	public Paint linePaint;
	public static Path spanPath;
	public Paint spanPaint;
	/**
	 * Created once with gray italic sans-serif. measureTextHeight resets its text size on each
	 * day-number draw.
	 */
	public static Paint labelPaint;

	public Paint iconPaint;
	/**
	 * Positions of the last drawn icon and pin; each box overwrites them, as they are not per
	 * instance.
	 */
	public static int iconX;
	public static int iconY;
	public static int pinX;
	public static int pinY;
	public static Bitmap pinBitmap;

	/**
	 * Holds twice the height-to-width ratio. Width 100 and height 140 give 2.8; a square box gives
	 * 2.0, which is raised to 2.2.
	 */
	public static double aspectRatio = 2.2;//height-to-width ratio of the box, clamped to 2.2..3.3
	/**
	 * Toggled by hideIcon and showIcon; it gates only the event icon, not the four numbered icons.
	 */
	public boolean drawIcon = true;

	/**
	 * Day the box shows, passed to CalendarEvent.spansDays and CalendarUtils.dayKeyOf when drawing
	 * lines.
	 */
	public int selectedYear = 0;
	public int selectedMonth = 0;
	public int selectedDay = 0;

	public CalendarDayBoxBg(Context context) {
		super(context);

		this.context = context;
		// ViewGroups skip onDraw by default; clearing this flag makes the box's own drawing run.
		// Each constructor does the same.
		setWillNotDraw(false);
	}

	public CalendarDayBoxBg(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		setWillNotDraw(false);
	}

	public CalendarDayBoxBg(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		this.context = context;
		setWillNotDraw(false);
	}

	public static void resetStatics() {
		// Zeroing the stripe offsets and nulling pinPaint makes drawEventLines and drawPin
		// recompute them on their next call. The label paint, corner caches and aspectRatio are
		// left as they are.
		stripeInset = 0;
		stripeStartX = 0;
		strokeWidthDp = defaultStrokeWidthDp;
		stripesDrawn = false;

		pinPaint = null;
	}

	// sizes the paint so that the text fills the given width and returns the resulting text height
	public static float measureTextHeight(Paint paint, float maxTextSize, String text) {
		// Measures at a reference size of 48, then scales linearly: if "00" is 54 px wide at 48
		// and the target width is 24, the size becomes 48*24/54, about 21.3. The paint keeps this
		// size afterwards, and drawDayNumber relies on that when it draws with the same paint.
		float textSize = 48.0F;
		paint.setTextSize(textSize);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);

		paint.setTextSize(maxTextSize * textSize / bounds.width());
		paint.getTextBounds(text, 0, text.length(), bounds);

		float fittedHeight = bounds.height();

		return fittedHeight;
	}

	public final void pickFirstEventIcon() {
		// Only the first entry of each list is used, so the result is the first event whose
		// getIndex is not -1, with that event's color as tint.
		ArrayList<Integer> selectedIconResIds = new ArrayList<>();
		ArrayList<Integer> selectedIconTints = new ArrayList<>();

		for(int i = 0; i != events.size(); i++) {
			CalendarEvent event = events.get(i);
			int iconResId = event.getIndex();

			if(iconResId != -1) {
				selectedIconTints.add(event.getColor());
				selectedIconResIds.add(iconResId);
			}
		}

		if(selectedIconResIds.size() > 0) {
			iconResId = selectedIconResIds.get(0);
			iconTint = selectedIconTints.get(0);
		}
		else {
			iconResId = -1;
			iconTint = -1;
		}
	}

	/**
	 * Triangle with its right angle at point, one leg going right and one going down. The contour
	 * is left open, and a FILL paint fills it as if closed. buildCornerPathB builds the same
	 * shape.
	 */
	public final Path buildCornerPathA(Point point, int size) {
		Point p1 = new Point(point.x + size, point.y);
		Point p2 = new Point(point.x, point.y + size);

		Path wallpath = new Path();
		wallpath.moveTo(point.x, point.y);
		wallpath.lineTo(p1.x, p1.y);
		wallpath.lineTo(p2.x, p2.y);

		Path path = wallpath;

		return path;
	}

	public final Path buildCornerPathB(Point point, int size) {
		Point p1 = new Point(point.x + size, point.y);
		Point p2 = new Point(point.x, point.y + size);

		Path wallpath = new Path();
		wallpath.moveTo(point.x, point.y);
		wallpath.lineTo(p1.x, p1.y);
		wallpath.lineTo(p2.x, p2.y);

		Path path = wallpath;

		return path;
	}

	/**
	 * Mirror of the corner triangle: the horizontal leg goes left from point, which fits a
	 * top-right corner.
	 */
	public final Path buildLeftCornerPath(Point point, int size) {
		Point p1 = new Point(point.x - size, point.y);
		Point p2 = new Point(point.x, point.y + size);

		Path wallpath = new Path();
		wallpath.moveTo(point.x, point.y);
		wallpath.lineTo(p1.x, p1.y);
		wallpath.lineTo(p2.x, p2.y);

		Path path = wallpath;

		return path;
	}

	public final void updateAspectRatio() {
		float width = getWidth();
		// getHeight is an int divided by a float, so the division is done in floating point.
		aspectRatio = getHeight() / width * 2.0F;

		// The clamp keeps maxIconHeight between about 30% and 45% of the box height.
		if (aspectRatio < 2.2f) {
			aspectRatio = 2.2f;
		} else if (aspectRatio > 3.3f) {
			aspectRatio = 3.3f;
		}
	}

	public void hideIcon() {
		drawIcon = false;
	}

	// draws the icon, always tinted with the icon color
	public final void drawTintedIcon(Canvas canvas, int iconRes) {
		try {
			// -1 means use the event icon index in iconResId; any other value is taken as a
			// drawable resource id as it is.
			int resId = iconRes == -1 ? CalendarUtils.getIconResId(context, iconResId) : iconRes;
			iconPaint = new Paint();
			// SRC_IN keeps the bitmap's alpha and replaces its color with iconTint, so the icon
			// becomes a one-colored silhouette.
			iconPaint.setColorFilter(new PorterDuffColorFilter(iconTint, PorterDuff.Mode.SRC_IN));
			iconBitmap = BitmapFactory.decodeResource(getResources(), resId);
			// Takes the smaller of the two ratios so the icon fits both limits with its aspect
			// kept, then shrinks it by iconScale. Example: a 96x96 bitmap with limits 60x45 gives
			// 0.469 and 0.625, so the scale is 0.258 and the icon becomes 24x24.
			double heightScale = (float) maxIconHeight / iconBitmap.getHeight();
			double widthScale = (float) maxIconWidth / iconBitmap.getWidth();
			double scale;
			if (heightScale < widthScale) {
				scale = heightScale * iconScale;
			} else {
				scale = iconScale * widthScale;
			}
			int scaledWidth = (int) (iconBitmap.getWidth() * scale);
			int scaledHeight = (int) (scale * iconBitmap.getHeight());
			iconBitmap = Bitmap.createScaledBitmap(iconBitmap, scaledWidth, scaledHeight, false);
			// With maxIconWidth 60 the margin is 6: the icon sits 6 px from the right, and either
			// 12 px from the bottom or 6 px from the top.
			int margin = (int) (maxIconWidth / 10.0F);
			int position = Settings.iconPosition;
			// Any position other than ICON_TOP is drawn at the bottom.
			if (position == ICON_BOTTOM) {
				iconX = getWidth() - scaledWidth - margin;
				iconY = getHeight() - scaledHeight - margin * 2;
			} else if (position == ICON_TOP) {
				iconX = getWidth() - scaledWidth - margin;
				iconY = margin;
			} else {
				iconX = getWidth() - scaledWidth - margin;
				iconY = getHeight() - scaledHeight - margin * 2;
			}
			canvas.drawBitmap(iconBitmap, iconX, iconY, iconPaint);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// draws the icon, tinted unless the original icon colors are used
	public final void drawIconWithFilter(Canvas canvas, int iconRes) {
		try {
			if (iconRes == -1) {
				iconRes = CalendarUtils.getIconResId(context, iconResId);
			}
			Paint paint = iconPaint = new Paint();
			// The tint is skipped only when both color-icon settings are on; in that case the
			// drawable keeps its own colors.
			if (!Settings.useColorIcon || !Settings.colorIconFlag) {
				paint.setColorFilter(new PorterDuffColorFilter(iconTint, PorterDuff.Mode.SRC_IN));
			}
			// Sizing and placement match drawTintedIcon.
			iconBitmap = BitmapFactory.decodeResource(getResources(), iconRes);
			double heightScale = (float) maxIconHeight / iconBitmap.getHeight();
			double widthScale = (float) maxIconWidth / iconBitmap.getWidth();
			double scale;
			if (heightScale < widthScale) {
				scale = heightScale * iconScale;
			} else {
				scale = iconScale * widthScale;
			}
			int scaledWidth = (int) (iconBitmap.getWidth() * scale);
			int scaledHeight = (int) (scale * iconBitmap.getHeight());
			iconBitmap = Bitmap.createScaledBitmap(iconBitmap, scaledWidth, scaledHeight, false);
			int margin = (int) (maxIconWidth / 10.0F);
			int position = Settings.iconPosition;
			if (position == ICON_BOTTOM) {
				iconX = getWidth() - scaledWidth - margin;
				iconY = getHeight() - scaledHeight - margin * 2;
			} else if (position == ICON_TOP) {
				iconX = getWidth() - scaledWidth - margin;
				iconY = margin;
			} else {
				iconX = getWidth() - scaledWidth - margin;
				iconY = getHeight() - scaledHeight - margin * 2;
			}
			canvas.drawBitmap(iconBitmap, iconX, iconY, iconPaint);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// draws a red pin in the bottom-right corner
	public final void drawPin(Canvas canvas) {
		// The pin and its position are computed once, from the first box that draws it, so boxes
		// of other sizes reuse that size and corner until resetStatics clears pinPaint.
		if (pinPaint == null) {
			try {
				pinPaint = new Paint();
				pinPaint.setColorFilter(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN));
				pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_important_pin);
				// Scaled so its height equals maxIconHeight, with the width following the bitmap's
				// ratio, and placed flush with the bottom-right corner.
				double scale = (float) maxIconHeight / pinBitmap.getHeight();
				int scaledWidth = (int) (pinBitmap.getWidth() * scale);
				int scaledHeight = (int) (scale * pinBitmap.getHeight());
				pinBitmap = Bitmap.createScaledBitmap(pinBitmap, scaledWidth, scaledHeight, false);
				pinX = getWidth() - scaledWidth;
				pinY = getHeight() - scaledHeight;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			canvas.drawBitmap(pinBitmap, pinX, pinY, pinPaint);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void drawDayNumber(Canvas canvas) {
		if(dayNumber != -1) {
			if(labelPaint == null) {
				labelPaint = new Paint();
				labelPaint.setStyle(Paint.Style.FILL);
				labelPaint.setColor(Color.GRAY);

				Typeface tf = Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC);
				labelPaint.setTypeface(tf);

				labelPaint.setAntiAlias(true);
			}

			// Target width of "00": a fifth of the box width, or a seventh when title and subtitle
			// share the box. Measuring a fixed two-digit string gives every day number the same
			// size.
			float textSize = getWidth() / 5.0F;
			if(showTitle && showSubtitle) textSize = getWidth() / 7.0F;//if show both title and subtitle, the day number font size shall be smaller

			String numberStr = "" + CalendarUtils.formatDayNumber(dayNumber);

			String oneDigit = "00";
			float fittedHeight = measureTextHeight(labelPaint, textSize, oneDigit);

			// A baseline at (height + text height) / 2 centers the digits vertically: height 120
			// and text height 20 put the baseline at 70, so the digits span 50 to 70.
			canvas.drawText(numberStr, textSize * 0.2F, (getHeight() + fittedHeight) / 2, labelPaint);
		}
	}

	public void showIcon() {
		drawIcon = true;
	}

	public final int halfRound(int x) {
		// Maps an hour 0..23 to a two-hour slot 0..12, rounding halves up: 4 gives 2, 5 gives 3,
		// 23 gives 12.
		return Math.round(x / 2.0F);
	}

	// markMode 0: within the day, markMode 1: last day of a spanning event
	public final DayCounter computeSpanBounds(CalendarEvent event, int stripeH, int markMode) {
		// pageIndex is the line length, and startIndex and endIndex are its x range. The width is
		// split into 12 two-hour slots, truncated to whole pixels.
		DayCounter dayCounter = new DayCounter();

		int instripeTotalWidth = getWidth();
		int startSlot = 0;
		if(event.allDay == 1L) {//an "all-day" event, return value will be the total width of this day box
			dayCounter.pageIndex = instripeTotalWidth;
			dayCounter.startIndex = 0;
			dayCounter.endIndex = instripeTotalWidth;
			return dayCounter;
		}

		// Width 96 gives 8 px slots; width 100 also gives 8, leaving 4 px unused.
		int segmentWidth = (int) (instripeTotalWidth / 12.0f);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(event.startMillis);

		Calendar calendarEnd = Calendar.getInstance();
		calendarEnd.setTimeInMillis(event.endMillis);

		int day1 = calendar.get(Calendar.DAY_OF_YEAR);
		int day2 = calendarEnd.get(Calendar.DAY_OF_YEAR);

		int slotCount = 1;
		boolean sameDay = day1 == day2 && calendar.get(Calendar.YEAR) == calendarEnd.get(Calendar.YEAR);

		int hour1 = calendar.get(Calendar.HOUR_OF_DAY);
		int hour2 = calendarEnd.get(Calendar.HOUR_OF_DAY);

		if(calendarEnd.get(Calendar.MINUTE) >= 30 && hour2 != 24) {//minute after 30 is counted as 1 hour
			hour2++;
		}

		hour1 = halfRound(hour1);// convert to a two-hour slot
		hour2 = halfRound(hour2);// convert to a two-hour slot

		// Same-day example: 9:00 to 13:45 gives slots 5 and 7, a span of 2, so with 8 px slots the
		// line runs from 40 to 56. A span of 0 is drawn as one slot.
		int hourSpan = hour2 - hour1;
		if(hourSpan == 0) hourSpan = 1;

		if(!sameDay) {
			if(markMode == 0) {// runs from the start slot to the end of the day
				// Example: a start at 20:00 gives slot 10 and 3 slots, so with 8 px slots the line
				// runs from x 80 to 104.
				hour2 = 13 - hour1;
				startSlot = hour1;
			}
			else if(markMode != 1) {
				startSlot = hour1;
				hour2 = hourSpan;
			}
			// markMode 1 starts at the left edge of the box
			hour1 = startSlot;
			// In mode 1 the line runs from 0 to the end slot: an end at 10:40 counts as 11, which
			// is slot 6, so the line is 48 px long. An end slot of 0 keeps a single slot.
			if(hour2 != 0) {
				slotCount = hour2;
			}
		}
		else {
			slotCount = hourSpan;
		}

		float slotWidth = segmentWidth;
		dayCounter.pageIndex = (int) (slotCount * slotWidth);
		dayCounter.startIndex = (int) (slotWidth * hour1);
		dayCounter.endIndex = dayCounter.startIndex + dayCounter.pageIndex;
		return dayCounter;
	}

	public final void goDownByOneLineHeight(int stripeH, Point point) {
		// Moves the point up (y decreases) by 1.8 stroke widths and back to the left inset, which
		// starts the next row above. An 8 px stroke gives a step of 14 px.
		point.x = stripeStartX;
		point.y -= (int) (stripeH * 1.8F);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Both must run before any icon is drawn, because the icon helpers size themselves from
		// maxIconWidth and maxIconHeight computed here.
		updateAspectRatio();
		updateBoxSize();

		if(dayNumber != -1) {
			drawDayNumber(canvas);
		}

		if(showRedCorner) drawRedCorner(canvas);

		// In the other branch no lines are drawn and only the event icon is picked, so the icon
		// fields are filled in both modes.
		if(!(eventColors == null) && Settings.dayDrawIndex == 1) {// event lines mode
			drawEventLines(canvas);
		}
		else {
			pickFirstEventIcon();
		}

	    // The first numbered icon above 0 wins and is drawn untinted. If it resolves to -1,
	    // nothing is drawn and the later ones are not tried.
	    if(primaryIconResId > 0){//a primary icon
	        int iconRes = CalendarUtils.getIconResId(context, primaryIconResId);
            if(iconRes != -1) {
                drawSmallIcon(canvas, iconRes);
            }
        }
        else if(secondaryIconResId > 0){//a secondary icon
        	int iconRes = CalendarUtils.getIconResId(context, secondaryIconResId);
		    if(iconRes != -1) {
                drawSmallIcon(canvas, iconRes);
            }
        }
        else if(tertiaryIconResId > 0){//a tertiary icon
            int iconRes = CalendarUtils.getIconResId(context, tertiaryIconResId);
            if(iconRes != -1) {
                drawSmallIcon(canvas, iconRes);
            }
        }
        else if(quaternaryIconResId > 0){//a quaternary icon
            int iconRes = CalendarUtils.getIconResId(context, quaternaryIconResId);
            if(iconRes != -1) {
                drawSmallIcon(canvas, iconRes);
            }
        }
        else if (drawIcon && iconResId != -1) {// draw generic icon with filter
			drawIconWithFilter(canvas, -1);
		}

		super.onDraw(canvas);
	}

	/**
	 * Values of Settings.iconPosition; the icon helpers treat anything else as bottom.
	 */
	public static final int ICON_BOTTOM = 0;
	public static final int ICON_TOP = 1;

	public final void drawEventLines(Canvas canvas) {
		// The paints are rebuilt on every call, and linePaint's color changes per event.
		linePaint = new Paint();

		int strokeWidth = (int) CalendarUtils.dpToPx(context, strokeWidthDp);
		int halfStrokeWidth = strokeWidth / 2;

		linePaint.setStrokeWidth(strokeWidth);
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);

		spanPaint = new Paint();

		// Zero marks "not yet computed"; a dp value that converts to 0 px is therefore recomputed
		// on every call.
		if(stripeInset == 0) {
			stripeInset = (int) CalendarUtils.dpToPx(context, stripeOffsetDp);
		}

		if(stripeStartX == 0) {
			stripeStartX = (int) CalendarUtils.dpToPx(context, startInsetDp);
		}

		Point point = new Point();
		point.x = stripeStartX;
		// Starts half a stroke above the bottom edge so the whole first line stays inside the box;
		// each later row goes above the previous one.
		point.y = getHeight() - halfStrokeWidth;

		// The inset applies on both sides; the width falls back to the full box when the insets
		// leave nothing.
		int instripeTotalWidth = getWidth() - stripeStartX * 2;
		if(instripeTotalWidth <= 0){
			instripeTotalWidth = getWidth();
		}

		boolean allDayEventsDrawn = false;
		ArrayList<Integer> allDayEventColors = new ArrayList<>();

		// This first pass only collects all-day colors, so they can be drawn together as one row
		// at the point in list order where the first all-day event appears.
		for(int i = 0; i != events.size(); i++) {
			CalendarEvent event = events.get(i);
			int color = event.getColor();
			color = ColorUtil.getTranslucentColor(color);

			if(event.allDay == 1L) {//an "all-day" event
				allDayEventColors.add(color);
			}
		}

		ArrayList<Integer> selectedIconResIds = new ArrayList<>();
		ArrayList<Integer> selectedIconTints = new ArrayList<>();

		// Lines stack upward in list order, and single-day events share the current row without
		// moving it.
		for(int i = 0; i != events.size(); i++) {
			CalendarEvent event = events.get(i);
			int iconResId = event.getIndex();

			if(iconResId != -1) {
				selectedIconTints.add(event.getColor());
				selectedIconResIds.add(iconResId);
			}

			if(event.allDay == 1L) {//an "all-day" event
				if(allDayEventsDrawn) continue;//skip this element if it's already drawn

				allDayEventsDrawn = true;
				if(allDayEventColors.size() > 0) {
					// The row is split into equal parts with 1 dp gaps: width 96, three events and
					// 2 px gaps leave 92, so three 30 px segments, with any remainder left blank.
					int offsetBetweenAllDayEvents = (int) CalendarUtils.dpToPx(context, 1F);
					int lineWidth = instripeTotalWidth - (allDayEventColors.size() - 1) * offsetBetweenAllDayEvents;
					int allDayLineWidth = lineWidth / allDayEventColors.size();

					for(int k = 0; k != allDayEventColors.size(); k++) {//draw each lines using its color
						linePaint.setColor(allDayEventColors.get(k));
						canvas.drawLine(point.x, point.y, point.x + allDayLineWidth, point.y, linePaint);

						point.x = point.x + allDayLineWidth + offsetBetweenAllDayEvents;
					}

					goDownByOneLineHeight(strokeWidth, point);
				}

			}
			else {// draw a regular event
				int color = ColorUtil.getTranslucentColor(event.getColor());
				linePaint.setColor(color);

				// Events covering the selected day start at the box's left edge. On their last day
				// they end at the end slot, otherwise they fill the full width, and either way
				// they take a row of their own.
				if (event.spansDays(selectedDay, selectedMonth, selectedYear)) { // the event spans whole day
					point.x = 0;

					linePaint.setColor(color);

					if (CalendarUtils.isSameDay(CalendarUtils.toDayKeyFromMillis(event.endMillis), CalendarUtils.dayKeyOf(selectedYear, selectedMonth, selectedDay))) {//if this day is the last day of this event
						DayCounter dayCounter = computeSpanBounds(event, strokeWidth, 1);
						canvas.drawLine(0, point.y, dayCounter.endIndex, point.y, linePaint);
					} else {
						canvas.drawLine(0, point.y, getWidth(), point.y, linePaint);
					}

					goDownByOneLineHeight(strokeWidth, point);
				}
				else if(event.isMultiDay()) {
					if(point.x > stripeStartX) {// add more space between previous strips and current multi-day strip
						goDownByOneLineHeight(strokeWidth, point);
					}

					// On its first day a multi-day event runs from its start slot to the right, on
					// a row of its own.
					DayCounter dayCounter = computeSpanBounds(event, strokeWidth, 0);
					canvas.drawLine(dayCounter.startIndex, point.y, dayCounter.endIndex, point.y, linePaint);

					goDownByOneLineHeight(strokeWidth, point);
				}
				else {
					// Single-day events are placed by time slot on the current row without moving
					// up, so events of one day share a row and overlapping ones overdraw.
					DayCounter dayCounter = computeSpanBounds(event, strokeWidth, 0);

					// draw normal event
					canvas.drawLine(dayCounter.startIndex, point.y, dayCounter.endIndex, point.y, linePaint);
				}
			}
		}

		// Same selection as pickFirstEventIcon, so the icon fields are set in this mode too.
		if(selectedIconResIds.size() > 0) {
			iconResId = selectedIconResIds.get(0);
			iconTint = selectedIconTints.get(0);
		}
		else {
			iconResId = -1;
			iconTint = -1;
		}
	}

	public final void drawGrayCorner(Canvas canvas) {
		// Built once and shared by all boxes; the triangle sits in the top-left corner with legs
		// of triangleSizeDp converted to px.
		if (grayCornerPaint == null) {
			grayCornerPaint = new Paint();
			grayCornerPaint.setStyle(Paint.Style.FILL);
			grayCornerPaint.setColor(Color.DKGRAY);
			int size = (int) CalendarUtils.dpToPx(context, triangleSizeDp);
			Point point = new Point();
			point.x = 0;
			point.y = 0;
			grayCornerPath = buildCornerPathA(point, size);
		}
		canvas.drawPath(grayCornerPath, grayCornerPaint);
	}

	public final void drawRedCorner(Canvas canvas) {
		// Cached the same way as the gray corner; onDraw draws it when showRedCorner is set.
		if (redCornerPaint == null) {
			redCornerPaint = new Paint();
			redCornerPaint.setStyle(Paint.Style.FILL);
			redCornerPaint.setColor(Color.RED);
			int size = (int) CalendarUtils.dpToPx(context, triangleSizeDp);
			Point point = new Point();
			point.x = 0;
			point.y = 0;
			redCornerPath = buildCornerPathB(point, size);
		}
		canvas.drawPath(redCornerPath, redCornerPaint);
	}

	public final void updateBoxSize() {
		// Example: width 90 and height 140 give aspectRatio 3.11, so limits of 60 and 45; large
		// icons raise them by 1.2 to 72 and 54.
		maxIconWidth = (int) (getWidth() / 1.5F);
		maxIconHeight = (int) (getHeight() / aspectRatio);
		if (Settings.useLargeIcons()) {
			maxIconWidth = (int) (maxIconWidth * 1.2F);
			maxIconHeight = (int) (maxIconHeight * 1.2F);
		}
	}

	// draws the icon without tint, 1.3 times larger than the generic icon
	public final void drawSmallIcon(Canvas canvas, int iconRes) {
		try {
			iconPaint = new Paint();
			iconBitmap = BitmapFactory.decodeResource(getResources(), iconRes);
			double heightScale = (float) maxIconHeight / iconBitmap.getHeight();
			double widthScale = (float) maxIconWidth / iconBitmap.getWidth();
			// No tint filter is set, so the drawable's own colors show. The scale uses
			// pinIconScale and a 1.3 factor: a 96x96 bitmap with limits 60x45 gives
			// 0.469*0.55*1.3, about 0.335, so 32x32.
			double scale = (heightScale < widthScale ? heightScale * pinIconScale : pinIconScale * widthScale) * 1.3F;
			int scaledWidth = (int) (iconBitmap.getWidth() * scale);
			int scaledHeight = (int) (scale * iconBitmap.getHeight());
			iconBitmap = Bitmap.createScaledBitmap(iconBitmap, scaledWidth, scaledHeight, false);
			// A thirteenth of maxIconWidth rather than a tenth, so 4 px for a 60 px limit;
			// placement follows the same rules as the other icon helpers.
			int margin = (int) (maxIconWidth / 13.0F);
			int position = Settings.iconPosition;
			if (position == ICON_BOTTOM) {
				iconX = getWidth() - scaledWidth - margin;
				iconY = getHeight() - scaledHeight - margin * 2;
			} else if (position == ICON_TOP) {
				iconX = getWidth() - scaledWidth - margin;
				iconY = margin;
			} else {
				iconX = getWidth() - scaledWidth - margin;
				iconY = getHeight() - scaledHeight - margin * 2;
			}
			canvas.drawBitmap(iconBitmap, iconX, iconY, iconPaint);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
