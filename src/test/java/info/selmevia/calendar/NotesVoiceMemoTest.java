/*
 * Runs a sticky note's voice memo end to end: recording it through the editor's record dialog,
 * sharing the file, playing it in TransparentVoicePlayer, then deleting it. The editor comes from
 * NotesStickynoteTest.openNoteFromWidget. The memo's file path is derived from the widget id,
 * passed as a string, through AudioRecorder.buildRecordingPath and getExistingRecordingPath. The
 * record-audio permissions are granted before the editor opens.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class NotesVoiceMemoTest {

    /** Records a memo for a note, shares it, then plays it in the transparent player, which closes at the end. */
    @Test
    public void recordThenPlayMemo() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionUtils.getRecordAudioPermissions());
        int[] id = new int[1];
        StickynoteEditActivity edit = NotesStickynoteTest.openNoteFromWidget(id).get();

        shadowOf(edit).clickMenuItem(R.id.action_record);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = edit.recordDialog;
        // The positive button starts the recorder, which the MediaRecorder shadow then reports as
        // recording, and outputPath must be the path built from the widget id.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(edit.recorder.recorder).getState());
        assertEquals(edit.recorder.outputPath, AudioRecorder.buildRecordingPath("" + id[0], edit));
        // The device's recorder writes the file; the shadow does not.
        try (FileOutputStream out = new FileOutputStream(new File(edit.recorder.outputPath))) {
            out.write(new byte[]{1, 2, 3});
        }
        // The neutral button stops and releases the recorder; with the file present, the
        // voiceRecordingLayout play row becomes visible.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(edit.recorder.recorder).getState());
        assertEquals(View.VISIBLE, edit.voiceRecordingLayout.getVisibility());

        // Share starts a chooser whose EXTRA_INTENT is the send intent, and the stream URI in it
        // must use the app's FileProvider authority.
        shadowOf(edit).clickMenuItem(R.id.action_share);
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info.selmevia.calendar.fileprovider",
                ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // The play button starts TransparentVoicePlayer, which loads the existing recording path
        // into its VideoView.
        edit.voiceButton.performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(TransparentVoicePlayer.class.getName(), play.getComponent().getClassName());
        TransparentVoicePlayer player = Robolectric.buildActivity(TransparentVoicePlayer.class, play).setup().get();
        // Robolectric's video view shadow stands for the device's player: it reports prepared and completed.
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView));
        assertEquals(AudioRecorder.getExistingRecordingPath("" + id[0], edit), video.getVideoURIString());
        // Invoking the prepared listener starts playback, and invoking the completion listener
        // finishes the player.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());

        // Clearing the memo deletes the file and hides the play row.
        edit.deleteRecordingFile();
        // An empty path is how getExistingRecordingPath reports that no recording is left.
        assertEquals("", AudioRecorder.getExistingRecordingPath("" + id[0], edit));
        assertEquals(View.GONE, edit.voiceRecordingLayout.getVisibility());
    }
}
