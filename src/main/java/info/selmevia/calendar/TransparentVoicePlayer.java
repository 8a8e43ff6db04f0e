/*
 * Plays one stored voice recording in a VoiceVideoView driven by a CustomMediaController;
 * AudioRecorder.getExistingRecordingPath gives its path for the "id" extra. playVideo wires the
 * listeners: preparing starts playback and shows the controller, completion hides the controller
 * and closes the screen, and a tap on the holder stops playback and closes. Both finish and
 * onPause apply the same fade-out transition. On API 33 and later, onCreate registers a back
 * callback that finishes the activity, and onDestroy removes it. The static helpers let anonymous
 * listeners reach the activity's fields.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public class TransparentVoicePlayer extends Activity {

    private VoiceVideoView videoView;
    private CustomMediaController mediaController;
    private RelativeLayout playerHolder;
    private boolean playbackReady = true;
    private Context ctx = this;
    private OnBackInvokedCallback backCallback;

    /**
     * OnBackInvokedDispatcher exists only from API 33, so older versions keep the default back
     * handling; a failed registration is printed and also leaves that default in place.
     */
    private void registerBackCallback() {
        if (Build.VERSION.SDK_INT < 33) {
            return;
        }

        try {
            backCallback = new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    finishActivity(TransparentVoicePlayer.this);
                }
            };

            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    backCallback
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        CalendarUtils.prepareWindow(getWindow());

        setContentView(R.layout.activity_transparent_voice_player);
        registerBackCallback();

        if (getIntent() != null){
            // -999 marks a missing extra. Then nothing plays, and because the tap listener is
            // attached only in playVideo, tapping the screen does not close it.
            int id = getIntent().getIntExtra("id", -999);

            if (id != -999) {
                playVideo(AudioRecorder.getExistingRecordingPath("" + id,this));
            }
        }

    }

    @Override
    public void onDestroy() {
        // Unregisters only what registerBackCallback registered, and clears the field so it is not
        // removed twice.
        if (Build.VERSION.SDK_INT >= 33 && backCallback != null) {
            try {
                getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            backCallback = null;
        }
        super.onDestroy();
    }

    static void finishActivity(TransparentVoicePlayer activity) {
        activity.finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0, R.anim.fade_out_effect);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fade_out_effect);
    }

    public final void closePlayer() {
        finish();
    }

    /**
     * Acts only while playing; playVideo creates mediaController together with videoView, so it is
     * set whenever this branch runs.
     */
    private void stopAndHideControls() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.stopPlayback();
            mediaController.keepVisible = false;
            mediaController.hide();
        }
    }

    private void setControlsVisible(boolean visible) {
        // Intentionally no-op.
    }

    static CustomMediaController getMediaController(TransparentVoicePlayer activity) {
        return activity.mediaController;
    }

    /**
     * Expects the layout from onCreate, since it looks up playerHolder and videoView there; each
     * call makes a new controller and keeps it visible.
     */
    public void playVideo(String videoPath) {

        playerHolder =
                (RelativeLayout) this.findViewById(R.id.playerHolder);
        videoView =
                (VoiceVideoView) this.findViewById(R.id.videoView);

        mediaController = new CustomMediaController(ctx, this);
        mediaController.keepVisible = true;
        mediaController.setMediaPlayer(videoView);

        if (videoView != null && videoView.isPlaying())
            videoView.stopPlayback();

        //specify the location of media file
        Uri uri=Uri.parse(videoPath);

        //Setting MediaController and URI
        videoView.setVideoURI(uri);
        videoView.setMediaController(mediaController);

        videoView.setListener(new VoiceVideoView.PlaybackListener() {
            @Override
            public void onStart() {
                getMediaController(TransparentVoicePlayer.this).keepVisible = true;
                mediaController.show();
                setControlsVisible(true);
            }

            @Override
            public void onPause() {
                setControlsVisible(true);
            }
        });

        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener, and the screen stays open.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                setControlsVisible(true);
                return true;
            }
        });

        // Clears the controller's keep-visible flag before hiding it, then closes the screen.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                getMediaController(TransparentVoicePlayer.this).keepVisible = false;
                mediaController.hide();
                setControlsVisible(false);
                finish();
            }
        });

        // Playback begins only here, after the media is prepared.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                getMediaController(TransparentVoicePlayer.this).show();
                videoView.start();
                setControlsVisible(true);

                Log.d("sticky", "onPrepared");
                playbackReady = true;
            }
        });

        // Stops through stopPlayer, which acts only while playing, then closes.
        playerHolder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopPlayer(TransparentVoicePlayer.this);

                finish();
            }
        });
    }


    static VoiceVideoView getVideoView(TransparentVoicePlayer activity) {
        return activity.videoView;
    }

    static boolean setPlaybackReady(TransparentVoicePlayer activity, boolean ready) {
        activity.playbackReady = ready;
        return ready;
    }

    static void stopPlayer(TransparentVoicePlayer activity) {
        activity.stopAndHideControls();
    }

}
