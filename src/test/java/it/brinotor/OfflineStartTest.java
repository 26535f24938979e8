package it.brinotor;

import android.content.Context;
import android.net.ConnectivityManager;

import it.brinotor.applicationtoken.GetToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest {

    @Test
    public void offlineStartConfiguresTheModulesWithNoToken() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        new AppDriver().launch();
        StartTest.awaitConfigured();
        assertEquals("", GetToken.GETTOKENINSTANCE.getToken());
        assertTrue(BrinotorApplication.getNavRegionsFilter().isConfigured());
    }
}
