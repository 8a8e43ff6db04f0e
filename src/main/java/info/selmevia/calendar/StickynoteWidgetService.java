/*
 * Draws each sticky-note widget from its stored StickynoteRecord, inserting a default record into
 * the stickynote table the first time an id has none. For every widget id, onHandleWork loads the
 * record and applies its colors, font size and text style. It then toggles the add and voice icons
 * and wires taps on the note, the config icon and the voice icon. dbHelper serves all updates of
 * this service instance, and VoiceRecordingStore is keyed by the record's widgetId string.
 */
package info.selmevia.calendar;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;

public class StickynoteWidgetService extends JobIntentService {

	private Context context;
	private StickynoteDbHelper dbHelper = new StickynoteDbHelper(this);
	private static AppWidgetManager appWidgetManager;
	private PowerManager powerManager;
	

	static void enqueue(Context context, Intent work) {
		enqueueWork(context, StickynoteWidgetService.class, 10013, work);
	}

	/**
	 * Sets the note size in sp: API 16 and later use setTextViewTextSize; older versions reach
	 * TextView.setTextSize(float), also in sp, through setFloat. Any failure is ignored, leaving
	 * the layout size.
	 */
	@SuppressLint("NewApi")
	private static void setNoteTextSize(RemoteViews aViews, int aViewId, int aSize) {

		if (Build.VERSION.SDK_INT >= 16) {
			aViews.setTextViewTextSize(aViewId, TypedValue.COMPLEX_UNIT_SP, aSize);
		} else {
			try {
				aViews.setFloat(aViewId, "setTextSize", aSize);

			} catch (Exception ex) {

			}
		}

	};

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		context = this;
		if (appWidgetManager == null) {
			appWidgetManager = AppWidgetManager.getInstance(this);
		}
		
		if (powerManager == null) {
			powerManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
		}

		RemoteViews views = null;
		ComponentName widget = null;

		// remote views
		Context _c = context;
		widget = new ComponentName(context, StickynoteWidget.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(widget);

		if (allWidgetIds.length > 0) {
			for (int widgetId : allWidgetIds) {
				views = new RemoteViews(_c.getPackageName(),
						R.layout.stickynote_widget_normal);

				int _widgetId = widgetId;
				StickynoteRecord snr = dbHelper.getRecordByWidgetId(_widgetId);
				// A new record gets empty text and name, edit size 18, display size 15 and normal
				// style; its other fields are inserted with whatever values the record starts
				// with.
				if (snr == null) {
					
					// create record
					snr = new StickynoteRecord();
					snr.widgetId = String.valueOf(_widgetId);
					snr.text = "";
					snr.name = "";
					snr.editFontSize = 18;
					snr.fontSize = 15;
					snr.style = "normal";

					Date date = new Date();
					SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
					ContentValues values = new ContentValues();
					values.put("widgetid", snr.widgetId);
					values.put("fontcolor", snr.fontColor);
					values.put("bgcolor", snr.bgColor);
					values.put("fontsize", Long.valueOf(snr.fontSize));
					values.put("editfontsize", Long.valueOf(snr.editFontSize));
					values.put("fontname", snr.fontName);
					values.put("style", snr.style);
					values.put("alignment", snr.alignment);
					values.put("transparency", snr.transparency);
					values.put("name", snr.name);
					values.put("text", snr.text);
					values.put("tag", snr.tag);
					// Both dates get the same formatted creation time.
					values.put("modifyDate", dbHelper.dateFormat.format(date));
					values.put("createDate", dbHelper.dateFormat.format(date));
					writableDatabase.insert("stickynote", null, values);
					writableDatabase.close();
					Log.d("calendar", "Add Stickynote Record");
					
					VoiceRecordingStore.initRecording(snr.widgetId);
				} else {
					// Stored values are applied only to an existing record, so a new note keeps
					// the layout's colors and size. A null or empty color string, or a size of 0,
					// also leaves the layout value.
					String bgColorString = snr.bgColor;
					String fontColorString = snr.fontColor;
					int fontSize = (int) snr.fontSize;

					if (fontColorString != null && !fontColorString.equals("")) {
						views.setTextColor(R.id.tvText, Color.parseColor(fontColorString));
					}

					if (bgColorString != null && !bgColorString.equals("")) {
						views.setInt(R.id.holderLayout, "setBackgroundColor", Color.parseColor(bgColorString));
					}

					if (fontSize != 0) {
						setNoteTextSize(views, R.id.tvText, fontSize);
					}
				}
				
				
				// The add icon shows only while the note text is empty.
				if (snr.text.equals("")) {
					views.setViewVisibility(R.id.ivAddIcon, View.VISIBLE);
				} else {
					views.setViewVisibility(R.id.ivAddIcon, View.GONE);
				}
	
				
					String style = snr.style;
					SpannableString s = new SpannableString(snr.text);
					
					// Style names map to Typeface constants, and the span covers the whole text;
					// null, "normal" and any unknown name give a normal span.
					if (style == null || style.equals("normal")) {						
						s.setSpan(new StyleSpan(Typeface.NORMAL), 0, snr.text.length(), 0);
						
					} else {
						if (style.equals("bold")) {
							s.setSpan(new StyleSpan(Typeface.BOLD), 0, snr.text.length(), 0);
							
						} else if (style.equals("italic")) {
							s.setSpan(new StyleSpan(Typeface.ITALIC), 0, snr.text.length(), 0);
							
						} else if (style.equals("bold italic")) {
							s.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, snr.text.length(),0);
							
						} else {
							s.setSpan(new StyleSpan(Typeface.NORMAL), 0, snr.text.length(), 0);
						}
					}
					

					views.setTextViewText(R.id.tvText, s);

				// voice recording icon
				String voicePath = VoiceRecordingStore.getRecordingPath(snr.widgetId); 
				// The voice icon shows only when a recording path exists for this note.
				if (!voicePath.equals("")) {
					views.setViewVisibility(R.id.ivVoiceRecoding, View.VISIBLE);
				} else {
					views.setViewVisibility(R.id.ivVoiceRecoding, View.GONE);
				}


				Intent editClickIntent = new Intent(context,
						StickynoteEditActivity.class);
				editClickIntent.putExtra("id", widgetId);

				editClickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// Extras are ignored when PendingIntents are matched. The action built from the time
				// and the widget id keeps widgets that share request code 0 from reusing one intent
				// with the wrong id.
				editClickIntent.setAction(Long.toString(System.currentTimeMillis()) + "_" + widgetId);

				PendingIntent pendingClickIntent = PendingIntent.getActivity(context, 0, editClickIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.holderLayout,pendingClickIntent);
				
				// Create an intent to open the sticky note settings menu
				Intent intentSettings = new Intent(context, StickynoteWidget.class);
				intentSettings.setAction("STICKYNOTE_CONFIG");
				PendingIntent pendingSettingsIntent = PendingIntent.getBroadcast(context, 0, intentSettings, 0);
				views.setOnClickPendingIntent(R.id.ivConfig, pendingSettingsIntent);

				Intent voiceClickIntent = new Intent(context, TransparentVoicePlayer.class);
				voiceClickIntent.putExtra("id", widgetId);

				voiceClickIntent.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// Uses the same time-and-id action as the edit intent, so each widget's voice
				// button keeps its own id.
				voiceClickIntent.setAction(Long.toString(System.currentTimeMillis()) + "_" + widgetId);

				PendingIntent PendingVoiceClickIntent = PendingIntent.getActivity(context, 0,
						voiceClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.ivVoiceRecoding,
						PendingVoiceClickIntent);

			
				
				// Updated per widget id, since each note has its own text, colors and intents.
				appWidgetManager.updateAppWidget(widgetId, views);


			}
		}
	}
}
