package it.brinotor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import it.brinotor.resources.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import storeserver.StoreServer;
import storeserver.TimeServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device for the app under Robolectric: launches the manifest's launcher activity and
 * then each activity that the app's own code starts, as the activity manager would. The store
 * server and time server stand-ins run beside it.
 */
public class AppDriver {

    public static final String DEVICE_ID = "9774d56d682e549c";

    private final Application app;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Intent> started = new ArrayDeque<>();

    public AppDriver() throws Exception {
        // the shared storage's Android folder, as every device has it (a test class with a lazy
        // application gets it before the app starts)
        new File(Environment.getExternalStorageDirectory(), "Android").mkdirs();
        StoreServer.start();
        TimeServer.start();
        app = RuntimeEnvironment.getApplication();
        // the device's id, as every device has one
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        // no SDK sandbox on the device: the activities an ActivityGroup hosts (LocalActivityManager)
        // are launched without asking for it
        FakeFeatureFlagsImpl sandbox = new FakeFeatureFlagsImpl(ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS"));
        sandbox.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", sandbox);
    }

    public Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app, found.get(0).activityInfo.name);
        return start(main);
    }

    /** Starts the activity that the intent names, to its resumed state, above the current one. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> current = stack.peek();
        if (current != null && current.get().isFinishing()) {
            // a finished screen leaves the stack
            stack.pop().pause().stop().destroy();
            started.pop();
        } else if (current != null) {
            current.pause().stop();
        }
        // the activity gets its own copy, as from the activity manager (the info hub retargets its own)
        stack.push(Robolectric.buildActivity(cls, new Intent(intent)).setup());
        started.push(intent);
        return stack.peek().get();
    }

    /**
     * The current activity, finished, goes away: the one below comes back with its result, as the
     * activity manager does.
     */
    public Activity finishCurrent() {
        ActivityController<? extends Activity> done = stack.pop();
        Intent request = started.pop();
        int code = shadowOf(done.get()).getResultCode();
        Intent data = shadowOf(done.get()).getResultIntent();
        done.pause().stop().destroy();
        ActivityController<? extends Activity> below = stack.peek();
        shadowOf(below.get()).receiveResult(request, code, data);
        below.restart().resume();
        return below.get();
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

    /** Opens the map's menu, as its settings button does. */
    public Activity openMenu(Activity map) throws Exception {
        map.findViewById(R.id.settingsButton).performClick();
        return start(nextStarted(3000));
    }

    /** Opens the map's menu and taps the entry that MenuActivity tags with that id; the menu stays. */
    public Activity tapMenuEntry(Activity map, int entry) throws Exception {
        Activity menu = openMenu(map);
        menu.getWindow().getDecorView().findViewWithTag(Integer.valueOf(entry)).performClick();
        return menu;
    }

    public Activity current() {
        return stack.peek().get();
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
