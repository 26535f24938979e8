package it.brinotor;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    /** Waits for the stand-in to keep a crash report holding the text; returns the report. */
    static String awaitReport(String text) throws Exception {
        return AppDriver.waitFor(15000, () -> {
            File[] reports = new File("target/store/crash_log").listFiles();
            if (reports != null)
                for (File f : reports) {
                    String report = new String(Files.readAllBytes(f.toPath()));
                    if (report.contains(text))
                        return report;
                }
            return null;
        });
    }

    @Test
    public void aCrashReportedThroughAcraReachesTheStore() throws Exception {
        new AppDriver();
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("crash-" + System.nanoTime()));
        String report = awaitReport("IllegalStateException: crash-");
        assertNotNull(report);
        assertTrue(report.contains("PACKAGE_NAME=it.brinotor.singleAppEurope"));
        assertTrue(report.contains("platform=Android"));
        assertTrue(report.contains("ROOTED=Not rooted"));
    }

    @Test
    public void aFailedChartInstallSendsItsStackTrace() throws Exception {
        AppDriver driver = new AppDriver();
        // the plani folder is taken by a file, so the raw chart data can't be copied
        File plani = new File(ApplicationCommonPaths.plani);
        plani.getParentFile().mkdirs();
        assertTrue(plani.createNewFile());
        driver.launch();
        String report = awaitReport("plani.nv2");
        assertNotNull(report);
        assertTrue(report.contains("STACK_TRACE=java.io.FileNotFoundException"));
        assertTrue(report.contains("APP_VERSION_NAME=1.0"));
    }
}
