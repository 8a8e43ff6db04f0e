package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class NotesVoiceMemoTest {

    /** Records a memo for a note, then plays it in the transparent player, which closes at the end. */
    @Test
    public void recordThenPlayMemo() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionUtils.getRecordAudioPermissions());
        int[] id = new int[1];
        StickynoteEditActivity edit = NotesStickynoteTest.openNoteFromWidget(id).get();

        shadowOf(edit).clickMenuItem(R.id.action_record);
        AlertDialog dialog = edit.recordDialog;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(edit.recorder.recorder).getState());
        assertEquals(edit.recorder.outputPath, AudioRecorder.buildRecordingPath("" + id[0], edit));
        // The device's recorder writes the file; the shadow does not.
        try (FileOutputStream out = new FileOutputStream(new File(edit.recorder.outputPath))) {
            out.write(new byte[]{1, 2, 3});
        }
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(edit.recorder.recorder).getState());
        assertEquals(View.VISIBLE, edit.voiceRecordingLayout.getVisibility());

        edit.voiceButton.performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(TransparentVoicePlayer.class.getName(), play.getComponent().getClassName());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        TransparentVoicePlayer player = Robolectric.buildActivity(TransparentVoicePlayer.class, play).setup().get();
        VoiceVideoView video = player.findViewById(R.id.videoView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(video.isPlaying());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(player.isFinishing());

        // Clearing the memo deletes the file and hides the play row.
        edit.deleteRecordingFile();
        assertEquals("", AudioRecorder.getExistingRecordingPath("" + id[0], edit));
        assertEquals(View.GONE, edit.voiceRecordingLayout.getVisibility());
    }
}
