/*
 * Records microphone audio into a named file in the app's attachment folder. It also offers static
 * helpers that map a bare name to that same location, using the same name normalisation, so every
 * helper resolves a given name to the same path. The constructor fixes outputPath and deletes any
 * earlier file of that name. startRecording configures and starts the single MediaRecorder, and
 * stopRecording stops and releases it.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaRecorder;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {
    public final MediaRecorder recorder = new MediaRecorder();
    public final String outputPath;

    /**
     * Deletes the file at the path buildRecordingPath would give, if it exists. Any exception,
     * including one from a null name, is printed and swallowed, so the caller gets no failure
     * signal.
     */
    public static void deleteRecording(String fileName, Context context){
        try{
            // Shared normalisation: "memo" becomes "/memo.3gp". A name with a dot anywhere, even
            // in a folder part, keeps its extension as given.
            if (!fileName.startsWith("/")) {
                fileName = "/" + fileName;
            }

            if (!fileName.contains(".")) {
                fileName = fileName + ".3gp";
            }

            File publicDir = CalendarUtils.getStorageDir(context);
            String filePath = publicDir.getAbsolutePath().toString() + "/" + MainActivity.attachmentFolderName + "/" + fileName;
            File file = new File(filePath);
            if (file.exists()){
                file.delete();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns the full path only when the file exists. It returns an empty string when the file is
     * missing or when building the path throws.
     */
    public static String getExistingRecordingPath(String fileName, Context context){
        String result = "";
        try{
            if (!fileName.startsWith("/")) {
                fileName = "/" + fileName;
            }

            if (!fileName.contains(".")) {
                fileName = fileName + ".3gp";
            }
            File publicDir = CalendarUtils.getStorageDir(context);
            result = publicDir.getAbsolutePath().toString() + "/" + MainActivity.attachmentFolderName + "/" + fileName;
            File file = new File(result);
            if (!file.exists()){
                result = "";
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
        return result;
    }
    /**
     * Returns the full path whether or not the file exists. It is empty only when an exception was
     * caught.
     */
    public static String buildRecordingPath(String fileName, Context context){
        String filePath = "";
        try{
            if (!fileName.startsWith("/")) {
                fileName = "/" + fileName;
            }

            if (!fileName.contains(".")) {
                fileName = fileName + ".3gp";
            }

            File publicDir = CalendarUtils.getStorageDir(context);
           filePath = publicDir.getAbsolutePath().toString() + "/" + MainActivity.attachmentFolderName + "/" + fileName;

        }catch(Exception ex){
            ex.printStackTrace();
        }

        return filePath;
    }

    public String filePath;
    public Context parent;
    public String fileName;
    public String getFilePath(){
        return filePath;
    }

    // true if an encoder supports the HE-AAC or HE-AAC v2 profile
    public boolean supportsAacEncoder() {
        int codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) continue;

            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase("audio/mp4a-latm")) {
                    for (MediaCodecInfo.CodecProfileLevel level : info.getCapabilitiesForType("audio/mp4a-latm").profileLevels) {
                        if (level.profile == MediaCodecInfo.CodecProfileLevel.AACObjectHE ||
                                level.profile == MediaCodecInfo.CodecProfileLevel.AACObjectHE_PS) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public AudioRecorder(String path, Context context) {
        // parent must be assigned before prepareOutputFile runs, because that method reads it to
        // find the storage directory.
        this.parent = context;
        outputPath = prepareOutputFile(path);
    }


    /**
     * Normalises the path like the helpers and stores it in fileName and filePath. It deletes an
     * existing file there, so reusing a name discards the earlier recording. It catches nothing,
     * so a null path throws from the constructor.
     */
    public final String prepareOutputFile(String path){
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        if (!path.contains(".")) {
            path = path + ".3gp";
        }

        this.fileName = path;
        File publicDir = CalendarUtils.getStorageDir(parent);

        filePath = publicDir.getAbsolutePath().toString() + "/" + MainActivity.attachmentFolderName + "/" + path;
        File file = new File(filePath);
        if (file.exists()){
            file.delete();
        }
        return filePath;
    }

    public void startRecording() throws IOException {

        try{
            // If storage is not ready, the method only shows a toast and returns normally, without
            // recording.
            boolean result = CalendarUtils.isStorageReady(true, parent);

            if (result) {

                File dir = CalendarUtils.getStorageDir(parent);

                // Creates the attachment folder on first use. If the folder cannot be created, an
                // IOException is thrown before the recorder is configured.
                File outFile = new File(dir + "/" + MainActivity.attachmentFolderName, this.fileName);
                File parentFile = outFile.getParentFile();
                if (parentFile != null && !parentFile.exists()) {
                    if (!parentFile.mkdirs()) {
                        throw new IOException("Path to file could not be created.");
                    }
                }

                // MediaRecorder needs this order: source before output format, encoder after
                // format, then output file, prepare and start. Any other order raises
                // IllegalStateException.
                recorder.setAudioSamplingRate(44100);
                recorder.setAudioEncodingBitRate(96000);
                recorder.setAudioChannels(1);
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                // 0 selects AMR_NB, 1 AAC and 2 HE_AAC. Other values leave the encoder unset.
                int audioEncoding = Settings.defaultTtsSpeed;
                if (audioEncoding == 0) {
                    //amr
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                } else if(audioEncoding == 1) {
                    //aac
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                } else if(audioEncoding == 2) {
                    //he-aac, falling back to amr when no encoder supports it
                    if(!CalendarUtils.shouldCheckAacSupport()){
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
                    }else{
                        // Reached only when CalendarUtils asks for a check. HE_AAC is kept if a
                        // matching encoder exists, otherwise AMR_NB.
                        if(supportsAacEncoder()){
                            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
                        }else{
                            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                        }
                    }
                }
                recorder.setOutputFile(outputPath);
                recorder.prepare();
                recorder.start();
            } else {
                Toast.makeText(parent, parent.getString(R.string.sdcard_not_ready),
                        Toast.LENGTH_LONG).show();
            }
        }catch (IllegalStateException ex){
            // An IllegalStateException gets the storage toast and is rethrown as IOException.
            // IOExceptions from prepare or mkdirs propagate without a toast.
            ex.printStackTrace();
            Toast.makeText(parent, parent.getString(R.string.sdcard_not_ready),
                    Toast.LENGTH_LONG).show();
            throw new IOException(ex);
        }
    }

    /**
     * Call only after startRecording succeeded. After release the recorder cannot be reused, so
     * another recording needs a new AudioRecorder.
     */
    public void stopRecording() throws IOException {
        recorder.stop();
        recorder.release();
    }
}
