/*
 * Starts the app with the store server stopped and checks that start-up still ends configured,
 * with an empty token and a navigation regions filter that reports itself configured.
 */
package it.brinotor;

import it.brinotor.applicationtoken.GetToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storeserver.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerDownStartTest {

    @Test
    public void withTheServerDownTheStartEndsConfiguredWithNoToken() throws Exception {
        AppDriver driver = new AppDriver();
        StoreServer.stop();
        driver.launch();
        StartTest.awaitConfigured();
        assertEquals("", GetToken.GETTOKENINSTANCE.getToken());
        assertTrue(BrinotorApplication.getNavRegionsFilter().isConfigured());
    }
}
