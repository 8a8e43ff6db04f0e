/*
 * Persists a static table of LabeledRecord values with Java serialization to lunar.ser in the
 * app's external files directory. load replaces the whole table with the file's contents, and save
 * writes it back. Both return quietly when there is no context or directory, and both log any
 * exception instead of throwing it.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

public class LunarStore
{
    public static Hashtable<String, LabeledRecord> cache; 
    static
    {
        cache = new Hashtable<>();
    }
    
    // Restores the cache from lunar.ser in the app's external files directory, if present.
    public static void load(Context context)
    {
        try {
            if (context == null) {
                return;
            }
            File extDir = context.getExternalFilesDir(null);
            if (extDir == null) {
                return;
            }
            String extStorPath = extDir.getAbsolutePath();
            String path = extStorPath + "/lunar.ser";
            File f = new File(path);
            // With no saved file, the current table stays in place.
            if (!f.exists()) {
                return;
            }
            try (FileInputStream inStream = new FileInputStream(f);
                 ObjectInputStream serializer = new ObjectInputStream(inStream)) {
                // Assigned only after readObject succeeds, so a failed or mistyped read leaves the
                // current table untouched.
                LunarStore.cache = (Hashtable<String, LabeledRecord>)serializer.readObject();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.d("calendar", "*** deserialization error: " + ex.getMessage());
        }
    }
    
    public static void save(Context context)
    {
        try {
            if (context == null) {
                return;
            }
            File extDir = context.getExternalFilesDir(null);
            if (extDir == null) {
                return;
            }
            String extStorPath = extDir.getAbsolutePath();
            String path = extStorPath + "/lunar.ser";
            
            File f = new File(path);
            // The file is truncated on opening; if the table is null, the file ends up holding
            // only the stream header, which a later load fails to read and logs.
            try (FileOutputStream os = new FileOutputStream(f);
                 ObjectOutputStream serializer = new ObjectOutputStream(os)) {
                if (LunarStore.cache != null) {
                    serializer.writeObject(LunarStore.cache); 
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.d("calendar", "*** serialization error: " + ex.getMessage());
        }
    }
}
