/*
 * Chooses which runtime permission names to request, switching on
 * CalendarUtils.isAndroid13OrLater. Before Android 13, every method asks for external storage read
 * and write, and the recording set adds RECORD_AUDIO. From Android 13 on, the two storage-only
 * methods return empty arrays and the two audio methods ask for RECORD_AUDIO and READ_MEDIA_AUDIO.
 * Each call builds a new array.
 */
package info.selmevia.calendar;

import android.Manifest;

public class PermissionUtils {
    /**
     * 取得儲存空間相關權限清單（Android 13+ 不需要）
     */
    public static String[] getStoragePermissions() {
        // Callers get a zero-length array on Android 13 and later and must handle requesting
        // nothing.
        if (CalendarUtils.isAndroid13OrLater()) {
            return new String[]{};
        } else {
            return new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }
    }

    /**
     * 儲存權限（Android 13+ 改用錄音與 READ_MEDIA_AUDIO）
     */
    public static String[] getAudioOrStoragePermissions() {
        // On Android 13 and later this matches getRecordAudioPermissions; earlier, it matches
        // getStoragePermissions and asks for no audio permission.
        if (CalendarUtils.isAndroid13OrLater()) {
            return new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_MEDIA_AUDIO
            };
        } else {
            return new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }
    }

    /**
     * 錄音相關權限（Android 13+ 加上 READ_MEDIA_AUDIO）
     */
    public static String[] getRecordAudioPermissions() {
        // Before Android 13 this is the only set that combines RECORD_AUDIO with the storage
        // permissions.
        if (CalendarUtils.isAndroid13OrLater()) {
            return new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_MEDIA_AUDIO
            };
        } else {
            return new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }
    }

    /**
     * 傳統儲存權限（Android 13 以上不適用）
     */
    public static String[] getLegacyStoragePermissions() {
        // Returns the same names as getStoragePermissions in both branches.
        if (CalendarUtils.isAndroid13OrLater()) {
            return new String[]{};
        } else {
            return new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }
    }
}
