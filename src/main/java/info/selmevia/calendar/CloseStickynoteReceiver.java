/*
 * Handles a broadcast carrying a note id: the first stored note whose title equals that id as text
 * has its tag cleared and saved, the database is closed, and CalendarService.showStickyNote is
 * then called with the id and a null second argument.
 */
package info.selmevia.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class CloseStickynoteReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {		
		
		if (intent != null) {
			
			// -999 marks a missing extra, in which case nothing is done.
			int id = intent.getIntExtra("id", -999);
			
			if (id != -999) {
		       	NoteDatabase noteDatabase = new NoteDatabase(context);
		       	List<StickynoteRecord> records = noteDatabase.getAllNotes();
		       	for (int i = 0; i != records.size(); i++) {
		       		StickynoteRecord r = records.get(i);   
		       		if (r.title.equals(String.valueOf(id))) {
		       			r.tag = "";
		       			noteDatabase.updateNote(r);
		       			break;
		       		}
		       	}
		       	noteDatabase.close();
		       	
		       	CalendarService.showStickyNote(id, null, context);
			}		       	
		}
	}
}
