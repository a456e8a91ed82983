/*
 * Turns the caller's parameters into a string map and adds the API key and device ID that every
 * request carries.
 */
package com.torrora.android.sdk.net;

import android.content.Context;

import com.torrora.android.sdk.SdkConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 组装请求参数：调用方的参数（可为 null）加上 apiKey 和设备 ID
 */
public class RequestBuilder {

    public static Map<String, String> build(Context context, Map<String, Object> params) {
        Map<String, String> result = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // String.valueOf turns a null value into the text "null", so an entry with a null
                // value is still sent.
                result.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        // These two entries are written after the caller's, so a caller-supplied "key" or
        // "deviceId" is overwritten.
        result.put("key", String.valueOf(SdkConfig.getInstance().getApiKey()));
        result.put("deviceId", SdkConfig.getInstance().getDeviceId(context));
        return result;
    }
}
