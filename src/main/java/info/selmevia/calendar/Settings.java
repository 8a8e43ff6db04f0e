/*
 * Keeps the calendar app's user settings in public static fields that the rest of the code reads
 * directly, and mirrors them in the default SharedPreferences file. getInstance lazily creates a
 * single Settings object. That object holds the preferences handle and puts the application
 * context in the static appContext, which the setters and static helpers write through. Most
 * getters read a key and fall back to the field's current value; most setters commit the key and
 * then update the field, so the two stay in step. initPreferences loads the mirrored fields at
 * startup in a fixed order, derives language flags from the device locale and, while no region has
 * been chosen, picks a public-holiday region. The isCalendarType helpers and isAnySpecialMode test
 * the loaded calendarType number.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * The class reads the locale through Configuration.locale and preferences through
 * android.preference.PreferenceManager, both deprecated on newer Android API levels; the
 * annotation keeps those uses from raising warnings.
 */
@SuppressWarnings("deprecation")
public class Settings {

    /**
     * In-memory copies of boolean preferences. Each initial value is the fallback its getter
     * passes to SharedPreferences, so it decides what a fresh install sees for any key still
     * absent after initPreferences applies the XML defaults.
     */
    public static boolean askRate = true, notification = true,
            askLocationChinese = true, ttsEnabled = false, askLocationSpecial = false,
            ttsWifi = false, askUpgrade = true, askOptimizeFirstPage = true,
            pushFinishBottom = true,  checkboxOnRight = false, customNotificationSound = false,
            lunarCal = true, useLocalHolidays = false, hasRegionSpecialA = false, hasRegionSpecialB = false,
            highlight1To15 = false , buyRemoveAd = false,
            buyFullIcon = false, buyReserved = false, buyChineseConvert = false, buyGoodHourWidget = false, buyStickynoteConfig = false, buyWeekViewNotifyColor = false,
            listShowCando = true, weekShowCando = false, showWeekdayBar = true,
            useGoogleCalendarColor = true,
            showWeatherIcon = true, listShowWeatherHk = true, listShowWeatherTw = true,
            useDatePickerCalendarView = true, useTimePickerClockView = true,
            monthFullscreenMode = false,
            previewLongDescription = false, reminderShowColor = true,
            allowFullScreen = false, showLongLunarInDetailView = false,
            useColorIcon = true, showStoreIcon = true,
            showWeatherTwIcon = true, showWeatherMoIcon = true, showWeatherSgIcon = true, listShowWeatherMo = true, listShowWeatherSg = true,
            calendarNotification = false, quickEdit = false, addDefaultReminder = true, eventRemindSave = false,
            showVoiceInput = false,
            outsideEea = true,
            showUsaSpecialInfo = false,
            eventAlwaysCoverHolidayInfo = true,
            neverShowMiUiDialog = false;

    /**
     * Integer preferences with their first-run fallbacks. lastSelectedYearlyCalendarId starts at
     * -999. initPreferences treats that value, like any value not above zero, as no yearly
     * calendar to add to the watch list.
     */
    public static int ttsSpeedNum = 5, ttsPitchNum = 5,
            todayBgColorIndex = 2,sundayBgColorIndex = 0,
            saturdayBgColorIndex = 1, weekdayBgColorIndex = 22, selectedBoxBgColorIndex = 0,
            weekNumMethodIndex = EventUtils.weekNumNone, translateIndex = 0,
            lastSelectedYearlyCalendarId = -999,
            dayBoxStyleIndex = 0,
            dayBoxFontSizeAdjustmentIndex = 5,
            widgetCounterValue = 0,
            portraitWidthDp = 0,
            weatherHkNdayNum = 3,
            weatherTwNdayNum = 3,
            weatherMoNdayNum = 3,
            weatherSgNdayNum = 3,
            preferredWeatherStationIndex = 4,
            preferredWeatherStationIndex2 = 1,
            lastVisitIconTabIndex = 1,
            calendarNotificationModeInt = 0,
            themeIndex = 11;
    /**
     * String preferences. multiSelectedYearlyWatchList starts as a lone ";", the exact value
     * initPreferences takes to mean no yearly selection has been saved yet. The four
     * cityNTimezoneId defaults are tz database time-zone IDs.
     */
    public static String currentTtsName = "",
            previewSampleText = "",
            lng = "", lat = "", city1TimezoneId = "America/New_York",
            city2TimezoneId = "Europe/London",
            notificationSoundUri = "",
            multiSelectedYearlyWatchList = ";",
            city3TimezoneId = "Asia/Tokyo",
            city4TimezoneId = "Asia/Hong_Kong",
            lastPointImportantColor = "",
            recentIconList = "",
            currentIdText = "",
            currentWatchAccountIdList = "",
            preferredWeatherTwLocationName = "臺北市";

    /**
     * The four language flags have no initializer and stay false until loadLocaleFlags sets them
     * from the locale. sixYuk, japLunar and japTermFest mirror preferences, and initPreferences
     * clears sixYuk and japLunar in memory when the locale is not Japanese.
     */
    public static boolean isEnglish, isChinese, isJapanese, isKorean,
            sixYuk = false, japLunar = false, japTermFest = true,
            showGoodTime4Detail = true,
            regionMatchFound = false,
            showFullscreenOnLockScreen = false;

    /**
     * getRangeSelectionMode falls back to a fixed 0 rather than to this field, so an in-memory
     * change is not used as the default when the key is absent.
     */
    public static int rangeSelectionMode = 0;

    /**
     * First day of the week as a Calendar constant (1 = Sunday, 2 = Monday), set from
     * weekStartIndex by initPreferences.
     */
    public static int firstDayOfWeek = 1;

    /**
     * Display options with no preference of their own: iconPosition is
     * CalendarDayBoxBg.ICON_BOTTOM (0) or ICON_TOP (1), eventLayoutStyle 0 is the week page's
     * default layout, todayBarStyle picks the week notification's today bar, weekFontSize is the
     * week widget's row font size (0 adds no row padding), dayViewSetting is handed to the day
     * view.
     */
    public static int iconPosition = 0, eventLayoutStyle = 0, todayBarStyle = 0, weekFontSize = 0,
            dayViewSetting = 0;
    public static boolean showAltCalendar = false, largeIcons = false;

    /**
     * Preference keys of rows in the settings screens that no static field mirrors.
     */
    public static final String displayLunarKey = "sp_display_lunar",
            displayLunarMonthNameKey = "sp_display_lunar_month_name",
            displayLunarDayKey = "sp_display_lunar_day",
            displayHolidayImportedCalendarKey = "sp_display_holiday_imported_calendar",
            notificationOptionKey = "sp_notification_option",
            notificationDetailKey = "sp_notification_detail";

    public static boolean useLargeIcons() {
        return largeIcons;
    }

    /**
     * Marked public holidays ("#" in the holiday text) get their own highlight only in the
     * special calendar modes, the modes in which MiniMonthView also strips the mark.
     */
    public static boolean highlightMarkedDays() {
        return isAnySpecialMode();
    }

    /**
     * Default SharedPreferences of the context given to the constructor. The instance getters read
     * through it, while the put helpers used by the setters look the file up again from
     * appContext.
     */
    public SharedPreferences prefs;
    /**
     * Preference key names. The stored strings, spellings included, must stay exactly as they are;
     * otherwise values saved under the old names are no longer found and the fields fall back to
     * their defaults.
     */
    public static final String
            currentIdTextKey = "sp_current_id_text",
            accountNameKey = "sp_account_name",
            deleteFileIdHashKey = "sp_delete_file_id_hash",
            watchAccountIdListKey = "sp_current_watch_account_id_list",
            lastUsedCalendarAccountKey = "sp_last_used_calendar_account_for_adding_event",
            notificationKey = "sp_notification",
            weekStartIndexKey = "sp_week_start_index", clearSearchHistoryKey = "sp_clear_search_history", dayViewDayNumKey = "sp_day_view_day_num", sortingIndexKey = "sp_sorting_index", rangeSelectionModeKey = "sp_range_selection_mode", calendarViewIndexKey = "sp_calendar_view_index", themeIndexKey = "sp_theme_index", translateIndexKey = "sp_translate_index", longitudeKey = "sp_lng", latitudeKey = "sp_lat",
            useGoogleCalendarColorKey = "sp_use_google_calendar_color",
            drawTimelineKey = "sp_draw_timeline",
            highlight1To15Key = "sp_hightlight_1_15",
            lunarCalKey = "sp_lunar_cal",
            dayFontIndexKey = "sp_day_font_index",

            city1TimezoneIdKey = "sp_city1_timezone_id",
            city2TimezoneIdKey = "sp_city2_timezone_id",
            city3TimezoneIdKey = "sp_city3_timezone_id",
            city4TimezoneIdKey = "sp_city4_timezone_id";

    /**
     * More preference key names, used the same way. The value type differs per key, as the typed
     * getters show: weatherHkNdaysKey holds a String, lastTimeOpenStoreTimeKey a long,
     * themeIndexKey an int. Reading a key with the wrong getter throws ClassCastException.
     */
    public static String
            widgetCounterValueKey = "sp_widget_counter_value",
            quickEditKey = "sp_quick_edit",
            addDefaultReminderKey = "sp_add_default_reminder_for_new_event",
            quickAddEventShowVoiceInputKey = "sp_quick_add_event_show_voice_input",
            eventRemindSaveKey = "sp_event_remind_save",
            outsideEeaKey = "sp_outside_eea",
            pushFinishBottomKey = "sp_push_finish_bottom",
            checkboxOnRightKey = "sp_checkbox_on_right",
            holidayColorIndexKey = "sp_holiday_color_index",
            notificationAllHolidayCalendarKey = "sp_notification_all_holiday_calendar",
            currentTtsNameKey = "sp_current_tts_name", notificationSoundUriKey = "sp_notification_sound_uri", customNotificationSoundKey = "sp_custom_notification_sound",
            useDatePickerCalendarViewKey = "sp_use_date_picker_calendar_view", useTimePickerClockViewKey = "sp_use_time_picker_clock_view", monthFullscreenModeKey = "sp_month_fullscreen_mode", reminderShowColorKey = "sp_reminder_show_color",
            showFullscreenOnLockScreenKey = "sp_show_fullscreen_on_lock_screen",
            showLongLunarInDetailViewKey = "sp_show_long_lunar_in_detail_view",
            miniWeekCalendarColorIndexKey = "sp_mini_week_calendar_color_index", showWeatherIconKey = "sp_show_weather_icon", listShowWeatherHkKey = "sp_list_show_weather_hk",
            listShowWeatherTwKey = "sp_list_show_weather_tw",
            listShowWeatherMoKey = "sp_list_show_weather_mo",
            listShowWeatherSgKey = "sp_list_show_weather_sg",

            weatherHkNdaysKey = "sp_weather_hk_nday_num",
            weatherTwNdaysKey = "sp_weather_tw_nday_num",
            weatherMoNdaysKey = "sp_weather_mo_nday_num",
            weatherSgNdaysKey = "sp_weather_sg_nday_num",

            preferedWeatherStationIndexKey = "sp_prefered_weather_station_index",
            preferedWeatherTwLocationNameKey = "sp_prefered_weather_tw_location_name",

            recentIconListKey = "sp_recent_icon_list",
            lastVisitIconTabIndexKey = "sp_last_visit_icon_tab_index",

            showWeatherTwIconKey = "sp_show_weather_tw_icon",
            showWeatherMoIconKey = "sp_show_weather_mo_icon",
            showWeatherSgIconKey = "sp_show_weather_sg_icon",

            showGoodTimeDetailKey = "sp_show_good_time4_detail_dayview",

            askRateKey = "sp_ask_rate",
            askLocationChineseLocaleKey = "sp_ask_location_chinese_locale",
            askLocationSpecialLocaleKey = "sp_ask_location_special_locale",
            askUpgradeKey = "sp_ask_upgrade1",
            ageCheckBirthdateTimestampNumKey = "sp_age_check_birthdate_timestamp_num",
            buyRemoveAdKey = "sp_buy_remove_ad",
            buyFullIconKey = "sp_buy_full_icon",
            buyChineseConvertKey = "sp_buy_chinese_convert",
            buyGoodhourWidgetKey = "sp_buy_goodhour_widget",
            buyStickynoteConfigKey = "sp_buy_stickynote_config",
            buyWeekViewNotifyColorKey = "sp_buy_week_view_notify_color",
            lastTimeOpenStoreTimeKey = "sp_last_time_open_store_time_num",
            lastViewEventShowAdTimeNumKey = "sp_last_view_event_show_ad_time_num",
            calendarNotificationModeIntKey = "sp_calendar_notification_mode_int",
            calendarNotificationKey = "sp_calendar_notification",
            configNotificationKey = "sp_config_notification",
            autoHolidayCalIndexKey = "sp_auto_holiday_cal_i_num",

            dayDrawIndexKey = "sp_day_draw_index",
            showWeekdayBarKey = "sp_show_weekday_bar",
            weekShowCandoKey = "sp_week_show_cando",
            previewSampleTextKey = "sp_preview_sample_text",
            lastPointImportantColorKey = "sp_last_point_important_color",

            ttsKey = "sp_tts",
            ttsWifiKey = "sp_tts_wifi",
            ttsSpeedNumKey = "sp_tts_speed_num",
            ttsPitchNumKey = "sp_tts_pitch_num",
            listShowCandoKey = "sp_list_show_cando",
            useColorIconKey = "sp_use_color_icon",
            publicHolidayIndexKey = "sp_public_holiday_index",
            notificationPriorityIndexKey = "sp_notification_priority_index",
            notifyIconIndexKey = "sp_notify_icon_index",
            todayBgColorIndexKey = "sp_today_bg_color_index",
            sundayBgColorIndexKey = "sp_sunday_bg_color_index",
            satBgColorIndexKey = "sp_sat_bg_color_index",
            satColorIndexKey = "sp_sat_color_index",
            notificationBgColorIndexKey = "sp_notification_bg_color_index",
            holidayBgColorIndexKey = "sp_holiday_bg_color_index",
            sundayColorIndexKey = "sp_sunday_color_index",
            weekdayBgColorIndexKey = "sp_weekday_bg_color_index",
            previewLongDescriptionKey = "sp_preview_long_description",
            japLunarKey = "sp_jap_lunar",
            sixYukKey = "sp_six_yuk",
            japTermFestKey = "sp_jap_term_fest",

            lastSelectedYearlyCalendarIdKey = "sp_last_selected_yearly_calendar_id_num",
            selectedBoxBgColorIndexKey = "sp_selected_box_bg_color_index",
            lastMultiSelectedYearlyCalendarWatchListKey = "sp_last_multi_selected_yearly_calendar_watch_list",
            createdLocalCalendarKey = "sp_created_local_calendar",
            dayBoxStyleIndexKey = "sp_day_box_style_index",
            dayBoxFontSizeAdjustmentIndexKey = "sp_day_box_font_size_adjustment_index",
            weekNumMethodIndexKey = "sp_week_num_method_index",
            allowFullScreenKey = "sp_allow_full_screen",
            showStoreIconKey = "sp_show_store_icon",
            askOptimizeFirstPageKey = "sp_ask_optimize_first_page",
            showUsaSpecialInfoKey = "sp_show_usa_special_info",
            eventAlwaysCoverHolidayInfoKey = "sp_event_always_cover_holiday_info",
            neverShowMiUiSpecialPermissionDialogKey = "sp_never_show_mi_ui_special_permission_dialog",
            portraitWidthDpValueKey = "sp_portrait_width_dp_value";

    /**
     * weekStartIndex is a String-stored number. initPreferences turns 0 into a Sunday first day
     * and any other value into Monday.
     */
    public static int weekStartIndex = 0, defaultYear = 2000,
            defaultTtsSpeed = 2;

    public static final int maxDisplayItems = 9, defaultSize10 = 10, defaultSize22 = 22, indexZero = 0,
            modeZero = 0, modeOne = 1, modeTwo = 2;

    /**
     * Stays -1 until initPreferences stores the smaller screen dimension in dp here. That value
     * then seeds portraitWidthDp when none is saved.
     */
    public static int defaultFontSizeIndex = -1;

    public static final int fullCircleDegrees = 360,
            widthSmall = 200,
            widthMedium = 220;

    /**
     * fontScale is the system font scale from the configuration, and fontScaleRatio is
     * portraitWidthDp divided by 360. initPreferences sets both.
     */
    public static double fontScale = 1.0, fontScaleRatio = 1.0;

    public static boolean isDisabledMode() {
        return false;
    }

    public static final boolean alwaysOn = true;

    public static void reservedHook() {
    }

    public static void placeholder() {
    }

    /**
     * True for calendarType 15, 6, 20, 2, 41, 8 or 29, and false for any other value, including 0
     * before a region is chosen.
     */
    public static boolean isAnySpecialMode() {
        return isCalendarType15() || isCalendarType6() || isCalendarType20() || isCalendarType2() || isCalendarType41() || isCalendarType8() || isCalendarType29();
    }

    /**
     * Scales the portrait width against a 360 dp baseline: 411 gives 411 / 360 ≈ 1.142, and 320
     * gives about 0.889. Exactly 360 or -1 return 1.0. A width of 0 would return 0.0, which
     * initPreferences avoids by replacing a stored 0 before it calls this.
     */
    public static double getFontScaleRatio() {
        if (portraitWidthDp == 360 || portraitWidthDp == -1) {
            return 1.0;
        }
        return (double) portraitWidthDp / 360;
    }

    /**
     * Creates the single Settings object on first use, which also sets appContext and prefs. Later
     * calls ignore the context argument and return the same object. The setters and saveWatchList
     * depend on appContext, so this must run before them.
     */
    public static Settings getInstance(Context context) {
        if (instance == null) {
            instance = new Settings(context);
        }
        return instance;
    }

    /**
     * Long.MAX_VALUE is the unset marker: it is the field's initial value and the fallback
     * getAgeCheckBirthdateTimestamp passes. Any saved birthdate timestamp therefore makes this
     * true.
     */
    public static boolean isBirthdateSet() {
        return ageCheckBirthdateTimestamp != Long.MAX_VALUE;
    }

    /**
     * Same test as isBirthdateSet.
     */
    public static boolean hasBirthdate() {
        return ageCheckBirthdateTimestamp != Long.MAX_VALUE;
    }

    /**
     * False for 0 and for any negative value, so only a positive calendarType counts as chosen.
     */
    public static boolean hasCalendarType() {
        return calendarType > 0;
    }

    public static boolean isCalendarType15() {
        return calendarType == 15;
    }

    public static boolean isCalendarType6() {
        return calendarType == 6;
    }

    public static boolean isCalendarType20() {
        return calendarType == 20;
    }

    public static boolean isCalendarType2() {
        return calendarType == 2;
    }

    public static boolean isCalendarType41() {
        return calendarType == 41;
    }

    public static boolean isCalendarType8() {
        return calendarType == 8;
    }

    public static boolean isCalendarType29() {
        return calendarType == 29;
    }

    public static boolean isCalendarType3() {
        return calendarType == 3;
    }

    public static boolean isCalendarType5() {
        return calendarType == 5;
    }

    public static boolean isSameAsType5() {
        return isCalendarType5();
    }

    public static boolean isCalendarType4() {
        return calendarType == 4;
    }

    public static boolean isCalendarType42() {
        return calendarType == 42;
    }

    public static boolean isCalendarType7() {
        return calendarType == 7;
    }

    public static boolean isCalendarType1() {
        return calendarType == 1;
    }

    /**
     * hasRegionSpecialA is refreshed by each loadLocaleFlags call, so the result follows the
     * latest locale check, not a stored preference.
     */
    public static boolean isCalendarType1AndRegion() {
        return calendarType == 1 && hasRegionSpecialA;
    }

    /**
     * Same as the type 1 check but with hasRegionSpecialB, which loadLocaleFlags also recomputes
     * on each call.
     */
    public static boolean isCalendarType2AndRegion() {
        return calendarType == 2 && hasRegionSpecialB;
    }

    /**
     * initPreferences leaves colorIconFlag at its initial true, so after startup this follows the
     * useColorIcon preference until the flag is cleared.
     */
    public static boolean isBothEnabled() {
        return useColorIcon && colorIconFlag;
    }

    /**
     * Instance method, unlike the static type checks; true when calendarType is 1, 4 or 5.
     */
    public boolean isCalendarType1Or4Or5() {
        return isCalendarType1() || isCalendarType4() || isCalendarType5();
    }

    /**
     * Derives the language flags and useLocalHolidays from the context's locale. It reads
     * calendarType and isCalendarType1, so calendarType must be loaded before the call, as
     * initPreferences does.
     */
    public static void loadLocaleFlags(Context context) {
        try {
            Locale locale = context.getResources().getConfiguration().locale;

            String language = locale.getLanguage();
            // getISO3Country throws MissingResourceException when the country has no three-letter
            // code. The outer catch then falls back to the English flags.
            String country = locale.getISO3Country();
            // Reset first so a value from an earlier call cannot survive; each language branch
            // below sets it again.
            useLocalHolidays = false;

            // Both region flags are recomputed on every call and feed isCalendarType1AndRegion and
            // isCalendarType2AndRegion.
            hasRegionSpecialA = CalendarUtils.isRegionSpecialA();
            hasRegionSpecialB = CalendarUtils.isRegionSpecialB();

            // Language wins over country. zh and ja turn on local holidays at once and en does
            // not. Only a language outside these three reaches the Korean check, so ko-KR is
            // Korean while en-KR is English.
            if (language.equals("zh")) {
                isEnglish = false;
                isChinese = true;
                isJapanese = false;
                useLocalHolidays = true;
                isKorean = false;
            } else if (language.equals("ja")) {
                isEnglish = false;
                isJapanese = true;
                isChinese = false;
                useLocalHolidays = true;
                isKorean = false;
            } else if (language.equals("en")) {
                isEnglish = true;
                isChinese = false;
                isJapanese = false;
                useLocalHolidays = false;
                isKorean = false;
            } else if (country != null && country.equals("KOR")) {
                isEnglish = false;
                isChinese = false;
                isJapanese = false;
                useLocalHolidays = false;
                isKorean = true;
            } else {
                isEnglish = true;
                isChinese = false;
                isJapanese = false;
                useLocalHolidays = false;
                isKorean = false;
            }

            // Each branch below only sets useLocalHolidays to true, so their order changes
            // nothing: the result is true if any single test passes. For example, calendarType 23
            // on an English device is enough.
            if (!useLocalHolidays) {
                // holiday calendar types that use local holidays
                boolean localHolidayType;
                // calendarType 19 and 21 through 28 count as local-holiday types; 20 is not among
                // them.
                switch (calendarType) {
                    case 19:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                        localHolidayType = true;
                        break;
                    default:
                        localHolidayType = false;
                        break;
                }

                if (CalendarUtils.isLocaleWithLocalHolidays()) {
                    useLocalHolidays = true;
                } else if (CalendarUtils.isDeviceWithLocalHolidays()) {
                    useLocalHolidays = true;
                } else if (CalendarUtils.isCountryWithLocalHolidays()) {
                    useLocalHolidays = true;
                } else if (localHolidayType) {
                    useLocalHolidays = true;
                } else if (CalendarUtils.isRegionWithLocalHolidays()) {
                    useLocalHolidays = true;
                } else if (isCalendarType1()) {
                    useLocalHolidays = true;
                } else if (CalendarUtils.isLanguageWithLocalHolidays()) {
                    useLocalHolidays = true;
                } else if (CalendarUtils.isTimezoneWithLocalHolidays()) {
                    useLocalHolidays = true;
                }
            }
        } catch (Exception e) {
            // On any exception the flags fall back to English without local holidays. isKorean
            // keeps whatever it held before, since this path does not touch it.
            e.printStackTrace();
            isEnglish = true;
            isChinese = false;
            isJapanese = false;
            useLocalHolidays = false;
        }
    }

    /**
     * Returns the language code of the context's locale, or "" when the context is null or reading
     * the configuration throws.
     */
    public static String currentLanguage(Context context) {
        String lang = "";
        if (context != null) {
            try {
                lang = context.getResources().getConfiguration().locale.getLanguage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return lang;
    }

    /**
     * Turns a map of calendar ID strings to visibility into the saved watch list. Each key whose
     * value is true is trimmed, appended with a ";" separator and made visible through
     * EventLoader, and the result is committed via setCurrentWatchAccountIdList. A null map does
     * nothing.
     */
    public static void saveWatchList(Hashtable<String, Boolean> ht) {
        if (ht != null) {
            StringBuffer sb = new StringBuffer();
            // Hashtable enumeration order is not insertion order, so {"3"=true, "5"=false,
            // "8"=true} may be saved as "3;8" or as "8;3".
            Enumeration<String> e = ht.keys();
            while (e.hasMoreElements()) {
                String objStr = String.valueOf(e.nextElement());
                // Hashtable rejects null values, so unboxing the Boolean for a key returned by
                // keys() cannot hit null.
                if (ht.get(objStr)) {
                    String rid = objStr.trim();
                    sb.append(rid);
                    sb.append(";");

                    // Long.parseLong throws NumberFormatException for a key that is not a decimal
                    // number after trimming. That ends the method before anything is saved, though
                    // calendars handled earlier in the loop have already been made visible.
                    EventLoader.setCalendarVisible(appContext, Long.parseLong(rid));
                }
            }
            String str = sb.toString();
            // Drops the trailing separator, so "3;8;" is saved as "3;8"; a map with no true values
            // saves an empty list.
            if (str.endsWith(";")) {
                str = str.substring(0, str.length() - 1);
            }
            // appContext is set only by the constructor, so this expects getInstance to have run
            // already. With appContext still null, the constructor call made here would throw.
            Settings st = Settings.getInstance(appContext);
            st.setCurrentWatchAccountIdList(str);
        }
    }

    /**
     * Returns the same default SharedPreferences file the getters read, for callers that need the
     * raw object.
     */
    public static SharedPreferences getPreferences(Context context) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        return settings;
    }

    /**
     * Each put helper opens an editor, writes one key and calls commit. commit writes to disk
     * synchronously on the calling thread, and its success result is ignored.
     */
    public static void putBooleanPref(Context context, final String key,
                                      final boolean value) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        settings.edit().putBoolean(key, value).commit();
    }

    /**
     * Same pattern for an int value. Writing replaces whatever type the key held before, but
     * reading it back with a mismatched getter throws ClassCastException.
     */
    public static void putIntPref(Context context, final String key,
                                  final int value) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        settings.edit().putInt(key, value).commit();
    }

    /**
     * Besides plain strings, this stores the numbers kept as text: day draw, translate, day font,
     * week start, public holiday, day-box font size and the four weather day counts, whose getters
     * parse the string back.
     */
    public static void putStringPref(Context context, final String key,
                                     final String value) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        settings.edit().putString(key, value).commit();
    }

    /**
     * Long variant, used for the store and ad timestamps and the birthdate timestamp.
     */
    public static void putLongPref(Context context, final String key,
                                   final long value) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        settings.edit().putLong(key, value).commit();
    }

    /**
     * Holds the object returned by getInstance; null until the first call.
     */
    public static Settings instance = null;

    /**
     * initPreferences overwrites this with the stored value, which falls back to true until
     * setFirstLaunch saves another.
     */
    public static boolean firstLaunch = true;
    /**
     * calendarType holds the public-holiday index saved under publicHolidayIndexKey. 0 means none
     * chosen yet, the only state in which applyRegionDefaults and applyChineseDefaults pick one.
     */
    public static int calendarType = 0,
            notificationBgColorIndex = 1,
            sundayColorIndex = 0,
            satColorIndex = 3,
            miniWeekCalendarColorIndex = 0,
            sortingIndex = 2,
            dayFontIndex = 0;

    public static String firstLaunchKey = "sp_first_launch";

    public static int dayDrawIndex = 1;

    public static int notifyIconIndex = 0;
    public static int notificationPriorityIndex = 0;

    /**
     * autoHolidayCalINum is stored as an int under autoHolidayCalIndexKey.
     */
    public static int holidayColorIndex = 1, autoHolidayCalINum = 0;

    public static boolean colorIconFlag = true;

    /**
     * Timestamps stored as longs. ageCheckBirthdateTimestamp uses Long.MAX_VALUE for not set,
     * which isBirthdateSet checks for.
     */
    public static long lastTimeOpenStoreTime = 0,
            lastViewEventShowAdTime = 0,
            ageCheckBirthdateTimestamp = Long.MAX_VALUE;

    /**
     * Application context written by the constructor. saveWatchList and every setter read it, so
     * it must be set before any of them runs.
     */
    public static Context appContext = null;

    /**
     * Calling the constructor directly instead of through getInstance still replaces appContext
     * but leaves the instance field pointing at the earlier object.
     */
    public Settings(Context context) {
        appContext = context.getApplicationContext();  // only the application context is kept in the static field
        // prefs uses the caller's context, but the default preferences file is the same for every
        // context of the app, so it matches the file the put helpers reach through appContext.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Copies stored preferences into the static fields, then applies locale-driven adjustments;
     * call it once the instance exists. Several steps depend on earlier ones, as noted below, so
     * reordering the assignments can change which defaults apply.
     */
    public void initPreferences() {

        // With readAgain false, setDefaultValues writes pref_main's XML defaults only the first
        // time and never overwrites saved values. It runs first so the getters below see those
        // defaults instead of the field initializers.
        PreferenceManager.setDefaultValues(appContext, R.xml.pref_main, false);

        currentWatchAccountIdList = getCurrentWatchAccountIdList();
        currentIdText = getCurrentIdText();
        useGoogleCalendarColor = isUseGoogleCalendarColor();

        themeIndex = getThemeIndex();
        lunarCal = isLunarCal();
        highlight1To15 = isHighlight1To15();
        sortingIndex = getSortingIndex();
        weekStartIndex = getWeekStartIndex();
        translateIndex = getTranslateIndex();
        lat = getLat();
        lng = getLng();
        rangeSelectionMode = getRangeSelectionMode();
        notification = isNotification();
        dayFontIndex = getDayFontIndex();
        city1TimezoneId = getCity1TimezoneId();
        city2TimezoneId = getCity2TimezoneId();
        city3TimezoneId = getCity3TimezoneId();
        city4TimezoneId = getCity4TimezoneId();
        ttsEnabled = isTtsEnabled();
        ttsWifi = isTtsWifi();
        currentTtsName = getCurrentTtsName();
        ttsSpeedNum = getTtsSpeedNum();
        ttsPitchNum = getTtsPitchNum();
        previewSampleText = getPreviewSampleText();
        dayDrawIndex = getDayDrawIndex();
        listShowCando = isListShowCando();
        weekShowCando = isWeekShowCando();
        showWeekdayBar = isShowWeekdayBar();
        showGoodTime4Detail = isShowGoodTime4Detail();

        listShowWeatherHk = isListShowWeatherHk();
        weatherHkNdayNum = getWeatherHkNdayNum();
        // Reads into preferredWeatherStationIndex2, not preferredWeatherStationIndex; the matching
        // getter and setter use the same field.
        preferredWeatherStationIndex2 = getPreferredWeatherStationIndex();
        showWeatherIcon = isShowWeatherIcon();

        listShowWeatherTw = isListShowWeatherTw();

        // getMinimumIndex returns the smaller screen dimension in dp, which the next step uses as
        // the portrait width.
        defaultFontSizeIndex = getMinimumIndex();

        // A stored width of 0, the field's initial fallback, means none has been saved. The
        // measured width is then committed or kept in memory only, depending on
        // CalendarUtils.shouldSavePortraitWidth. A saved width such as 392 is kept as it is.
        portraitWidthDp = getPortraitWidthDp();
        if (portraitWidthDp == 0) {
            if (CalendarUtils.shouldSavePortraitWidth(appContext)) {
                setPortraitWidthDp(defaultFontSizeIndex);
            } else {
                portraitWidthDp = defaultFontSizeIndex;
            }
        }

        // Must follow the width logic above, because getFontScaleRatio divides portraitWidthDp by
        // 360; with 392 the ratio is about 1.089.
        fontScaleRatio = getFontScaleRatio();

        fontScale = appContext.getResources().getConfiguration().fontScale;

        firstLaunch = isFirstLaunch();

        buyRemoveAd = isBuyRemoveAd();
        buyFullIcon = isBuyFullIcon();
        buyChineseConvert = isBuyChineseConvert();
        buyGoodHourWidget = isBuyGoodHourWidget();
        buyStickynoteConfig = isBuyStickynoteConfig();
        buyWeekViewNotifyColor = isBuyWeekViewNotifyColor();

        askRate = isAskRate();
        askLocationChinese = isAskLocationChinese();
        askLocationSpecial = isAskLocationSpecial();
        askUpgrade = isAskUpgrade();

        lastTimeOpenStoreTime = getLastTimeOpenStoreTime();
        lastViewEventShowAdTime = getLastViewEventShowAdTime();
        widgetCounterValue = getWidgetCounterValue();

        calendarNotification = isCalendarNotification();
        notifyIconIndex = getNotifyIconIndex();
        notificationPriorityIndex = getNotificationPriorityIndex();
        autoHolidayCalINum = getAutoHolidayCalINum();
        miniWeekCalendarColorIndex = getMiniWeekCalendarColorIndex();
        holidayColorIndex = getHolidayColorIndex();
        sundayColorIndex = getSundayColorIndex();
        satColorIndex = getSatColorIndex();
        notificationBgColorIndex = getNotificationBgColorIndex();
        // calendarType must be loaded here, before loadLocaleFlags checks it for the local-holiday
        // types and type 1, and before the region defaults further down.
        calendarType = getPublicHolidayIndex();
        pushFinishBottom = isPushFinishBottom();

        checkboxOnRight = isCheckboxOnRight();
        quickEdit = isQuickEdit();

        // first day of the week: 1 = Sunday, 2 = Monday
        if (weekStartIndex == 0) {
            // Any non-zero index, not only 1, selects Monday, so a stored index of 3 also gives 2.
            firstDayOfWeek = 1;
        } else {
            firstDayOfWeek = 2;
        }

        notificationSoundUri = getNotificationSoundUri();
        customNotificationSound = isCustomNotificationSound();

        japLunar = isJapLunar();
        sixYuk = isSixYuk();
        japTermFest = isJapTermFest();

        // Needs calendarType from above. Its isJapanese and isChinese results drive each locale
        // adjustment that follows.
        loadLocaleFlags(appContext);
        // Runs before the colour block so that, for a Japanese locale, the Saturday fallback is
        // 10. getSaturdayBgColorIndex still returns a saved value if there is one.
        applyJapanDefaults();
        { // for today border color
            todayBgColorIndex = getTodayBgColorIndex();
            sundayBgColorIndex = getSundayBgColorIndex();
            saturdayBgColorIndex = getSaturdayBgColorIndex();
            weekdayBgColorIndex = getWeekdayBgColorIndex();
            selectedBoxBgColorIndex = getSelectedBoxBgColorIndex();
        }
        previewLongDescription = isPreviewLongDescription();
        lastPointImportantColor = getLastPointImportantColor();
        addDefaultReminder = isAddDefaultReminder();
        eventRemindSave = isEventRemindSave();

        lastSelectedYearlyCalendarId = getLastSelectedYearlyCalendarId();
        dayBoxFontSizeAdjustmentIndex = getDayBoxFontSizeAdjustmentIndex();
        reminderShowColor = isReminderShowColor();
        dayBoxStyleIndex = getDayBoxStyleIndex();
        useDatePickerCalendarView = isUseDatePickerCalendarView();
        useTimePickerClockView = isUseTimePickerClockView();

        weekNumMethodIndex = getWeekNumMethodIndex();
        monthFullscreenMode = isMonthFullscreenMode();
        allowFullScreen = isAllowFullScreen();
        showStoreIcon = isShowStoreIcon();
        askOptimizeFirstPage = isAskOptimizeFirstPage();

        showLongLunarInDetailView = isShowLongLunarInDetailView();
        useColorIcon = isUseColorIcon();

        recentIconList = getRecentIconList();
        lastVisitIconTabIndex = getLastVisitIconTabIndex();

        showFullscreenOnLockScreen = isShowFullscreenOnLockScreen();

        //Taiwan weather
        preferredWeatherTwLocationName = getPreferredWeatherTwLocationName();

        showWeatherTwIcon = isShowWeatherTwIcon();
        weatherTwNdayNum = getWeatherTwNdayNum();

        listShowWeatherMo = isListShowWeatherMo();
        showWeatherMoIcon = isShowWeatherMoIcon();
        weatherMoNdayNum = getWeatherMoNdayNum();

        listShowWeatherSg = isListShowWeatherSg();
        showWeatherSgIcon = isShowWeatherSgIcon();
        weatherSgNdayNum = getWeatherSgNdayNum();

        showUsaSpecialInfo = isShowUsaSpecialInfo();
        eventAlwaysCoverHolidayInfo = isEventAlwaysCoverHolidayInfo();
        neverShowMiUiDialog = isNeverShowMiUiDialog();

        showVoiceInput = isShowVoiceInput();
        outsideEea = isOutsideEea();

        ageCheckBirthdateTimestamp = getAgeCheckBirthdateTimestamp();
        // May be overridden just below without being saved, so the stored mode comes back once the
        // condition no longer holds.
        calendarNotificationModeInt = getCalendarNotificationModeInt();

        // On OS level 31 or higher, when CalendarUtils reports notifications as restricted and the
        // app cannot post them, the in-memory mode is forced to 1 for this session only.
        if (CalendarUtils.getOsLevel(appContext) >= 31 && CalendarUtils.isNotificationRestricted() && !CalendarUtils.canPostNotifications(appContext)) {
            calendarNotificationModeInt = 1;
        }

        multiSelectedYearlyWatchList = getMultiSelectedYearlyWatchList();

        // ";" is the unset marker. Japanese locales seed the list with "-997" and all others with
        // "-999". A positive last-selected yearly calendar, for example 12, is then appended to
        // give "-999;12"; the append reads the field that the first setter call has just updated.
        if (multiSelectedYearlyWatchList.equals(";")) {
            if (isJapanese) {
                setMultiSelectedYearlyWatchList("-997");
            } else if (isChinese) {
                setMultiSelectedYearlyWatchList("-999");
            } else {
                setMultiSelectedYearlyWatchList("-999");
            }

            if (lastSelectedYearlyCalendarId != -999 && lastSelectedYearlyCalendarId > 0) {
                setMultiSelectedYearlyWatchList(multiSelectedYearlyWatchList + ";" + lastSelectedYearlyCalendarId);
            }
        }

        // Lunar display is turned off in memory for non-Chinese locales without changing the saved
        // preference, so it returns if the locale later becomes Chinese.
        if (!isChinese) {
            lunarCal = false;
        }

        // Japanese locales may receive a default public-holiday index and lose the 1-to-15
        // highlight in memory. Other locales lose sixYuk and japLunar in memory only.
        if (isJapanese) {
            applyChineseDefaults();
            highlight1To15 = false;
        } else {
            sixYuk = false;
            japLunar = false;
        }

        // Failures while picking a region are printed and ignored, so initPreferences still
        // completes.
        try {
            applyRegionDefaults();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only changes the in-memory fallback. The Saturday colour is read from preferences
     * afterwards, and a saved value still wins.
     */
    public final void applyJapanDefaults() {
        if (isJapanese) {
            saturdayBgColorIndex = 10;
        }
    }

    /**
     * Acts only for a Japanese locale that is still flagged to ask and has no public-holiday index
     * chosen. It clears the ask flag and commits index 7, which also sets calendarType.
     * askLocationChinese is then false, so this does not run again.
     */
    public final void applyChineseDefaults() {
        if (isJapanese && askLocationChinese && calendarType == 0) {
            getInstance(appContext).setAskLocationChinese(false);
            getInstance(appContext).setPublicHolidayIndex(7);
        }
    }

    /**
     * Picks a public-holiday region from the default locale's country for locales that are neither
     * Chinese nor Japanese. It acts only while askLocationChinese is true and calendarType is 0.
     * Each branch that runs clears askLocationChinese, so the choice is made at most once.
     */
    public final void applyRegionDefaults() {

        if (!isChinese && !isJapanese) {
            if (askLocationChinese && calendarType == 0) {
                // Uses Locale.getDefault, not the context locale read by loadLocaleFlags, so the
                // two can disagree. Lower-casing with Locale.US avoids locale-specific case rules
                // such as the Turkish dotless i.
                String newLocale = Locale.getDefault().getCountry().toLowerCase(Locale.US);

                // With no holiday regions loaded, it returns before clearing askLocationChinese,
                // so the next initPreferences tries again.
                if (LunarDate.holidayRegionList.size() == 0) {
                    return;
                }

                // Reset here and set only by the generic branch below; the special-cased countries
                // never set it.
                regionMatchFound = false;

                // au, ie and gb or uk map to fixed region codes instead of their own country
                // codes: "au_atc", "ir" and "uk1". askLocationSpecial is set only when that code
                // is found, and askLocationChinese is cleared either way.
                if (newLocale.equals("au")) {
                    for (int i = 0; i != LunarDate.holidayRegionList.size(); i++) {
                        HolidayEntry e5 = LunarDate.holidayRegionList.get(i);
                        String cName = e5.code.toLowerCase(Locale.US);

                        if (cName.equals("au_atc")) {
                            getInstance(appContext).setPublicHolidayIndex(e5.regionId);
                            getInstance(appContext).setAskLocationSpecial(true);
                            break;
                        }
                    }
                    getInstance(appContext).setAskLocationChinese(false);
                } else if (newLocale.equals("ie")) {
                    for (int i = 0; i != LunarDate.holidayRegionList.size(); i++) {
                        HolidayEntry e5 = LunarDate.holidayRegionList.get(i);
                        String cName = e5.code.toLowerCase(Locale.US);

                        if (cName.equals("ir")) {
                            getInstance(appContext).setPublicHolidayIndex(e5.regionId);
                            getInstance(appContext).setAskLocationSpecial(false);
                            break;
                        }
                    }
                    getInstance(appContext).setAskLocationChinese(false);
                } else if (newLocale.equals("gb") || newLocale.equals("uk")) {
                    for (int i = 0; i != LunarDate.holidayRegionList.size(); i++) {
                        HolidayEntry e5 = LunarDate.holidayRegionList.get(i);
                        String cName = e5.code.toLowerCase(Locale.US);

                        if (cName.equals("uk1")) {
                            getInstance(appContext).setPublicHolidayIndex(e5.regionId);
                            getInstance(appContext).setAskLocationSpecial(true);
                            break;
                        }
                    }
                    getInstance(appContext).setAskLocationChinese(false);
                } else {
                    // Any other country matches a region whose code equals it after lower-casing,
                    // so "de" matches a code "DE". The first match wins and sets regionMatchFound.
                    for (int i = 0; i != LunarDate.holidayRegionList.size(); i++) {
                        HolidayEntry e5 = LunarDate.holidayRegionList.get(i);
                        String cName = e5.code.toLowerCase(Locale.US);

                        if (cName.equals(newLocale)) {
                            getInstance(appContext).setPublicHolidayIndex(e5.regionId);
                            regionMatchFound = true;
                            break;
                        }
                    }

                    // Both ask flags are cleared even when no region matched, which leaves
                    // calendarType at 0.
                    getInstance(appContext).setAskLocationChinese(false);

                    getInstance(appContext).setAskLocationSpecial(false);
                }
            }
        }
    }

    /**
     * Returns the smaller of screen width and height in dp, so 411 by 891 and 891 by 411 both give
     * 411, the portrait width whatever the current orientation.
     */
    public int getMinimumIndex() {
        int s1 = CalendarUtils.getScreenWidthDp(appContext);
        int s2 = CalendarUtils.getScreenHeightDp(appContext);

        if (s1 > s2) {
            return s2;
        }
        return s1;
    }

    /**
     * Like the other getters, returns the stored value or, when the key is absent, the static
     * field's current value. Calling it before initPreferences therefore yields the field's
     * initializer.
     */
    public boolean isUseColorIcon() {
        return prefs.getBoolean(useColorIconKey, useColorIcon);
    }

    /**
     * Like the other mirrored setters, commits to preferences first and then updates the static
     * field, so readers of the field see the new value only after the write has finished.
     */
    public void setUseColorIcon(final boolean value) {
        putBooleanPref(appContext, useColorIconKey, value);
        useColorIcon = value;
    }

    public boolean isShowLongLunarInDetailView() {
        return prefs.getBoolean(showLongLunarInDetailViewKey, showLongLunarInDetailView);
    }

    public void setShowLongLunarInDetailView(final boolean value) {
        putBooleanPref(appContext, showLongLunarInDetailViewKey, value);
        showLongLunarInDetailView = value;
    }

    public boolean isNotification() {
        return prefs.getBoolean(notificationKey, notification);
    }

    public void setNotification(final boolean value) {
        putBooleanPref(appContext, notificationKey, value);
        notification = value;
    }

    /**
     * Stored as a String, so it is read with getString and parsed; getInt on this key would throw
     * ClassCastException. A non-numeric string makes parseInt throw NumberFormatException out of
     * this method.
     */
    public int getDayDrawIndex() {
        return Integer.parseInt(prefs.getString(dayDrawIndexKey, String.valueOf(dayDrawIndex)));
    }

    /**
     * Stores the text form, for example 2 as "2", to match what getDayDrawIndex parses.
     */
    public void setDayDrawIndex(final int value) {
        putStringPref(appContext, dayDrawIndexKey, String.valueOf(value));
        dayDrawIndex = value;
    }

    public boolean isAskOptimizeFirstPage() {
        return prefs.getBoolean(askOptimizeFirstPageKey, askOptimizeFirstPage);
    }

    public void setAskOptimizeFirstPage(final boolean value) {
        putBooleanPref(appContext, askOptimizeFirstPageKey, value);
        askOptimizeFirstPage = value;
    }

    /**
     * Same String storage as the day draw index; an unparsable value also throws
     * NumberFormatException here.
     */
    public int getTranslateIndex() {
        return Integer.parseInt(prefs.getString(translateIndexKey, String.valueOf(translateIndex)));
    }

    public void setTranslateIndex(final int value) {
        putStringPref(appContext, translateIndexKey, String.valueOf(value));
        translateIndex = value;
    }

    /**
     * Same String storage and parsing as the day draw index, with no fallback on a bad value.
     */
    public int getDayFontIndex() {
        return Integer.parseInt(prefs.getString(dayFontIndexKey, String.valueOf(dayFontIndex)));
    }

    public void setDayFontIndex(final int value) {
        putStringPref(appContext, dayFontIndexKey, String.valueOf(value));
        dayFontIndex = value;
    }

    public boolean isAddDefaultReminder() {
        return prefs.getBoolean(addDefaultReminderKey, addDefaultReminder);
    }

    public void setAddDefaultReminder(final boolean value) {
        putBooleanPref(appContext, addDefaultReminderKey, value);
        addDefaultReminder = value;
    }

    public boolean isEventRemindSave() {
        return prefs.getBoolean(eventRemindSaveKey, eventRemindSave);
    }

    public void setEventRemindSave(final boolean value) {
        putBooleanPref(appContext, eventRemindSaveKey, value);
        eventRemindSave = value;
    }

    public boolean isAllowFullScreen() {
        return prefs.getBoolean(allowFullScreenKey, allowFullScreen);
    }

    public void setAllowFullScreen(final boolean value) {
        putBooleanPref(appContext, allowFullScreenKey, value);
        allowFullScreen = value;
    }

    public boolean isShowFullscreenOnLockScreen() {
        return prefs.getBoolean(showFullscreenOnLockScreenKey, showFullscreenOnLockScreen);
    }

    public void setShowFullscreenOnLockScreen(final boolean value) {
        putBooleanPref(appContext, showFullscreenOnLockScreenKey, value);
        showFullscreenOnLockScreen = value;
    }

    public boolean isShowStoreIcon() {
        return prefs.getBoolean(showStoreIconKey, showStoreIcon);
    }

    public void setShowStoreIcon(final boolean value) {
        putBooleanPref(appContext, showStoreIconKey, value);
        showStoreIcon = value;
    }

    public boolean isShowUsaSpecialInfo() {
        return prefs.getBoolean(showUsaSpecialInfoKey, showUsaSpecialInfo);
    }

    public void setShowUsaSpecialInfo(final boolean value) {
        putBooleanPref(appContext, showUsaSpecialInfoKey, value);
        showUsaSpecialInfo = value;
    }

    public boolean isEventAlwaysCoverHolidayInfo() {
        return prefs.getBoolean(eventAlwaysCoverHolidayInfoKey, eventAlwaysCoverHolidayInfo);
    }

    public void setEventAlwaysCoverHolidayInfo(final boolean value) {
        putBooleanPref(appContext, eventAlwaysCoverHolidayInfoKey, value);
        eventAlwaysCoverHolidayInfo = value;
    }

    public boolean isNeverShowMiUiDialog() {
        return prefs.getBoolean(neverShowMiUiSpecialPermissionDialogKey, neverShowMiUiDialog);
    }

    public void setNeverShowMiUiDialog(final boolean value) {
        putBooleanPref(appContext, neverShowMiUiSpecialPermissionDialogKey, value);
        neverShowMiUiDialog = value;
    }

    public boolean isShowVoiceInput() {
        return prefs.getBoolean(quickAddEventShowVoiceInputKey, showVoiceInput);
    }

    public void setQuickAddEventShowVoiceInput(final boolean value) {
        putBooleanPref(appContext, quickAddEventShowVoiceInputKey, value);
        showVoiceInput = value;
    }

    public boolean isListShowCando() {
        return prefs.getBoolean(listShowCandoKey, listShowCando);
    }

    public void setListShowCando(final boolean value) {
        putBooleanPref(appContext, listShowCandoKey, value);
        listShowCando = value;
    }

    public boolean isWeekShowCando() {
        return prefs.getBoolean(weekShowCandoKey, weekShowCando);
    }

    public void setWeekShowCando(final boolean value) {
        putBooleanPref(appContext, weekShowCandoKey, value);
        weekShowCando = value;
    }

    public boolean isShowWeekdayBar() {
        return prefs.getBoolean(showWeekdayBarKey, showWeekdayBar);
    }

    public void setShowWeekdayBar(final boolean value) {
        putBooleanPref(appContext, showWeekdayBarKey, value);
        showWeekdayBar = value;
    }

    public boolean isUseDatePickerCalendarView() {
        return prefs.getBoolean(useDatePickerCalendarViewKey, useDatePickerCalendarView);
    }

    public void setUseDatePickerCalendarView(final boolean value) {
        putBooleanPref(appContext, useDatePickerCalendarViewKey, value);
        useDatePickerCalendarView = value;
    }

    public boolean isUseTimePickerClockView() {
        return prefs.getBoolean(useTimePickerClockViewKey, useTimePickerClockView);
    }

    public void setUseTimePickerClockView(final boolean value) {
        putBooleanPref(appContext, useTimePickerClockViewKey, value);
        useTimePickerClockView = value;
    }

    /**
     * Mirrors the on/off switch; the separate notification mode is handled by
     * getCalendarNotificationModeInt.
     */
    public boolean isCalendarNotification() {
        return prefs.getBoolean(calendarNotificationKey, calendarNotification);
    }

    public void setCalendarNotification(final boolean value) {
        putBooleanPref(appContext, calendarNotificationKey, value);
        calendarNotification = value;
    }

    /**
     * Stored as an int, unlike the String-backed indexes such as the day draw index.
     */
    public int getNotifyIconIndex() {
        return prefs.getInt(notifyIconIndexKey, notifyIconIndex);
    }

    public void setNotifyIconIndex(final int value) {
        putIntPref(appContext, notifyIconIndexKey, value);
        notifyIconIndex = value;
    }

    public int getNotificationPriorityIndex() {
        return prefs.getInt(notificationPriorityIndexKey, notificationPriorityIndex);
    }

    public void setNotificationPriorityIndex(final int value) {
        putIntPref(appContext, notificationPriorityIndexKey, value);
        notificationPriorityIndex = value;
    }

    public int getAutoHolidayCalINum() {
        return prefs.getInt(autoHolidayCalIndexKey, autoHolidayCalINum);
    }

    public void setAutoHolidayCalINum(final int value) {
        putIntPref(appContext, autoHolidayCalIndexKey, value);
        autoHolidayCalINum = value;
    }

    public int getMiniWeekCalendarColorIndex() {
        return prefs.getInt(miniWeekCalendarColorIndexKey, miniWeekCalendarColorIndex);
    }

    public void setMiniWeekCalendarColorIndex(final int value) {
        putIntPref(appContext, miniWeekCalendarColorIndexKey, value);
        miniWeekCalendarColorIndex = value;
    }

    public int getHolidayColorIndex() {
        return prefs.getInt(holidayColorIndexKey, holidayColorIndex);
    }

    public void setHolidayColorIndex(final int value) {
        putIntPref(appContext, holidayColorIndexKey, value);
        holidayColorIndex = value;
    }

    public int getSundayColorIndex() {
        return prefs.getInt(sundayColorIndexKey, sundayColorIndex);
    }

    public void setSundayColorIndex(final int value) {
        putIntPref(appContext, sundayColorIndexKey, value);
        sundayColorIndex = value;
    }

    public int getSatColorIndex() {
        return prefs.getInt(satColorIndexKey, satColorIndex);
    }

    public void setSatColorIndex(final int value) {
        putIntPref(appContext, satColorIndexKey, value);
        satColorIndex = value;
    }

    public int getNotificationBgColorIndex() {
        return prefs.getInt(notificationBgColorIndexKey, notificationBgColorIndex);
    }

    public void setNotificationBgColorIndex(final int value) {
        putIntPref(appContext, notificationBgColorIndexKey, value);
        notificationBgColorIndex = value;
    }

    /**
     * Falls back to the current calendarType when the key is absent. An unparsable string is
     * printed and yields 0, the no-region value.
     */
    public int getPublicHolidayIndex() {
        String s = prefs.getString(publicHolidayIndexKey, String.valueOf(calendarType));

        int ci = 0;
        try {
            ci = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return ci;
    }

    /**
     * Also updates calendarType, which each isCalendarType helper reads. If the write throws,
     * calendarType becomes 0 instead of the new value.
     */
    public void setPublicHolidayIndex(final int value) {
        try {
            putStringPref(appContext, publicHolidayIndexKey, String.valueOf(value));
            calendarType = value;
        } catch (Exception e) {
            e.printStackTrace();
            calendarType = 0;
        }
    }

    /**
     * -999 is the initial fallback; initPreferences appends only positive IDs to the yearly watch
     * list.
     */
    public int getLastSelectedYearlyCalendarId() {
        return prefs.getInt(lastSelectedYearlyCalendarIdKey, lastSelectedYearlyCalendarId);
    }

    public void setLastSelectedYearlyCalendarId(final int value) {
        putIntPref(appContext, lastSelectedYearlyCalendarIdKey, value);
        lastSelectedYearlyCalendarId = value;
    }

    /**
     * A ";"-separated list; initPreferences seeds it when it still holds the lone ";" marker.
     */
    public String getMultiSelectedYearlyWatchList() {
        return prefs.getString(lastMultiSelectedYearlyCalendarWatchListKey, multiSelectedYearlyWatchList);
    }

    public void setMultiSelectedYearlyWatchList(final String value) {
        putStringPref(appContext, lastMultiSelectedYearlyCalendarWatchListKey, value);
        multiSelectedYearlyWatchList = value;
    }

    /**
     * An unparsable stored string yields 5, the field's initial value, rather than an exception.
     */
    public int getDayBoxFontSizeAdjustmentIndex() {

        String s = prefs.getString(dayBoxFontSizeAdjustmentIndexKey, String.valueOf(dayBoxFontSizeAdjustmentIndex));

        int ci = 5;
        try {
            ci = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return ci;
    }

    /**
     * Stored as text to match the getter's parse.
     */
    public void setDayBoxFontSizeAdjustmentIndex(final int value) {
        putStringPref(appContext, dayBoxFontSizeAdjustmentIndexKey, String.valueOf(value));
        dayBoxFontSizeAdjustmentIndex = value;
    }

    public boolean isReminderShowColor() {
        return prefs.getBoolean(reminderShowColorKey, reminderShowColor);
    }

    public void setReminderShowColor(final boolean value) {
        putBooleanPref(appContext, reminderShowColorKey, value);
        reminderShowColor = value;
    }

    /**
     * Has no static mirror: the stored value, or 0, is read each time it is needed.
     */
    public int getCalendarViewIndex() {
        return prefs.getInt(calendarViewIndexKey, 0);
    }

    public void setCalendarViewIndex(final int value) {
        putIntPref(appContext, calendarViewIndexKey, value);
    }

    public String getCurrentTtsName() {
        return prefs.getString(currentTtsNameKey, currentTtsName);
    }

    public void setCurrentTtsName(final String value) {
        putStringPref(appContext, currentTtsNameKey, value);
        currentTtsName = value;
    }

    /**
     * No static mirror; returns 1 when nothing is saved.
     */
    public int getDayViewDayNum() {
        return prefs.getInt(dayViewDayNumKey, 1);
    }

    public void setDayViewDayNum(final int value) {
        putIntPref(appContext, dayViewDayNumKey, value);
    }

    public long getLastTimeOpenStoreTime() {
        return prefs.getLong(lastTimeOpenStoreTimeKey, lastTimeOpenStoreTime);
    }

    public void setLastTimeOpenStoreTime(final long value) {
        putLongPref(appContext, lastTimeOpenStoreTimeKey, value);
        lastTimeOpenStoreTime = value;
    }

    public long getLastViewEventShowAdTime() {
        return prefs.getLong(lastViewEventShowAdTimeNumKey, lastViewEventShowAdTime);
    }

    public void setLastViewEventShowAdTime(final long value) {
        putLongPref(appContext, lastViewEventShowAdTimeNumKey, value);
        lastViewEventShowAdTime = value;
    }

    /**
     * Kept only in preferences with no static mirror, like the file-ID hash and the last used
     * calendar account.
     */
    public String getAccountName() {
        return prefs.getString(accountNameKey, "");
    }

    public void setAccountName(final String accountName) {
        putStringPref(appContext, accountNameKey, accountName);
    }

    public String getDeleteFileIdHash() {
        return prefs.getString(deleteFileIdHashKey, "");
    }

    public void setDeleteFileIdHash(final String fileIdHash) {
        putStringPref(appContext, deleteFileIdHashKey, fileIdHash);
    }

    public int getWidgetCounterValue() {
        return prefs.getInt(widgetCounterValueKey, widgetCounterValue);
    }

    public void setWidgetCounterValue(final int value) {
        putIntPref(appContext, widgetCounterValueKey, value);
        widgetCounterValue = value;
    }

    public boolean isTtsEnabled() {
        return prefs.getBoolean(ttsKey, ttsEnabled);
    }

    public void setTtsEnabled(final boolean value) {
        putBooleanPref(appContext, ttsKey, value);
        ttsEnabled = value;
    }

    public boolean isTtsWifi() {
        return prefs.getBoolean(ttsWifiKey, ttsWifi);
    }

    public void setTtsWifi(final boolean value) {
        putBooleanPref(appContext, ttsWifiKey, value);
        ttsWifi = value;
    }

    public int getTtsPitchNum() {
        return prefs.getInt(ttsPitchNumKey, ttsPitchNum);
    }

    public void setTtsPitchNum(final int value) {
        putIntPref(appContext, ttsPitchNumKey, value);
        ttsPitchNum = value;
    }

    public int getTtsSpeedNum() {
        return prefs.getInt(ttsSpeedNumKey, ttsSpeedNum);
    }

    public void setTtsSpeedNum(final int value) {
        putIntPref(appContext, ttsSpeedNumKey, value);
        ttsSpeedNum = value;
    }

    public boolean isAskUpgrade() {
        return prefs.getBoolean(askUpgradeKey, askUpgrade);
    }

    public void setAskUpgrade(final boolean value) {
        putBooleanPref(appContext, askUpgradeKey, value);
        askUpgrade = value;
    }

    /**
     * Returns Long.MAX_VALUE until a birthdate is saved, which isBirthdateSet treats as unset.
     */
    public long getAgeCheckBirthdateTimestamp() {
        return prefs.getLong(ageCheckBirthdateTimestampNumKey, ageCheckBirthdateTimestamp);
    }

    public void setAgeCheckBirthdate(final long value) {
        putLongPref(appContext, ageCheckBirthdateTimestampNumKey, value);
        ageCheckBirthdateTimestamp = value;
    }

    /**
     * Returns the saved mode. The field may differ because initPreferences can force 1 in memory.
     */
    public int getCalendarNotificationModeInt() {
        return prefs.getInt(calendarNotificationModeIntKey, calendarNotificationModeInt);
    }

    public void setCalendarNotificationModeInt(final int value) {
        putIntPref(appContext, calendarNotificationModeIntKey, value);
        calendarNotificationModeInt = value;
    }

    public boolean isAskRate() {
        return prefs.getBoolean(askRateKey, askRate);
    }

    public void setAskRate(final boolean value) {
        putBooleanPref(appContext, askRateKey, value);
        askRate = value;
    }

    public String getPreviewSampleText() {
        return prefs.getString(previewSampleTextKey, previewSampleText);
    }

    public void setPreviewSampleText(final String value) {
        putStringPref(appContext, previewSampleTextKey, value);
        previewSampleText = value;
    }

    public String getLastPointImportantColor() {
        return prefs.getString(lastPointImportantColorKey, lastPointImportantColor);
    }

    public void setLastPointImportantColor(final String value) {
        putStringPref(appContext, lastPointImportantColorKey, value);
        lastPointImportantColor = value;
    }

    public String getCurrentIdText() {
        return prefs.getString(currentIdTextKey, currentIdText);
    }

    public void setCurrentIdText(final String value) {
        putStringPref(appContext, currentIdTextKey, value);
        currentIdText = value;
    }

    public String getLastUsedCalendarAccount() {
        return prefs.getString(lastUsedCalendarAccountKey, "");
    }

    public void setLastUsedCalendarAccount(final String accountName) {
        putStringPref(appContext, lastUsedCalendarAccountKey, accountName);
    }

    /**
     * askLocationChinese gates both applyRegionDefaults and applyChineseDefaults; once it is saved
     * as false, neither picks a region again.
     */
    public boolean isAskLocationChinese() {
        return prefs.getBoolean(askLocationChineseLocaleKey, askLocationChinese);
    }

    public void setAskLocationChinese(final boolean value) {
        putBooleanPref(appContext, askLocationChineseLocaleKey, value);
        askLocationChinese = value;
    }

    /**
     * Set by applyRegionDefaults only for the au and gb or uk mappings, and cleared for ie and for
     * every other country.
     */
    public boolean isAskLocationSpecial() {
        return prefs.getBoolean(askLocationSpecialLocaleKey, askLocationSpecial);
    }

    public void setAskLocationSpecial(final boolean value) {
        putBooleanPref(appContext, askLocationSpecialLocaleKey, value);
        askLocationSpecial = value;
    }

    /**
     * Each purchase flag returns whatever is saved under its key, with the field as fallback;
     * initPreferences loads all six buy flags except buyReserved.
     */
    public boolean isBuyRemoveAd() {
        return prefs.getBoolean(buyRemoveAdKey, buyRemoveAd);
    }

    public void setBuyRemoveAd(final boolean value) {
        putBooleanPref(appContext, buyRemoveAdKey, value);
        buyRemoveAd = value;
    }

    public boolean isBuyFullIcon() {
        return prefs.getBoolean(buyFullIconKey, buyFullIcon);
    }

    public void setBuyFullIcon(final boolean value) {
        putBooleanPref(appContext, buyFullIconKey, value);
        buyFullIcon = value;
    }

    public boolean isBuyChineseConvert() {
        return prefs.getBoolean(buyChineseConvertKey, buyChineseConvert);
    }

    public void setBuyChineseConvert(final boolean value) {
        putBooleanPref(appContext, buyChineseConvertKey, value);
        buyChineseConvert = value;
    }

    public boolean isBuyGoodHourWidget() {
        return prefs.getBoolean(buyGoodhourWidgetKey, buyGoodHourWidget);
    }

    public void setBuyGoodHourWidget(final boolean value) {
        putBooleanPref(appContext, buyGoodhourWidgetKey, value);
        buyGoodHourWidget = value;
    }

    public boolean isBuyStickynoteConfig() {
        return prefs.getBoolean(buyStickynoteConfigKey, buyStickynoteConfig);
    }

    public void setBuyStickynoteConfig(final boolean value) {
        putBooleanPref(appContext, buyStickynoteConfigKey, value);
        buyStickynoteConfig = value;
    }

    public boolean isBuyWeekViewNotifyColor() {
        return prefs.getBoolean(buyWeekViewNotifyColorKey, buyWeekViewNotifyColor);
    }

    public void setBuyWeekViewNotifyColor(final boolean value) {
        putBooleanPref(appContext, buyWeekViewNotifyColorKey, value);
        buyWeekViewNotifyColor = value;
    }

    public String getNotificationSoundUri() {
        return prefs.getString(notificationSoundUriKey, notificationSoundUri);
    }

    public void setNotificationSoundUri(final String value) {
        putStringPref(appContext, notificationSoundUriKey, value);
        notificationSoundUri = value;
    }

    public boolean isCustomNotificationSound() {
        return prefs.getBoolean(customNotificationSoundKey, customNotificationSound);
    }

    public void setCustomNotificationSound(final boolean value) {
        putBooleanPref(appContext, customNotificationSoundKey, value);
        customNotificationSound = value;
    }

    /**
     * Returns the saved choice, even though initPreferences turns the field off in memory for
     * non-Chinese locales.
     */
    public boolean isLunarCal() {
        return prefs.getBoolean(lunarCalKey, lunarCal);
    }

    public void setLunarCal(final boolean value) {
        putBooleanPref(appContext, lunarCalKey, value);
        lunarCal = value;
    }

    /**
     * Falls back to a fixed false, not the field, so an in-memory change is ignored when the key
     * is absent.
     */
    public boolean isHighlight1To15() {
        return prefs.getBoolean(highlight1To15Key, false);
    }

    public void setHighlight1To15(final boolean value) {
        putBooleanPref(appContext, highlight1To15Key, value);
        highlight1To15 = value;
    }

    public boolean isFirstLaunch() {
        return prefs.getBoolean(firstLaunchKey, firstLaunch);
    }

    public void setFirstLaunch(final boolean value) {
        putBooleanPref(appContext, firstLaunchKey, value);
        firstLaunch = value;
    }

    public boolean isListShowWeatherHk() {
        return prefs.getBoolean(listShowWeatherHkKey, listShowWeatherHk);
    }

    public void setListShowWeatherHk(final boolean value) {
        putBooleanPref(appContext, listShowWeatherHkKey, value);
        listShowWeatherHk = value;
    }

    public boolean isListShowWeatherTw() {
        return prefs.getBoolean(listShowWeatherTwKey, listShowWeatherTw);
    }

    public void setListShowWeatherTw(final boolean value) {
        putBooleanPref(appContext, listShowWeatherTwKey, value);
        listShowWeatherTw = value;
    }

    public boolean isShowWeatherIcon() {
        return prefs.getBoolean(showWeatherIconKey, showWeatherIcon);
    }

    public void setShowWeatherIcon(final boolean value) {
        putBooleanPref(appContext, showWeatherIconKey, value);
        showWeatherIcon = value;
    }

    public boolean isShowWeatherTwIcon() {
        return prefs.getBoolean(showWeatherTwIconKey, showWeatherTwIcon);
    }

    public void setShowWeatherTwIcon(final boolean value) {
        putBooleanPref(appContext, showWeatherTwIconKey, value);
        showWeatherTwIcon = value;
    }

    public boolean isShowWeatherMoIcon() {
        return prefs.getBoolean(showWeatherMoIconKey, showWeatherMoIcon);
    }

    public void setShowWeatherMoIcon(final boolean value) {
        putBooleanPref(appContext, showWeatherMoIconKey, value);
        showWeatherMoIcon = value;
    }

    public boolean isShowWeatherSgIcon() {
        return prefs.getBoolean(showWeatherSgIconKey, showWeatherSgIcon);
    }

    public void setShowWeatherSgIcon(final boolean value) {
        putBooleanPref(appContext, showWeatherSgIconKey, value);
        showWeatherSgIcon = value;
    }

    public boolean isShowGoodTime4Detail() {
        return prefs.getBoolean(showGoodTimeDetailKey, showGoodTime4Detail);
    }

    public void setShowGoodTime4Detail(final boolean value) {
        putBooleanPref(appContext, showGoodTimeDetailKey, value);
        showGoodTime4Detail = value;
    }

    public boolean isListShowWeatherMo() {
        return prefs.getBoolean(listShowWeatherMoKey, listShowWeatherMo);
    }

    public void setListShowWeatherMo(final boolean value) {
        putBooleanPref(appContext, listShowWeatherMoKey, value);
        listShowWeatherMo = value;
    }

    public boolean isListShowWeatherSg() {
        return prefs.getBoolean(listShowWeatherSgKey, listShowWeatherSg);
    }

    public void setListShowWeatherSg(final boolean value) {
        putBooleanPref(appContext, listShowWeatherSgKey, value);
        listShowWeatherSg = value;
    }

    /**
     * Paired with preferredWeatherStationIndex2, initially 1. preferredWeatherStationIndex,
     * initially 4, is neither read nor written here.
     */
    public int getPreferredWeatherStationIndex() {
        return prefs.getInt(preferedWeatherStationIndexKey, preferredWeatherStationIndex2);
    }

    public void setPreferredWeatherStationIndex(final int value) {
        putIntPref(appContext, preferedWeatherStationIndexKey, value);
        preferredWeatherStationIndex2 = value;
    }

    public String getPreferredWeatherTwLocationName() {
        return prefs.getString(preferedWeatherTwLocationNameKey, preferredWeatherTwLocationName);
    }

    public void setPreferredWeatherTwLocationName(final String value) {
        putStringPref(appContext, preferedWeatherTwLocationNameKey, value);
        preferredWeatherTwLocationName = value;
    }

    /**
     * 0 means not saved yet; initPreferences then fills in the measured width.
     */
    public int getPortraitWidthDp() {
        return prefs.getInt(portraitWidthDpValueKey, portraitWidthDp);
    }

    /**
     * fontScaleRatio keeps its old value until getFontScaleRatio is called again, as
     * initPreferences does.
     */
    public void setPortraitWidthDp(final int value) {
        putIntPref(appContext, portraitWidthDpValueKey, value);
        portraitWidthDp = value;
    }

    public String getRecentIconList() {
        return prefs.getString(recentIconListKey, recentIconList);
    }

    public void setRecentIconList(final String value) {
        putStringPref(appContext, recentIconListKey, value);
        recentIconList = value;
    }

    public int getLastVisitIconTabIndex() {
        return prefs.getInt(lastVisitIconTabIndexKey, lastVisitIconTabIndex);
    }

    public void setLastVisitIconTabIndex(final int value) {
        putIntPref(appContext, lastVisitIconTabIndexKey, value);
        lastVisitIconTabIndex = value;
    }

    /**
     * Stored as a String. An unparsable value yields 3, whatever the field currently holds.
     */
    public int getWeatherHkNdayNum() {
        try {
            return Integer.parseInt(prefs.getString(weatherHkNdaysKey, String.valueOf(Settings.weatherHkNdayNum)));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 3;
        }
    }

    public void setWeatherHkNdayNum(final int value) {
        putStringPref(appContext, weatherHkNdaysKey, String.valueOf(value));
        Settings.weatherHkNdayNum = value;
    }

    /**
     * Same String storage and fallback of 3 as getWeatherHkNdayNum.
     */
    public int getWeatherTwNdayNum() {
        try {
            return Integer.parseInt(prefs.getString(weatherTwNdaysKey, String.valueOf(Settings.weatherTwNdayNum)));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 3;
        }
    }

    public void setWeatherTwNdayNum(final int value) {
        putStringPref(appContext, weatherTwNdaysKey, String.valueOf(value));
        Settings.weatherTwNdayNum = value;
    }

    /**
     * Same String storage and fallback of 3 as getWeatherHkNdayNum.
     */
    public int getWeatherMoNdayNum() {
        try {
            return Integer.parseInt(prefs.getString(weatherMoNdaysKey, String.valueOf(Settings.weatherMoNdayNum)));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 3;
        }
    }

    public void setWeatherMoNdayNum(final int value) {
        putStringPref(appContext, weatherMoNdaysKey, String.valueOf(value));
        Settings.weatherMoNdayNum = value;
    }

    /**
     * Same String storage and fallback of 3 as getWeatherHkNdayNum.
     */
    public int getWeatherSgNdayNum() {
        try {
            return Integer.parseInt(prefs.getString(weatherSgNdaysKey, String.valueOf(Settings.weatherSgNdayNum)));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 3;
        }
    }

    public void setWeatherSgNdayNum(final int value) {
        putStringPref(appContext, weatherSgNdaysKey, String.valueOf(value));
        Settings.weatherSgNdayNum = value;
    }

    public int getDayBoxStyleIndex() {
        return prefs.getInt(dayBoxStyleIndexKey, dayBoxStyleIndex);
    }

    public void setDayBoxStyleIndex(final int value) {
        putIntPref(appContext, dayBoxStyleIndexKey, value);
        dayBoxStyleIndex = value;
    }

    public boolean isQuickEdit() {
        return prefs.getBoolean(quickEditKey, quickEdit);
    }

    public void setQuickEdit(final boolean value) {
        putBooleanPref(appContext, quickEditKey, value);
        quickEdit = value;
    }

    public boolean isOutsideEea() {
        return prefs.getBoolean(outsideEeaKey, outsideEea);
    }

    public void setOutsideEea(final boolean value) {
        putBooleanPref(appContext, outsideEeaKey, value);
        outsideEea = value;
    }

    public boolean isCheckboxOnRight() {
        return prefs.getBoolean(checkboxOnRightKey, checkboxOnRight);
    }

    public void setCheckboxOnRight(final boolean value) {
        putBooleanPref(appContext, checkboxOnRightKey, value);
        checkboxOnRight = value;
    }

    public boolean isPushFinishBottom() {
        return prefs.getBoolean(pushFinishBottomKey, pushFinishBottom);
    }

    public void setPushFinishBottom(final boolean value) {
        putBooleanPref(appContext, pushFinishBottomKey, value);
        pushFinishBottom = value;
    }

    /**
     * The initial fallback is EventUtils.weekNumNone.
     */
    public int getWeekNumMethodIndex() {
        return prefs.getInt(weekNumMethodIndexKey, weekNumMethodIndex);
    }

    public void setWeekNumMethodIndex(final int value) {
        putIntPref(appContext, weekNumMethodIndexKey, value);
        weekNumMethodIndex = value;
    }

    /**
     * Falls back to the field, initially 11, when no theme has been saved.
     */
    public int getThemeIndex() {
        return prefs.getInt(themeIndexKey, themeIndex);
    }

    public void setThemeIndex(final int value) {
        putIntPref(appContext, themeIndexKey, value);
        themeIndex = value;
    }

    public int getSortingIndex() {
        return prefs.getInt(sortingIndexKey, sortingIndex);
    }

    public void setSortingIndex(final int value) {
        putIntPref(appContext, sortingIndexKey, value);
        sortingIndex = value;
    }

    public int getRangeSelectionMode() {
        return prefs.getInt(rangeSelectionModeKey, 0);
    }

    public void setRangeSelectionMode(final int value) {
        putIntPref(appContext, rangeSelectionModeKey, value);
        rangeSelectionMode = value;
    }

    /**
     * Holds the list saveWatchList builds: calendar IDs joined by ";" with no trailing separator.
     */
    public String getCurrentWatchAccountIdList() {
        return prefs.getString(watchAccountIdListKey, currentWatchAccountIdList);
    }

    public void setCurrentWatchAccountIdList(final String value) {
        putStringPref(appContext, watchAccountIdListKey, value);
        currentWatchAccountIdList = value;
    }

    public boolean isUseGoogleCalendarColor() {
        return prefs.getBoolean(useGoogleCalendarColorKey, useGoogleCalendarColor);
    }

    public void setUseGoogleCalendarColor(final boolean value) {
        putBooleanPref(appContext, useGoogleCalendarColorKey, value);
        useGoogleCalendarColor = value;
    }

    /**
     * String-stored and parsed without a catch, so a non-numeric value throws
     * NumberFormatException into initPreferences.
     */
    public int getWeekStartIndex() {
        return Integer.parseInt(prefs.getString(weekStartIndexKey, String.valueOf(weekStartIndex)));
    }

    /**
     * Does not update firstDayOfWeek; initPreferences is the only place that derives it from
     * weekStartIndex.
     */
    public void setWeekStartIndex(final int value) {
        putStringPref(appContext, weekStartIndexKey, String.valueOf(value));
        weekStartIndex = value;
    }

    /**
     * Latitude and longitude are kept as strings.
     */
    public String getLat() {
        return prefs.getString(latitudeKey, lat);
    }

    public void setLat(final String value) {
        putStringPref(appContext, latitudeKey, value);
        lat = value;
    }

    public String getLng() {
        return prefs.getString(longitudeKey, lng);
    }

    public void setLng(final String value) {
        putStringPref(appContext, longitudeKey, value);
        lng = value;
    }

    public boolean isMonthFullscreenMode() {
        return prefs.getBoolean(monthFullscreenModeKey, monthFullscreenMode);
    }

    public void setMonthFullscreenMode(final boolean value) {
        putBooleanPref(appContext, monthFullscreenModeKey, value);
        monthFullscreenMode = value;
    }

    /**
     * Falls back to the field, initially America/New_York; the other three cities default to
     * Europe/London, Asia/Tokyo and Asia/Hong_Kong.
     */
    public String getCity1TimezoneId() {
        return prefs.getString(city1TimezoneIdKey, city1TimezoneId);
    }

    public void setCity1TimezoneId(final String value) {
        putStringPref(appContext, city1TimezoneIdKey, value);
        city1TimezoneId = value;
    }

    public String getCity2TimezoneId() {
        return prefs.getString(city2TimezoneIdKey, city2TimezoneId);
    }

    public void setCity2TimezoneId(final String value) {
        putStringPref(appContext, city2TimezoneIdKey, value);
        city2TimezoneId = value;
    }

    public String getCity3TimezoneId() {
        return prefs.getString(city3TimezoneIdKey, city3TimezoneId);
    }

    public void setCity3TimezoneId(final String value) {
        putStringPref(appContext, city3TimezoneIdKey, value);
        city3TimezoneId = value;
    }

    public String getCity4TimezoneId() {
        return prefs.getString(city4TimezoneIdKey, city4TimezoneId);
    }

    public void setCity4TimezoneId(final String value) {
        putStringPref(appContext, city4TimezoneIdKey, value);
        city4TimezoneId = value;
    }

    public boolean isPreviewLongDescription() {
        return prefs.getBoolean(previewLongDescriptionKey, previewLongDescription);
    }

    public void setPreviewLongDescription(final boolean value) {
        putBooleanPref(appContext, previewLongDescriptionKey, value);
        previewLongDescription = value;
    }

    /**
     * Returns the saved value; initPreferences clears the field in memory for non-Japanese
     * locales, as it does for sixYuk.
     */
    public boolean isJapLunar() {
        return prefs.getBoolean(japLunarKey, japLunar);
    }

    public void setJapLunar(final boolean value) {
        putBooleanPref(appContext, japLunarKey, value);
        japLunar = value;
    }

    public boolean isSixYuk() {
        return prefs.getBoolean(sixYukKey, sixYuk);
    }

    public void setSixYuk(final boolean value) {
        putBooleanPref(appContext, sixYukKey, value);
        sixYuk = value;
    }

    public boolean isJapTermFest() {
        return prefs.getBoolean(japTermFestKey, japTermFest);
    }

    public void setJapTermFest(final boolean value) {
        putBooleanPref(appContext, japTermFestKey, value);
        japTermFest = value;
    }

    public int getTodayBgColorIndex() {
        return prefs.getInt(todayBgColorIndexKey, todayBgColorIndex);
    }

    public void setTodayBgColorIndex(final int value) {
        putIntPref(appContext, todayBgColorIndexKey, value);
        todayBgColorIndex = value;
    }

    public int getSundayBgColorIndex() {
        return prefs.getInt(sundayBgColorIndexKey, sundayBgColorIndex);
    }

    public void setSundayBgColorIndex(final int value) {
        putIntPref(appContext, sundayBgColorIndexKey, value);
        sundayBgColorIndex = value;
    }

    /**
     * For Japanese locales, applyJapanDefaults sets the fallback to 10 before this is read, so 10
     * applies only when nothing is saved.
     */
    public int getSaturdayBgColorIndex() {
        return prefs.getInt(satBgColorIndexKey, saturdayBgColorIndex);
    }

    public void setSaturdayBgColorIndex(final int value) {
        putIntPref(appContext, satBgColorIndexKey, value);
        saturdayBgColorIndex = value;
    }

    /**
     * Falls back to the field, initially 22.
     */
    public int getWeekdayBgColorIndex() {
        return prefs.getInt(weekdayBgColorIndexKey, weekdayBgColorIndex);
    }

    public void setWeekdayBgColorIndex(final int value) {
        putIntPref(appContext, weekdayBgColorIndexKey, value);
        weekdayBgColorIndex = value;
    }

    public int getSelectedBoxBgColorIndex() {
        return prefs.getInt(selectedBoxBgColorIndexKey, selectedBoxBgColorIndex);
    }

    public void setSelectedBoxBgColorIndex(final int value) {
        putIntPref(appContext, selectedBoxBgColorIndexKey, value);
        selectedBoxBgColorIndex = value;
    }
}
