package info.selmevia.calendar;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/** Speaks a text with the speech engine of CalendarService at the speed and pitch of the settings (5 = normal). */
public final class TtsHelper {
    private TtsHelper() {}

    public static void speak(Context context, String text, boolean flush) {
        CalendarService.initTextToSpeech(context);
        TextToSpeech tts = CalendarService.tts;
        if (tts == null || text == null) {
            return;
        }
        tts.setSpeechRate(Settings.ttsSpeedNum / 5f);
        tts.setPitch(Settings.ttsPitchNum / 5f);
        tts.speak(text, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, "calendar");
    }
}
