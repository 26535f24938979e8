package it.brinotor;

import android.app.Activity;
import android.app.Application;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import it.brinotor.backup.BackedupCounter;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.backup.NavBackupAgent;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;
import it.brinotor.settings.SettingsData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import storeserver.TimeServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 5-day trial of the advanced map options: the counter kept in the external storage file, the
 * day count checked against the time server, and its backup. The application starts lazily, so
 * that AppDriver readies the device (the storage's Android folder, the servers) before it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TrialTest {

    static final int TRIAL = BackedupCounter.BACKUP_COUNTER_TYPE.ADVANCED_MAP_OPTIONS;
    static final long DAY = 24L * 60 * 60 * 1000;
    static final long HOUR = 60L * 60 * 1000;

    /** Lets the time checks started so far end, their results applied on the main thread. */
    static void settle() throws Exception {
        // AsyncTask.execute runs one task after the other: this one ends after the checks before it
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute().get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The counters as the next start of the app process has them: Robolectric keeps one process
     * for the test class, so the manager the last start made is dropped and the app's own
     * initialize runs again.
     */
    static BackedupCountersManager restartProcess(Application app) throws Exception {
        settle();
        Field instance = BackedupCountersManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        BackedupCountersManager counters = BackedupCountersManager.initialize(app);
        settle();
        return counters;
    }

    /** A device where the app was never used: no counters file, then the app's start. */
    static BackedupCountersManager newDevice(Application app) throws Exception {
        settle();
        Files.deleteIfExists(new File(NavBackupAgent.DATA_FILE_NAME).toPath());
        return restartProcess(app);
    }

    /** The trial as the app stores it when started at startTime (MapOptionsWorker), then checked. */
    static BackedupCounter startedAt(BackedupCountersManager counters, long startTime) throws Exception {
        counters.backupTrialCounter(TRIAL, startTime, startTime, true, 0);
        counters.checkForTrialSession();
        settle();
        return counters.getBackupedTrialCounter(TRIAL);
    }

    /** The counters in the external storage file. */
    static BackedupCounter stored(BackedupCountersManager counters) throws Exception {
        return counters.readDataFromDataInputStream(
                new DataInputStream(new FileInputStream(NavBackupAgent.DATA_FILE_NAME))).get(TRIAL);
    }

    /** A state file for the backup agent, as the system hands it over. */
    static ParcelFileDescriptor state(File file, boolean write) throws Exception {
        return ParcelFileDescriptor.open(file, write
                ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
                : ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The system closes the state files after the agent's call. Robolectric's shadow closes the
     * file first; its last step (releasing the descriptor) reflects into java.io.FileDescriptor,
     * which JDK 17 refuses unless the test JVM has --add-opens java.base/java.io=ALL-UNNAMED.
     */
    static void close(ParcelFileDescriptor... fds) throws Exception {
        for (ParcelFileDescriptor fd : fds) {
            try {
                fd.close();
            } catch (java.lang.reflect.InaccessibleObjectException e) {
                // the file is closed by then
            }
        }
    }

    /** From the map, the menu's map options entry, as the user opens it. */
    static MapOptionsActivity openMapOptions(AppDriver driver, MainActivity map) throws Exception {
        Activity menu = driver.tapMenuEntry(map, MenuActivity.MAP_OPTIONS_ID);
        Intent next = driver.nextStarted(3000);
        assertEquals(MapOptionsActivity.class.getName(), next.getComponent().getClassName());
        return (MapOptionsActivity) driver.start(next);
    }

    /** Back from map options: the screen and the menu close, the map has the result. */
    static void back(AppDriver driver, MapOptionsActivity options) {
        options.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(options.isFinishing());
        Activity menu = driver.finishCurrent();
        assertTrue(menu.isFinishing());
        driver.finishCurrent();
    }

    static String describe(BackedupCounter c) {
        return "enabled=" + c.ismEnabled() + " counter=" + c.getmCounter() + " start=" + c.getmStart() + " time=" + c.getmTime();
    }

    @Test
    public void theTrialRunsOnItsFirstDayAndEndsAfterFive() throws Exception {
        new AppDriver();
        BackedupCountersManager counters = BackedupCountersManager.getInstance();
        settle();
        // the counters file is on the shared storage, in its Android folder
        File file = new File(NavBackupAgent.DATA_FILE_NAME);
        assertTrue(file.exists());
        assertEquals("Android", file.getParentFile().getName());
        // and the app's start found the folder there (no FileNotFoundException logged)
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BackedupCountersManager"))
            assertNotEquals(item.msg, Log.ERROR, item.type);

        long now = System.currentTimeMillis();
        BackedupCounter counter = startedAt(counters, now);
        System.out.println("day 1: " + describe(counter));
        assertEquals(0, counter.getmCounter());
        assertTrue(counters.isTrialEnabledForFeature(TRIAL));

        counter = startedAt(counters, now - 4 * DAY - HOUR);
        System.out.println("day 5: " + describe(counter));
        assertEquals(4, counter.getmCounter());
        assertTrue(counters.isTrialEnabledForFeature(TRIAL));
        assertEquals(4, stored(counters).getmCounter());

        counter = startedAt(counters, now - 5 * DAY - HOUR);
        System.out.println("after 5 days: " + describe(counter));
        assertEquals(5, counter.getmCounter());
        assertFalse(counters.isTrialEnabledForFeature(TRIAL));
        // kept in the file: the next start of the app has it ended too
        assertEquals(5, stored(counters).getmCounter());
        counters = restartProcess((Application) BrinotorApplication.getAppContext());
        System.out.println("next start: " + describe(counters.getBackupedTrialCounter(TRIAL)));
        assertFalse(counters.isTrialEnabledForFeature(TRIAL));
    }

    @Test
    public void theMapOptionsScreenOpensTheOverlaysOnlyWhileTheTrialRuns() throws Exception {
        AppDriver driver = new AppDriver();
        Application app = (Application) BrinotorApplication.getAppContext();
        newDevice(app);
        MainActivity map = MapScreenTest.openMap(driver);
        MapOptionsActivity options = openMapOptions(driver, map);
        View osm = options.findViewById(R.id.mapOptionsOsm);
        View tryButton = options.findViewById(R.id.mapOptionsTryButton);
        TextView state = (TextView) options.findViewById(R.id.mapOptionsTrialText);
        System.out.println("not tried: " + state.getText());
        assertFalse(osm.isEnabled());
        assertEquals(View.VISIBLE, tryButton.getVisibility());

        tryButton.performClick();
        settle();
        System.out.println("tried: " + state.getText());
        assertTrue(osm.isEnabled());
        assertEquals(View.GONE, tryButton.getVisibility());
        assertEquals(options.getString(R.string.mapoptions_trial_days_left, 5), state.getText().toString());
        osm.performClick();
        assertEquals(MapOptionsWorker.MapOverlay.OSM, SettingsData.getInstance(options).mapOverlayV2);
        back(driver, options);
        assertTrue(map.getBase().getMainView().isOSMEnalbed(6));

        // five days on (the trial's start as the code stored it, five days back), the app checks
        BackedupCountersManager counters = BackedupCountersManager.getInstance();
        BackedupCounter counter = counters.getBackupedTrialCounter(TRIAL);
        long start = counter.getmStart() - 5 * DAY;
        startedAt(counters, start);
        // while the products' list has not come (as at a start), the rule waits: a buyer's overlay stays
        InAppProductsManager iap = InAppProductsManager.getInstance();
        Object products = ReflectionHelpers.getField(iap, "mAllNavProductsVector");
        ReflectionHelpers.setField(iap, "mAllNavProductsVector", null);
        assertEquals(MapOptionsWorker.MapOverlay.OSM, SettingsData.getInstance(map).mapOverlayV2);
        ReflectionHelpers.setField(iap, "mAllNavProductsVector", products);
        // the map drops the overlay back from the menu, and a new start shows none
        driver.openMenu(map).finish();
        driver.finishCurrent();
        assertFalse(map.getBase().getMainView().isOSMEnalbed(6));
        map = MapScreenTest.openMap(driver);
        assertFalse(map.getBase().getMainView().isOSMEnalbed(6));
        options = openMapOptions(driver, map);
        state = (TextView) options.findViewById(R.id.mapOptionsTrialText);
        System.out.println("5 days on: " + state.getText());
        assertEquals(MapOptionsWorker.MapOverlay.NONE, SettingsData.getInstance(options).mapOverlayV2);
        assertFalse(options.findViewById(R.id.mapOptionsOsm).isEnabled());
        assertEquals(options.getString(R.string.mapoptions_trial_ended), state.getText().toString());
        // no second start of the trial
        assertEquals(View.GONE, options.findViewById(R.id.mapOptionsTryButton).getVisibility());
        options.onTryAdvancedMapOptionsClick(null);
        settle();
        assertFalse(counters.isTrialEnabledForFeature(TRIAL));
        assertEquals(start, (long) counters.getBackupedTrialCounter(TRIAL).getmStart());
    }

    @Test
    public void aTrialTriedWithTheDeviceClockAheadEndsAfterFiveDaysOfNetworkTime() throws Exception {
        AppDriver driver = new AppDriver();
        Application app = (Application) BrinotorApplication.getAppContext();
        newDevice(app);
        MapOptionsActivity options = openMapOptions(driver, MapScreenTest.openMap(driver));
        try {
            // the device clock 10 days ahead of the network's when Try is tapped
            TimeServer.offset = -10 * DAY;
            options.findViewById(R.id.mapOptionsTryButton).performClick();
            settle();
            assertTrue(BackedupCountersManager.getInstance().isTrialEnabledForFeature(TRIAL));
            // five days of network time on, the app's next start checks
            TimeServer.offset = -5 * DAY;
            BackedupCountersManager counters = restartProcess(app);
            System.out.println("clock ahead, 5 days on: " + describe(counters.getBackupedTrialCounter(TRIAL)));
            assertFalse(counters.isTrialEnabledForFeature(TRIAL));
        } finally {
            TimeServer.offset = 0;
        }
    }

    @Test
    public void withTheTimeServerDownTheDeviceClockCounts() throws Exception {
        new AppDriver();
        BackedupCountersManager counters = BackedupCountersManager.getInstance();
        settle();
        TimeServer.stop();
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setErr(new PrintStream(new Tee(err, printed), true));
            long asked = System.currentTimeMillis();
            long time = BackedupCountersManager.getCurrentNetworkTime();
            long answered = System.currentTimeMillis();
            System.setErr(err);
            System.out.println("time server down: " + time + " after " + (answered - asked) + " ms");
            // it waited for the answer, then took the device's clock
            assertTrue(printed.toString().contains("java.net.SocketTimeoutException"));
            assertTrue(answered - asked >= 9000);
            assertTrue(time >= answered - 1000 && time <= answered);

            // the day count goes on by the device clock
            long now = System.currentTimeMillis();
            BackedupCounter counter = startedAt(counters, now - 2 * DAY - HOUR);
            System.out.println("server down, day 3: " + describe(counter));
            assertEquals(2, counter.getmCounter());
            assertTrue(counters.isTrialEnabledForFeature(TRIAL));
            counter = startedAt(counters, now - 5 * DAY - HOUR);
            System.out.println("server down, after 5 days: " + describe(counter));
            assertEquals(5, counter.getmCounter());
            assertFalse(counters.isTrialEnabledForFeature(TRIAL));
        } finally {
            System.setErr(err);
            TimeServer.start();
        }
    }

    @Test
    public void aBackupRestoredOnANewDeviceKeepsTheCounter() throws Exception {
        new AppDriver();
        Application app = (Application) BrinotorApplication.getAppContext();
        BackedupCountersManager counters = newDevice(app);
        BackupManager backupManager = new BackupManager(app);
        int backupsAsked = shadowOf(backupManager).getDataChangedCount();
        long start = System.currentTimeMillis() - 2 * DAY - HOUR;
        BackedupCounter counter = startedAt(counters, start);
        assertEquals(2, counter.getmCounter());
        // each change of the counter asks the system for a backup
        assertTrue(shadowOf(backupManager).getDataChangedCount() > backupsAsked);

        // the system's backup pass: the first one, no old state
        File dir = Files.createTempDirectory("backup").toFile();
        File oldState = new File(dir, "old.state");
        File newState = new File(dir, "new.state");
        assertTrue(oldState.createNewFile());
        NavBackupAgent agent = Robolectric.buildBackupAgent(NavBackupAgent.class).create().get();
        BackupDataOutput data = BackupDataOutputFactory.newInstance();
        ParcelFileDescriptor oldFd = state(oldState, false), newFd = state(newState, true);
        agent.onBackup(oldFd, data, newFd);
        close(oldFd, newFd);
        List<BackupDataEntity> entities = ((ShadowBackupDataOutput) Shadow.extract(data)).getEntities();
        System.out.println("backup: " + entities.size() + " entity, key " + entities.get(0).key() + ", " + entities.get(0).dataSize() + " bytes; new state " + newState.length() + " bytes");
        assertEquals(1, entities.size());
        assertEquals("nav_data", entities.get(0).key());
        assertEquals(newState.length(), entities.get(0).dataSize());

        // a new device: the app's first start there has no trial
        counters = newDevice(app);
        assertFalse(counters.getBackupedTrialCounter(TRIAL).ismEnabled());
        assertFalse(counters.isTrialEnabledForFeature(TRIAL));

        // the system restores the backup to it
        File restoredState = new File(dir, "restored.state");
        agent = Robolectric.buildBackupAgent(NavBackupAgent.class).create().get();
        BackupDataInput input = BackupDataInputBuilder.newBuilder().addEntity(entities.get(0)).build();
        ParcelFileDescriptor restoredFd = state(restoredState, true);
        agent.onRestore(input, 1, restoredFd);
        close(restoredFd);
        System.out.println("restored file: " + describe(stored(counters)));

        // the next start of the app has the trial where it was, and its days go on
        counters = restartProcess(app);
        counter = counters.getBackupedTrialCounter(TRIAL);
        System.out.println("after restore: " + describe(counter));
        assertTrue(counter.ismEnabled());
        assertEquals(2, counter.getmCounter());
        assertEquals(start, (long) counter.getmStart());
        assertTrue(counters.isTrialEnabledForFeature(TRIAL));

        // the next backup pass starts from the state the restore left
        data = BackupDataOutputFactory.newInstance();
        File nextState = new File(dir, "next.state");
        agent = Robolectric.buildBackupAgent(NavBackupAgent.class).create().get();
        oldFd = state(restoredState, false);
        newFd = state(nextState, true);
        agent.onBackup(oldFd, data, newFd);
        close(oldFd, newFd);
        entities = ((ShadowBackupDataOutput) Shadow.extract(data)).getEntities();
        BackedupCounter backedUp = counters.readDataFromDataInputStream(
                new DataInputStream(new java.io.ByteArrayInputStream(entities.get(0).data()))).get(TRIAL);
        System.out.println("second backup: " + describe(backedUp));
        assertEquals(2, backedUp.getmCounter());
        assertEquals(start, (long) backedUp.getmStart());
    }

    /** Writes to two streams. */
    static class Tee extends OutputStream {
        private final OutputStream a, b;

        Tee(OutputStream a, OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }

        @Override
        public void write(byte[] buf, int off, int len) throws java.io.IOException {
            a.write(buf, off, len);
            b.write(buf, off, len);
        }
    }
}
