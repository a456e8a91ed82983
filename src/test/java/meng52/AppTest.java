package meng52;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startLoadsTheRemoteGameForThisPackage() throws Exception {
        server = Host.startServer();
        MainActivity activity = Host.launch().get();
        assertTrue(MainActivity.mSplash.isShowing());
        assertEquals(server.url("/game/index.html"), Host.loadedWebView(activity).getLastLoadedUrl());
    }
}
