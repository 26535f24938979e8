package it.brinotor;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * The README's start command: launches the app as a device would, prints each activity shown and
 * writes a PNG of it to target/screens/, and stops at the first screen that waits for the user.
 * -Dapp.taps=id1,id2 plays the user: when a screen waits, the view with the next id is tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static final long WAIT_MS = Long.getLong("app.wait", 6000);

    @Test
    public void run() throws Exception {
        AppDriver driver = new AppDriver();
        Deque<String> taps = new ArrayDeque<>(Arrays.asList(System.getProperty("app.taps", "").split(",")));
        taps.remove("");
        File screens = new File("target/screens");
        Activity shown = driver.launch();
        while (true) {
            System.out.println("[app] showing " + shown.getClass().getName() + " -> " + AppDriver.screenshot(shown, screens));
            Intent next = driver.nextStarted(WAIT_MS);
            if (next == null && !taps.isEmpty()) {
                String id = taps.poll();
                System.out.println("[app] tap " + id);
                shown.findViewById(shown.getResources().getIdentifier(id, "id", shown.getPackageName())).performClick();
                next = driver.nextStarted(WAIT_MS * 3);
            }
            if (next == null)
                break;
            shown = driver.start(next);
        }
        System.out.println("[app] " + shown.getClass().getSimpleName() + " waits for the user");
    }
}
