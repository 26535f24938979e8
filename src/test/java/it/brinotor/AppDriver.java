package it.brinotor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import storeserver.StoreServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device for the app under Robolectric: launches the manifest's launcher activity and
 * then each activity that the app's own code starts, as the activity manager would. The store
 * server stand-in runs beside it.
 */
public class AppDriver {

    public static final String DEVICE_ID = "9774d56d682e549c";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> current;

    public AppDriver() throws Exception {
        StoreServer.start();
        // the device's id, as every device has one
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    public Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app, found.get(0).activityInfo.name);
        return start(main);
    }

    /** Starts the activity that the intent names, to its resumed state. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (current != null && !current.get().isFinishing())
            current.pause().stop();
        current = Robolectric.buildActivity(cls, intent).setup();
        return current.get();
    }

    /** Waits up to timeoutMs for the app to start another activity; null when it starts none. */
    public Intent nextStarted(long timeoutMs) throws Exception {
        return waitFor(timeoutMs, () -> shadowOf(app).getNextStartedActivity());
    }

    /** Runs the main looper until the condition gives a value, or the time is up (null). */
    public static <T> T waitFor(long timeoutMs, Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        T value;
        while ((value = condition.call()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return value;
    }

    public Activity current() {
        return current.get();
    }

    /** Writes what the activity shows to dir/NAME.png. */
    public static File screenshot(Activity activity, File dir) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        dir.mkdirs();
        File png = new File(dir, activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
