/*
 * Holds process-wide SDK state in one singleton: the application context, apiKey, init data and
 * the two listeners that QuickGameManager and billing code share. Each value stays null until the
 * matching QuickGameManager call sets it. The class also gives the server base URL, a device id
 * that persists across launches, and an analytics hook for payment details.
 */
package com.torrora.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrora.android.sdk.model.InitData;

import java.util.HashMap;
import java.util.UUID;

import standin.Analytics;

/**
 * SDK 的全局配置：上下文、初始化数据、回调，以及服务器地址。
 */
public class SdkConfig {

    /** 用户协议内容，初始化时由服务器下发 */
    public static String userAgreement;

    private static final SdkConfig INSTANCE = new SdkConfig();

    /**
     * Set by QuickGameManager.onCreate; stays null until then, and every SharedPreferences access
     * through it depends on that.
     */
    private Context context;
    private String apiKey;
    private InitData initData;
    /**
     * The same SDKCallback passed to init, kept here so subscription results can reach the game.
     */
    private QuickGameManager.SDKCallback subscriptionListener;
    private QuickGameManager.QGPaymentCallback paymentListener;

    public static SdkConfig getInstance() {
        return INSTANCE;
    }

    /** SDK 服务器地址，运行时可用系统属性 qg_server_url 指定 */
    public static String getServerUrl() {
        // ApiRequests appends the service name directly to this value, so an override must end
        // with a slash.
        return System.getProperty("qg_server_url", "https://sdk.example/api/");
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public InitData getInitData() {
        return initData;
    }

    public void setInitData(InitData initData) {
        this.initData = initData;
    }

    public QuickGameManager.SDKCallback getSubscriptionListener() {
        return subscriptionListener;
    }

    public void setSubscriptionListener(QuickGameManager.SDKCallback subscriptionListener) {
        this.subscriptionListener = subscriptionListener;
    }

    public QuickGameManager.QGPaymentCallback getPaymentListener() {
        return paymentListener;
    }

    public void setPaymentListener(QuickGameManager.QGPaymentCallback paymentListener) {
        this.paymentListener = paymentListener;
    }

    /** 设备 ID：第一次使用时生成并保存在 SharedPreferences 中 */
    public String getDeviceId(Context context) {
        // Uses the same "qg_sdk" file as QuickGameManager's preferences.
        SharedPreferences sp = context.getSharedPreferences("qg_sdk", Context.MODE_PRIVATE);
        String deviceId = sp.getString("deviceId", null);
        // The first call stores a random UUID string; later calls return that stored value until
        // app data is cleared.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is on disk before it is returned.
            sp.edit().putString("deviceId", deviceId).commit();
        }
        return deviceId;
    }

    /** 把支付信息交给归因统计 */
    public void uploadPayInfo(String token, String productOrderId, String amount, String orderSubject,
                              String sku, String currency) {
        // Each argument becomes one entry keyed by its parameter name; null arguments are stored
        // as null values.
        HashMap<String, Object> values = new HashMap<>();
        values.put("token", token);
        values.put("productOrderId", productOrderId);
        values.put("amount", amount);
        values.put("orderSubject", orderSubject);
        values.put("sku", sku);
        values.put("currency", currency);
        Analytics.track("pay_info", values);
    }
}
