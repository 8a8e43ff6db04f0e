/*
 * Adds a daylight overlay to the day view's grid drawing. The constructor runs initPaints to build
 * the paints and to load and scale the two icons. Each drawGridLines call first draws the base
 * grid. It then resolves the day's calendar and its sunrise and sunset entries through
 * CalendarUtils, memoized in three static tables keyed by the timeGridRow value. It draws dashed
 * sunrise and sunset lines with label and icon, a red noon line, and faint shading before sunrise
 * and after sunset, or over fixed hours when an entry is missing. Most public fields are scratch
 * values rewritten on every draw.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.google.code.yadview.DayViewRenderer;
import com.google.code.yadview.DayViewResources;

import java.util.Calendar;
import java.util.Hashtable;

public class SunTimesRenderer extends DayViewRendering.BaseRenderer implements DayViewRenderer {
    public Bitmap sunriseIcon;
    public Bitmap sunsetIcon;
    
    /**
     * Unscaled size until initPaints replaces it with the result of
     * CalendarUtils.getScaledTextSize.
     */
    public int textSize = 12;
    public Context context;
    /**
     * Passed to the sunrise and sunset lookups; the caches are keyed by day only, so a day already
     * cached is not looked up again for a different location.
     */
    public String location = "";
    public boolean hasSunTimes;
    public int sunriseHour;
    public int sunriseMinute;
    public float sunriseMinuteFraction;
    public float sunriseHourPosition;
    public int sunsetHour;
    public int sunsetMinute;
    public float sunsetMinuteFraction;
    public int lineY;
    public Paint dashedLinePaint;
    public Paint labelPaint;
    public Paint noonLinePaint;
    public Paint noonLabelPaint;
    public Paint shadePaint;
    public int hourHeight;
    public Calendar currentDate;
    public DateEntry2 sunriseInfo;
    public DateEntry2 sunsetInfo;
    public int bottomShadeTop;
    public int gridRight;
    public int topShadeBottom;
    public int gridLeft;
    public int fallbackShadeHeight;
    public int topY;
    public int noonY;
    public int dayKey;
    public int bottomY;
    /**
     * Static tables shared by every renderer instance. A day enters sunriseCache or sunsetCache
     * only when its lookup returned non-null.
     */
    public static Hashtable<Integer, DateEntry2> sunriseCache = new Hashtable();
    public static Hashtable<Integer, DateEntry2> sunsetCache = new Hashtable();
    public static Hashtable<Integer, Calendar> dateCache = new Hashtable();
    public SunTimesRenderer(DayViewResources resources, Context context) {
        super(resources);
        this.context = context;
        initPaints();
    }
    
    /**
     * The cast truncates toward zero, so 1.5 × 7 = 10.5 gives 10.
     */
    public final int scaleToInt(float scaleFactor, float size) {
        return (int) (scaleFactor * size);
    }
    
    /**
     * Takes the height before the width. The matrix maps the source size onto the target, so a
     * 48×48 bitmap scaled to 30×30 uses 0.625 on both axes; filtering is off.
     */
    public Bitmap scaleBitmap(Bitmap bm, int _height, int _width) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        float scaleWidth = ((float) _width) / width;
        float scaleHeight = ((float) _height) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }
    public final void setupHook() {

    }
    /**
     * Called from the constructor, after context is set, which the text-size and resource calls
     * need.
     */
    public final void initPaints() {

        textSize = CalendarUtils.getScaledTextSize(context, textSize);

        dashedLinePaint = new Paint();
        dashedLinePaint.setColor(Color.parseColor("#9e9e9e"));
        dashedLinePaint.setStyle(Paint.Style.STROKE);
        dashedLinePaint.setStrokeWidth(2);
        // 15 px dashes with 14 px gaps; the noon line uses the same pattern in red.
        dashedLinePaint.setPathEffect(new DashPathEffect(new float[]{15, 14}, 0));
        
        labelPaint = new Paint();
        labelPaint.setColor(Color.parseColor("#9e9e9e"));
        labelPaint.setTextSize(textSize);
        labelPaint.setAntiAlias(true);
        
        noonLinePaint = new Paint();
        noonLinePaint.setColor(Color.RED);
        noonLinePaint.setStyle(Paint.Style.STROKE);
        noonLinePaint.setStrokeWidth(2);
        noonLinePaint.setPathEffect(new DashPathEffect(new float[]{15, 14}, 0));
        
        noonLabelPaint = new Paint();
        noonLabelPaint.setColor(Color.RED);
        noonLabelPaint.setTextSize(textSize);
        noonLabelPaint.setAntiAlias(true);
        
        shadePaint = new Paint();
        shadePaint.setColor(Color.BLACK);
        shadePaint.setStyle(Paint.Style.FILL);
        // Alpha 25 out of 255 keeps the black fill faint, so the grid shows through the shading.
        shadePaint.setAlpha(25);
        
        // Both icons are decoded from resources and rescaled to a square of
        // CalendarUtils.toPixels(context, 20) pixels.
        int iconSize = (int) CalendarUtils.toPixels(context, 20);
        sunriseIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_sunrise);
        sunsetIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_sunset);
        
        sunriseIcon = scaleBitmap(sunriseIcon, iconSize, iconSize);
        sunsetIcon = scaleBitmap(sunsetIcon, iconSize, iconSize);
    }
    
    @Override
    public void drawGridLines(Canvas canvas, Paint paint, int[] cellLefts, float colWidth, float rowHeight, int top, int rowCount, int timeGridRow, boolean drawEveryTime, boolean hasAllDay, boolean[] drawFully) {
        // The base grid is drawn first so that the overlay lands on top of it.
        super.drawGridLines(canvas, paint, cellLefts, colWidth, rowHeight, top, rowCount, timeGridRow, drawEveryTime, hasAllDay, drawFully);

        float hourGap = resources.getHourGap();

        // Pixel height of one hour: row height plus gap, each truncated to int. Every y position
        // below is hourHeight times a fractional hour, measured from the top of the grid.
        hourHeight = (int)(rowHeight) + (int)(hourGap);


        hasSunTimes = true;

        // timeGridRow serves as the day key for CalendarUtils.getCalendarForDay and for all three
        // caches.
        dayKey = timeGridRow;
        

        sunriseInfo = null;
        sunsetInfo = null;



        if(dateCache.containsKey(dayKey)){
            currentDate = dateCache.get(dayKey);
        }else{
            currentDate = CalendarUtils.getCalendarForDay(dayKey);
            dateCache.put(dayKey, currentDate);
        }


        // Whether a lookup happens depends only on sunriseCache. Both entries are fetched together
        // but stored separately, so if only the sunset lookup failed, later draws read null from
        // sunsetCache and show no sun times.
        if(!sunriseCache.containsKey(dayKey)){
            sunriseInfo = CalendarUtils.getSunriseEntry(context, location, currentDate);
            sunsetInfo = CalendarUtils.getSunsetEntry(context, location, currentDate);
            if(sunriseInfo != null){
                sunriseCache.put(dayKey, sunriseInfo);
            }

            if(sunsetInfo != null){
                sunsetCache.put(dayKey, sunsetInfo);
            }
        }else{
            sunriseInfo = sunriseCache.get(dayKey);
            sunsetInfo  = sunsetCache.get(dayKey);
        }



        if (sunriseInfo == null || sunsetInfo == null) {
            hasSunTimes = false;
        }
        
        // Reset so that a day without sun times does not keep the previous day's hours.
        sunriseHour = 0;
        sunriseMinute = 0;
        sunsetHour = 0;
        sunsetMinute = 0;
        
        if (sunriseInfo != null && sunsetInfo != null) {
            sunriseHour = sunriseInfo.date.get(Calendar.HOUR_OF_DAY);
            sunriseMinute = sunriseInfo.date.get(Calendar.MINUTE);
            sunsetHour = sunsetInfo.date.get(Calendar.HOUR_OF_DAY);
            sunsetMinute = sunsetInfo.date.get(Calendar.MINUTE);
        }
        
        bottomShadeTop = 0;
        topShadeBottom = 0;
        
        // The horizontal extent runs from the first column's left edge to the last column's left
        // edge.
        gridLeft = cellLefts[0];
        gridRight = cellLefts[cellLefts.length - 1];
        fallbackShadeHeight = 0;

        // Without sun times, shade fixed night hours instead
        if(!hasSunTimes){
            // Shades 0 to 6 hours directly and sets bottomShadeTop to 18 hours. topShadeBottom
            // becomes 6 pixels, so the shared top rectangle drawn later covers only the first 6
            // pixels again. With hourHeight 50 this shades 0–300 and 900–1200.
            fallbackShadeHeight = (int)(hourHeight * 6);

            Rect topShade = new Rect(
                    gridLeft,
                    0,
                    gridRight,
                    fallbackShadeHeight
            );
            canvas.drawRect(topShade, shadePaint);

            bottomShadeTop = (int)(hourHeight * 18);
            topShadeBottom = (int)(6);
        }

        if (hasSunTimes) {
            
            // With hourHeight 50 and sunrise at 6:30, this gives 6 + 30/60 = 6.5 and lineY 325,
            // which is also where the top shading ends.
            sunriseMinuteFraction = sunriseMinute / 60f;
            sunriseHourPosition = sunriseHour + sunriseMinuteFraction;
            
            lineY =  (int) (hourHeight * (sunriseHourPosition));
            
            Path path = new Path();
            path.moveTo(gridLeft, lineY);
            path.lineTo(gridRight, lineY);
            path.close();
            
            topShadeBottom = lineY;
            canvas.drawPath(path, dashedLinePaint);
            
            // The label and the icon share one origin, 10 px right of gridLeft and 30 px above the
            // line; the icon is drawn with the dashed-line paint.
            canvas.drawText(sunriseInfo.label,
                    gridLeft + (int) (10), lineY - (int) (30), labelPaint);

            canvas.drawBitmap(sunriseIcon,
                    gridLeft + (int) (10), lineY - (int) (30), dashedLinePaint);
            
            path.reset();
            
            // sunriseMinuteFraction is reused for the sunset minutes, and sunsetMinuteFraction
            // then holds the full fractional hour. Sunset at 18:45 gives 0.75, then 18.75, and
            // lineY 937 at hourHeight 50.
            sunriseMinuteFraction = sunsetMinute / 60f;
            sunsetMinuteFraction = sunsetHour + sunriseMinuteFraction;
            
            lineY = (int) (hourHeight * (sunsetMinuteFraction));

            path = new Path();
            path.moveTo(gridLeft, lineY);
            path.lineTo(gridRight, lineY);
            path.close();

            canvas.drawPath(path, dashedLinePaint);

            // The sunset line is where the bottom shading begins.
            bottomShadeTop = lineY;
            
            canvas.drawText(sunsetInfo.label,
                    gridLeft + (int) (10), lineY - (int) (30), labelPaint);

            canvas.drawBitmap(sunsetIcon,
                    gridLeft + (int) (10), lineY - (int) (30), dashedLinePaint);


            path.reset();
        }
        

        Path path = new Path();
        // Noon sits at 12 × hourHeight and is drawn with or without sun times, labeled 20 px above
        // the line with the noon string resource.
        noonY = (int) (hourHeight * 12);
        path.moveTo(gridLeft, noonY);
        path.lineTo(gridRight, noonY);
        path.close();

        canvas.drawPath(path, noonLinePaint);

        canvas.drawText(context.getString(R.string.noon), gridLeft +
                (int) (10), noonY - (int) (20), noonLabelPaint);
        path.reset();




        // Top shading runs from 0 to topShadeBottom, and bottom shading runs from bottomShadeTop
        // to the end of hour 24.
        topY = 0;
        Rect shadeRect = new Rect(
                gridLeft,
                topY,
                gridRight,
                topShadeBottom
        );
        canvas.drawRect(shadeRect, shadePaint);

        // With hourHeight 50, bottomY is 1200, the bottom of the day.
        bottomY = (int) (hourHeight * 24);
        Rect shadeRect2 = new Rect(
                gridLeft,
                bottomShadeTop,
                gridRight,
                bottomY
        );
        canvas.drawRect(shadeRect2, shadePaint);
    }

}
