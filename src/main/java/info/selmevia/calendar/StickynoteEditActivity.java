/*
 * Edits the text of one home-screen sticky note, identified by the widget id passed as the "id"
 * extra, and manages its voice recording, pinning, sharing and restoring. onCreate builds the
 * views through changeAppearance and then calls reloadNote, which uses syncWidgets to find the
 * database row whose title equals that id. A TextWatcher copies every edit into that row's color
 * field, and saveNote writes the row back on onPause or OK and refreshes the widgets. Recording
 * runs in a dialog whose background thread sends one tick per second to timerHandler on the main
 * thread. Actions that need permissions request them with codes 12, 13 or 14, and
 * onRequestPermissionsResult reruns the matching action.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.safedk.android.utils.Logger;


import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;

public class StickynoteEditActivity extends BaseBillingActivity {
	/**
	 * Same object as this; it is used where anonymous listeners need the activity as a Context.
	 */
	public Context context = this;

	/**
	 * Text size used by applyAppearance when the note's stored size (its endMillis) is 0.
	 */
	public static final float DEFAULT_TEXT_SIZE = 18f;
	public static final float SMALL_TEXT_SIZE = 14f;
	public EditText mainEditText;
	/**
	 * Widget id of the note being edited; -999 means the launching intent had no "id" extra, and
	 * every guard below treats -999 as "no note".
	 */
	public int noteId = -999;
	public StickynoteConfigDialog configDialog;
	public AlertDialog recordDialog;
	public AudioRecorder recorder;
	public boolean recording;
	public static final int MSG_TICK = 0;
	public static final int MSG_STOP_RECORDING = 1;
	public static final int REQUEST_VOICE_INPUT = 5;
	public int recordSeconds;
	public RelativeLayout voiceRecordingLayout;
	public ImageButton voiceButton;
	public TextView voiceCounter;
	public String[] textColors;
	public String[] bgColors;
	
	public MenuItem pinMenuItem;

	public NoteDatabase noteDao = new NoteDatabase(this);
	/**
	 * The database row whose title equals noteId; it stays null until syncWidgets finds it, and
	 * most actions do nothing while it is null.
	 */
	public StickynoteRecord note = null;
	public Thread recordThread;

	/**
	 * Created with the no-argument constructor during activity construction, so it is bound to the
	 * main thread's looper and runs the record thread's ticks on the UI thread, where the dialog
	 * may be touched.
	 */
	public Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_TICK:
				if (recordDialog != null) {
					// Shows the current count before incrementing it, so the first tick, sent
					// right after recording starts, displays 00:00 and the tick one second later
					// displays 00:01.
					String strTime = formatTime(recordSeconds);
					recordDialog.setMessage(getString(R.string.recording) +" - " + strTime);
				}
				recordSeconds++;
				break;

			case MSG_STOP_RECORDING:
				// Resets the counter so the next recording starts from 0.
				recordSeconds = 0;
				break;
			}
		}
	};

	/**
	 * Path of the note's existing recording, refreshed by applyAppearance and read by shareNote.
	 */
	public String recordingPath = "";
	/**
	 * syncWidgets deletes orphaned notes only while this is true.
	 */
	public boolean widgetSyncPending = false;

	/**
	 * Re-reads the id from the intent, reloads the row through syncWidgets and, if the row exists,
	 * shows its text and styling. It uses mainEditText, so changeAppearance must run first.
	 */
	private void reloadNote() {
		this.noteId = getIntent().getIntExtra("id", -999);

		if(this.noteId == -999) {
			return;
		}

		syncWidgets();

		if(note != null) {
			// setText fires the TextWatcher, which writes the same text back into note.color.
			mainEditText.setText(note.color);

			applyAppearance();
		}
	}

	/**
	 * Inflates the layout and wires up the views; it must run before reloadNote or
	 * applyAppearance, which use mainEditText and voiceRecordingLayout.
	 */
	private void changeAppearance() {
		setContentView(R.layout.activity_stickynote_edit);
		
		mainEditText = (EditText) this.findViewById(R.id.txtMain);

		voiceRecordingLayout = (RelativeLayout) this.findViewById(R.id.voiceRecordingLayout);
		voiceButton = (ImageButton)this.findViewById(R.id.btnVoiceRecoding);
		voiceCounter = (TextView)this.findViewById(R.id.tvVoiceCounter);
		// Tapping the recording bar opens TransparentVoicePlayer for this note's id.
		voiceButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					Intent intent = new Intent();
					intent.setClass(context, TransparentVoicePlayer.class);
					intent.putExtra("id", noteId);
					startActivityChecked(StickynoteEditActivity.this, intent);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		
		// Keeps note.color equal to the editor text after each change, so saveNote persists the
		// latest text without reading the view.
		mainEditText.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				if(note != null) {
					note.color = mainEditText.getText().toString();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {}        
		});
	}

	/**
	 * Personal configuration for the action bar (e.g. title or background)
	 */
	private void prepareActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(false);
			CalendarUtils.styleActionBar(actionBar);
		}
		setTitle(getString(R.string.stickynote_widget));
	}

	/**
	 * Called when the view is paused. Should be used to export data permanently (e.g. saving data in the database).
	 */
	@Override
	public void onPause() {
		super.onPause();
		// save the data into the database
		saveNote();
		// Paired with registerLastActivity in onResume, so App.lastStickynoteActivity refers to
		// this activity only while it is in the foreground.
		clearLastStickynote();
	}
	
	public final void clearLastStickynote() {
		try
		{
			App.lastStickynoteActivity = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes this note's recording file and then reruns applyAppearance, which hides the
	 * recording bar once no file exists.
	 */
	public final void deleteRecordingFile() {
		if (!CalendarUtils.isStorageReady(true, this))
		{
			return;
		}
		
		if(this.noteId == -999) {
			return;
		}
		
		AudioRecorder.deleteRecording(""+noteId, this);
		applyAppearance();
	}
	
	/**
	 * Copies the recording stored under oldNoteId onto this note's path, leaving the old file in
	 * place. If the old note has no recording, any file at the new path is deleted, so this note
	 * ends with the same recording state as the source. An unreadable source leaves both files
	 * untouched.
	 */
	public final void relocateRecording(int oldNoteId) {
		if (!CalendarUtils.isStorageReady(true, this))
		{
			return;
		}
		
		String oldPath = AudioRecorder.buildRecordingPath(""+oldNoteId, this);
		String newPath = AudioRecorder.buildRecordingPath("" + noteId, this);
		
		File oldFile = new File(oldPath);
		File newFile = new File(newPath);
		
		if (!oldFile.exists()) {
			if (newFile.exists()) newFile.delete();
			return;
		}
		
		if (!oldFile.canRead()) {
			return;
		}

		try {
			CalendarUtils.copyFile(oldFile, newFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Static form of relocateRecording with explicit ids. It copies the file rather than renaming
	 * it, returns on a null context or unready storage, and prints any exception instead of
	 * throwing it.
	 */
	public static void moveRecording(int oldNoteId, int newNoteId, Context context) {
		try
		{
			if (context == null)
			{
				return;
			}
			
			if (!CalendarUtils.isStorageReady(true, context))
			{
				return;
			}
			
			String oldPath = AudioRecorder.buildRecordingPath(""
					+ oldNoteId, context);
			String newPath = AudioRecorder.buildRecordingPath(""
					+ newNoteId, context);

			File oldFile = new File(oldPath);
			File newFile = new File(newPath);

			if (!oldFile.exists())
			{
				if (newFile.exists())
					newFile.delete();
				return;
			}

			if (!oldFile.canRead())
			{
				return;
			}

			try
			{
				CalendarUtils.copyFile(oldFile, newFile);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void copyTextToClipboard() {
		try
		{
			ClipboardManager clipboard = (ClipboardManager) this
					.getSystemService(Context.CLIPBOARD_SERVICE);
			String txt = mainEditText.getText().toString();
			// Text that is empty or only whitespace is not copied; a toast reports it instead.
			if (txt.trim().equals("")) {
				String msg = context.getString(R.string.empty_content);
				Toast.makeText(context, context.getString(R.string.no_content), Toast.LENGTH_SHORT).show();
				return;
			}
			
			// The note text serves as both the clip label and the clip content.
			ClipData clip = ClipData.newPlainText(txt, txt);
			clipboard.setPrimaryClip(clip);
			Toast.makeText(context, context.getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Scans every stored note. The row whose title equals noteId becomes note. Any other row whose
	 * title, parsed as an int, is not a current StickynoteWidget id is deleted together with its
	 * recording, but only while widgetSyncPending is true. Every title must parse as an int.
	 */
	public final void syncWidgets() {
		ComponentName thisWidget = new ComponentName(context, StickynoteWidget.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		// Used as a set of live widget ids for constant-time lookups.
		Hashtable<Integer, Boolean> widgetIds = new Hashtable<Integer, Boolean>();
		for(int i = 0; i != appWidgetIds.length; i++){
			widgetIds.put(appWidgetIds[i], true);
		}
		
		List<StickynoteRecord> listAll = noteDao.getAllNotes();
		for(int i = 0; i != listAll.size(); i++){
			StickynoteRecord item = listAll.get(i);
			if (item.title.equals(String.valueOf(noteId))) {
				// It's itself
				note = item;
			} else {
				if (!widgetIds.containsKey(Integer.parseInt(item.title)) && widgetSyncPending) {
					// Not found in system widget but exist in stick note
					// So, delete this stickynote item
					noteDao.deleteNote(item);
					
					// Delete its recording file
					AudioRecorder.deleteRecording(item.title, this);
				}
			}
		}
	}
	
	public final void closeActivity() {
		finish();
	}
	
	/**
	 * Formats a second count as mm:ss, for example 125 gives minutes 2 and seconds 5, which
	 * becomes "02:05". Minutes are not wrapped at 60.
	 */
	public String formatTime(int seconds) {
		int secondsLeft = seconds % 60;
		int minutes = seconds / 60;

		return String.format("%02d", minutes) + ":" + String.format("%02d", secondsLeft);
	}
	
	public final void goHome() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivityChecked(this, intent);
	}
	
	public final void hideKeyboard() {
		mainEditText.clearFocus();
		CalendarUtils.hideKeyboard(context, mainEditText);
	}
	
	/**
	 * Sets the tag to "1-", which isPinned treats as pinned because it starts with "1", and then
	 * pushes the note to CalendarService. The tag is only persisted on the next saveNote.
	 */
	public void pinToWidget() {
		if (noteId == -999) {
			return;
		}
		
		if (note != null) {
			note.tag = "1-";
		}
		
		CalendarService.showStickyNote(noteId, note, this);
	}

	/**
	 * Applies the style stored in the row: getUrl gives the font style, getLocation the background
	 * colour, getSubtitle the text colour and getEndMillis the font size. Empty colours fall back
	 * to the first entry of each resource array. An empty style leaves the typeface unchanged, and
	 * an unknown style selects normal. Color.parseColor throws on a string it cannot parse.
	 */
	public void applyAppearance() {
		if(note != null) {
			String fontStyle = note.getUrl();
			String bgColor = note.getLocation();
			String textColor = note.getSubtitle();
			int fontSize = (int)note.getEndMillis();
			
			textColors = getResources().getStringArray(R.array.stickynoteTextColorArray);
			bgColors = getResources().getStringArray(R.array.stickynoteBgColorArray);
			
			if(textColor == null || textColor.equals("")) {
				mainEditText.setTextColor(Color.parseColor(textColors[0]));
				mainEditText.setHintTextColor(Color.parseColor(textColors[0]));
			} else {
				mainEditText.setTextColor(Color.parseColor(textColor));
				mainEditText.setHintTextColor(Color.parseColor(textColor));
			}
			
			if(bgColor == null || bgColor.equals("")) {
				mainEditText.setBackgroundColor(Color.parseColor(bgColors[0]));
			} else {
				mainEditText.setBackgroundColor(Color.parseColor(bgColor));
			}
			
			if(fontStyle == null || fontStyle.equals("")) {
			} else {
				if(fontStyle.equals("normal")) {
					mainEditText.setTypeface(null, Typeface.NORMAL);
				} else if(fontStyle.equals("bold")) {
					mainEditText.setTypeface(null, Typeface.BOLD);
				} else if(fontStyle.equals("italic")) {
					mainEditText.setTypeface(null, Typeface.ITALIC);
				} else if(fontStyle.equals("bold italic")) {
					mainEditText.setTypeface(null, Typeface.BOLD_ITALIC);
				} else {
					mainEditText.setTypeface(null, Typeface.NORMAL);
				}
			}
			
			if(fontSize != 0) {
				mainEditText.setTextSize(fontSize);
			} else {
				mainEditText.setTextSize(DEFAULT_TEXT_SIZE);
			}
			
			// Besides styling, this refreshes recordingPath and shows the recording bar only when
			// storage is ready and a recording file exists.
			if (!CalendarUtils.isStorageReady(true, this)) {
				recordingPath = "";
				voiceRecordingLayout.setVisibility(View.GONE);
			} else {
				recordingPath = AudioRecorder.getExistingRecordingPath(""+noteId, this);
				if(recordingPath.equals("")) {
					voiceRecordingLayout.setVisibility(View.GONE);
				} else {
					voiceRecordingLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * The icon shows the action a tap will take, so a pinned note shows the unpin icon. Before the
	 * menu is created pinMenuItem is null and this does nothing.
	 */
	public final void refreshPinIcon()
	{
		if (pinMenuItem != null)
		{
			if (isPinned())
			{
				pinMenuItem.setIcon(R.drawable.ic_unpin);
				pinMenuItem.setTitle(getString(R.string.action_unpin));
			}
			else
			{
				pinMenuItem.setIcon(R.drawable.ic_pin);
				pinMenuItem.setTitle(getString(R.string.action_pin));
			}
		}
	}
	
	/**
	 * Refreshes the pinned display with the current note content, but only when the tag marks the
	 * note as pinned.
	 */
	public void updateWidgetIfPinned() {
		if (isPinned()) {
			if (noteId != -999 && note != null) {
				CalendarService.showStickyNote(noteId, note, this);	
			}
		}
	}

	/**
	 * Lists the orphaned notes, meaning rows other than the current one whose id no longer matches
	 * a live StickynoteWidget, so that one of them can be copied into this note. Without legacy
	 * storage permission it requests the permission with code 14, and onRequestPermissionsResult
	 * calls this method again.
	 */
	public final void restoreNoteFromList() {

		if (!PermissionHelper.hasPermissions(this, PermissionUtils.getLegacyStoragePermissions()))
		{
			ActivityCompat.requestPermissions(this, PermissionUtils.getLegacyStoragePermissions(), 14);
			return;
		}
		
		ComponentName thisWidget = new ComponentName(context, StickynoteWidget.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		Hashtable<Integer, Boolean> widgetIds = new Hashtable<Integer, Boolean>();
		
		for(int i = 0; i != appWidgetIds.length; i++){
			widgetIds.put(appWidgetIds[i], true);
		}
		
		List<StickynoteRecord> listAll = noteDao.getAllNotes();
		
		final ArrayList<StickynoteRecord> list = new ArrayList<StickynoteRecord>();
		final ArrayList<String> listStr = new ArrayList<String>();
		for(int i = 0; i != listAll.size(); i++)
		{
			StickynoteRecord item = listAll.get(i);
			
			if (item.title.equals(String.valueOf(noteId)))
			{
				// It's itself
			}
			else
			{
				if (!widgetIds.containsKey(Integer.parseInt(item.title)))
				{
					// Not found in system widget but exists in stick note
					// Prepare to restore String
					String titleStr = Html.fromHtml(item.color).toString().trim();
					if(titleStr.equals("")) {
						titleStr = context.getString(R.string.empty_content);
					}
					
					if(titleStr.length() > 30) {
						titleStr = titleStr.substring(0, 28);
					}
					
					// The label is the source, then the text, then the content in brackets on a
					// second line. Labels and records are added at the same index so that a dialog
					// position maps back to its record.
					listStr.add(item.source + titleStr + "\n (" + item.content + ")");
 					list.add(item);
				}
			}

		}
		
		if(list.size() == 0) {
			Toast.makeText(context, context.getString(R.string.delete_note_not_found), Toast.LENGTH_SHORT).show();
		} else {
			// Both lists are reversed together, which keeps their indices aligned for
			// showRestoreList.
			Collections.reverse(list);
			Collections.reverse(listStr);
			showRestoreList(list, listStr);
		}		
	}
	
	/**
	 * Saves all current stickynote data into database
	 */
	public void saveNote() {
		// Writes the row, refreshes every sticky widget and updates the pinned display. It runs
		// from onPause and from the OK action.
		if(note != null) {
			if(noteDao == null) {
				noteDao = new NoteDatabase(this);
			}
			noteDao.updateNote(note);
			
			// force refresh stickynote widgets
			StickynoteWidget.updateWidgets(this, true);
			updateWidgetIfPinned();
		}
	}
	
	/**
	 * Runs only while Settings.buyStickynoteConfig is false. It starts the billing query when
	 * recording is allowed and opens the upgrade screen otherwise.
	 */
	public void checkRecordingPermission() {
		if(!Settings.buyStickynoteConfig) {
			if (CalendarUtils.isRecordingAllowed(this)) {
				queryProductDetails();
			} else {
				openUpgrade();
			}
		}
	}
	
	public final void registerLastActivity() {
		try
		{
			App.lastStickynoteActivity = this;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void shareNote() {
		try
		{
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, mainEditText.getText().toString());
			
			if (CalendarUtils.usesScopedStorage(context))
			{
				sendIntent.setType("application/octet-stream");
				sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				File file = new File(recordingPath);
				if (file.exists())
				{
					// The authority is the package name plus ".fileprovider"; it must match the
					// provider declared for the app.
					Uri uri = FileProvider.getUriForFile(
							context,
							context.getPackageName() + ".fileprovider",
							file);
					
					sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
				}
			}
			else 
			{
				if (CalendarUtils.isStorageReady(true, this))
				{
					
					recordingPath = AudioRecorder.getExistingRecordingPath(""+noteId, this);
					if(recordingPath.equals("")) {
					} else {
						sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+recordingPath));
					}
				}
			}
			
			startActivityChecked(this, Intent.createChooser(sendIntent, getResources().getString(R.string.action_share)));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks for confirmation only when the text is not blank. Clearing the text fires the
	 * TextWatcher, which empties note.color as well.
	 */
	public final void confirmClearText() {
		if (mainEditText != null) {
			if(!mainEditText.getText().toString().trim().equals("")) {
				String title = context.getString(R.string.dialog_clear_title);
				String desc = context.getString(R.string.dialog_clear_desc);
				String okStr = context.getString(R.string.ok);
				String cancelStr = context.getString(R.string.cancel);
				
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mainEditText.setText("");
					}
				};
				
				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				};
				
				CalendarUtils.showConfirmDialog(context, title, desc, okStr, cancelStr, okListener, cancelListener);
			}
		}
	}
	
	/**
	 * Without audio or storage permission it requests them with code 13, and
	 * onRequestPermissionsResult calls this method again. Otherwise it confirms and then deletes
	 * the recording.
	 */
	public final void clearRecordingWithPermission() {
		if (!PermissionHelper.hasPermissions(this, PermissionUtils.getAudioOrStoragePermissions()))
		{
			ActivityCompat.requestPermissions(this, PermissionUtils.getAudioOrStoragePermissions(), 13);
			return;
		}
		
		if (mainEditText != null) {
			String title = context.getString(R.string.dialog_clear_title);
			String desc = context.getString(R.string.dialog_clear_recording_desc);
			String okStr = context.getString(R.string.ok);
			String cancelStr = context.getString(R.string.cancel);
			
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteRecordingFile();
				}
			};
			
			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
			
			CalendarUtils.showConfirmDialog(context, title, desc, okStr, cancelStr, okListener, cancelListener);
		}
	}
	
	/**
	 * Any existing fragment tagged "sticky_dialog" is removed first, so at most one config dialog
	 * is shown. The transaction goes on the back stack, so back pops it. The dialog receives this
	 * activity through its activity field.
	 */
	public final void showConfigDialog() {
		// Create the fragment and show it as a dialog.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("sticky_dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		
		ft.addToBackStack(null);

		// Create and show the dialog.
		configDialog = StickynoteConfigDialog.newInstance(noteId);
		StickynoteConfigDialog newFragment = configDialog;
		newFragment.activity = this;
		newFragment.show(ft, "sticky_dialog");
	}
	
	public final void confirmOverwriteRecording() {
		String title = context.getString(R.string.record);
		String desc = context.getString(R.string.overwrite_voice_dialog);
		String okStr = context.getString(R.string.ok);
		String cancelStr = context.getString(R.string.cancel);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The OK button opens the recorder dialog directly; the record-permission check in
				// startRecording is not reached on this path.
				startRecordingDialog();
			}
		};

		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		CalendarUtils.showConfirmDialog(context, title, desc, okStr, cancelStr, okListener, cancelListener);
	}

	/**
	 * An existing recording leads to the overwrite prompt first. Otherwise the RECORD_AUDIO
	 * permission is checked, using request code 12, before the recorder dialog opens.
	 */
	public final void startRecording() {
		String currentPath = AudioRecorder.getExistingRecordingPath(""+noteId, this);
		if (currentPath.equals("")) {
			// No existing recording
		} else {
			// Recording already existed
			// Prompt for overwriting existing voice record
			confirmOverwriteRecording();
			return;
		}
		
		if (!PermissionHelper.hasPermissions(this, PermissionUtils.getRecordAudioPermissions()))
		{
			ActivityCompat.requestPermissions(this, PermissionUtils.getRecordAudioPermissions(), 12);
			return;
		}
		
		startRecordingDialog();
	}
	
	/**
	 * On OK, every listed field of the chosen orphan is copied onto the current note. The title,
	 * which holds this widget's id, is not copied. The orphan's recording is then copied to this
	 * id, the note is saved and reloaded from the database, and the pin state is refreshed because
	 * the tag may have changed. Any exception is printed and the remaining steps are skipped.
	 */
	public final void restoreNoteDialog(final StickynoteRecord newNote) {
		String title = context.getString(R.string.restore_note);
		String desc = context.getString(R.string.restore_note_desc);
		String okStr = context.getString(R.string.ok);
		String cancelStr = context.getString(R.string.cancel);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if(newNote != null) {
					try {
						note.subtitle = newNote.subtitle;
						note.location = newNote.location;
						note.startMillis = newNote.startMillis;
						note.endMillis = newNote.endMillis;
						note.description = newNote.description;
						note.url = newNote.url;
						note.imagePath = newNote.imagePath;
						note.author = newNote.author;
						note.source = newNote.source;
						note.color = newNote.color;
						note.tag = newNote.tag;
						
						noteDao.updateNote(note);
						
						// The orphan's title is its old widget id, which is also the key of its
						// recording file.
						relocateRecording(Integer.parseInt(newNote.title));
						
						saveNote();
						// reloadNote reads the row back through syncWidgets and resets the editor
						// to the restored text and style.
						reloadNote();
						Toast.makeText(context, context.getString(R.string.restore_list_complete), Toast.LENGTH_SHORT).show();
						
						refreshPinIcon();
						updateWidgetIfPinned();
						
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
			}
		};
		
		CalendarUtils.showConfirmDialog(context, title, desc, okStr, cancelStr, okListener, cancelListener);
	}

	/**
	 * Shows the labels as a single-choice list; OK opens the restore confirmation for the record
	 * at the checked position.
	 */
	public final void showRestoreList(final ArrayList<StickynoteRecord> list, ArrayList<String> listStr) {
		String title = context.getString(R.string.restore_list);
		String okStr = context.getString(R.string.ok);
		String cancelStr = context.getString(R.string.cancel);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ListView lw = ((AlertDialog)dialog).getListView();
				final int checkedItem = lw.getCheckedItemPosition();
				
				// The checked position indexes list directly, because list and listStr were built
				// and reversed in step.
				StickynoteRecord newNote = list.get(checkedItem);
				if(newNote != null) {
					restoreNoteDialog(newNote);
				}
			}
		};
		
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
			}
		};
		
        String[] strArray = listStr.toArray(new String[listStr.size()]);
        
        CalendarUtils.showListDialog(context, title, okStr, cancelStr, okListener, cancelListener, strArray);
	}
	
	public final void openUpgrade() {
		Intent intent = new Intent();
		intent.setClass(this, UpgradeActivity.class);
		startActivityChecked(this, intent);
	}
	
	/**
	 * Each call creates a new AudioRecorder for this note and resets the counter. It returns early
	 * if storage is not ready or there is no note id.
	 */
	public final void startRecordingDialog() {
		if (!CalendarUtils.isStorageReady(true, this)) {
			return;
		}
		
		if(this.noteId == -999) {
			return;
		}
	    
		recorder = new AudioRecorder(String.valueOf(noteId), context);
		
		recording = false;
		recordSeconds = 0;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// These listeners are empty placeholders; the real handlers are attached in onShow,
		// because an AlertDialog's built-in button handling dismisses the dialog on any press.
		builder.setTitle(getString(R.string.rec_title))
				.setMessage(getString(R.string.rec_desc))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.rec), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
				}
			})
				.setNeutralButton(getString(R.string.stop), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
				}
			})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
				}
			});
		
		final AlertDialog dialog = builder.create();
		recordDialog = dialog;
		dialog.setMessage(getString(R.string.rec_desc));
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogFace) {
				// Buttons exist only after the dialog is shown, so they are fetched here.
				final Button recordButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				final Button stopButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				final Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				
				// Storage can become unavailable between opening and showing the dialog; in that
				// case the dialog is dismissed with a toast.
				if (!CalendarUtils.isStorageReady(true, StickynoteEditActivity.this)) {
					Toast.makeText(StickynoteEditActivity.this.context, context.getString(R.string.sdcard_not_ready), Toast.LENGTH_LONG).show();
					dialog.dismiss();
				}
				
				recordButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						view.setEnabled(false);
						
						try {
							recorder.startRecording();
							dialog.setMessage("00:00");
							recording = true;
							
							// Sends one tick immediately and then one per second while recording
							// is true. The interrupt from stop or cancel ends the sleep early; the
							// exception is caught and the loop exits once the flag is false.
							recordThread = new Thread() {
								@Override
								public void run() {
									if (timerHandler != null) {
										timerHandler.sendEmptyMessage(MSG_TICK);	
									}
									
									while (recording) {
										try {
											Thread.sleep(1000);
											if (timerHandler != null) {
												timerHandler.sendEmptyMessage(MSG_TICK);	
											}
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									
									super.run();
								}
							};
							
							recordThread.start();

						} catch (Exception e) {
							e.printStackTrace();
						}
						
						recordButton.setEnabled(false);
						// Cancel is disabled during recording, so a recording can only be ended
						// with Stop.
						cancelButton.setEnabled(false);
						stopButton.setEnabled(true);
					}
				});

				stopButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						recording = false;
						stopRecording();
						dialog.dismiss();
						
						recordButton.setEnabled(true);
						stopButton.setEnabled(false);
						cancelButton.setEnabled(true);
					}
				});

				cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Reachable only before Record is pressed. It clears the flag, resets the
						// counter and interrupts any thread.
						recording = false;
						dialog.dismiss();
						
						try {
							if (timerHandler != null) {
								timerHandler.sendEmptyMessage(MSG_STOP_RECORDING);
							}
							
							if (recordThread != null && !recordThread.isInterrupted()) {
								recordThread.interrupt();
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
						
						recordButton.setEnabled(true);
						stopButton.setEnabled(false);
						cancelButton.setEnabled(true);
					}
				});
			}
		});
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface di) {
				// Every dismissal reruns applyAppearance, so the recording bar appears once a new
				// file exists.
				applyAppearance();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Stops the recorder, resets the counter and interrupts the tick thread. An exception,
	 * including one raised because no recorder was created, is printed and leaves the remaining
	 * steps undone.
	 */
	public final void stopRecording() {
		try{
			recorder.stopRecording();
			recording = false;
			Toast.makeText(context, getString(R.string.recording_end), Toast.LENGTH_SHORT).show();
		
			if (timerHandler != null) {
				timerHandler.sendEmptyMessage(MSG_STOP_RECORDING);
			}
			if (recordThread != null) {
				recordThread.interrupt();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * True only when the tag starts with "1"; for example "1-" is pinned, while "0" or a null tag
	 * is not.
	 */
	public boolean isPinned() {
		if (note != null) {
			if (note.tag != "" && note.tag != null) {
				if (note.tag.startsWith("1")) {
					// Pin mode enabled
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Launches free-form speech recognition; the spoken result arrives in onActivityResult under
	 * REQUEST_VOICE_INPUT.
	 */
	public final void startVoiceInput() {
		Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, context.getString(R.string.message));
		startActivityForResultChecked(this, voiceIntent, REQUEST_VOICE_INPUT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQUEST_VOICE_INPUT
				&& resultCode == RESULT_OK) {
			// Only the first recognition result is used, and it replaces the whole editor text
			// rather than being inserted into it.
			ListIterator<String> resultsIterator = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).listIterator();
			if (resultsIterator.hasNext()) {
				String result = resultsIterator.next();
				if (mainEditText != null) {
					try
					{
						mainEditText.setText(result);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Called when view will be created
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The note is cleared so that it is only set by syncWidgets for the current intent's id.
		note = null;
		CalendarUtils.applyBaseSettings(this, this);
		ActivityHelper.apply(this);
		
		// Fixed status bar and action bar colours are applied before the layout is inflated.
		CalendarUtils.setStatusBarColor(this, Color.parseColor("#263238"));
		CalendarUtils.setActionBarColor(this, Color.parseColor("#37474F"));
		
		prepareActionBar();
		// The order matters: changeAppearance creates the views that reloadNote fills.
		changeAppearance();
		reloadNote();
	}

	/**
	 * Called to create the option menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate the menu
		getMenuInflater().inflate(R.menu.stickynote, menu);
		
		MenuItem voiceItem = menu.findItem(R.id.action_voice);
		MenuItem recordItem = menu.findItem(R.id.action_record);
		MenuItem clearRecordItem = menu.findItem(R.id.action_clear_record);
		MenuItem settingsItem = menu.findItem(R.id.action_config);
		if (CalendarUtils.isConfigHidden(this)) {
			settingsItem.setVisible(false);
		}
		
		// Kept for refreshPinIcon, which updates this item after each pin toggle.
		pinMenuItem = menu.findItem(R.id.action_pin);

		if (!CalendarUtils.isVoiceInputSupported(context)) {
			voiceItem.setVisible(false);
		}
		
		// Without recording support, both recording actions are hidden.
		if (!CalendarUtils.isRecordingSupported(context)) {
			recordItem.setVisible(false);
			clearRecordItem.setVisible(false);
		}
		
		refreshPinIcon();
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Called when a menu option is selected. Each button has a specific ID to
	 * identify it. We use this ID to call the right function.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// get the selected button
		int id = item.getItemId();
		
		// handle the clicks
		if (id == R.id.action_pin) {
			if (!isPinned()) {
				pinToWidget();
				// The toast is skipped while Settings.isJapanese is true.
				if (!Settings.isJapanese) {
					Toast.makeText(this, R.string.pinned_to_pannel, Toast.LENGTH_SHORT).show();
				}
			} else {
				unpinFromWidget();
				if (!Settings.isJapanese) {
					Toast.makeText(this, R.string.unpinned_from_panel, Toast.LENGTH_SHORT).show();
				}
			}
			
			refreshPinIcon();
		} else if (id == R.id.action_restore_note) {
			restoreNoteFromList();
		} else if (id == android.R.id.home) {
			// On OK the note is saved here and again by onPause when the activity finishes.
			finish();
		} else if (id == R.id.action_ok) {
			// save the data
			saveNote();
			// close the activity
			closeActivity();
		} else if (id == R.id.action_clear_record) {
			clearRecordingWithPermission();
			hideKeyboard();
		} else if (id == R.id.action_clear_text) {
			confirmClearText();
			hideKeyboard();
		} else if (id == R.id.action_record) {
			startRecording();
			hideKeyboard();
		} else if (id == R.id.action_voice) {
			startVoiceInput();
		} else if (id == R.id.action_config) {
			showConfigDialog();
		} else if (id == R.id.action_copy) {
			copyTextToClipboard();
			hideKeyboard();
		} else if (id == R.id.action_share) {
			shareNote();
		} 
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		registerLastActivity();
	}

	@Override
	public void onDestroy()
	{
		// Ends an active recording so the recorder and the tick thread do not outlive the
		// activity.
		if (recording) {
			stopRecording();
		}
		super.onDestroy();
	}

	/**
	 * Sets the tag to "0", which isPinned treats as unpinned, and passes a null note to
	 * CalendarService for this id. The tag is persisted on the next save.
	 */
	public void unpinFromWidget() {
		if (note != null) {
			note.tag = "0";
		}
		
		CalendarService.showStickyNote(noteId, null, this);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// Each request code maps back to the action that asked for it: 12 opens the recorder
		// dialog, 13 retries clearing the recording and 14 retries the restore list.
		// PermissionHelper runs the action or shows the message, depending on the results.
		switch (requestCode)
		{
		case 12:
			String msg = getString(R.string.require_recording_permission);
			String[] requiredPermissions = PermissionUtils.getRecordAudioPermissions();
			PermissionHelper.handlePermissionResult(this, new Runnable() {
				
				@Override
				public void run()
				{
					startRecordingDialog();	
				}
			}, msg, requestCode, requiredPermissions);
			
			break;
			
		case 13:
			msg = getString(R.string.require_clear_recording_permission);
			requiredPermissions = PermissionUtils.getAudioOrStoragePermissions();
			PermissionHelper.handlePermissionResult(this, new Runnable() {
				
				@Override
				public void run()
				{
					clearRecordingWithPermission();	
				}
			}, msg, requestCode, requiredPermissions);
			
			break;
			
		case 14:
			msg = getString(R.string.require_recover_note_recording_permission);
			requiredPermissions = PermissionUtils.getLegacyStoragePermissions();
			PermissionHelper.handlePermissionResult(this, new Runnable() {
				
				@Override
				public void run()
				{
					restoreNoteFromList();	
				}
			}, msg, requestCode, requiredPermissions);
			
			break;
		}
	}

	// Logs the call, then starts the activity for a result; a null intent is ignored.
	public static void startActivityForResultChecked(ComponentActivity activity, Intent intent, int requestCode) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null) {
			return;
		}
		activity.startActivityForResult(intent, requestCode);
	}

	// Logs the call, then starts the activity; a null intent is ignored.
	public static void startActivityChecked(Context context, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		context.startActivity(intent);
	}
}
