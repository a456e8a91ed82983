// Stand-in for the WebView cache library (ren.yale.android.cachewebviewlib), which is not served
// here: a small working replacement with the members that MainActivity calls. A request is
// answered from the app's assets when a file under the assets folder ends the URL's path, else it
// is fetched with OkHttp and kept in OkHttp's disk cache, so a second request needs no network.
package ren.yale.android.cachewebviewlib;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WebViewCacheInterceptor {

    private final Context context;
    private final String assetsDir;
    private final boolean assetsSuffixMod;
    private final OkHttpClient client;
    /** paths of the files under the assets folder, relative to it */
    private final List<String> assets = new ArrayList<>();

    WebViewCacheInterceptor(Builder builder) {
        context = builder.context.getApplicationContext();
        assetsDir = builder.assetsDir;
        assetsSuffixMod = builder.assetsSuffixMod;
        client = new OkHttpClient.Builder()
                .cache(new Cache(builder.cachePath, builder.cacheSize))
                .connectTimeout(builder.connectTimeoutSecond, TimeUnit.SECONDS)
                .readTimeout(builder.readTimeoutSecond, TimeUnit.SECONDS)
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // kept on disk whatever the server's cache headers say
                        return chain.proceed(chain.request()).newBuilder()
                                .removeHeader("Pragma")
                                .header("Cache-Control", "public, max-age=31536000")
                                .build();
                    }
                })
                .build();
    }

    void initAssetsData() {
        assets.clear();
        if (assetsDir != null) {
            listAssets("");
        }
    }

    private void listAssets(String relative) {
        try {
            String[] names = context.getAssets().list(relative.isEmpty() ? assetsDir : assetsDir + "/" + relative);
            if (names == null || names.length == 0) {
                if (!relative.isEmpty()) {
                    assets.add(relative);
                }
                return;
            }
            for (String name : names) {
                listAssets(relative.isEmpty() ? name : relative + "/" + name);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    WebResourceResponse interceptRequest(String url) {
        if (url == null || !url.startsWith("http")) {
            return null;
        }
        String path = Uri.parse(url).getPath();
        if (path == null || path.isEmpty() || path.endsWith("/") || path.endsWith(".html") || path.endsWith(".htm")) {
            return null;
        }
        for (String asset : assets) {
            if (assetsSuffixMod ? path.endsWith("/" + asset) : path.equals("/" + asset)) {
                try {
                    return new WebResourceResponse(mimeType(path), "UTF-8",
                            context.getAssets().open(assetsDir + "/" + asset));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            if (!response.isSuccessful()) {
                response.close();
                return null;
            }
            return new WebResourceResponse(mimeType(path), "UTF-8", response.body().byteStream());
        } catch (IOException e) {
            return null;
        }
    }

    private static String mimeType(String path) {
        String type = URLConnection.guessContentTypeFromName(path);
        if (type == null && path.endsWith(".js")) {
            type = "application/javascript";
        }
        return type == null ? "application/octet-stream" : type;
    }

    public static class Builder {
        private final Context context;
        private File cachePath;
        private long cacheSize = 100 * 1024 * 1024;
        private long connectTimeoutSecond = 20;
        private long readTimeoutSecond = 20;
        private String assetsDir;
        private boolean assetsSuffixMod;

        public Builder(Context context) {
            this.context = context;
            this.cachePath = new File(context.getCacheDir(), "cache_path");
        }

        public Builder setCachePath(File cachePath) {
            this.cachePath = cachePath;
            return this;
        }

        public Builder setCacheSize(long cacheSize) {
            this.cacheSize = cacheSize;
            return this;
        }

        public Builder setConnectTimeoutSecond(long connectTimeoutSecond) {
            this.connectTimeoutSecond = connectTimeoutSecond;
            return this;
        }

        public Builder setReadTimeoutSecond(long readTimeoutSecond) {
            this.readTimeoutSecond = readTimeoutSecond;
            return this;
        }

        public Builder setAssetsDir(String assetsDir) {
            this.assetsDir = assetsDir;
            return this;
        }

        public Builder isAssetsSuffixMod(boolean assetsSuffixMod) {
            this.assetsSuffixMod = assetsSuffixMod;
            return this;
        }
    }
}
