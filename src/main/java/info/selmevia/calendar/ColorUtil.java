/*
 * Static color and drawable helpers for the calendar views. Some return fixed colors, and others
 * do channel math: replacing alpha, lightening, a luminance test and hex formatting. The FromPrefs
 * and accent getters pick an entry from CalendarService's color-string arrays at an index stored
 * in Settings. They fall back to a hard-coded color when the array is null or the lookup or parse
 * throws. getTranslucentColor and getColorWithAlpha share colorCache.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;

import java.util.Hashtable;

public class ColorUtil
{
	/**
	 * Keyed by input color only and holding the last result computed for it, so a hit counts only
	 * when the stored alpha equals the one now requested.
	 */
	public static Hashtable<Integer, Integer> colorCache = new Hashtable<>();

	/**
	 * Create a color integer value with given alpha value
	 *
	 * @param base       The color to apply alpha to
	 * @param alpha The alpha value (0-255)
	 */
	public static int withAlpha(int base, int alpha)
	{
		// Keeps the red, green and blue channels and replaces only alpha; for example, 0xFF336699
		// with alpha 128 gives 0x80336699.
		int r = Color.red(base);
		int g = Color.green(base);
		int b = Color.blue(base);

		return Color.argb(alpha, r, g, b);
	}

	public static int getTranslucentColor(int _color)
	{
		// Example: after getColorWithAlpha(c, 80) the entry for c has alpha 80, so this check
		// misses, the color is rebuilt at alpha 168 and the entry is overwritten.
		if (colorCache.containsKey(_color) && Color.alpha(colorCache.get(_color)) == 168)
		{
			return colorCache.get(_color);
		}

		int alpha_int = 168;

		int red = Color.red(_color);
		int blue = Color.blue(_color);
		int green = Color.green(_color);

		int result = Color.argb(alpha_int, red, green, blue);

		colorCache.put(_color, result);

		return result;
	}

	public static int getColorWithAlpha(int _color, int _alpha_int)
	{
		// Hits only when the cached entry already carries _alpha_int; otherwise the new result
		// replaces whatever alpha was stored for this color.
		if (colorCache.containsKey(_color) && Color.alpha(colorCache.get(_color)) == _alpha_int)
		{
			return colorCache.get(_color);
		}

		int red = Color.red(_color);
		int blue = Color.blue(_color);
		int green = Color.green(_color);

		int result = Color.argb(_alpha_int, red, green, blue);

		colorCache.put(_color, result);

		return result;
	}

	public static Drawable getPassedMiniDrawable(Context c)
	{
		// Color 0 is fully transparent, so under SRC_ATOP the filter leaves the drawable's own
		// pixels showing.
		int color = 0;
		Drawable d = c.getResources().getDrawable(R.drawable.calendar_box_passed_mini);
		d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return d;
	}

	public static int getLightOrangeColor()
	{
		return Color.parseColor("#FFF3E0");
	}

	public static int getRedColor()
	{
		return 0xffff0000;
	}

	public static int getPrimaryColorFromPrefs()
	{
		try
		{
			int specialColor = Color.argb(255, 82, 167, 82);

			if (CalendarService.boxColorTexts != null)
			{
				// Reads the text-color array at the Saturday background index, starting from
				// opaque green (82, 167, 82). An out-of-range index or an unparsable string
				// throws, and the catch returns that same green.
				String _colorString = CalendarService.boxColorTexts[Settings.saturdayBgColorIndex];
				int customColor = Color.parseColor(_colorString);
				specialColor = customColor;
			}

			return specialColor;

		}
		catch (Exception e)
		{
			return Color.argb(255, 82, 167, 82);
		}
	}

	public static Drawable getSelectedDrawable(Context c)
	{
		return c.getResources().getDrawable(R.drawable.calendar_box_selected);
	}

	public static int getSpecialColorFromPrefs()
	{
		try
		{
			int specialColor = Color.parseColor("#eeff41");

			if (CalendarService.boxColorBgs != null)
			{
				// The guard tests boxColorBgs while the entry comes from selectedBoxColorBgs at
				// the selected-box index; any exception from that lookup or the parse returns the
				// #eeff41 fallback.
				String _colorString = CalendarService.selectedBoxColorBgs[Settings.selectedBoxBgColorIndex];
				int customColor = Color.parseColor(_colorString);
				specialColor = customColor;
			}

			return specialColor;

		}
		catch (Exception e)
		{
			return Color.parseColor("#eeff41");
		}
	}

	public static Drawable getSpecialMiniDrawable(Context c)
	{
		int color = 0;
		Drawable d = c.getResources().getDrawable(R.drawable.calendar_box_special_mini);
		d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return d;
	}

	public static int getRedFromPrefs()
	{
		// Color.RED stays the result unless both the lookup and the parse succeed, since the empty
		// catch leaves specialColor untouched.
		int specialColor = Color.RED;
		try {
			if (CalendarService.boxColorTexts != null)
			{
				String _colorString = CalendarService.boxColorTexts[Settings.sundayBgColorIndex];
				int customColor = Color.parseColor(_colorString);
				specialColor = customColor;
			}
		} catch (Exception e) {

		}

		return specialColor;
	}

	public static int getTransparentRed()
	{
		// Sunday text color at alpha 80, so it follows the same preference and fallback as
		// getRedFromPrefs.
		return withAlpha(getRedFromPrefs(), 80);
	}

	public static int getBlueColor()
	{
		return 0xff0000ff;
	}

	public static int getGreenFromPrefs()
	{
		try
		{

			int specialColor = Color.parseColor("#a2f78d");
			if (CalendarService.boxColorBgs != null)
			{
				// Today background entry; the same index feeds getTertiaryAccentColor, with the
				// same fallback string in upper case.
				String _colorString = CalendarService.boxColorBgs[Settings.todayBgColorIndex];
				int customColor = Color.parseColor(_colorString);
				specialColor = customColor;
			}

			return specialColor;

		} catch (Exception e)
		{
			return Color.parseColor("#a2f78d");
		}
	}

	public static int getDefaultBlue()
	{
		return 0xff0000ff;
	}

	public static int getDarkGray()
	{
		return 0xFFCCCCCC;
	}

	public static int getOpaqueBlack()
	{
		return 0xFF000000;
	}

	public static boolean isLargeScreen(Context c)
	{
		// Masks out the size bits and compares them, so large and xlarge layouts both return true.
		return (c.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * alpha is a fraction meant for 0 to 1 and is truncated, not rounded: 0.5 gives 127 and 1.0
	 * gives 255.
	 */
	public static int withAlphaFraction(int baseColor, double alpha)
	{
		// Extract the RGB components from the base color
		int red = (baseColor >> 16) & 0xFF;
		int green = (baseColor >> 8) & 0xFF;
		int blue = baseColor & 0xFF;

		// Convert the alpha fraction to an integer value between 0 and 255
		int alphaValue = (int) (alpha * 255);

		// Combine the alpha value with the RGB components
		return Color.argb(alphaValue, red, green, blue);
	}

	/**
	 * Drops alpha and pads to six uppercase digits; for example, 0x80FF8000 gives #FF8000.
	 */
	public static String toHexString(int color)
    {
        // Ensure the color value is in the correct range (0 to 16777215)
        int rgbValue = color & 0xFFFFFF;

        // Convert the color value to a hexadecimal string
        String hexString = String.format("#%06X", rgbValue);

        return hexString;
    }

    /**
     * Lighten a color by adding a fraction of full intensity to each channel
     * @param baseColor The color as an ARGB
     * @param fraction The fraction to modify the color by
     * @return Lightened color as an opaque ARGB integer
     */
    @ColorInt
    public static int lighten(@ColorInt int baseColor, double fraction) {
        // Example with 0xFF2080C0 and fraction 0.5: delta is 127.5, red 32 becomes 159, and green
        // 128 and blue 192 pass 255 and are capped there, giving 0xFF9FFFFF.
        double delta = fraction * 255.0;

        // Calculate the adjusted color components, capped at 255
        int red = (int) Math.min(255.0, ((baseColor >> 16) & 0xFF) + delta);
        int green = (int) Math.min(255.0, ((baseColor >> 8) & 0xFF) + delta);
        int blue = (int) Math.min(255.0, (baseColor & 0xFF) + delta);

        // Construct the modified color, fully opaque
        return Color.argb(255, red, green, blue);
    }

    /**
     * Delegates to CalendarUtils.invertColor, so the result follows that method.
     */
    @ColorInt
    public static int getInvertedColor(@ColorInt int color) {
        return CalendarUtils.invertColor(color);
    }

    /**
     * Determines whether a color is light or dark
     * @param color The color to test
     * @return Whether the given color is dark.
     */
    public static boolean isDarkColor(@ColorInt int color) {
        double R = (color >> 16) & 0xFF;
        double G = (color >> 8) & 0xFF;
        double B = (color >> 0) & 0xFF;

        // The weights are the Rec. 709 luma coefficients and alpha is ignored: pure green scores
        // about 182 and counts as light, and pure blue scores about 18 and counts as dark.
        double Y = (B * 0.0722 + (G * 0.7152 + R * 0.2126));
        return Y < 128.0;
    }

	/**
	 * Each accent getter reads lightColorCodes at its Settings index. It returns its hard-coded
	 * fallback when the array is null or the lookup or parse throws.
	 */
	public static int getPrimaryAccentColor()
	{
		// Reads boxColorBgs at the Saturday index. This getter and the three below it differ only
		// in the index and the fallback color.
		try
		{
			int specialColor = Color.parseColor("#E2F5D3");
			if (CalendarService.boxColorBgs != null)
			{
				String _colorString = CalendarService.boxColorBgs[Settings.saturdayBgColorIndex];
				int customColor = Color.parseColor(_colorString);
				specialColor = customColor;
			}

			return specialColor;
		}
		catch (Exception e)
		{
			return Color.parseColor("#E2F5D3");
		}
	}

	public static int getSecondaryAccentColor()
	{
		try
		{
			int specialColor = Color.parseColor("#FCE1DE");
			if (CalendarService.boxColorBgs != null)
			{
				String _colorString = CalendarService.boxColorBgs[Settings.sundayBgColorIndex];
				int customColor = Color.parseColor(_colorString);
				specialColor = customColor;
			}

			return specialColor;
		}
		catch (Exception e)
		{
			return Color.parseColor("#FCE1DE");
		}
	}

	public static int getTertiaryAccentColor()
	{
		try
		{
			int specialColor = Color.parseColor("#A2F78D");
			if (CalendarService.boxColorBgs != null)
			{
				String _colorString = CalendarService.boxColorBgs[Settings.todayBgColorIndex];
				int customColor = Color.parseColor(_colorString);
				specialColor = customColor;
			}
			return specialColor;
		}
		catch (Exception e)
		{
			return Color.parseColor("#A2F78D");
		}
	}

	public static int getQuaternaryAccentColor()
	{
		try
		{
			int specialColor = Color.parseColor("#FFFFFF");
			if (CalendarService.boxColorBgs != null)
			{
				// Weekday background, falling back to opaque white.
				String _colorString = CalendarService.boxColorBgs[Settings.weekdayBgColorIndex];
				int customColor = Color.parseColor(_colorString);
				specialColor = customColor;
			}
			return specialColor;
		}
		catch (Exception e)
		{
			return Color.parseColor("#FFFFFF");
		}
	}

    public static int getPaleGray()
    {
        return Color.parseColor("#eeeeee");
    }

    public static int getGrayMedium()
    {
        return Color.GRAY;
    }

    public static int getGreenAccent()
    {
        return Color.parseColor("#439C08");
    }

    public static int getRedAccent()
    {
        return Color.parseColor("#FF605A");
    }

    public static int getBlueAccent()
    {
        return Color.parseColor("#0E92CD");
    }

	public static int getOrangeAccent()
	{
		return Color.parseColor("#F57C00");
	}

	public static int[] getPickerColors(Context c)
	{
		String[] colors = c.getResources().getStringArray(R.array.colorPickerChoiceArray);
		if (colors != null && colors.length > 0)
		{
			int[] intColorsArray = new int[colors.length];
			for (int i = 0; i < colors.length; i++) {
				String colorString = colors[i];
				// parseColor throws IllegalArgumentException on an unrecognised entry and nothing
				// here catches it, so one bad resource string fails the whole call.
				intColorsArray[i] = Color.parseColor(colorString);
			}
			return intColorsArray;
		}
		// An empty resource array yields null rather than an empty int array, so callers must
		// check for null.
		return null;
	}


	/**
	 * Same as getPickerColors, but for the point-color resource array.
	 */
	public static int[] getPickerPointColors(Context c)
	{
		String[] colors = c.getResources().getStringArray(R.array.colorPickerChoicePointArray);
		if (colors != null && colors.length > 0)
		{
			int[] intColorsArray = new int[colors.length];
			for (int i = 0; i < colors.length; i++)
			{
				String colorString = colors[i];
				intColorsArray[i] = Color.parseColor(colorString);
			}
			return intColorsArray;
		}
		return null;
	}

	/**
	 * Produces the same text as toHexString: alpha is dropped and each channel becomes two
	 * uppercase hex digits.
	 */
	public static String formatHexCode(int colorInt)
	{
		// Extract the RGB components from the color integer value
		int red = Color.red(colorInt);
		int green = Color.green(colorInt);
		int blue = Color.blue(colorInt);

		// Create the hex code string representation
		String hexCode = String.format("#%02X%02X%02X", red, green, blue);

		return hexCode;
	}

	public static Drawable getBoxMiniDrawable(Context c)
	{
		int color = 0;
		Drawable d = c.getResources().getDrawable(R.drawable.calendar_box_mini);
		d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return d;
	}

	public static Drawable getTodayRectMiniDrawable(Context c)
	{
		int color = 0;
		Drawable d = c.getResources().getDrawable(R.drawable.calendar_box_today_rect_mini);
		d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return d;
	}

	public static int getGrayDefault()
	{
		return Color.GRAY;
	}

	public static int getDefaultBlack()
	{
		return Color.parseColor("#000000");
	}

	public static int getGrayBorder()
	{
		return Color.parseColor("#bdbdbd");
	}

	public static int getLightGray()
	{
		return Color.LTGRAY;
	}
	public static int getWhiteColor()
	{
		return Color.WHITE;
	}
	public static int getBlackColor()
	{
		return Color.parseColor("#000000");
	}
	public static int getWhiteOpaque()
	{
		return 0xFFFFFFFF;
	}
	public static int getBlackOpaque()
	{
		return 0xFF000000;
	}
}
