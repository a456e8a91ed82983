/*
 * Shared set-up for the tests. It starts a StandInServer on a given net_cfg.json and points the
 * app at it through system properties. It binds QuickGameSdkService before launching MainActivity
 * and runs the main looper while background work completes. Helpers then find the activity's
 * WebView, replay the page starting and finishing, and decode the last message the app sent the
 * page.
 */
package meng52;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torrora.android.sdk.service.QuickGameSdkService;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/** The host's part for the tests: the stand-in server, the bound SDK service, the main looper. */
final class Host {

    static final String PACKAGE = "com.justforfun.android.sanguofengyun_sgmy";

    private Host() {
    }

    /** Starts the stand-in server with this net_cfg.json and points the app's settings at it. */
    static StandInServer startServer(String netCfg) throws IOException {
        // The config is written as UTF-8 to a new temp file for the server to serve.
        File file = File.createTempFile("net_cfg", ".json");
        Files.write(file.toPath(), netCfg.getBytes("UTF-8"));
        return startServer(file);
    }

    static StandInServer startServer(File netCfg) throws IOException {
        StandInServer server = new StandInServer(netCfg);
        // Set before launch and again on every call, so the latest server started is the one the
        // app talks to.
        System.setProperty("net_cfg_url", server.url("/net_cfg.json"));
        System.setProperty("qg_server_url", server.url("/api/"));
        return server;
    }

    static StandInServer startServer() throws IOException {
        // The default config has only this package's entry, and {host} in it is replaced by the
        // server's address, as AppTest's loaded-URL checks show.
        return startServer("{\"" + PACKAGE + "\":\"{host}/game/index.html\"}");
    }

    /** Binds the SDK's service as Android would, then starts MainActivity. */
    static ActivityController<MainActivity> launch() {
        // Robolectric does not start a service on bindService. Registering this service's binder
        // for its ComponentName makes any bind from the app receive that same AccountBinder.
        QuickGameSdkService service = Robolectric.setupService(QuickGameSdkService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), QuickGameSdkService.class),
                service.onBind(new Intent()));
        // Comes after the registration, so a bind made during setup already finds the binder.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 seconds with a failed assertion.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs whatever background threads have posted to the main looper; the
            // condition is checked after that. The 10 ms sleep then gives those threads time to
            // move on.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static WebView webView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Only the first child of the content view counts. Any other view there, or no child at
        // all, gives null.
        return content.getChildCount() > 0 && content.getChildAt(0) instanceof WebView ? (WebView) content.getChildAt(0) : null;
    }

    static ShadowWebView loadedWebView(MainActivity activity) {
        // Waits until a WebView exists and has loaded a URL, so callers see the start-up load
        // decision.
        waitFor(() -> webView(activity) != null && shadowOf(webView(activity)).getLastLoadedUrl() != null);
        return shadowOf(webView(activity));
    }

    /** The page's bridge once the page has loaded, with createClass("meng52.Tools") called. */
    static BindingJs bridge(MainActivity activity) {
        BindingJs bridge = (BindingJs) loadedWebView(activity).getJavascriptInterface("BindingJs");
        // Runs on every bridge fetch, so the bridge targets Tools before a test makes its first
        // call.
        bridge.callWithBack("createClass", "meng52.Tools");
        return bridge;
    }

    /** Plays the page: it starts and finishes loading. */
    static void pageLoads(MainActivity activity) {
        WebView view = webView(activity);
        String url = shadowOf(view).getLastLoadedUrl();
        // Robolectric does not run pages, so the tests call onPageStarted and then onPageFinished
        // on the real client themselves, in that order.
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    /** What the app last sent the page through fromAndroidCall, decoded. */
    static String lastAnswer(MainActivity activity) throws Exception {
        String js = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        // Takes the text between the first ("  and the last ") of the evaluated script and
        // URL-decodes it into the JSON message.
        String encoded = js.substring(js.indexOf("(\"") + 2, js.lastIndexOf("\")"));
        return URLDecoder.decode(encoded, "utf-8");
    }
}
