/*
 * Extends MediaPlayer to remember the Uri passed to setDataSource(Context, Uri), so that
 * readMetadata can later open the same source with MediaMetadataRetriever and read its title.
 * create returns a player already set for the notification stream, with no looping and 0.8 volume;
 * a data source must still be set and prepared before playback.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.IOException;

public class NotificationSoundPlayer extends MediaPlayer {
    public Uri dataUri;

    public NotificationSoundPlayer(){
        super();
        dataUri = null;
    }

    static public NotificationSoundPlayer create(){
        NotificationSoundPlayer thiz = new NotificationSoundPlayer();
        thiz.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
        thiz.setLooping(false);
        float volume = 0.8F;
        thiz.setVolume(volume, volume);

        thiz.dataUri = null;

        return thiz;
    }

    /**
     * Only this overload records the Uri, and only after the parent call returns without throwing;
     * other setDataSource overloads leave dataUri as it was.
     */
    @Override
    public void setDataSource(@NonNull final Context context,
                                @NonNull final Uri uri)
            throws IOException, IllegalArgumentException,
                IllegalStateException, SecurityException
    {
        super.setDataSource(context, uri);
        this.dataUri = uri;
    }

    /**
     * Returns the title tag, which is null when the source has none. Returns an empty string when
     * no Uri was recorded or reading throws. The retriever is released on every path.
     */
    public String readMetadata(Context context){
        try{
            if(this.dataUri != null){
                MediaMetadataRetriever metaRet = new MediaMetadataRetriever();
                try{
                    metaRet.setDataSource(context, this.dataUri);
                    String title = metaRet.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_TITLE);

                    return title;
                }finally{
                    metaRet.release();
                }
            }
        }catch(IllegalArgumentException iae){
            iae.printStackTrace();
        }catch(SecurityException se){
            se.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }

        return "";
    }

}
