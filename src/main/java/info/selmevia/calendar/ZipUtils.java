/*
 * Static helpers that move backup archives through content URIs. getFileSize reports a URI's
 * length, or 0 when the input is null or the lookup fails. unzipToFolder extracts an archive into
 * the backup folder under the app's storage directory, redirecting one named entry to a given
 * file, and reports whether that entry was found. zipFiles writes the given local files, without
 * their folder paths and at compression level 0, into an archive at a URI. Both copy data in
 * 4096-byte chunks.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    public static final int BUFFER_SIZE = 4096;

    public static long getFileSize(Context context, Uri uri) {
        long res = 0;

        if (context != null && uri != null) {

            try {
                AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");

                if (afd != null) {
                    try {
                        // The descriptor is closed even if reading the length fails.
                        res = afd.getLength();
                    } finally {
                        afd.close();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    public static boolean unzipToFolder(Context context, Uri uriFile, String strTargetFile, String strFileNeed) throws IOException {
        boolean bFound = false;

        try {

            String strFolder = CalendarUtils.getStorageDir(context).getAbsolutePath() + "/" + MainActivity.backupFolderName;

            File unzipTargetFolder = new File(strFolder);

            if (!unzipTargetFolder.exists()) {
                // mkdir creates only the last folder, so the storage directory must already exist.
                unzipTargetFolder.mkdir();
            }

            // The trailing separator stops a sibling folder whose name starts with the same text
            // from passing the startsWith check below.
            String canonicalFolder = unzipTargetFolder.getCanonicalPath() + File.separator;

            InputStream inputStream = context.getContentResolver().openInputStream(uriFile);

            ZipInputStream zipIn = new ZipInputStream(inputStream);


            ZipEntry entry = null;

            try {
                while((entry = zipIn.getNextEntry()) != null) {

                    String filePath = strFolder + "/" + entry.getName();

                    // skip entries whose path would escape the target folder
                    File zipfolder = new File(strFolder, entry.getName());

                    // An entry whose canonical path falls outside the target folder is skipped
                    // without being read.
                    if(!zipfolder.getCanonicalPath().startsWith(canonicalFolder)){
                        continue;
                    }

                    // Matching is exact on the full entry name, folder prefix included. The
                    // matched entry goes to strTargetFile and not into the folder.
                    if (entry.getName().equals(strFileNeed)) {
                        bFound = true;
                        filePath = strTargetFile;
                    }

                    // A file entry inside a subfolder needs that folder to exist already.
                    // Otherwise opening the output fails, and the whole call returns false.
                    if (entry.isDirectory()) {
                        File folder = new File(filePath);
                        if (!folder.isDirectory()) {
                            folder.mkdirs();
                        }
                    }
                    else {
                        // if the entry is a file, extract it
                        FileOutputStream fos = new FileOutputStream(filePath, false);
                        try {
                            byte[] bytesIn = new byte[BUFFER_SIZE];
                            int read = 0;
                            while ((read = zipIn.read(bytesIn)) != -1) {
                                fos.write(bytesIn, 0, read);
                            }
                            zipIn.closeEntry();

                        } finally {
                            fos.close();
                        }

                    }
                }
            }
            finally {
                if (zipIn != null) {
                    zipIn.close();
                }
            }

        } catch (Exception e) {
            // Any failure returns false, even if the wanted entry was already extracted.
            Log.d("calendar", "Unzip exception", e);
            return false;
        }

        return bFound;
    }

    public static boolean zipFiles(Context context, ArrayList<String> files, Uri uriZip) throws IOException {

        // Create a {@link OutputStream} to write the archive contents to.
        OutputStream out = context.getContentResolver().openOutputStream(uriZip);

        // The buffer wraps the resolver's stream, and closing the zip stream closes both.
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(out));

        try {
            int bytesIn;
            // Entries still use the deflate method, but at level 0, so the archive is about the
            // size of its inputs.
            zos.setLevel(Deflater.NO_COMPRESSION);

            byte[] readBuffer = new byte[BUFFER_SIZE];
            for (int i = 0; i < files.size(); i++) {

                String strFile = files.get(i);

                FileInputStream fi = new FileInputStream(strFile);

                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);

                try {
                    // Only the part after the last "/" is kept. Two files with the same name in
                    // different folders would give duplicate entry names, and ZipOutputStream
                    // rejects duplicates with a ZipException.
                    ZipEntry ze = new ZipEntry(strFile.substring(strFile.lastIndexOf("/") + 1));
                    zos.putNextEntry(ze);
                    while ((bytesIn = origin.read(readBuffer, 0, BUFFER_SIZE)) != -1) {
                        zos.write(readBuffer, 0, bytesIn);
                    }
                } finally {
                    origin.close();
                }
            }

            // Zip successfully created
            return files.size() > 0;

        }
        finally {
            // Runs on every exit, so the archive stream is closed even when a file cannot be
            // opened or read.
            zos.close();
        }

    }

}
