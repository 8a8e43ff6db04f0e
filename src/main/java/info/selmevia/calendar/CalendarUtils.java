package info.selmevia.calendar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class CalendarUtils
{
    /**
     * Returns the text formatted before the change, then changes the calendar in place.
     */
    public static String formatAndSet(Calendar calendar, SimpleDateFormat dateFormat, int field, int value)
    {
        String output = dateFormat.format(calendar.getTime());
        calendar.set(field, value);
        return output;
    }

    // ===== Start-up, the main screen and dates =====

    /** Midnight of a day; month is 0-based. */
    public static Calendar toCalendar(int day, int month, int year)
    {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, day, 0, 0, 0);
        return cal;
    }

    public static Calendar toCalendar(long millis)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal;
    }

    public static Calendar newCalendar()
    {
        return Calendar.getInstance();
    }

    /** Midnight of a day in milliseconds; month is 0-based. */
    public static long toMillis(int year, int month, int day)
    {
        return toCalendar(day, month, year).getTimeInMillis();
    }

    /** Map key of a day, e.g. 2024, 3, 5 gives "20240305"; the month base is the caller's. */
    public static String dateKey(int day, int month, int year)
    {
        return String.valueOf(year * 10000 + month * 100 + day);
    }

    /** Day key yyyymmdd of a day whose month is 0-based. */
    public static int dayKeyOf(int year, int month, int day)
    {
        return year * 10000 + (month + 1) * 100 + day;
    }

    public static int toDayKeyFromMillis(long millis)
    {
        Calendar cal = toCalendar(millis);
        return dayKeyOf(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
    }

    public static boolean isSameDay(int dayKey1, int dayKey2)
    {
        return dayKey1 == dayKey2;
    }

    public static boolean isSameDay(Calendar a, Calendar b)
    {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** Key of a day in the lunar tables: the solar date "yyyy-M-d" of the calendar. */
    public static String getLunarKey(Calendar cal)
    {
        return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE);
    }

    public static String formatDayNumber(int day)
    {
        return String.valueOf(day);
    }

    /** Range of the year pickers. */
    public static int getMinYear()
    {
        return 1961;
    }

    public static int getMaxYear()
    {
        return MainActivity.maxYear;
    }

    /** True for a forecast day: today up to 9 days ahead; month is 0-based. */
    public static boolean isWithinForecastRange(int day, int month, int year)
    {
        return isWithinForecastWindow(day, month, year, 9);
    }

    /** True when the day is today or one of the next days - 1 days; month is 0-based. */
    public static boolean isWithinForecastWindow(int day, int month, int year, int days)
    {
        Calendar today = Calendar.getInstance();
        long diff = Math.round((toMillis(year, month, day)
                - toMillis(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE))) / 86400000.0);
        return diff >= 0 && diff < days;
    }

    public static float dpToPx(Context context, float dp)
    {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float getScreenScale(Context context)
    {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidthDp(Context context)
    {
        return context.getResources().getConfiguration().screenWidthDp;
    }

    public static int getScreenHeightDp(Context context)
    {
        return context.getResources().getConfiguration().screenHeightDp;
    }

    /** A dimension resource in dp, for sizes set with TypedValue.COMPLEX_UNIT_DIP. */
    public static int getDimenPx(Context context, int dimenId)
    {
        android.content.res.Resources res = context.getResources();
        return Math.round(res.getDimension(dimenId) / res.getDisplayMetrics().density);
    }

    public static float getFontScale(Context context)
    {
        return context.getResources().getConfiguration().fontScale;
    }

    public static float getFontScale(android.content.ContentResolver resolver)
    {
        return android.provider.Settings.System.getFloat(resolver, android.provider.Settings.System.FONT_SCALE, 1.0f);
    }

    public static boolean isLargeText(Context context)
    {
        return getFontScale(context) > 1.1f;
    }

    public static boolean isCompactMode(Context context)
    {
        return getScreenWidthDp(context) < 360;
    }

    public static boolean isHighDensity(Context context)
    {
        return getScreenScale(context) >= 2.0f;
    }

    public static boolean isWideScreen(Context context)
    {
        return getScreenWidthDp(context) >= 600;
    }

    public static boolean isWideLayout(Context context)
    {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                || isWideScreen(context);
    }

    /** The week page's mini month shows week numbers once a numbering method is chosen. */
    public static boolean isWeekBarVisible(Context context)
    {
        return getWeekNumMethod(context) != EventUtils.weekNumNone;
    }

    public static int getWeekNumMethod(Context context)
    {
        return Settings.weekNumMethodIndex;
    }

    /** Text size in dp, scaled with the screen width like the rest of the calendar. */
    public static void applyTextScale(Context context, android.widget.TextView view, float size)
    {
        if (view != null) {
            view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, (float) (size * Settings.getFontScaleRatio()));
        }
    }

    public static void setIconSize(Context context, android.widget.ImageView view, int sizeDp)
    {
        android.view.ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            lp.width = lp.height = (int) dpToPx(context, sizeDp);
            view.setLayoutParams(lp);
        }
    }

    /** Colour of the theme chosen in the settings. */
    public static int getThemeColor()
    {
        return ActivityHelper.getThemeColor();
    }

    /**
     * The colour an event or calendar colour is shown in: more saturated and a little darker, as
     * calendar colours are stored pale.
     */
    public static int invertColor(int color)
    {
        float[] hsv = new float[3];
        android.graphics.Color.colorToHSV(color, hsv);
        hsv[1] = Math.min(hsv[1] * 1.3f, 1.0f);
        hsv[2] = hsv[2] * 0.8f;
        return android.graphics.Color.HSVToColor(android.graphics.Color.alpha(color), hsv);
    }

    public static void applyToolbarStyle(Context context, androidx.appcompat.widget.Toolbar toolbar)
    {
        toolbar.setBackgroundColor(getThemeColor());
        toolbar.setTitleTextColor(android.graphics.Color.WHITE);
    }

    public static void applyToolbarIcons(Context context, androidx.appcompat.widget.Toolbar toolbar)
    {
        Drawable overflow = toolbar.getOverflowIcon();
        if (overflow != null) {
            overflow.setTint(android.graphics.Color.WHITE);
        }
    }

    /** The date pickers show their own title bar on phones held upright in calendar view. */
    public static boolean shouldShowToolbar(Context context)
    {
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void moveCursorToEnd(android.widget.EditText edit)
    {
        edit.setSelection(edit.getText().length());
    }

    /** Runs the task on the activity's main thread after a delay, unless it is finishing. */
    public static void postDelayed(final Activity activity, int delayMs, final Runnable task)
    {
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    task.run();
                }
            }
        }, delayMs);
    }

    public static boolean isNonEmpty(String text)
    {
        return text != null && text.trim().length() > 0;
    }

    /** Holiday labels that start with "*" are marked days (observed holidays). */
    public static boolean isMarkedLabel(String label)
    {
        return label != null && label.startsWith("*");
    }

    public static void traceValue(int value)
    {
        android.util.Log.v("calendar", "trace " + value);
    }

    /** Lunar date texts are shown for Chinese with the lunar calendar on. */
    public static boolean isLunarRegion(Context context)
    {
        return Settings.isChinese && Settings.lunarCal;
    }

    public static boolean isLunarCheckEnabled(Context context)
    {
        return isLunarRegion(context) || Settings.isJapanese;
    }

    /** Chinese date formats (region A) and Japanese or Korean (region B). */
    public static boolean isRegionA(Context context)
    {
        return Settings.isChinese;
    }

    public static boolean isRegionB(Context context)
    {
        return Settings.isJapanese || Settings.isKorean;
    }

    public static final java.util.List<String> LOCAL_HOLIDAY_COUNTRIES = java.util.Arrays.asList(
            "CN", "HK", "TW", "MO", "SG", "MY", "JP", "KR", "VN");

    public static boolean isRegionSpecialA()
    {
        return "HK".equals(java.util.Locale.getDefault().getCountry());
    }

    public static boolean isRegionSpecialB()
    {
        return "TW".equals(java.util.Locale.getDefault().getCountry());
    }

    public static boolean isLocaleWithLocalHolidays()
    {
        return LOCAL_HOLIDAY_COUNTRIES.contains(java.util.Locale.getDefault().getCountry());
    }

    public static boolean isDeviceWithLocalHolidays()
    {
        return LOCAL_HOLIDAY_COUNTRIES.contains(java.util.Locale.getDefault(java.util.Locale.Category.FORMAT).getCountry());
    }

    public static boolean isCountryWithLocalHolidays()
    {
        return LOCAL_HOLIDAY_COUNTRIES.contains(android.content.res.Resources.getSystem().getConfiguration().getLocales().get(0).getCountry());
    }

    public static boolean isRegionWithLocalHolidays()
    {
        return LOCAL_HOLIDAY_COUNTRIES.contains(java.util.Locale.getDefault(java.util.Locale.Category.DISPLAY).getCountry());
    }

    public static boolean isLanguageWithLocalHolidays()
    {
        String language = java.util.Locale.getDefault().getLanguage();
        return language.equals("ko") || language.equals("vi");
    }

    public static boolean isTimezoneWithLocalHolidays()
    {
        String id = java.util.TimeZone.getDefault().getID();
        return id.equals("Asia/Hong_Kong") || id.equals("Asia/Taipei") || id.equals("Asia/Shanghai") || id.equals("Asia/Macau")
                || id.equals("Asia/Singapore") || id.equals("Asia/Kuala_Lumpur") || id.equals("Asia/Tokyo") || id.equals("Asia/Seoul")
                || id.equals("Asia/Ho_Chi_Minh");
    }

    public static boolean isAndroid13OrLater()
    {
        return Build.VERSION.SDK_INT >= 33;
    }

    /** From Android 13 notifications need a runtime permission. */
    public static boolean isNotificationRestricted()
    {
        return isAndroid13OrLater();
    }

    public static boolean canPostNotifications(Context context)
    {
        return androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled()
                && (!isAndroid13OrLater() || ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED);
    }

    /** The measured portrait width is kept once the screen is held upright. */
    public static boolean shouldSavePortraitWidth(Context context)
    {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isHuaweiDevice, isSamsungDevice;

    /** Reads the maker of the device, for the start-up path choice. */
    public static void checkDeviceState()
    {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(java.util.Locale.US);
        isHuaweiDevice = maker.contains("huawei") || maker.contains("honor");
        isSamsungDevice = maker.contains("samsung");
    }

    public static boolean isHuawei()
    {
        return isHuaweiDevice;
    }

    public static boolean isSamsung()
    {
        return isSamsungDevice;
    }

    /** From Android 12 the system shows the start screen itself, with the app's icon. */
    public static boolean isNewSplashRequired()
    {
        return Build.VERSION.SDK_INT >= 31;
    }

    public static boolean isHuaweiNewSplashMode()
    {
        return isHuaweiDevice && Build.VERSION.SDK_INT >= 29;
    }

    public static boolean isSamsungOneUIMode()
    {
        return isSamsungDevice && Build.VERSION.SDK_INT >= 28;
    }

    public static boolean isSpecialMode()
    {
        return Settings.isAnySpecialMode();
    }

    /** Edge-to-edge insets need handling from Android 15. */
    public static boolean isInsetHandlingEnabled()
    {
        return Build.VERSION.SDK_INT >= 35;
    }

    public static boolean isFirstOptionAvailable()
    {
        return Settings.appContext != null && !Settings.getPreferences(Settings.appContext).getBoolean("first_option", false);
    }

    public static void setFirstOption(Context context, boolean value)
    {
        Settings.putBooleanPref(context, "first_option", value);
    }

    public static boolean isSecondOptionAvailable()
    {
        return Settings.appContext != null && !Settings.getPreferences(Settings.appContext).getBoolean("second_option", false);
    }

    public static void setSecondOption(Context context, boolean value)
    {
        Settings.putBooleanPref(context, "second_option", value);
    }

    public static String getAndroidVersion()
    {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static String getDeviceId(Context context)
    {
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    public static String getLocaleDetails()
    {
        java.util.Locale locale = java.util.Locale.getDefault();
        return locale.toString() + " / " + java.util.TimeZone.getDefault().getID();
    }

    public static String getStorageInfo(Context context)
    {
        java.io.File dir = context.getFilesDir();
        return (dir.getUsableSpace() / 1048576) + " MB free of " + (dir.getTotalSpace() / 1048576) + " MB";
    }

    /** Underlines the view and opens the link when it is tapped. */
    public static void setLinkOnClick(android.widget.TextView view, final String url, final Context context)
    {
        view.setPaintFlags(view.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(context, url);
            }
        });
    }

    /** Underlines the view; a tap shows the text in a dialog, at textSizeSp. */
    public static void setTextDialogOnClick(android.widget.TextView view, final String title, final String text,
                                            final Context context, final int textSizeSp)
    {
        view.setPaintFlags(view.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.widget.TextView content = new android.widget.TextView(context);
                content.setText(text);
                content.setTextSize(textSizeSp);
                int pad = (int) dpToPx(context, 16);
                content.setPadding(pad, pad, pad, pad);
                android.widget.ScrollView scroll = new android.widget.ScrollView(context);
                scroll.addView(content);
                new androidx.appcompat.app.AlertDialog.Builder(context)
                        .setTitle(title)
                        .setView(scroll)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
    }

    // ===== The settings screens =====

    public static boolean isNougatOrAbove()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isOreoOrAbove()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isTiramisuOrAbove()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * The API level the notification layout rules depend on (31: decorated custom views).
     */
    public static int getOsLevel(Context context)
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * A custom notification layout is shown undecorated only while the app targets an API level
     * below 31.
     */
    public static boolean isCustomNotification(Context context)
    {
        return context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.S;
    }

    /**
     * The colour row has no effect where the simplified week notification is forced (see
     * NotificationConfigActivity.setupModeSpinner).
     */
    public static boolean shouldHideColorDetail(Context context)
    {
        return getOsLevel(context) >= 31 && supportsBigContentView() && !isCustomNotification(context);
    }

    public static boolean isInMultiWindow(Activity activity)
    {
        return isNougatOrAbove() && activity.isInMultiWindowMode();
    }

    /**
     * Phones and small tablets: screens below the "large" size class.
     */
    public static boolean isSmallScreen(Context context)
    {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size < Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * An activity fills the whole screen on small screens; on large ones it may show as a panel.
     */
    public static boolean isShowAsFullScreen(Activity activity)
    {
        return isSmallScreen(activity);
    }

    /**
     * Night mode of the current configuration.
     */
    public static boolean isDarkModeEnabled()
    {
        Context context = Settings.appContext;
        if (context == null) {
            return false;
        }
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The pro edition is a separate app whose package name ends in ".pro".
     */
    public static boolean isProVersion(Context context)
    {
        return context != null && context.getPackageName().endsWith(".pro");
    }

    public static boolean isXiaomiDevice()
    {
        return RomDetector.manufacturer().equals("xiaomi");
    }

    /**
     * The lock-app steps (and their screenshot) are MIUI's.
     */
    public static boolean shouldHideLockApp()
    {
        return !RomDetector.isRom("MIUI");
    }

    /**
     * Extra holiday information is offered where the user asked for it.
     */
    public static boolean hasMoreSpecialInfo()
    {
        return Settings.showUsaSpecialInfo;
    }

    /**
     * Number of times the main screen was started (SharedPreferences "sp_launch_count").
     */
    public static int getLaunchCount(Context context)
    {
        return Settings.getPreferences(context).getInt("sp_launch_count", 0);
    }

    /**
     * The alarm app can be promoted where a store can open its page.
     */
    public static boolean canPromoteAlarm(Context context)
    {
        return isIntentAvailable(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=selmevia.alarm")));
    }

    /**
     * With a holiday region chosen, only regions with local holidays get the promotion.
     */
    public static boolean canPromoteAlarmInRegion(Context context)
    {
        return canPromoteAlarm(context) && Settings.useLocalHolidays;
    }

    public static boolean isAppInstalled(String packageName, Context context)
    {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isIntentAvailable(Context context, Intent intent)
    {
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static boolean hasNotificationPermission(Context context)
    {
        if (!isTiramisuOrAbove()) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestNotificationPermission(Activity activity)
    {
        if (isTiramisuOrAbove() && !hasNotificationPermission(activity)) {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.POST_NOTIFICATIONS"},
                    AppPreferenceActivity.notificationRequestCode);
        }
    }

    /**
     * Reads the language flags (isChinese, isJapanese, ...) from the activity's current locale.
     */
    public static void applyLanguage(Context context, Activity activity)
    {
        Settings.loadLocaleFlags(activity != null ? activity : context);
    }

    /**
     * Loads the stored settings and the language flags before an activity builds its views.
     */
    public static void prepareActivity(Context context, Activity activity)
    {
        Settings.getInstance(context).initPreferences();
        applyLanguage(context, activity);
    }

    public static void prepareActivity(Activity activity)
    {
        prepareActivity(activity, activity);
    }

    /**
     * Full screen (no status bar) while the "allow full screen" setting is on.
     */
    public static void applyScreenSettings(Activity activity)
    {
        if (Settings.allowFullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Restyles the action bar after the layout or the configuration changed.
     */
    public static void refreshAppearance(Activity activity)
    {
        if (activity instanceof androidx.appcompat.app.AppCompatActivity) {
            androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                styleActionBar(actionBar);
            }
        }
    }

    /**
     * Opens a web page; a context that is no activity starts it in a new task.
     */
    public static void openUrl(Context context, String url)
    {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a YouTube video id or a full address.
     */
    public static void openYoutube(Context context, String video)
    {
        openUrl(context, video.startsWith("http") ? video : "https://www.youtube.com/watch?v=" + video);
    }

    /**
     * This app's store page: the store app when one is there, else the web page.
     */
    public static void openStorePage(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        if (isIntentAvailable(context, intent)) {
            openUrl(context, intent.getDataString());
        } else {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        }
    }

    /**
     * Starts a vendor settings screen; where it is missing, the app's system details page opens.
     */
    public static void startOrAppDetails(Context context, Intent intent)
    {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Intent details = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
            if (!(context instanceof Activity)) {
                details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(details);
            } catch (ActivityNotFoundException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * MIUI's "other permissions" page (pop-up windows, show on lock screen) for this app.
     */
    public static void openPopupPermissionSetting(Context context)
    {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", context.getPackageName());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startOrAppDetails(context, intent);
    }

    public static void openExtraPermissionSettings(Activity activity)
    {
        openPopupPermissionSetting(activity);
    }

    /**
     * Single-choice list with OK and cancel; the OK listener reads the checked position from the
     * dialog's list view.
     */
    public static void showSingleChoiceDialog(Context context, String title, String posText, String negText,
                                              DialogInterface.OnClickListener posListener,
                                              DialogInterface.OnClickListener negListener,
                                              String[] items, int checkedItem)
    {
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(items, checkedItem, null)
                .setPositiveButton(posText, posListener)
                .setNegativeButton(negText, negListener)
                .show();
    }

    /**
     * Dialog around a custom view with one button.
     */
    public static void showCustomViewDialog(Context context, String title, String okText, final Runnable onOk, View view)
    {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(okText, runnableListener(onOk));
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.show();
    }

    /**
     * Dialog around a custom view with a negative and a positive button.
     */
    public static void showCustomViewDialog(Context context, String title, String negText, String posText,
                                            final Runnable onNeg, final Runnable onPos, View view)
    {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context)
                .setView(view)
                .setNegativeButton(negText, runnableListener(onNeg))
                .setPositiveButton(posText, runnableListener(onPos));
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.show();
    }

    public static DialogInterface.OnClickListener runnableListener(final Runnable runnable)
    {
        return new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (runnable != null) {
                    runnable.run();
                }
            }
        };
    }

    // ===== Lunar dates, almanac and holidays =====

    /** Shows the up arrow; the tool screens close on android.R.id.home. */
    public static void styleActionBar(androidx.appcompat.app.ActionBar actionBar)
    {
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Midnight of a date; month is 0-based. */
    public static Calendar createCalendar(int day, int month, int year)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    /** Whole days from the date of later back to the date of earlier: negative when later is before. */
    public static int daysBetween(java.util.Date later, java.util.Date earlier)
    {
        Calendar a = Calendar.getInstance();
        a.setTime(later);
        Calendar b = Calendar.getInstance();
        b.setTime(earlier);
        return (int) (java.time.LocalDate.of(a.get(Calendar.YEAR), a.get(Calendar.MONTH) + 1, a.get(Calendar.DAY_OF_MONTH)).toEpochDay()
                - java.time.LocalDate.of(b.get(Calendar.YEAR), b.get(Calendar.MONTH) + 1, b.get(Calendar.DAY_OF_MONTH)).toEpochDay());
    }

    /** Whole days between the dates of two calendars, in either order. */
    public static long daysBetween(Calendar a, Calendar b)
    {
        return Math.abs(daysBetween(a.getTime(), b.getTime()));
    }

    /** A fixed day format (yyyyMMdd), used to compare days. */
    public static String formatDate(Calendar calendar)
    {
        return new SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(calendar.getTime());
    }

    public static String twoDigits(int value)
    {
        return value < 10 && value >= 0 ? "0" + value : String.valueOf(value);
    }

    public static String padTwoDigits(int value)
    {
        return twoDigits(value);
    }

    /** A separator line in the log of the nine-star range search. */
    public static void logSeparator()
    {
        android.util.Log.d("calendar", "--------------------------------");
    }

    /** An all-day instance's UTC midnight as the same date at local midnight. */
    public static Calendar toAllDayCalendar(long utcMillis)
    {
        Calendar utc = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(utcMillis);
        return createCalendar(utc.get(Calendar.DAY_OF_MONTH), utc.get(Calendar.MONTH), utc.get(Calendar.YEAR));
    }

    /** Text size in sp, scaled by the screen's font ratio once it is known. */
    public static void setTextSize(Context context, android.widget.TextView textView, int sp)
    {
        if (textView != null)
        {
            double ratio = Settings.fontScaleRatio > 0 ? Settings.fontScaleRatio : 1.0;
            textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, (float) (sp * ratio));
        }
    }

    /** Dialog around a custom view with one button. */
    public static void showViewDialog(Context context, String title, String okText,
                                      DialogInterface.OnClickListener listener, View view)
    {
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(okText, listener)
                .show();
    }

    /** Chinese text in the script of the interface language: Simplified for zh-cn, else Traditional. */
    public static String localize(Context context, String text)
    {
        String lang = context.getString(R.string.lang);
        if (lang.equals("zh-cn"))
        {
            return converter.ChineseConverter.convert(context, text);
        }
        return lang.startsWith("zh") ? converter.ChineseConverter.toTraditional(text) : text;
    }

    public static String localizeText(Context context, String text)
    {
        return localize(context, text);
    }

    public static boolean isIslamicSupported()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** The country of the device's locale, e.g. "HK". */
    public static String getCountryCode(Context context)
    {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    /** The Taiwanese (Minguo) year, e.g. 2024 gives "民國113年". */
    public static String getTaiwanYearText(int year, Context context)
    {
        return "民國" + (year - 1911) + "年";
    }

    public static boolean isLargeLayout(Context context)
    {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isTablet(Context context)
    {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isPortrait(Context context)
    {
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Screen width in pixels. */
    public static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static float pxToDp(Context context, int px)
    {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /** Sunrise of a day at "lat,lng" (or the stored location when empty); null without a location or on polar days. */
    public static DateEntry2 getSunriseEntry(Context context, String location, Calendar day)
    {
        return sunEvent(location, day, true);
    }

    public static DateEntry2 getSunsetEntry(Context context, String location, Calendar day)
    {
        return sunEvent(location, day, false);
    }

    /** The sunrise equation (zenith 90°50'), accurate to about a minute. */
    private static DateEntry2 sunEvent(String location, Calendar day, boolean rise)
    {
        try {
            String[] latLng = location != null && location.contains(",") ? location.split(",") : new String[]{Settings.lat, Settings.lng};
            double lat = Double.parseDouble(latLng[0].trim()), lng = Double.parseDouble(latLng[1].trim());
            double lngHour = lng / 15, t = day.get(Calendar.DAY_OF_YEAR) + ((rise ? 6 : 18) - lngHour) / 24;
            double m = 0.9856 * t - 3.289;
            double l = (m + 1.916 * Math.sin(Math.toRadians(m)) + 0.020 * Math.sin(Math.toRadians(2 * m)) + 282.634 + 360) % 360;
            double ra = (Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(l)))) + 360) % 360;
            ra = (ra + Math.floor(l / 90) * 90 - Math.floor(ra / 90) * 90) / 15;
            double sinDec = 0.39782 * Math.sin(Math.toRadians(l)), cosDec = Math.cos(Math.asin(sinDec));
            double cosH = (Math.cos(Math.toRadians(90.833)) - sinDec * Math.sin(Math.toRadians(lat))) / (cosDec * Math.cos(Math.toRadians(lat)));
            if (cosH > 1 || cosH < -1) {
                return null;
            }
            double h = (rise ? 360 - Math.toDegrees(Math.acos(cosH)) : Math.toDegrees(Math.acos(cosH))) / 15;
            double ut = ((h + ra - 0.06571 * t - 6.622 - lngHour) % 24 + 24) % 24;
            Calendar utc = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
            utc.clear();
            utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            utc.add(Calendar.SECOND, (int) Math.round(ut * 3600));
            DateEntry2 entry = new DateEntry2();
            entry.label = rise ? "sunrise" : "sunset";
            entry.date = Calendar.getInstance();
            entry.date.setTimeInMillis(utc.getTimeInMillis());
            // the UTC time may fall on the UTC day before or after the local day
            int shift = Integer.compare(day.get(Calendar.DAY_OF_YEAR) + day.get(Calendar.YEAR) * 400,
                    entry.date.get(Calendar.DAY_OF_YEAR) + entry.date.get(Calendar.YEAR) * 400);
            entry.date.add(Calendar.DAY_OF_MONTH, shift);
            return entry;
        } catch (Exception e) {
            return null;
        }
    }

    /** Tab titles at the screen's font scale. */
    public static void styleTabStrip(Context context, PagerSlidingTabStrip tabStrip, double fontScaleRatio)
    {
        tabStrip.textSize = (float) (14 * (fontScaleRatio > 0 ? fontScaleRatio : 1.0));
        tabStrip.updateTabStyles();
    }

    /** Japanese screens show the year table in its Japanese layout. */
    public static boolean isOptionOneEnabled(Context context)
    {
        return Settings.isJapanese;
    }

    public static boolean isOptionTwoEnabled(Context context)
    {
        return Settings.isChinese;
    }

    // ===== Events, reminders and the calendar service =====
    /** Julian day number of a local date (month 0-based), as the provider's startDay/endDay count days. */
    public static int toDayNumber(int day, int month, int year)
    {
        Calendar cal = toCalendar(day, month, year);
        long local = cal.getTimeInMillis() + cal.getTimeZone().getOffset(cal.getTimeInMillis());
        return (int) Math.floorDiv(local, 86400000L) + EPOCH_JULIAN_DAY;
    }

    /** The given date at the current time of day. */
    public static Calendar buildCalendar(int day, int month, int year)
    {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        return cal;
    }

    /** An all-day time (UTC midnight, as the provider keeps it) as local midnight of the same date. */
    public static Calendar toLocalCalendar(long utcMillis)
    {
        Calendar utc = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(utcMillis);
        return toCalendar(utc.get(Calendar.DAY_OF_MONTH), utc.get(Calendar.MONTH), utc.get(Calendar.YEAR));
    }

    /** The instant moved by the zone offset, so that formatting it locally prints its UTC time. */
    public static java.util.Date toUtcDate(Calendar cal)
    {
        long millis = cal.getTimeInMillis();
        return new java.util.Date(millis - cal.getTimeZone().getOffset(millis));
    }

    public static boolean isNumeric(String text)
    {
        return text != null && text.trim().matches("-?\\d+");
    }

    /** A colour as "#AARRGGBB". */
    public static String getResourceString(int color)
    {
        return String.format(java.util.Locale.US, "#%08X", color);
    }

    public static boolean isCalendarAllowed(Context context)
    {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALENDAR)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /** Lunar dates are shown with Chinese and the lunar calendar on, or Japanese and its old calendar on. */
    public static boolean isLunarEnabled(Context context)
    {
        return (Settings.isChinese && Settings.lunarCal) || (Settings.isJapanese && Settings.japLunar);
    }

    /** Scales a text by the font-scale setting; a text not meant bold is set to the normal weight. */
    public static void applyFontScale(Context context, android.widget.TextView view, double scale, boolean bold)
    {
        if (view == null) {
            return;
        }
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, (float) (view.getTextSize() * scale));
        if (!bold) {
            view.setTypeface(null, android.graphics.Typeface.NORMAL);
        }
    }

    /** An event title without its markers, in the user's Chinese script. */
    public static String formatTitle(Context context, String title)
    {
        return localize(context, CalendarService.formatTitle(title));
    }

    /** A colour for the status bar or an event: 0 (unset) becomes the theme colour. */
    public static int normalizeColor(int color)
    {
        return color == 0 ? getThemeColor() : color;
    }

    public static void applyStatusBarColor(Activity activity, int color)
    {
        activity.getWindow().setStatusBarColor(invertColor(normalizeColor(color)));
    }

    /** The swatch of a calendar row in the calendar's display colour. */
    public static void applyAccountColor(Context context, android.widget.TextView view, CalendarAccount account)
    {
        if (view != null && account != null) {
            view.setVisibility(android.view.View.VISIBLE);
            view.setBackgroundColor(ColorUtil.getInvertedColor(account.color));
        }
    }

    public static boolean containsHtml(String text)
    {
        return text != null && java.util.regex.Pattern.compile("<[a-zA-Z/][^>]*>").matcher(text).find();
    }

    /** A web link with its scheme, so it opens in a browser: "example.com" gives "http://example.com". */
    public static String normalizeLinkText(String text)
    {
        String t = text.trim();
        return t.matches("(?i)^[a-z][a-z0-9+.-]*://.*") ? t : "http://" + t;
    }

    public static int randomInt(int min, int max)
    {
        return min + new java.util.Random().nextInt(max - min + 1);
    }

    public static void hideKeyboard(Context context, android.widget.EditText edit)
    {
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && edit != null) {
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context context, android.widget.EditText edit)
    {
        if (edit != null && edit.requestFocus()) {
            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(edit, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /** Draws the eye to a field that must be filled: focus and a shake. */
    public static void highlightField(Context context, android.widget.EditText edit)
    {
        edit.requestFocus();
        edit.startAnimation(android.view.animation.AnimationUtils.loadAnimation(context, R.anim.shake));
    }

    public static void enableEditTextFocus(android.widget.EditText edit)
    {
        edit.setFocusable(true);
        edit.setFocusableInTouchMode(true);
    }

    /** Widgets are drawn only while at least one is on the home screen. */
    public static boolean canUpdateWidgets(Context context)
    {
        return WidgetPresenceChecker.hasAnyWidget(context);
    }

    /** The screen went off: speech in progress stops. */
    public static void handleScreenChange(Context context)
    {
        if (CalendarService.tts != null) {
            CalendarService.tts.stop();
        }
    }

    /** Settings are read again and cached events dropped, so the next views are current. */
    public static void refreshState(Context context)
    {
        Settings.getInstance(context).initPreferences();
        EventLoader.clearEventCache();
    }

    /** The next reminder alarm is set again from the calendar provider. */
    public static void refreshAlarms()
    {
        if (CalendarService.instance != null) {
            info.selmevia.calendar.alerts.AlertReceiver.refreshAlerts(CalendarService.instance);
        }
    }

    public static boolean supportsBigContentView()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isPublicHoliday(int day, int month, int year)
    {
        HolidayLoader.indexHolidays();
        return HolidayLoader.holidayIndex.containsKey((month + 1) + "/" + day + "/" + year);
    }

    public static void logException(Exception e)
    {
        logException(e, null);
    }

    public static void logException(Exception e, String message)
    {
        android.util.Log.e("calendar", message == null ? String.valueOf(e) : message, e);
    }

    public static void logCalendar(Context context, Calendar cal, String label)
    {
        android.util.Log.d("calendar", label + " " + cal.getTime());
    }

    /** Colour mode: the week notification has a background colour of its own (not the first choice). */
    public static boolean isColorModeEnabled(Context context)
    {
        return Settings.notificationBgColorIndex != 0;
    }

    public static int getTargetSdkVersion(Context context)
    {
        return context.getApplicationInfo().targetSdkVersion;
    }

    public static boolean isAndroid12OrAbove()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static boolean isAtLeastM()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** The channel of the ongoing week-view notification. */
    public static String getNotificationChannelId()
    {
        return "weekview";
    }

    public static void createNotificationChannel(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel(getNotificationChannelId()) == null) {
                nm.createNotificationChannel(new android.app.NotificationChannel(getNotificationChannelId(),
                        context.getString(R.string.app_name), android.app.NotificationManager.IMPORTANCE_LOW));
            }
        }
    }

    /** From Android 12 on, background services can no longer start in the foreground: WorkManager posts the week view. */
    public static boolean useNotificationWorker()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /** Notifications carry channels (Android 8 on), as the week view's worker posts them. */
    public static boolean canUpdateNotification()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** Short foreground services exist from Android 14 on. */
    public static boolean isCompatForegroundMode()
    {
        return Build.VERSION.SDK_INT >= 34;
    }

    /** Devices whose system kills background services (MIUI). */
    public static boolean isSpecialDevice()
    {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The account line of a calendar row is shown only in debug mode. */
    public static boolean isAccountWarningEnabled(Context context)
    {
        return CalendarService.debugMode;
    }

    public static boolean isFullscreenAlertSupported()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** A label shown as a link with an explanation under it. */
    public static void setLinkText(android.widget.TextView view, String label, String text, Context context)
    {
        android.text.SpannableString link = new android.text.SpannableString(label);
        link.setSpan(new android.text.style.UnderlineSpan(), 0, label.length(), 0);
        view.setText(android.text.TextUtils.concat(link, "\n", text));
    }

    /** With scoped storage (Android 10 on) the reminder sound is picked as a document. */
    public static boolean useCustomSoundPicker(Context context)
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isIgnoringBatteryOptimizations(Context context)
    {
        android.os.PowerManager pm = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm == null || pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static void styleWarningText(android.widget.TextView view)
    {
        view.setTextColor(android.graphics.Color.RED);
    }

    public static void openNotificationSettings(Activity activity, String packageName)
    {
        Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName);
        activity.startActivity(intent);
    }

    /** Android 10 on blocks activity starts from the background. */
    public static boolean shouldLaunchEmptyActivity(Context context)
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && CalendarService.instance == null;
    }

    /** Starts CalendarService directly where background starts are still allowed (before Android 8). */
    public static void initService(Context context)
    {
        if (CalendarService.instance == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            CalendarService.startCalendarService(context);
        }
    }

    /** The editor opened from the launcher shortcut: settings and formats are loaded first. */
    public static void prepareShortcutLaunch(Activity activity)
    {
        CalendarService.initResources(activity);
    }

    /** The editor opened to edit: the calendar list it picks from is loaded. */
    public static void prepareEditMode(Context context, Activity activity)
    {
        EventLoader.refreshCalendarCache(context, false);
    }

    /** Large screens keep the phone layout of the editor; only its header height changes (by the caller). */
    public static void applyTabletLayout(Context context)
    {
    }

    /** An event's colour or reminders are about to change: cached events are dropped so the views read them anew. */
    public static void refreshColorIndex()
    {
        EventLoader.clearAllCaches();
    }

    public static void prepareReminderUpdate()
    {
        refreshColorIndex();
    }

    /** Usage tracking: this build has no tracker, so nothing is recorded. */
    public static void trackIconPickerOpen()
    {
    }

    /** Usage tracking of a tap: this build has no tracker, so nothing is recorded. */
    public static void recordClick(Context context, android.view.View view)
    {
    }

    // ===== Diary, sticky notes, to-do lists, icons and voice memos =====

    /** A short sideways shake, drawing the eye to a message such as the icon lock notice. */
    public static void animateView(android.content.Context context, android.view.View view)
    {
        android.view.animation.TranslateAnimation shake = new android.view.animation.TranslateAnimation(0, dpToPx(context, 6f), 0, 0);
        shake.setDuration(60);
        shake.setRepeatMode(android.view.animation.Animation.REVERSE);
        shake.setRepeatCount(5);
        view.startAnimation(shake);
    }

    /** Loads the stored preferences into Settings before a screen reads them. */
    public static void applyBaseSettings(android.app.Activity activity, android.content.Context context)
    {
        Settings.getInstance(context).initPreferences();
    }

    /** The window of a transparent one-dialog activity: no background and no title of its own. */
    public static void prepareWindow(android.view.Window window)
    {
        window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    /** Same job as needsPermissionDialog: the extra-permission dialog matters on Xiaomi only. */
    public static boolean canShowSpecialPermission()
    {
        return isXiaomiDevice();
    }

    public static void copyFile(java.io.File source, java.io.File target) throws java.io.IOException
    {
        java.io.InputStream in = new java.io.FileInputStream(source);
        try
        {
            java.io.OutputStream out = new java.io.FileOutputStream(target);
            try
            {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, n);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }

    /** The app's own folder on shared storage (attachments, backups), or its private files folder. */
    public static java.io.File getStorageDir(android.content.Context context)
    {
        java.io.File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    /** True when the storage folder exists (it is created on demand) and, if asked, is writable. */
    public static boolean isStorageReady(boolean writable, android.content.Context context)
    {
        java.io.File dir = getStorageDir(context);
        return (dir.isDirectory() || dir.mkdirs()) && (!writable || dir.canWrite());
    }

    public static boolean usesScopedStorage(android.content.Context context)
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static String getDayPattern()
    {
        return "d";
    }

    /** Event icons are the drawables ico1, ico2, ...; -1 when there is no such icon. */
    public static int getIconResId(android.content.Context context, int iconNum)
    {
        int id = context.getResources().getIdentifier("ico" + iconNum, "drawable", context.getPackageName());
        return id != 0 ? id : -1;
    }

    /** 1 when the icon exists in this build, 0 when not. */
    public static int getIconStatus(android.content.Context context, int iconNum)
    {
        return getIconResId(context, iconNum) != -1 ? 1 : 0;
    }

    public static android.graphics.drawable.Drawable loadDrawable(android.content.Context context, int resId)
    {
        return ContextCompat.getDrawable(context, resId);
    }

    public static boolean isConfigHidden(android.app.Activity activity)
    {
        return false;
    }

    /** In-app billing is connected on this screen, so the purchase can start right here. */
    public static boolean isRecordingAllowed(android.app.Activity activity)
    {
        return activity instanceof BaseBillingActivity && ((BaseBillingActivity) activity).billing.billingReady;
    }

    public static boolean isRecordingSupported(android.content.Context context)
    {
        return context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_MICROPHONE);
    }

    public static boolean isVoiceInputSupported(android.content.Context context)
    {
        return !context.getPackageManager().queryIntentActivities(
                new android.content.Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
    }

    /** HE-AAC encoders are optional on devices, so the codec list is always asked first. */
    public static boolean shouldCheckAacSupport()
    {
        return true;
    }

    /** Parses "yyyy-MM-dd HH:mm:ss" (the diary's record date); null when the text is not one. */
    public static java.util.Date parseDate(String text)
    {
        try
        {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).parse(text);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * A to-do list as stored in the todo table's content column: a JSON array, one object per
     * item (text, done = hasAlarm, important = isChecked, color = label, percentMode = selected,
     * percent = position, order = count).
     */
    public static String pointsToString(java.util.ArrayList<ItemState> points)
    {
        org.json.JSONArray array = new org.json.JSONArray();
        try
        {
            for (ItemState p : points)
            {
                array.put(new org.json.JSONObject().put("text", p.text).put("done", p.hasAlarm)
                        .put("important", p.isChecked).put("color", p.label).put("percentMode", p.selected)
                        .put("percent", p.position).put("order", p.count));
            }
        }
        catch (org.json.JSONException ex)
        {
            ex.printStackTrace();
        }
        return array.toString();
    }

    /** The reverse of pointsToString; an empty or unreadable text gives an empty list. */
    public static java.util.ArrayList<ItemState> stringToPoints(String text)
    {
        java.util.ArrayList<ItemState> points = new java.util.ArrayList<>();
        try
        {
            org.json.JSONArray array = new org.json.JSONArray(text);
            for (int i = 0; i != array.length(); i++)
            {
                org.json.JSONObject o = array.getJSONObject(i);
                ItemState p = new ItemState();
                p.text = o.optString("text");
                p.hasAlarm = o.optBoolean("done");
                p.isChecked = o.optBoolean("important");
                p.label = o.optString("color");
                p.selected = o.optBoolean("percentMode");
                p.position = o.optInt("percent");
                p.count = o.optInt("order", i);
                points.add(p);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return points;
    }

    public static void setActionBarColor(androidx.appcompat.app.AppCompatActivity activity, int color)
    {
        androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(color));
        }
    }

    public static void styleClickableTextView(android.widget.TextView textView)
    {
        textView.setPaintFlags(textView.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
    }

    public static androidx.appcompat.app.AlertDialog showConfirmDialog(android.content.Context context, String title, String message,
            String okText, String cancelText, android.content.DialogInterface.OnClickListener okListener,
            android.content.DialogInterface.OnClickListener cancelListener)
    {
        return new androidx.appcompat.app.AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(okText, okListener).setNegativeButton(cancelText, cancelListener).show();
    }

    /** A single-choice list (first row checked); the OK listener reads the checked row from the dialog's list. */
    public static androidx.appcompat.app.AlertDialog showListDialog(android.content.Context context, String title, String okText,
            String cancelText, android.content.DialogInterface.OnClickListener okListener,
            android.content.DialogInterface.OnClickListener cancelListener, String[] items)
    {
        return new androidx.appcompat.app.AlertDialog.Builder(context).setTitle(title)
                .setSingleChoiceItems(items, 0, null)
                .setPositiveButton(okText, okListener).setNegativeButton(cancelText, cancelListener).show();
    }

    // ===== Home-screen widgets =====

    /**
     * Julian day number of 1 January 1970, as the calendar provider counts days (START_DAY and
     * END_DAY of an event instance).
     */
    public static final int EPOCH_JULIAN_DAY = 2440588;

    /**
     * Midnight of a Julian day number; the inverse of toDayNumber.
     */
    public static Calendar fromDayNumber(int dayNumber)
    {
        Calendar cal = toCalendar(1, Calendar.JANUARY, 1970);
        cal.add(Calendar.DATE, dayNumber - EPOCH_JULIAN_DAY);
        return cal;
    }

    /**
     * Day, month (1-12) and year of a Julian day number.
     */
    public static int[] splitDate(double dayNumber)
    {
        Calendar cal = fromDayNumber((int) dayNumber);
        return new int[] {cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR)};
    }

    /**
     * Two digits at least: 5 gives "05".
     */
    public static String zeroPad(int value)
    {
        return (value >= 0 && value < 10) ? "0" + value : String.valueOf(value);
    }

    /**
     * 23:59:59 at the end of a day; month is 0-based.
     */
    public static Calendar getEndCalendar(int day, int month, int year)
    {
        Calendar cal = toCalendar(day, month, year);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        return cal;
    }

    /**
     * Week of the year by the chosen method (Settings.weekNumMethodIndex): the week holding the
     * first Thursday, Monday first (ISO), or else counted from 1 January with the app's first
     * weekday.
     */
    public static int getWeekOfYear(Calendar date)
    {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        if (Settings.weekNumMethodIndex == EventUtils.weekNumFirstThursday) {
            cal.setFirstDayOfWeek(Calendar.MONDAY);
            cal.setMinimalDaysInFirstWeek(4);
        } else {
            cal.setFirstDayOfWeek(Settings.weekStartIndex == 1 ? Calendar.MONDAY : Calendar.SUNDAY);
            cal.setMinimalDaysInFirstWeek(1);
        }
        cal.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        return cal.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Two labels joined by a space, or the one that is not empty.
     */
    public static String combineLabels(String first, String second)
    {
        return first + EventUtils.getSeparator(first, second) + second;
    }

    /**
     * True on the first and the fifteenth day of a lunar month.
     */
    public static boolean isFirstOrFifteenth(LabeledRecord record)
    {
        return record != null && (record.lunarDay == 1 || record.lunarDay == 15);
    }

    /**
     * True when a lunar date text names the first day of a lunar month.
     */
    public static boolean isFirstLunarDay(String lunarText)
    {
        return lunarText != null && lunarText.contains("\u521d\u4e00");
    }

    /**
     * True when an instance ends on a later day than it starts. startDay and endDay are the Julian
     * day numbers of the instance; when they cannot be read, the times decide.
     */
    public static boolean isMultiDayEvent(Context context, long begin, long end, String startDay, String endDay)
    {
        try {
            return Integer.parseInt(endDay) > Integer.parseInt(startDay);
        } catch (Exception e) {
            return end - begin > 24L * 60 * 60 * 1000;
        }
    }

    /**
     * A holiday text that is no day off: a working day ("marked" label).
     */
    public static boolean isMinorHoliday(String text)
    {
        return text != null && isMarkedLabel(text);
    }

    /**
     * A holiday text that is a day off.
     */
    public static boolean isHoliday(String text)
    {
        return text != null && !text.trim().equals("") && !isMinorHoliday(text);
    }

    /**
     * A day (month 0-based) that the chosen holiday region gives off.
     */
    public static boolean isHoliday(int day, int month, int year)
    {
        DatePickerOptions label = EventUtils.resolveDayLabel("", day, month, year, "", false);
        return label.lunarEnabled && !label.notifyEnabled;
    }

    /**
     * A day (month 0-based) that the chosen holiday region makes a working day.
     */
    public static boolean isWorkday(int day, int month, int year)
    {
        return EventUtils.resolveDayLabel("", day, month, year, "", false).notifyEnabled;
    }

    /**
     * Chinese users with the lunar calendar on see lunar dates on the clock widgets.
     */
    public static boolean isLunarMode(Context context)
    {
        return Settings.isChinese && Settings.lunarCal;
    }

    /**
     * The day widget shows the almanac (good hours, clashes, do and don't) instead of sun and moon
     * times for Chinese users with the lunar calendar on.
     */
    public static boolean showAlmanac(Context context)
    {
        return Settings.isChinese && Settings.lunarCal;
    }

    /**
     * Android 8 text views size their text to the widget.
     */
    public static boolean useAutoSizeLayout()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Chinese month and weekday are joined with a middle dot.
     */
    public static boolean isDotStyle()
    {
        return Settings.isChinese;
    }

    /**
     * Short weekday name for Calendar.DAY_OF_WEEK (1 = Sunday), or "" for any other value.
     */
    public static String getWeekdayName(Context context, int dayOfWeek)
    {
        int[] names = {R.string.sun, R.string.mon, R.string.tue, R.string.wed, R.string.thu, R.string.fri, R.string.sat};
        if (dayOfWeek < Calendar.SUNDAY || dayOfWeek > Calendar.SATURDAY) {
            return "";
        }
        return context.getString(names[dayOfWeek - 1]);
    }

    /**
     * Mean length of a lunation in days, and a new moon to count from (6 January 2000, 18:14 UT).
     */
    public static final double SYNODIC_MONTH = 29.530588853;
    public static final long NEW_MOON_MILLIS = 947182440000L;

    /**
     * Phase 0-7 (new moon, waxing crescent, first quarter, waxing gibbous, full moon, waning
     * gibbous, last quarter, waning crescent) at noon of a day; month is 1-based.
     */
    public static int getMoonPhase(int year, int month, int day)
    {
        Calendar noon = toCalendar(day, month - 1, year);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        double age = (noon.getTimeInMillis() - NEW_MOON_MILLIS) / 86400000.0 % SYNODIC_MONTH;
        if (age < 0) {
            age += SYNODIC_MONTH;
        }
        return (int) Math.floor(age / SYNODIC_MONTH * 8 + 0.5) % 8;
    }

    public static String getMoonPhaseName(Context context, int year, int month, int day)
    {
        return context.getResources().getStringArray(R.array.moon_phase_names)[getMoonPhase(year, month, day)];
    }

    public static int getMoonPhaseIcon(Context context, int year, int month, int day)
    {
        int[] icons = {R.drawable.ic_moon_phase_0, R.drawable.ic_moon_phase_1, R.drawable.ic_moon_phase_2, R.drawable.ic_moon_phase_3,
                R.drawable.ic_moon_phase_4, R.drawable.ic_moon_phase_5, R.drawable.ic_moon_phase_6, R.drawable.ic_moon_phase_7};
        return icons[getMoonPhase(year, month, day)];
    }

    /**
     * Sets each of the world clock's four formats to the time zone of its city.
     */
    public static void prepareClocks()
    {
        String[] zones = {Settings.city1TimezoneId, Settings.city2TimezoneId, Settings.city3TimezoneId, Settings.city4TimezoneId};
        java.text.DateFormat[] formats = {WorldClockWidgetUpdater.weekdayTimeFormat, WorldClockWidgetUpdater.weekdayTimeFormat2,
                WorldClockWidgetUpdater.weekdayTimeFormat3, WorldClockWidgetUpdater.weekdayTimeFormat4};
        for (int i = 0; i != formats.length; i++) {
            if (zones[i] != null) {
                formats[i].setTimeZone(java.util.TimeZone.getTimeZone(zones[i]));
            }
        }
    }

    /**
     * From Android 8 the service's own day-change receiver is not kept alive, so the calendar
     * notification is renewed by an alarm after midnight.
     */
    public static boolean shouldRunNotificationFix()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * From Android 6 Doze may drop the reminder alarms, so the periodic job arms them again.
     */
    public static boolean shouldRefreshAlerts()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The to-do list row kept for one PointWidget (title in lunarDate, items in weekday), or null.
     */
    public static DayInfo getDayInfo(Context context, int widgetId)
    {
        return new TodoDatabaseHelper(context).getTodoByWidgetId(widgetId);
    }

    /**
     * The stored items text of one PointWidget's list, "" when it has none.
     */
    public static String loadWidgetData(Context context, int widgetId)
    {
        DayInfo todo = getDayInfo(context, widgetId);
        return (todo == null || todo.weekday == null) ? "" : todo.weekday;
    }

    public static float pxToSp(Context context, float px)
    {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Same padding on every side of a view.
     */
    public static void setIconPadding(Context context, RemoteViews views, int viewId, int padding)
    {
        views.setViewPadding(viewId, padding, padding, padding, padding);
    }

    /**
     * Caps an image view at size pixels each way, keeping the image's proportions.
     */
    public static void setImageSize(Context context, RemoteViews views, int viewId, int size)
    {
        views.setBoolean(viewId, "setAdjustViewBounds", true);
        views.setInt(viewId, "setMaxWidth", size);
        views.setInt(viewId, "setMaxHeight", size);
    }

    /**
     * A drawable drawn into a bitmap of size pixels square (its own size when size is 0 or less).
     */
    public static Bitmap loadIconBitmap(Context context, int resId, int size)
    {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        int width = size > 0 ? size : Math.max(1, drawable.getIntrinsicWidth());
        int height = size > 0 ? size : Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A drawable at its own size with a transparent border of padding pixels.
     */
    public static Bitmap createIconBitmap(Context context, int resId, int padding)
    {
        Bitmap icon = loadIconBitmap(context, resId, 0);
        int p = Math.max(0, padding);
        Bitmap bitmap = Bitmap.createBitmap(icon.getWidth() + 2 * p, icon.getHeight() + 2 * p, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawBitmap(icon, p, p, null);
        return bitmap;
    }

    /**
     * An event icon drawn opaque (box style 0).
     */
    public static void styleIcon(Context context, RemoteViews views, int viewId)
    {
        views.setInt(viewId, "setImageAlpha", 255);
    }

    /**
     * An event icon in the upper box style, dimmed so the day text over it stays readable.
     */
    public static void styleIconUp(Context context, RemoteViews views, int viewId)
    {
        views.setInt(viewId, "setImageAlpha", 160);
    }

    // ===== Weather =====

    /**
     * The one setting that points the weather feeds at another server: the system property
     * "weather.feed.server", a base address such as http://127.0.0.1:8765. Each feed address keeps
     * its path and query and takes that server in place of its own host; unset, the feeds' own
     * addresses stay.
     */
    public static String weatherFeedUrl(String address)
    {
        String server = System.getProperty("weather.feed.server", "").trim();
        if (server.isEmpty()) {
            return address;
        }
        return server.replaceAll("/+$", "") + address.replaceFirst("^[a-z]+://[^/]+", "");
    }

    public static boolean isNetworkAvailable(Context context)
    {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isOfflineMode(Context context)
    {
        return !isNetworkAvailable(context);
    }

    public static String urlEncode(String text)
    {
        try {
            return java.net.URLEncoder.encode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return text;
        }
    }

    /** "yyyy-MM-dd HH:mm:ss", the form the weather caches store and read back. */
    public static String formatDateTime(java.util.Date date)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(date);
    }

    /** Copies everything and closes both streams. */
    public static void copyStream(java.io.InputStream in, java.io.OutputStream out) throws java.io.IOException
    {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            in.close();
            out.close();
        }
    }

    /** The weather feeds' language: "tc" or "sc" for Chinese (Traditional or Simplified), else "en". */
    public static String getLanguage(Context context)
    {
        java.util.Locale locale = context.getResources().getConfiguration().locale;
        if (!"zh".equals(locale.getLanguage())) {
            return "en";
        }
        String country = locale.getCountry();
        return "CN".equals(country) || "SG".equals(country) || "Hans".equals(locale.getScript()) ? "sc" : "tc";
    }

    public static int parseIntOrDefault(String text, int defaultValue)
    {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** The region's public holiday on a day (0-based month), or null when there is none. */
    public static TextHolder getHoliday(int day, int month, int year)
    {
        LunarDate.prepareYear(year);
        String name = LunarDate.getLocalHoliday(year, month, day);
        if (name.isEmpty()) {
            return null;
        }
        TextHolder holder = new TextHolder();
        holder.text = name;
        return holder;
    }

    public static void showMessageDialog(Context context, String title, String message, String ok, DialogInterface.OnClickListener okListener)
    {
        new androidx.appcompat.app.AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(ok, okListener).show();
    }

    public static void setStatusBarColor(Activity activity, int color)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(color);
        }
    }

    /** Placeholder weather icons by kind: sunny, partly cloudy, cloudy, rain, thunder, fog, snow, windy. */
    public static final int[] WEATHER_KIND_ICONS = {R.drawable.weather_sunny, R.drawable.weather_partly_cloudy,
            R.drawable.weather_cloudy, R.drawable.weather_rain, R.drawable.weather_thunder, R.drawable.weather_fog,
            R.drawable.weather_snow, R.drawable.weather_windy};

    /** The kind of a Taiwan (CWA) weather code, which the Macau feed's icon numbers share; -1 if unknown. */
    public static int weatherKindTw(int code)
    {
        if (code == 1) return 0;
        if (code == 2 || code == 3) return 1;
        if (code >= 4 && code <= 7) return 2;
        if ((code >= 8 && code <= 14) || (code >= 29 && code <= 32) || (code >= 38 && code <= 40)) return 3;
        if ((code >= 15 && code <= 22) || (code >= 33 && code <= 36) || code == 41) return 4;
        if (code >= 24 && code <= 28) return 5;
        if (code == 23 || code == 37 || code == 42) return 6;
        return -1;
    }

    /** The kind of a Hong Kong icon code (50 and up) or of a Singapore code (1 to 32); -1 if unknown. */
    public static int weatherKindHkSg(int code)
    {
        switch (code) {
            case 50: case 70: case 71: case 72: case 73: case 74: case 75: case 76: case 77: case 81: case 90: case 91: return 0;
            case 51: case 52: return 1;
            case 60: case 61: case 82: case 92: case 93: return 2;
            case 53: case 54: case 62: case 63: case 64: return 3;
            case 65: return 4;
            case 83: case 84: case 85: return 5;
            case 80: return 7;
        }
        String name = WeatherForecast.iconNameFor(code);
        if (name.isEmpty()) return -1;
        if (name.contains("thunder")) return 4;
        if (name.contains("snow")) return 6;
        if (name.contains("rain") || name.contains("shower") || name.contains("drizzle")) return 3;
        if (name.contains("fog") || name.contains("mist") || name.contains("hazy")) return 5;
        if (name.contains("windy")) return 7;
        if (name.contains("partly")) return 1;
        if (name.contains("cloudy") || name.contains("overcast")) return 2;
        return 0;
    }

    /** Hong Kong and Singapore icons; -1 when the code has none. */
    public static int getWeatherIconResId(Context context, int code)
    {
        int kind = weatherKindHkSg(code);
        return kind < 0 ? -1 : WEATHER_KIND_ICONS[kind];
    }

    /** Macau and Taiwan icons; -1 when the code has none. */
    public static int getWeatherIconRes(Context context, int code)
    {
        int kind = weatherKindTw(code);
        return kind < 0 ? -1 : WEATHER_KIND_ICONS[kind];
    }

    /** The English text of a Taiwan weather code's kind. */
    public static String getDescText(Context context, int code)
    {
        int kind = weatherKindTw(code);
        return kind < 0 ? "" : context.getResources().getStringArray(R.array.weatherKindTextArray)[kind];
    }

    /** A Taiwan county's English name, from the parallel county arrays; the name itself when not listed. */
    public static String getLocalizedLocation(Context context, String name)
    {
        String[] names = context.getResources().getStringArray(R.array.weatherTwLocationNameTextArray);
        String[] enNames = context.getResources().getStringArray(R.array.weatherTwLocationEnNameTextArray);
        for (int i = 0; i != names.length && i != enNames.length; i++) {
            if (names[i].equals(name)) {
                return enNames[i];
            }
        }
        return name;
    }

    public static void updateWeatherHk(Context context, boolean forceRefresh, WeatherHKActivity activity)
    {
        new WeatherRepository.FetchTask(context, forceRefresh, activity).execute();
    }

    public static void updateWeatherTw(Context context, boolean forceRefresh, WeatherTWActivity activity)
    {
        new TaiwanWeatherTask(context, forceRefresh, activity, Settings.preferredWeatherTwLocationName).execute();
    }

    public static void updateWeatherMo(Context context, boolean forceRefresh, WeatherMOActivity activity)
    {
        new WeatherMOFetchTask(context, forceRefresh, activity).execute();
    }

    public static void updateWeatherSg(Context context, boolean forceRefresh, WeatherSGActivity activity)
    {
        new WeatherSGForecastTask(context, forceRefresh, activity).execute();
    }

    /** The stored Taiwan forecast JSON, or null. */
    public static org.json.JSONObject loadWeatherJson(Context context)
    {
        WeatherDatabaseHelper db = new WeatherDatabaseHelper(context);
        try {
            WeatherTwRecord record = db.getLatestByLang("tc");
            return record == null ? null : new org.json.JSONObject(record.json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            db.close();
        }
    }

    /** The stored Singapore outlook JSON, or null. */
    public static org.json.JSONObject loadCachedWeather(Context context)
    {
        WeatherSgDbHelper db = new WeatherSgDbHelper(context);
        try {
            WeatherSgRecord record = db.getLatestRecordByTypeAndLang("en");
            return record == null ? null : new org.json.JSONObject(record.json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            db.close();
        }
    }

    // ===== Ads, consent, age check and purchases =====

    /**
     * The user refused every consent in the GDPR question: the ads cannot be shown, so the
     * ad-free purchase is offered instead.
     */
    public static void handleNoConsent(android.content.Context context)
    {
        android.content.Intent intent = new android.content.Intent(context, UpgradeActivity.class);
        if (!(context instanceof android.app.Activity))
        {
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Checks a Play purchase: signature must be the SHA1withRSA signature of signedData under the
     * base64 X.509 public key. An empty key, data or signature, or any failure, gives false.
     */
    public static boolean verifySignature(String base64PublicKey, String signedData, String signature)
    {
        if (android.text.TextUtils.isEmpty(base64PublicKey) || android.text.TextUtils.isEmpty(signedData)
                || android.text.TextUtils.isEmpty(signature))
        {
            return false;
        }
        try
        {
            java.security.PublicKey key = java.security.KeyFactory.getInstance("RSA").generatePublic(
                    new java.security.spec.X509EncodedKeySpec(android.util.Base64.decode(base64PublicKey, android.util.Base64.DEFAULT)));
            java.security.Signature verifier = java.security.Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return verifier.verify(android.util.Base64.decode(signature, android.util.Base64.DEFAULT));
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** Billing starts only where Google Play services are there to answer. */
    public static boolean shouldStartBilling(android.app.Activity activity)
    {
        return com.google.android.gms.common.GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(activity) == com.google.android.gms.common.ConnectionResult.SUCCESS;
    }

    /** The screen follows the device's language: the language flags are read from its locale. */
    public static void applyLocale(android.content.Context context, android.app.Activity activity)
    {
        Settings.loadLocaleFlags(context);
    }

    public static void showLocationDialog(android.content.Context context, String title, String message,
            String okText, String cancelText, android.content.DialogInterface.OnClickListener okAction,
            android.content.DialogInterface.OnClickListener cancelAction)
    {
        new android.app.AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, okAction)
                .setNegativeButton(cancelText, cancelAction)
                .show();
    }

    /** Ads need a device that is not a low-memory one. */
    public static boolean isAdSupported(android.content.Context context)
    {
        if (context == null)
        {
            return false;
        }
        android.app.ActivityManager am =
                (android.app.ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        return am == null || !am.isLowRamDevice();
    }

    /** The screen's ad area (adRelativeLayout) is pinned to the bottom edge of its parent. */
    public static boolean isBannerPinned(android.app.Activity activity)
    {
        android.view.View ad = activity.findViewById(R.id.adRelativeLayout);
        if (ad == null || !(ad.getLayoutParams() instanceof android.widget.RelativeLayout.LayoutParams))
        {
            return false;
        }
        int[] rules = ((android.widget.RelativeLayout.LayoutParams) ad.getLayoutParams()).getRules();
        return rules[android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM] != 0;
    }

    /** The screen's layout reserves a fixed height for its ad area, which would stay empty without one. */
    public static boolean isBannerRequired(android.app.Activity activity)
    {
        android.view.View ad = activity.findViewById(R.id.adRelativeLayout);
        return ad != null && ad.getLayoutParams() != null && ad.getLayoutParams().height > 0;
    }

    /** Underlines the view's text and opens url in the browser when it is tapped. */
    public static void setLink(android.widget.TextView tv, final String url, final android.app.Activity activity)
    {
        if (tv == null)
        {
            return;
        }
        tv.setPaintFlags(tv.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        tv.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(android.view.View v)
            {
                try
                {
                    activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                            android.net.Uri.parse(url)));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
}
