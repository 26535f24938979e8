package it.brinotor.utils;

import java.io.File;

public class FileUtils {

    /**
     * Deletes the folder with all it holds. Returns whether it is gone.
     */
    public static boolean deleteDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory())
                    deleteDirectory(f);
                else
                    f.delete();
            }
        }
        return dir.delete();
    }

    /**
     * Creates the folder and its parents when missing. Returns whether it exists.
     */
    public static boolean createDir(File dir) {
        if (!dir.exists())
            dir.mkdirs();
        return dir.isDirectory();
    }
}
