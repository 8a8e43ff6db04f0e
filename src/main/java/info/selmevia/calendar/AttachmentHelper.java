package info.selmevia.calendar;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The reminder sound as a file of the user's: picked with the system document picker, stored in
 * Settings.notificationSoundUri as a content Uri (or, from older versions, a media id number).
 */
public final class AttachmentHelper {
    static final int PICK_SOUND = 7301;

    private AttachmentHelper() {}

    /** The Uri a stored value names: a media id number, or the Uri itself; null when empty. */
    public static Uri getSoundUri(Context context, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        if (value.matches("\\d+")) {
            return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(value));
        }
        return Uri.parse(value);
    }

    /** The audio file a media id names, with its title; null when there is none. */
    public static EventAttachment findAttachment(Context context, String value) {
        Uri uri = getSoundUri(context, value.replaceAll("\\.\\d+$", "").replace("-", ""));
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.TITLE}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                EventAttachment attachment = new EventAttachment();
                attachment.id = ContentUris.parseId(uri);
                attachment.imageUri = uri;
                attachment.title = c.getString(0);
                return attachment;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Opens the document picker on audio; the picked file is kept as the reminder sound, then onPicked runs. */
    public static void pickSound(Activity activity, String existingUri, Runnable onPicked) {
        PickFragment fragment = new PickFragment();
        fragment.onPicked = onPicked;
        activity.getFragmentManager().beginTransaction().add(fragment, "pickSound").commitNow();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");
        fragment.startActivityForResult(intent, PICK_SOUND);
    }

    /** Receives the picker's result for pickSound. */
    public static class PickFragment extends Fragment {
        Runnable onPicked;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == PICK_SOUND && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                try {
                    getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
                Settings.getInstance(getActivity()).setNotificationSoundUri(uri.toString());
                if (onPicked != null) {
                    onPicked.run();
                }
            }
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }
}
