/*
 * Redraws every home-screen widget of the StickynoteWidget provider from rows in NoteDatabase.
 * refreshWidgets stores the context and widget manager, opens the database, runs updateAllWidgets
 * and closes the database in a finally block. updateAllWidgets reads those fields, so it only
 * works inside that call. For each widget id it loads the row or creates a default one, applies
 * colors, text size, font style, the add and voice-memo icons and three click intents, then pushes
 * the views. appWidgetManager is static and so is shared by all instances.
 */
package info.selmevia.calendar;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

public class StickynoteWidgetHelper {

	public static AppWidgetManager appWidgetManager;
	public Context context;
	
	public boolean autoRefresh = false;
	public PowerManager powerManager;

	public NoteDatabase dbHelper = null;
	
	/**
	 * Broadcasts back to StickynoteWidget with the action and the widget's id; the id as request
	 * code keeps one PendingIntent per widget.
	 */
	public PendingIntent buildActionIntent(Context context, String action, int appWidgetId)
	{
		// The intent names StickynoteWidget explicitly, so only that receiver gets the broadcast.
		Intent intent = new Intent(context, StickynoteWidget.class);
		intent.setAction(action);
		intent.putExtra("id", appWidgetId);
		return PendingIntentFactory.getImmutableBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	// ===========================================================================
    public final void initPowerManager() {
        // The service is looked up once per instance and reused on later refreshes.
        if (powerManager == null) {
            powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        }
    }

	// ====================================================================================    
	public final void releaseResources() {
		// Nulling the field makes a second call do nothing, and makes a later refresh open a fresh
		// database.
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
    }
    
    public void refreshWidgets(AppWidgetManager awm, Context c, boolean autoRefresh) {
    	// With either argument null nothing is stored and no database is opened.
    	if (c == null || awm == null) {
    		return;
    	}
    	
    	context = c;
    	appWidgetManager = awm;

        initPowerManager();

        this.autoRefresh = autoRefresh;
		
        // A new database helper is opened for each refresh, and the finally block closes it even
        // if a widget update throws.
        dbHelper = new NoteDatabase(context);
        try {
            updateAllWidgets(context);
        } finally {
            releaseResources();
        }
    }

    public final void setViewBackgroundColor(RemoteViews remoteViews, int viewId, int color) {
    	remoteViews.setInt(viewId, "setBackgroundColor", color);
	}

    @SuppressLint("NewApi") 
	public final void setViewTextSize(RemoteViews remoteViews, int viewId, int size) {
    	// Sizes are given in sp, so the text follows the user's font scale.
    	remoteViews.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, size);
	}

	public final void updateAllWidgets(Context context) {
		
		ComponentName componentName = new ComponentName(context, StickynoteWidget.class);
	    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
	    
	    // When no widgets of this provider are placed, nothing is drawn.
	    if (appWidgetIds.length <= 0)
	        return;

	    // Perform this loop procedure for each App Widget that belongs to this provider
	    int count = appWidgetIds.length;
	    
	    // The loop has no condition; it returns once j reaches count, and j advances at the end of
	    // each body.
	    for (int j = 0;;) {
	    	if (j == count) {
	    		return;
	    	}
	    	
	        // Each widget starts from fresh views, so colors and sizes set for one widget do not
	        // carry over to the next.
	        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.stickynote_widget_normal);
	    	int appWidgetId = appWidgetIds[j];

	    	StickynoteRecord record = dbHelper.getRecord(appWidgetId);
	    	
	    	// A widget with no row gets one whose title is its id as a string and whose text is
	    	// empty; any leftover recording stored under that title is deleted. Nothing is styled
	    	// on this pass, and the stored startMillis of 15 is read as a 15sp size on the next
	    	// refresh.
	    	if (record == null) {
	    		record = new StickynoteRecord(0);
	    		record.title = String.valueOf(appWidgetId);
	    		record.color = "";
	    		record.source = "";
	    		record.endMillis = 18;
	    		record.startMillis = 15;
	    		record.url = "normal";
	    		
	    		dbHelper.addRecord(record);
	    		
	    		Log.d("calendar", "Add Stickynote Record");
	    		
	    		AudioRecorder.deleteRecording(record.title, context);
	    	} else {
	    		// The location string is parsed as the background color, subtitle as the text
	    		// color and startMillis as the size in sp; a null or empty string, or a size of 0,
	    		// keeps the layout's default.
	    		String bgColor = record.location;
	    		String textColor = record.subtitle;
	    		int fontSize = (int)record.startMillis;

	    		if (textColor != null && !textColor.equals("")) {
	    			remoteViews.setTextColor(R.id.tvText, Color.parseColor(textColor));
	    		}
	    	
	    		if (bgColor != null && !bgColor.equals("")) {
	    			setViewBackgroundColor(remoteViews, R.id.holderLayout, Color.parseColor(bgColor));
	    		}
	        
	    		if (fontSize != 0) {
	    			setViewTextSize(remoteViews, R.id.tvText, fontSize);
	    		}
	    	}
			
	    	// The note text (color field) must not be null. The add icon shows only on an empty note.
	    	if (record.color.equals("")) {
	    		remoteViews.setViewVisibility(R.id.ivAddIcon, View.VISIBLE);
	    	} else {
	    		remoteViews.setViewVisibility(R.id.ivAddIcon, View.GONE);	    		
	    	}
	    	
	    	// "bold", "italic" and "bold italic" pick those styles; null, "normal" or any other
	    	// value gives NORMAL. Each style spans the whole text, so "Buy milk" in italic gets a
	    	// span from 0 to 8.
	    	String fontType = record.getFontType();
	    	SpannableString spannableString = new SpannableString(record.color);
	    	
	    	if (fontType != null && !fontType.equals("normal")) {
	    		if (fontType.equals("bold")) {
	    			spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, record.color.length(), 0);
	    		} else if (fontType.equals("italic")) {
	    			spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, record.color.length(), 0);
	    		} else if (fontType.equals("bold italic")) {
	    			spannableString.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, record.color.length(), 0);
	    		} else {
	    			spannableString.setSpan(new StyleSpan(Typeface.NORMAL), 0, record.color.length(), 0);
	    		}
	    	} else {
	    		spannableString.setSpan(new StyleSpan(Typeface.NORMAL), 0, record.color.length(), 0);
	    	}
	    	
	    	remoteViews.setTextViewText(R.id.tvText, spannableString);
	    	
	    	// Voice Memo
			String existingRecordingPath = AudioRecorder.getExistingRecordingPath(record.title, context);
	    	
			// An empty path means no recording exists for this title, so the play icon is hidden.
			if (existingRecordingPath.equals("")) {
				remoteViews.setViewVisibility(R.id.ivVoiceRecoding, View.GONE);
			} else {
				remoteViews.setViewVisibility(R.id.ivVoiceRecoding, View.VISIBLE);
			}
	    	
	    	Intent intent = new Intent(context, StickynoteEditActivity.class);
	    	intent.putExtra("id", appWidgetId);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// Each intent gets a unique action from the current time and the widget id. Intent
			// matching ignores extras, so without this one PendingIntent could be reused and carry
			// another widget's "id".
			intent.setAction(System.currentTimeMillis() + "-" + appWidgetId);      	      	
	    	// Request code 0 is shared by all widgets; the unique action set above is what keeps
	    	// their PendingIntents apart.
	    	final PendingIntent editActionPendingIntent = PendingIntentFactory.getImmutableActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	    	remoteViews.setOnClickPendingIntent(R.id.holderLayout, editActionPendingIntent);

	    	// The config button broadcasts CONFIG_KEY with this widget's id through
	    	// buildActionIntent.
	    	remoteViews.setOnClickPendingIntent(R.id.ivConfig, buildActionIntent(context, StickynoteWidget.CONFIG_KEY, appWidgetId));
	    	
	    	Intent playIntent = new Intent(context, TransparentVoicePlayer.class);
	    	playIntent.putExtra("id", appWidgetId);
	    	playIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// The same time-and-id action keeps each widget's play intent distinct, as with the
			// edit intent.
			playIntent.setAction(System.currentTimeMillis() + "-" + appWidgetId);      	      	
	    	final PendingIntent playPendingIntent = PendingIntentFactory.getImmutableActivity(context, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	remoteViews.setOnClickPendingIntent(R.id.ivVoiceRecoding, playPendingIntent);
	    	
	    	// Update the controls
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	    	
	    	j++;
	    }
	}
	
}
