/*
 * Places note widgets through the base class's launcher shadow and writes each note's record the
 * way the editor does. It then checks that each widget shows and opens only its own note. It also
 * checks that a freshly placed widget starts with an empty record and shows the add icon.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class WidgetsStickynoteTest extends WidgetsTestBase {

    /** Writes a note as the editor does, into the record the placed widget created. */
    private void saveNote(int widgetId, String text, String background) {
        // getRecord looks the note up by widget id, so the widget must have been placed first.
        // Here the fields color and location carry the text and the background, as the assertions
        // read them back.
        NoteDatabase db = new NoteDatabase(context);
        StickynoteRecord note = db.getRecord(widgetId);
        note.color = text;
        note.location = background;
        note.subtitle = "#000000";
        db.updateNote(note);
    }

    @Test
    public void eachNoteWidgetShowsAndOpensItsOwnNote() {
        int first = launcher().createWidget(StickynoteWidget.class, R.layout.stickynote_widget_normal);
        int second = launcher().createWidget(StickynoteWidget.class, R.layout.stickynote_widget_normal);
        saveNote(first, "Buy milk", "#FFEB3B");
        saveNote(second, "Call Ann", "#80DEEA");
        // Refreshes every note widget, so the saved records appear in their views.
        StickynoteWidget.updateWidgets(context, true);

        View widget = launcher().getViewFor(first);
        assertEquals("Buy milk", text(widget, R.id.tvText));
        assertEquals(Color.parseColor("#FFEB3B"), ((ColorDrawable) widget.findViewById(R.id.holderLayout).getBackground()).getColor());
        // A note that has text hides the add icon.
        assertEquals(View.GONE, widget.findViewById(R.id.ivAddIcon).getVisibility());

        Intent edit = tapForActivity(widget, R.id.holderLayout);
        assertOpens(StickynoteEditActivity.class, edit);
        // The editor is told which note to open through the id extra, which is the widget id.
        assertEquals(first, edit.getIntExtra("id", -1));
        assertEquals(second, tapForActivity(launcher().getViewFor(second), R.id.holderLayout).getIntExtra("id", -1));

        // The style button is a broadcast to the provider, which opens that note's editor.
        Intent config = tapForActivity(launcher().getViewFor(second), R.id.ivConfig);
        assertOpens(StickynoteEditActivity.class, config);
        assertEquals(second, config.getIntExtra("id", -1));
    }

    @Test
    public void aNewNoteWidgetGetsAnEmptyNoteWithTheAddIcon() {
        View widget = place(StickynoteWidget.class, R.layout.stickynote_widget_normal);
        assertEquals("", ((TextView) widget.findViewById(R.id.tvText)).getText().toString());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.ivAddIcon).getVisibility());
        // Placing the widget created exactly one note record.
        assertEquals(1, new NoteDatabase(context).getAllNotes().size());
    }
}
