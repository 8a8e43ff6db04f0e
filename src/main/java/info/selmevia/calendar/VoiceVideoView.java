package info.selmevia.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that reports play and pause to one optional listener, which is set through
 * setListener.
 */
public class VoiceVideoView extends VideoView {

    public PlaybackListener listener;

    public VoiceVideoView(Context context) {
        super(context);
    }

    public VoiceVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VoiceVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public void pause() {
        // The listener is notified after the underlying call, so it sees the new playback state.
        super.pause();
        // A null listener is allowed, and playback then proceeds without any notice.
        if (listener != null) {
            listener.onPause();
        }
    }

    @Override
    public void start() {
        super.start();
        if (listener != null) {
            listener.onStart();
        }
    }

    public interface PlaybackListener {

        void onStart();

        void onPause();

    }
}
