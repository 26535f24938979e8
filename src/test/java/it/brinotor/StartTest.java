/*
 * Checks the app's start: the splash hands over to the disclosure screen while an init thread
 * installs basemaps, fonts and regions and configures the modules with the store's token. The
 * repeat tests rerun init through onCreateSplashActivityStarted or onCreate and wait on the
 * application's initialization semaphore between runs. awaitConfigured, also used by other tests,
 * polls the static module state.
 */
package it.brinotor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.brinotor.applicationtoken.GetToken;
import it.brinotor.navinapp.InAppProductsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storeserver.StoreServer;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Waits for the init thread to end with the modules configured. */
    static void awaitConfigured() throws Exception {
        // The lambda yields null until both managers report configured, so waitFor keeps polling
        // for up to 15 seconds, and the assert fails with this message if nothing comes back.
        assertNotNull("modules not configured", AppDriver.waitFor(15000,
                () -> InAppProductsManager.isConfigured() && BrinotorApplication.getNavBasemapsDownloader().isConfigured() ? true : null));
    }

    @Test
    public void startGoesFromSplashToDisclosureWithTheInitDone() throws Exception {
        AppDriver driver = new AppDriver();
        Activity splash = driver.launch();
        assertTrue(splash instanceof SplashActivity);

        // The splash starts the next activity by itself; nextStarted waits up to 5 seconds for
        // that intent, and the splash must be finishing by then.
        Intent next = driver.nextStarted(5000);
        assertEquals(DisclosureActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Activity disclosure = driver.start(next);
        assertNotNull(disclosure.findViewById(it.brinotor.resources.R.id.disclosure_accept));

        awaitConfigured();
        assertTrue(new File(ApplicationCommonPaths.basemap, "europe.nv2").exists());
        assertTrue(new File(ApplicationCommonPaths.basemap, "proto.ck").exists());
        assertTrue(new File(ApplicationCommonPaths.basemap, "plani.nv2").exists());
        assertTrue(new File(ApplicationCommonPaths.fonts, "DejaVuSans.ttf").exists());
        assertTrue(BrinotorApplication.getNavRegionsFilter().isConfigured());
        // the old bundle's region is in the basic set, read from the installed region files
        assertTrue(BrinotorApplication.getNavRegionsFilter().isSet(3, "EU_001"));
        // the modules were configured with the token the store handed to this device
        assertEquals(StoreServer.start().tokenOf(AppDriver.DEVICE_ID), GetToken.GETTOKENINSTANCE.getToken());
    }

    @Test
    public void basemapsAreInstalledOncePerVersion() throws Exception {
        BrinotorApplication app = (BrinotorApplication) RuntimeEnvironment.getApplication();
        new AppDriver().launch();
        // Each tryAcquire takes the permit one init run gives back, so the next acquire waits for
        // the next run rather than passing at once.
        assertTrue(BrinotorApplication.mInitializationSemaphore.tryAcquire(15, TimeUnit.SECONDS));
        File marker = new File(ApplicationCommonPaths.basemap, "marker");
        assertTrue(marker.createNewFile());

        app.onCreateSplashActivityStarted();
        assertTrue(BrinotorApplication.mInitializationSemaphore.tryAcquire(15, TimeUnit.SECONDS));
        assertTrue(marker.exists());

        // A basemap version unlike the installed one makes the next init reinstall: the marker
        // goes and europe.nv2 is written again.
        app.getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", 0).edit().putString("basemap_version", "0.9").commit();
        app.onCreateSplashActivityStarted();
        assertTrue(BrinotorApplication.mInitializationSemaphore.tryAcquire(15, TimeUnit.SECONDS));
        assertFalse(marker.exists());
        assertTrue(new File(ApplicationCommonPaths.basemap, "europe.nv2").exists());
    }

    @Test
    public void libsAreExtractedAgainOnlyWhenTheVersionCodeRises() throws Exception {
        BrinotorApplication app = (BrinotorApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        File lib = new File(ApplicationCommonPaths.APPLICATION_PATH, "libnavnative.so");
        assertEquals(1, prefs.getInt(BrinotorApplication.APP_VERSION_CODE, 0));

        // The time of 1000 ms shows whether onCreate rewrote the lib; with the stored version code
        // equal to the current one it stays.
        lib.setLastModified(1000);
        app.onCreate();
        assertEquals(1000, lib.lastModified());

        // A stored code of 0, below the current 1, makes the next onCreate extract the libs again
        // and store 1.
        prefs.edit().putInt(BrinotorApplication.APP_VERSION_CODE, 0).commit();
        app.onCreate();
        assertFalse(lib.lastModified() == 1000);
        assertEquals(1, prefs.getInt(BrinotorApplication.APP_VERSION_CODE, 0));
    }
}
