/*
 * Smoke run of app start-up against the server configured from the JSON file. It asserts nothing
 * and only prints the loaded URL and the splash state, so it passes unless a step throws.
 */
package meng52;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The start (README): the host's part and no more. Starts the stand-in server with
 * stubs/net_cfg.json, points the app's settings at it, launches MainActivity under Robolectric and
 * prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The relative path resolves against the working directory the test runs in.
        StandInServer server = Host.startServer(new File("stubs/net_cfg.json"));
        MainActivity activity = Host.launch().get();
        System.out.println("WebView loaded: " + Host.loadedWebView(activity).getLastLoadedUrl());
        System.out.println("splash showing: " + MainActivity.mSplash.isShowing());
        server.stop();
    }
}
