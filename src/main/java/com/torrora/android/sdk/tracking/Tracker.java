/*
 * Sends login and registration funnel events to Analytics.track, each under a fixed event name.
 * The three third-party variants add the open type under "openType", and every other event sends
 * an empty map.
 */
package com.torrora.android.sdk.tracking;

import java.util.HashMap;

import standin.Analytics;

/**
 * 登录、注册流程的打点，交给归因统计
 */
public class Tracker {

    public static void onAutoLoginStart() {
        track("auto_login_start", null);
    }

    public static void onAutoLoginSuccess() {
        track("auto_login_success", null);
    }

    public static void onAutoLoginFailed() {
        track("auto_login_failed", null);
    }

    public static void onLoginSuccess() {
        track("login_success", null);
    }

    public static void onLoginFailed() {
        track("login_failed", null);
    }

    public static void onThirdLoginStart(String openType) {
        track("third_login_start", openType);
    }

    public static void onThirdLoginSuccess(String openType) {
        track("third_login_success", openType);
    }

    public static void onThirdLoginFailed(String openType) {
        track("third_login_failed", openType);
    }

    public static void onRegisterStart() {
        track("register_start", null);
    }

    public static void onRegisterSuccess() {
        track("register_success", null);
    }

    public static void onRegisterFailed() {
        track("register_failed", null);
    }

    public static void onRandomLoginSuccess() {
        track("random_login_success", null);
    }

    public static void onRandomLoginFailed() {
        track("random_login_failed", null);
    }

    /**
     * A new map is built for each call. A null openType leaves the map empty instead of adding a
     * null entry, so onThirdLoginStart(null) sends the same empty values as onLoginSuccess, only
     * under a different name.
     */
    private static void track(String name, String openType) {
        HashMap<String, Object> values = new HashMap<>();
        if (openType != null) {
            values.put("openType", openType);
        }
        Analytics.track(name, values);
    }
}
