/*
 * Thin wrappers over android.util.Log at debug, info and error levels. LogException logs any
 * exception with its stack trace under the fixed tag "QGLog".
 */
package com.torrora.android.sdk.utils.log;

import android.util.Log;

/**
 * SDK 日志
 */
public class QGLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void LogException(Exception e) {
        Log.e("QGLog", "exception", e);
    }
}
