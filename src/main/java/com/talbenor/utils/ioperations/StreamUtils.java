package com.talbenor.utils.ioperations;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Writes what is left of the stream into a new file in place of the old one (which a running
     * library may still map), creating its folder. The stream stays open, so a ZipInputStream can
     * go on with its next entry.
     */
    public static void copy(InputStream in, File out) throws IOException {
        File parent = out.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        out.delete();
        OutputStream os = new FileOutputStream(out);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer)) != -1)
                os.write(buffer, 0, len);
        } finally {
            os.close();
        }
    }

    public static void close(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
        }
    }
}
