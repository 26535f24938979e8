/*
 * Unpacks a zip stream into a folder on the device and rejects any entry whose resolved path falls
 * outside that folder.
 */
package it.brinotor.common;

import android.content.Context;

import com.talbenor.utils.ioperations.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileSystemUtils {

    /**
     * Unzips the stream into the folder, creating it and the entries' sub-folders. The stream is
     * closed at the end.
     */
    public static void extractFile(InputStream is, Context context, String dir) throws IOException {
        File outDir = new File(dir);
        outDir.mkdirs();
        ZipInputStream zis = new ZipInputStream(is);
        try {
            ZipEntry entry;
            // Each getNextEntry positions the stream at that entry's data, so the copy below reads
            // just that entry.
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(outDir, entry.getName());
                String base = outDir.getCanonicalPath();
                String path = out.getCanonicalPath();
                // Canonical paths resolve ".." and links, so an entry like "../x" fails this
                // prefix test. The appended separator stops a sibling such as "dir2" from passing
                // as "dir". The exception ends extraction, and files already written stay on disk.
                if (!path.equals(base) && !path.startsWith(base + File.separator))
                    throw new IOException("Zip entry outside target folder: " + entry.getName());
                if (entry.isDirectory())
                    out.mkdirs();
                else
                    StreamUtils.copy(zis, out);
            }
        } finally {
            // The stream is closed even when an entry is rejected.
            zis.close();
        }
    }
}
