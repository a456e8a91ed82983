/*
 * Hosts the game in a full-screen landscape WebView. onCreate sets up the window, the SDK, Tools,
 * the resource cache and a splash dialog, then fetches a JSON config over HTTP. The OkHttp
 * callback hands the body to urlHandler, so getURLJson runs on the main thread; it picks a remote
 * URL or a local asset page plus script lists, and init builds the WebView. Page events dismiss
 * the splash and inject scripts, callJs pushes messages into the page, and lifecycle callbacks go
 * to the SDK. Fetch or parse failures show a dialog whose button retries the whole fetch.
 */
package meng52;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrora.android.sdk.QuickGameManager;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class MainActivity extends Activity {
    /**
     * Set in onCreate; the OkHttp callbacks reach the handler through self.
     */
    public static MainActivity self;
    public static QuickGameManager sdkInstance;

    private WebView mWeb;
    /**
     * Static so the WebViewClient can reach it; it is created in onCreate before any WebView
     * exists.
     */
    public static Splash mSplash;

    /**
     * Built with the no-argument constructor during activity construction, so it is bound to the
     * main thread's looper. msg.obj is either the literal error or the config body text.
     */
    Handler urlHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String message = (String) msg.obj;
            if (message.equals("error")) {
                showNormalDialog("网络异常，请检查网络重试");
            } else {
                getURLJson(message);
            }
        }
    };

    /**
     * baseJs is set whenever the config has localHtml; addJs is set only when localHtml also has
     * an entry for this package. Script injection in onPageFinished needs both.
     */
    private JSONArray baseJs = null;
    private JSONArray addJs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 无标题、保持屏幕常亮
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 屏幕横屏
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        sdkInstance = QuickGameManager.getInstance();
        sdkInstance.onCreate(this);

        // self must be set before initCfg, whose callbacks use self.urlHandler;
        // Tools.mMainActivity is assigned before Tools.init runs.
        self = this;
        Tools.mMainActivity = this;
        Tools.init();
        // The cache interceptor is set up before any WebView exists, because the WebViewClient
        // routes every request through it.
        initCache();
        mSplash = new Splash(this);
        mSplash.show();
        initCfg();
    }

    //隐藏顶部状态栏
    public void hideNavigationBar() {
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // Sticky immersive mode exists from KitKat on; older versions fall back to low-profile
        // mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {   //当屏幕失去焦点再次变为焦点的时候要重新隐藏顶部状态栏
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideNavigationBar();
        }
    }

    //访问配置文件
    private void initCfg() {
        // Appending the current time to the millisecond as v makes every request URL different.
        // The net_cfg_url system property can replace the base URL.
        String url = System.getProperty("net_cfg_url", "https://cdn.example/static/cb/net_cfg.json") + "?v=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date());
        this.sendRequestWithOkHttp(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls back on a worker thread, so both outcomes are posted to the handler
                // and no views are touched here.
                Message message = new Message();
                message.obj = "error";
                self.urlHandler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Message message = new Message();
                message.what = 0;
                // The whole body is read into a String on the worker thread. what is never checked
                // by the handler.
                message.obj = response.body().string();
                self.urlHandler.sendMessage(message);
            }
        });
    }

    /**
     * A new client is created for each request. The call is queued asynchronously, and the
     * callback receives the result.
     */
    public void sendRequestWithOkHttp(String urlAddress, Callback callback) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(urlAddress).build();
        client.newCall(request).enqueue(callback);
    }

    private void getURLJson(String result) {
        try {
            JSONObject allJson = new JSONObject(result);
            // The top-level key for this package must exist even in local mode. getString throws
            // when it is missing, which lands in the catch and shows the retry dialog.
            String packageKey = this.getPackageName() + Tools.chName_package;
            String cfg = allJson.getString(packageKey);
            boolean isLocal = false;

            if (allJson.has("localHtml")) {
                JSONObject localJson = allJson.getJSONObject("localHtml");
                baseJs = localJson.getJSONArray("js");
                // Local mode applies only if localHtml has an object for this package; its js list
                // and cfg then replace the remote cfg.
                JSONObject localVarJson = localJson.optJSONObject(packageKey);
                if (localVarJson != null) {
                    isLocal = true;
                    addJs = localVarJson.getJSONArray("js");
                    cfg = localVarJson.getString("cfg");
                    this.init(cfg, true);
                }
            }

            if (!isLocal) {
                // An empty remote cfg leaves the activity on the splash with no WebView and no
                // dialog.
                if (!cfg.isEmpty()) {
                    this.init(cfg, false);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            showNormalDialog("网络异常，请检查网络重试");
        }
    }

    /**
     * Builds one script that appends a script element for each URL, baseJs first, then addJs.
     * Example: two baseJs URLs and one addJs URL give game_js0, game_js1, then game_js0 again,
     * which var allows. Any exception, including a null array, yields an empty string.
     */
    private String gameJS() {
        String result = "";
        try {
            for (int i = 0; i < this.baseJs.length(); ++i) {
                result = result + "var game_js" + i + " = document.createElement(\"script\");";
                result = result + "game_js" + i + ".src=\"" + this.baseJs.getString(i) + "\";";
                result = result + "document.body.appendChild(game_js" + i + ");";
            }

            for (int i = 0; i < this.addJs.length(); ++i) {
                result = result + "var game_js" + i + " = document.createElement(\"script\");";
                result = result + "game_js" + i + ".src=\"" + this.addJs.getString(i) + "\";";
                result = result + "document.body.appendChild(game_js" + i + ");";
            }
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    private void initCache() {
        WebViewCacheInterceptor.Builder builder = new WebViewCacheInterceptor.Builder(this);
        // 1024 * 1024 * 1024 is 1073741824 bytes, one gibibyte, which still fits in an int.
        builder.setCachePath(new File(getApplicationContext().getFilesDir(), "game_cache"))
                .setCacheSize(1024 * 1024 * 1024)
                .setConnectTimeoutSecond(60)
                .setReadTimeoutSecond(60);
        // Bundled assets under game_local_assets are registered with the interceptor;
        // initAssetsData loads them after init.
        builder.setAssetsDir("game_local_assets");
        builder.isAssetsSuffixMod(true);

        WebViewCacheInterceptorInst.getInstance().init(builder);
        WebViewCacheInterceptorInst.getInstance().initAssetsData();
    }

    private void init(String cfg, boolean isLocal) {
        // Each call creates a new WebView and replaces the content view, so a later retry builds a
        // fresh one instead of reusing mWeb.
        mWeb = new WebView(this);
        mWeb.setWebViewClient(mWebViewClient);
        mWeb.setWebChromeClient(mWebChromeClient);
        // Exposes the bridge to page script under the name BindingJs. Constructing it also stores
        // this activity for the static BindingJs.callJs.
        mWeb.addJavascriptInterface(new BindingJs(this), "BindingJs");

        WebSettings webSettings = mWeb.getSettings();
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content settings exist from Lollipop on; here HTTP resources are never loaded
            // into an HTTPS page.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        setContentView(mWeb);
        if (isLocal) {
            String url = "file:///android_asset/game.html" + cfg;
            mWeb.loadUrl(url);
        } else {
            mWeb.loadUrl(cfg);
        }
        mWeb.setDownloadListener(mDownloadListener);
    }

    //重新加载游戏
    public void reLoad() {
        if (this.mWeb != null) {
            this.mWeb.reload();
        }
    }

    /**
     * Runs on the UI thread because the WebView must be used there. The JSON is URL-encoded, so
     * quotes become %22 and can sit inside the quoted argument. fromAndroidCall receives the
     * encoded text, or an empty string if encoding fails.
     */
    public void callJs(final String jsStr) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                String encoded;

                try {
                    encoded = URLEncoder.encode(jsStr, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    encoded = "";
                }

                String script = "javascript:fromAndroidCall(\"" + encoded + "\")";
                // The value returned by the page function is ignored.
                mWeb.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                    }
                });
            }
        });
    }

    /**
     * Pressing OK dismisses the dialog and restarts the whole config fetch, so every failure path
     * ends in a user-driven retry.
     */
    private void showNormalDialog(String message){
        new AlertDialog.Builder(this).setTitle("提示").setMessage(message).setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        initCfg();
                    }
                }).show();
    }

    private DownloadListener mDownloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength){
            // Downloads are not handled in-app; the URL goes as a view intent to a browsable
            // activity.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(content_url);
            Tools.mMainActivity.startActivity(intent);
        }
    };

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Fires on every page start, including reloads; each call schedules the splash to
            // close one second later.
            MainActivity.mSplash.dismissSplash();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Scripts are injected after every finished load, so a reload appends them again. With
            // remote config addJs stays null, and nothing is injected.
            if (baseJs != null && addJs != null) {
                mWeb.loadUrl("javascript:" + gameJS());
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps http and https links inside the WebView; the https test is
            // already covered by the http one.
            if (url.startsWith("http") || url.startsWith("https")) {
                return false;
            }

            // Otherwise allow the OS to handle it
            try {
                // Other schemes go to the system as a view intent. If no activity handles it, the
                // exception is printed and the WebView still skips the URL.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Tools.mMainActivity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Both overloads delegate to the cache interceptor. The request form serves newer API
            // levels and the string form older ones.
            return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
        }
    };

    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }
    };

    /**
     * Does not call super, so the back key neither navigates the page nor closes the activity.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy, and the field is cleared so the null
        // checks elsewhere see it as gone.
        if (mWeb != null) {
            mWeb.destroy();
            mWeb = null;
        }
        super.onDestroy();
        sdkInstance.onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        // Tells the page to resume music. This is skipped until init has created the WebView,
        // since callJs needs mWeb and the bridge's activity reference.
        if (mWeb != null) {
            BindingJs.callJs("music_play", 1);
        }
        super.onResume();
        sdkInstance.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        sdkInstance.onStart(this);
    }

    @Override
    protected void onStop() {
        if (mWeb != null) {
            // Tells the page to stop music when the activity leaves the foreground.
            BindingJs.callJs("music_stop", 1);
        }
        super.onStop();
        sdkInstance.onStop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sdkInstance.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results and permission callbacks go to the SDK after the framework's own handling.
        sdkInstance.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        sdkInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
