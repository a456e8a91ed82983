/*
 * Robolectric tests for how MainActivity starts up and hosts the game's WebView. They cover which
 * URL is loaded from the net_cfg.json the StandInServer serves, the network-error dialog and its
 * retry, and the splash timing. They also cover music messages on stop and resume, URL and
 * download handling, and requests answered from bundled assets and a disk cache. The rest check
 * the bridge's storage, update and device calls. Each test starts its own server, and stopServer
 * stops whichever server is current, including one started mid-test.
 */
package meng52;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private StandInServer server;

    @After
    public void stopServer() {
        // Null only if a test fails before starting a server. A test that replaces its server
        // leaves only the newer one here.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startLoadsTheRemoteGameForThisPackage() throws Exception {
        server = Host.startServer();
        MainActivity activity = Host.launch().get();
        // mSplash is static on MainActivity and is checked straight after setup, before any page
        // events.
        assertTrue(MainActivity.mSplash.isShowing());
        ShadowWebView web = Host.loadedWebView(activity);
        // The default config maps this package to {host}/game/index.html, and the loaded URL shows
        // {host} replaced by the server's own address.
        assertEquals(server.url("/game/index.html"), web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("BindingJs") instanceof BindingJs);
        assertTrue(web.getWebChromeClient() != null);
        WebSettings settings = Host.webView(activity).getSettings();
        // The page may not load mixed content, and file URLs may not reach other files or origins.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
        // Start-up counts as complete only once the "Tools" log reports a successful SDK init.
        // That happens asynchronously, hence waitFor.
        Host.waitFor(() -> ShadowLog.getLogsForTag("Tools").stream().anyMatch(log -> log.msg.equals("onInitFinished: 成功")));
    }

    @Test
    public void localModeLoadsBundledPageAndInjectsScripts() throws Exception {
        // A localHtml block with an entry for this package switches to the bundled game.html. Its
        // cfg string becomes the query, and both the shared js list and the package's own js list
        // are injected.
        server = Host.startServer("{\"" + Host.PACKAGE + "\":\"{host}/game/index.html\",\"localHtml\":{\"js\":[\"base.js\"],\""
                + Host.PACKAGE + "\":{\"js\":[\"add.js\"],\"cfg\":\"?server=2\"}}}");
        MainActivity activity = Host.launch().get();
        ShadowWebView web = Host.loadedWebView(activity);
        // The cfg value "?server=2" is appended unchanged to the asset URL.
        assertEquals("file:///android_asset/game.html?server=2", web.getLastLoadedUrl());

        Host.pageLoads(activity);
        // After the page finishes, the last load is a javascript: URL that adds one script source
        // per listed file: base.js from the shared list and add.js from the package entry.
        String injected = web.getLastLoadedUrl();
        assertTrue(injected.startsWith("javascript:"));
        assertTrue(injected.contains(".src=\"base.js\"") && injected.contains(".src=\"add.js\""));
    }

    @Test
    public void localConfigWithoutThisPackageFallsBackToRemote() throws Exception {
        // This localHtml has only a shared js list and no entry for this package. The remote URL
        // is therefore used, and the page load injects nothing.
        server = Host.startServer("{\"" + Host.PACKAGE + "\":\"{host}/game/index.html\",\"localHtml\":{\"js\":[\"base.js\"]}}");
        MainActivity activity = Host.launch().get();
        ShadowWebView web = Host.loadedWebView(activity);
        assertEquals(server.url("/game/index.html"), web.getLastLoadedUrl());
        Host.pageLoads(activity);
        assertEquals(server.url("/game/index.html"), web.getLastLoadedUrl());
    }

    @Test
    public void noNetworkShowsDialogWhoseButtonFetchesAgain() throws Exception {
        server = Host.startServer();
        // Stopping the server before launch makes the config fetch fail.
        server.stop();
        MainActivity activity = Host.launch().get();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络异常，请检查网络重试", shadowOf(dialog).getMessage().toString());
        // No WebView is added until a config has been fetched.
        assertNull(Host.webView(activity));

        // Starting a new server sets the system properties again, so the fetch triggered by the
        // dialog's button reaches this server.
        server = Host.startServer();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(server.url("/game/index.html"), Host.loadedWebView(activity).getLastLoadedUrl());
    }

    @Test
    public void badConfigLoadsNothingAndOffersRetry() throws Exception {
        // A config without this package's key is handled like a failed fetch: the same dialog, no
        // WebView and the splash left showing.
        server = Host.startServer("{\"other.package\":\"x\"}");
        MainActivity activity = Host.launch().get();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络异常，请检查网络重试", shadowOf(dialog).getMessage().toString());
        assertNull(Host.webView(activity));
        assertTrue(MainActivity.mSplash.isShowing());
    }

    @Test
    public void splashIsDismissedOneSecondAfterThePageStarts() throws Exception {
        server = Host.startServer();
        MainActivity activity = Host.launch().get();
        Host.loadedWebView(activity);
        Host.pageLoads(activity);
        // The splash still shows 900 ms after the page events and is gone by 1100 ms, which puts
        // the dismissal between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(MainActivity.mSplash.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(MainActivity.mSplash.isShowing());
    }

    @Test
    public void stopAndResumeTellThePageAboutMusic() throws Exception {
        server = Host.startServer();
        ActivityController<MainActivity> controller = Host.launch();
        Host.loadedWebView(controller.get());
        controller.pause().stop();
        // Stop sends music_stop to the page through fromAndroidCall, and restart followed by
        // resume sends music_play. Both carry the number 1 as prama.
        assertEquals("{\"method\":\"music_stop\",\"prama\":1}", Host.lastAnswer(controller.get()));
        controller.restart().resume();
        assertEquals("{\"method\":\"music_play\",\"prama\":1}", Host.lastAnswer(controller.get()));
    }

    @Test
    public void downloadsAndOtherSchemesOpenAViewIntent() throws Exception {
        server = Host.startServer();
        MainActivity activity = Host.launch().get();
        ShadowWebView web = Host.loadedWebView(activity);
        WebView view = Host.webView(activity);
        WebViewClient client = web.getWebViewClient();

        // A page URL on the server stays in the WebView (false). A market: URL is overridden
        // (true) and opened with an ACTION_VIEW intent carrying the same URL.
        assertFalse(client.shouldOverrideUrlLoading(view, server.url("/game/next.html")));
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=game"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=game", intent.getDataString());

        // The app does not download the file itself; the download URL goes out as an ACTION_VIEW
        // intent.
        web.getDownloadListener().onDownloadStart(server.url("/game/update.apk"), "agent", "", "application/apk", 10);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(server.url("/game/update.apk"), intent.getDataString());
    }

    @Test
    public void requestsGoThroughAssetsThenTheDiskCache() throws Exception {
        server = Host.startServer();
        MainActivity activity = Host.launch().get();
        WebViewClient client = Host.loadedWebView(activity).getWebViewClient();
        WebView view = Host.webView(activity);

        // This request is answered from a bundled copy, as its content shows, not from the server.
        WebResourceResponse bundled = client.shouldInterceptRequest(view, server.url("/game/v3/js/main.js"));
        assertEquals("// bundled copy of the game's start script\n", read(bundled.getData()));

        String remote = server.url("/game/js/boot.js");
        // Other js files are fetched from the server. The HTML page is not intercepted (null), so
        // the WebView loads it itself.
        assertEquals("console.log('/game/js/boot.js');", read(client.shouldInterceptRequest(view, remote).getData()));
        assertNull(client.shouldInterceptRequest(view, server.url("/game/index.html")));

        // With the server down, boot.js still comes back from the disk cache, while a file never
        // fetched gets null.
        server.stop();
        assertEquals("console.log('/game/js/boot.js');", read(client.shouldInterceptRequest(view, remote).getData()));
        assertNull(client.shouldInterceptRequest(view, server.url("/game/js/never.js")));
    }

    @Test
    public void bridgeStoresAndReadsUserData() throws Exception {
        server = Host.startServer();
        MainActivity activity = Host.launch().get();
        BindingJs bridge = Host.bridge(activity);

        // setUserData stores userStandardData in a SharedPreferences file named by userStandard,
        // under that same key, as the check on "u1" below shows.
        bridge.callWithBack("setUserData", "{\"userStandard\":\"u1\",\"userStandardData\":\"lv9\"}");
        // Pointing createClass at another class must not stop later calls from being answered.
        bridge.callWithBack("createClass", "java.lang.String");
        bridge.callWithBack("getUserData", "{\"userStandard\":\"u1\"}");
        assertEquals("{\"method\":\"getUserData\",\"prama\":\"lv9\"}", Host.lastAnswer(activity));
        assertEquals("lv9", activity.getSharedPreferences("u1", 0).getString("u1", null));

        // An unknown user answers an empty string, not null.
        bridge.callWithBack("getUserData", "{\"userStandard\":\"u2\"}");
        assertEquals("{\"method\":\"getUserData\",\"prama\":\"\"}", Host.lastAnswer(activity));

        // Neither an unknown method nor a non-JSON argument throws, and the last answer still
        // reads as an empty getUserData.
        bridge.callWithBack("noSuchMethod", "{}");
        bridge.callWithBack("getUserData", "not json");
        assertEquals("{\"method\":\"getUserData\",\"prama\":\"\"}", Host.lastAnswer(activity));
    }

    @Test
    public void forceUpdateCheckAndLink() throws Exception {
        server = Host.startServer();
        MainActivity activity = Host.launch().get();
        BindingJs bridge = Host.bridge(activity);

        bridge.callWithBack("force_update_check", "");
        // Here prama is the string "1", while checkPackage and the music messages send the number
        // 1.
        assertEquals("{\"method\":\"force_update_check\",\"prama\":\"1\"}", Host.lastAnswer(activity));

        // The dialog shows msg, and its positive button opens url with an ACTION_VIEW intent once
        // the main looper runs.
        bridge.callWithBack("force_update_link", "{\"url\":\"https://store.example/game\",\"title\":\"更新\",\"msg\":\"请更新\",\"btn_ok\":\"好\"}");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请更新", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://store.example/game", intent.getDataString());
    }

    @Test
    public void deviceAndPackageAnswers() throws Exception {
        server = Host.startServer();
        MainActivity activity = Host.launch().get();
        BindingJs bridge = Host.bridge(activity);

        bridge.callWithBack("getPhoneID", "");
        String first = Host.lastAnswer(activity);
        // getPhoneID must not answer empty and must return the same ID on a second call.
        assertNotEquals("{\"method\":\"getPhoneID\",\"prama\":\"\"}", first);
        bridge.callWithBack("getPhoneID", "");
        assertEquals(first, Host.lastAnswer(activity));

        bridge.callWithBack("initSDK", "abc");
        // initSDK echoes its argument back to the page.
        assertEquals("{\"method\":\"initSDK\",\"prama\":\"abc\"}", Host.lastAnswer(activity));
        bridge.callWithBack("checkPackage", "");
        assertEquals("{\"method\":\"checkPackage\",\"prama\":1}", Host.lastAnswer(activity));
        // Tools.getAppName returns the package name.
        assertEquals(Host.PACKAGE, Tools.getAppName());
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // read returns -1 at end of stream, which ends the loop; a read of 0 would end it too.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
