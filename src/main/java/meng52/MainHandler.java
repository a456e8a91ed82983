/*
 * Keeps a single Handler bound to the main Looper, created when the class loads, so anything
 * posted to getInstance() runs on the UI thread.
 */
package meng52;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程 Handler，供 JS 桥把 SDK 调用切回主线程。
 */
public class MainHandler extends Handler {
    private static final MainHandler INSTANCE = new MainHandler();

    private MainHandler() {
        super(Looper.getMainLooper());
    }

    public static MainHandler getInstance() {
        return INSTANCE;
    }
}
