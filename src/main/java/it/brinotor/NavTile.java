/*
 * Wraps a native tile object that reports chart coverage, loads and installs tiles, and runs a
 * manual download for the Marine_Europe map. The constructor records the external storage root and
 * then calls the native create with the given size, so later calls act on an object the native
 * side has set up. startMDownload prepares tmp folders under tiles/tmp and replaces the
 * coverage.xml copies there with the current T08 and T32 ones before it starts the native
 * download; stopMDownload stops it with the same storage root.
 */
package it.brinotor;

import android.graphics.RectF;
import android.os.Environment;
import android.util.Log;

import galberio.NativeObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class NavTile extends NativeObject {

    private native void create (int w, int h);

    public native int coverage (int west, int south, int east, int north, Vector<RectF> ret);

    public native void load (int west, int south, int east, int north, boolean online);

    //INSTALL OPERATION
    public native void install (String file);

    public native boolean singleInstall (String file);

    public native boolean hcsSingleInstall (String file);

    public native String uninstall (String name, int x1, int y1, int x2, int y2);

    public native String check (String name, int x1, int y1, int x2, int y2, boolean routable);

    private native int startManualDownload (String mapName, String externalFolder);

    private native int stopManualDownload (String mapName, String externalFolder);

    @Override
    public native void free ();

    /**
     * Read once in the constructor; both the start and the stop download calls pass this same root
     * to the native side.
     */
    private String externalStorageDir;
    public NavTile (int w, int h) {
        externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        create (w, h);
    }

    public void startMDownload () {
        File file08_old = new File(externalStorageDir+"/Brinotor/Marine_Europe/tiles/T08/coverage.xml");
        File file32_old = new File(externalStorageDir+"/Brinotor/Marine_Europe/tiles/T32/coverage.xml");

        File file08_tmp = new File(externalStorageDir+"/Brinotor/Marine_Europe/tiles/tmp/T08");
        File file32_tmp = new File(externalStorageDir+"/Brinotor/Marine_Europe/tiles/tmp/T32");

        // mkdirs also creates any missing tiles/tmp parents; the folder must exist before the
        // copy, because opening a FileOutputStream in a missing folder throws.
        if (!file08_tmp.exists())
            file08_tmp.mkdirs ();
        if (!file32_tmp.exists())
            file32_tmp.mkdirs();

        file08_tmp = new File(externalStorageDir+"/Brinotor/Marine_Europe/tiles/tmp/T08/coverage.xml");
        file32_tmp = new File(externalStorageDir+"/Brinotor/Marine_Europe/tiles/tmp/T32/coverage.xml");

        // An earlier copy is removed so each download starts from the coverage.xml that is current
        // now.
        if (file08_tmp.exists())
            file08_tmp.delete();
        if (file32_tmp.exists())
            file32_tmp.delete();

        // If a source coverage.xml is missing, copy only logs the error, and the native download
        // below still starts.
        copy(file08_old, file08_tmp);
        copy(file32_old, file32_tmp);

        startManualDownload ("Marine_Europe", externalStorageDir);

    }

    public void stopMDownload () {
        stopManualDownload ("Marine_Europe", externalStorageDir);
    }


    /**
     * Copies in 1024-byte chunks until read returns -1 at end of file. Errors are logged and not
     * thrown, so callers cannot tell a failed copy apart. The finally block closes the streams
     * again; closing an already closed file stream has no effect.
     */
    private static void copy (File src, File dst) {
        InputStream 	in = null;
        OutputStream	out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
        } catch(Exception e) {
            Log.e("NavTile", "coverage.xml copy error");
            e.printStackTrace();
        } finally {
            try { if (out != null) out.close(); } catch (Exception ignored) {}
            try { if (in != null) in.close(); } catch (Exception ignored) {}
        }
    }


}
