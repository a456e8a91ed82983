/*
 * Immutable value of version, apiKey, device id and an integer status, all public final fields set
 * only by the constructor.
 */
package com.torrora.android.sdk.model;

/**
 * SDK 的当前信息：版本、apiKey、设备 ID 和登录方式
 */
public class SdkInfo {
    public final String version;
    public final String apiKey;
    public final String deviceId;
    public final int status;

    public SdkInfo(String version, String apiKey, String deviceId, int status) {
        this.version = version;
        this.apiKey = apiKey;
        this.deviceId = deviceId;
        this.status = status;
    }
}
