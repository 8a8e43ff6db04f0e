/*
 * Handles a sticky-note widget's id when the widget is set up. Any complete note already stored
 * under that id is moved to a random unused id and the widgets are refreshed. The activity then
 * returns the id with RESULT_OK, after a special-permission dialog when one can be shown. An
 * intent without a valid id finishes the activity with the default cancelled result.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Random;

public class StickynoteFirstTimeConflictResolutionActivity extends Activity {

	public int aID = AppWidgetManager.INVALID_APPWIDGET_ID;
	public Context context = null;



	/**
	 * Draws from widgetId+1 to 5001 until getRecord finds nothing; for example, widgetId 4990
	 * gives a bound of 11 and candidates 4991 to 5001. widgetId must be below 5001, because
	 * nextInt rejects a bound of zero or less.
	 */
	public final int generateFreeId(NoteDatabase noteDb, int widgetId){
		Random randomGenerator = new Random();

		// random id from widgetId+1 to 5001 that no note uses yet
		int maxStickynoteNum = 5001-widgetId;
		int randNum = randomGenerator.nextInt(maxStickynoteNum)+widgetId+1;
		boolean isFreeId = noteDb.getRecord(randNum) == null;
			
		while(!isFreeId){
			randNum = randomGenerator.nextInt(maxStickynoteNum)+widgetId+1;
			isFreeId = noteDb.getRecord(randNum) == null;
		}			
		return randNum;		
	}

	
	public final void sendResultAndFinish(){
		Intent resultValue = new Intent();

		// Returning the widget id with RESULT_OK tells the widget host that configuration
		// succeeded.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.aID);

		setResult(RESULT_OK, resultValue);

		finish();
	}
	
	public final void readWidgetId(){
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {			
			// A missing id defaults to 0, which equals INVALID_APPWIDGET_ID, so such an intent
			// finishes below.
			aID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		}		

		if (aID == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// finish does not stop onCreate, which checks aID again and returns before doing any
			// work.
			finish();
		}
	}

	public final void resolveConflictSafely(){

		try {
			// The result is sent from the dialog's callback, so the activity stays open until the
			// dialog completes; if showing it throws, the result is sent at once.
			PermissionDialogs.showSpecialPermissionDialog(this, new Runnable() {
				@Override
				public void run() {
					sendResultAndFinish();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			sendResultAndFinish();
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		Log.d("calendar", "Stickynote Conflict Resolutions");


		// Default to canceled state
		setResult(RESULT_CANCELED);
		
		// Apply theme for this Activity
		CalendarUtils.prepareActivity(context, this);
		
		readWidgetId();
		if (aID == AppWidgetManager.INVALID_APPWIDGET_ID) {
			return;
		}
		
		checkAndResolve();
	}

	public final void checkAndResolve(){
		setContentView(R.layout.activity_stickynote_conflict_resolution);

		NoteDatabase noteDb = new NoteDatabase(this);
		StickynoteRecord noteRecord = null;

		try{
			noteRecord = noteDb.getRecord(aID);

			// Only a note with a title and a non-empty colour counts as data worth moving.
			if(noteRecord!=null
					&& noteRecord.title != null
					&& noteRecord.color != null
					&& !noteRecord.color.equals("")){
				// preserve data on conflict by moving the note to a free id
				int newId = generateFreeId(noteDb, aID);
				noteRecord.title = String.valueOf(newId);
				noteDb.updateNote(noteRecord);

				// The recording tied to the old id follows the note to newId.
				StickynoteEditActivity.moveRecording(aID, newId, this);

				StickynoteWidget.updateWidgets(this, true);

			}

		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				// Closed in finally, so the database is released whether or not the move threw.
				noteDb.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		boolean canShowPermission = CalendarUtils.canShowSpecialPermission();
		if (canShowPermission) {
			resolveConflictSafely();
		} else {
			sendResultAndFinish();
		}
	}
}
