/*
 * Checks that crash reports reach the store server, polling its crash_log folder for a report that
 * holds a given text: one sent through ACRA, one from a chart install that fails at launch, and
 * one sent in a zone where it is afternoon, whose date must match the send time.
 */
package it.brinotor;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    /** Waits for the stand-in to keep a crash report holding the text; returns the report. */
    static String awaitReport(String text) throws Exception {
        return AppDriver.waitFor(15000, () -> {
            // listFiles gives null until the server has made the folder, so that case just polls
            // again.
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
        // The nanoTime suffix keeps this report apart from those left by other runs in the same
        // folder.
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
        // A plain file at the plani path makes the install's copy fail with FileNotFoundException,
        // which the test expects in the report.
        assertTrue(plani.createNewFile());
        driver.launch();
        String report = awaitReport("plani.nv2");
        assertNotNull(report);
        assertTrue(report.contains("STACK_TRACE=java.io.FileNotFoundException"));
        assertTrue(report.contains("APP_VERSION_NAME=1.0"));
    }

    @Test
    public void anAfternoonCrashIsDatedInTheAfternoon() throws Exception {
        new AppDriver();
        TimeZone zone = TimeZone.getDefault();
        // a zone where it is now about three in the afternoon
        int offset = (15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
        // %+03d always writes a sign and two digits, as in GMT+06:00 or GMT-05:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 11 ? offset - 24 : offset)));
        try {
            long now = System.currentTimeMillis();
            String trace = "trace-" + System.nanoTime();
            BrinotorApplication.sendCrashLog(null, trace);
            String report = awaitReport(trace);
            assertNotNull(report);
            // Takes the rest of the USER_CRASH_DATE line; (?s) lets the dots cross the report's
            // other lines.
            String date = report.replaceAll("(?s).*USER_CRASH_DATE=([^\n]*).*", "$1");
            long sent = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(date).getTime();
            // The Z in the pattern applies the date's own offset, so a date written with a wrong
            // offset is out by whole hours, far beyond the two minutes allowed.
            assertEquals(date, now, sent, 120000);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
