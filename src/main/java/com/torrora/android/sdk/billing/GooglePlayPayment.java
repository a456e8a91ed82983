/*
 * Runs one purchase as a chain of GooglePlayBilling callbacks. start creates the server order on a
 * worker thread, keeps its number in quickNum, then registers this object as the billing callback
 * and starts setup on the main thread. Finished setup queries the product; once product details
 * are ready, the pending order is saved and the purchase flow launched. Verified purchases and
 * purchases found in history are checked by the server on a worker thread and then consumed or
 * acknowledged. A finished consume reports success, and every failure goes through fail.
 */
package com.torrora.android.sdk.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.model.UserSession;
import com.torrora.android.sdk.net.ApiRequests;
import com.torrora.android.sdk.net.RequestBuilder;
import com.torrora.android.sdk.service.ServiceManager;
import com.torrora.android.sdk.utils.log.QGLog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 一次谷歌支付：服务器下单 → 连接 → 查询商品 → 拉起支付 → 服务器验证 → 消耗（订阅为确认）→ 支付回调
 */
public class GooglePlayPayment implements PurchaseCallback {

    private static final String TAG = "Overseas.GPPayment";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final QGOrderInfo orderInfo;
    private final QGRoleInfo roleInfo;
    private final QuickGameManager.QGPaymentCallback callback;
    /**
     * Fixed at construction from skuType; it picks the verification label and whether a current
     * purchase is acknowledged or consumed.
     */
    private final boolean subs;
    /** 服务器的订单号 */
    private String quickNum = "";

    /**
     * Only captures the inputs; nothing happens until start is called.
     */
    public GooglePlayPayment(Activity activity, QGOrderInfo orderInfo, QGRoleInfo roleInfo,
                             QuickGameManager.QGPaymentCallback callback) {
        this.activity = activity;
        this.orderInfo = orderInfo;
        this.roleInfo = roleInfo;
        this.callback = callback;
        this.subs = BillingClient.SkuType.SUBS.equals(orderInfo.getSkuType());
    }

    /** 先在服务器下单，成功后连接谷歌支付 */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // When no one is logged in, the session is null and reading it throws; the
                    // catch below reports this as a create-order failure.
                    UserSession session = ServiceManager.getInstance().getUserSession();
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("uid", session.getUserData().getUid());
                    params.put("authToken", session.getAuthToken());
                    params.put("productOrderId", orderInfo.getProductOrderId());
                    params.put("goodsId", orderInfo.getGoodsId());
                    params.put("amount", orderInfo.getAmount());
                    params.put("currency", orderInfo.getSuggestCurrency());
                    params.put("roleId", roleInfo.getRoleId());
                    params.put("serverId", roleInfo.getServerId());
                    JSONObject reply = ApiRequests.createOrder(RequestBuilder.build(activity, params));
                    // A false result stops the flow before billing is touched, and the whole reply
                    // goes into the failure message.
                    if (!reply.optBoolean("result")) {
                        fail("create order failed: " + reply);
                        return;
                    }
                    quickNum = reply.getJSONObject("data").getString("orderNum");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Registered before startSetup so the setup result comes back to this
                            // payment.
                            GooglePlayBilling.getInstance().setCallback(GooglePlayPayment.this);
                            GooglePlayBilling.getInstance().startSetup(activity);
                        }
                    });
                } catch (Exception e) {
                    fail("create order failed: " + e);
                }
            }
        }).start();
    }

    @Override
    public void onSetupFinished() {
        GooglePlayBilling.getInstance().queryProduct(orderInfo.getGoodsId(), orderInfo.getSkuType());
    }

    @Override
    public void onSkuDetailsReady() {
        // 订单存起来，支付中断后由补单流程上报
        SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences("quickOrder", Context.MODE_PRIVATE).edit();
        // The "quickOrder" file holds a single pending order: every payment overwrites these same
        // keys.
        editor.putString("quickNum", quickNum);
        editor.putString("amount", String.valueOf(orderInfo.getAmount()));
        editor.putString("productOrderId", orderInfo.getProductOrderId());
        editor.putString("sku", orderInfo.getGoodsId());
        editor.putString("orderSubject", orderInfo.getOrderSubject());
        editor.putString("suggestCurrency", orderInfo.getSuggestCurrency());
        editor.putString("extrasParams", orderInfo.getExtrasParams());
        editor.putString("roleId", roleInfo.getRoleId());
        editor.putString("roleName", roleInfo.getRoleName());
        editor.putString("roleLevel", roleInfo.getRoleLevel());
        editor.putString("serverId", roleInfo.getServerId());
        editor.putString("serverName", roleInfo.getServerName());
        // commit is synchronous, so the record is on disk before the purchase screen opens.
        editor.commit();
        GooglePlayBilling.getInstance().launchPurchase(activity, orderInfo.getGoodsId(), quickNum);
    }

    @Override
    public void onHistoryPurchaseFound(Purchase purchase) {
        // Purchases found in history are verified with the plain signature label and are always
        // consumed, even for a subscription order.
        verify(purchase, true);
    }

    @Override
    public void onPurchaseVerified(Purchase purchase, String orderId) {
        verify(purchase, false);
    }

    /** 服务器验证通过后消耗（历史订单、当前订单）或确认（订阅） */
    private void verify(final Purchase purchase, final boolean history) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> map = new HashMap<>();
                    // Only a current subscription purchase uses "SUBSCRIPTIONS-V3"; everything
                    // else, history included, uses "SIGNATURE-V3".
                    map.put("signature", subs && !history ? "SUBSCRIPTIONS-V3" : "SIGNATURE-V3");
                    map.put("purchaseData", GooglePlayBilling.addDeveloperPayload(purchase.getOriginalJson()));
                    map.put("orderNum", purchase.getAccountIdentifiers().getObfuscatedProfileId());
                    JSONObject reply = ApiRequests.verifyGooglePlay(RequestBuilder.build(activity, map));
                    // Success needs result true and a data.message containing "AsyRequestSuccess";
                    // missing data or message throws JSONException, which the catch reports as a
                    // failure.
                    if (!reply.optBoolean("result")
                            || !reply.getJSONObject("data").getString("message").contains("AsyRequestSuccess")) {
                        fail("verify failed: " + reply);
                    } else if (history) {
                        GooglePlayBilling.getInstance().consumeHistoryPurchase(purchase);
                    } else if (subs) {
                        GooglePlayBilling.getInstance().acknowledgePurchase(purchase);
                    } else {
                        GooglePlayBilling.getInstance().consumeCurrentPurchase(purchase);
                    }
                } catch (Exception e) {
                    fail("verify failed: " + e);
                }
            }
        }).start();
    }

    @Override
    public void onPurchaseConsumed(Purchase purchase) {
        // Reports this payment's own order fields and quickNum, not values read from the purchase;
        // unlike fail, it calls the game directly without posting to the main thread.
        callback.onPaySuccess(orderInfo.getProductOrderId(), quickNum, orderInfo.getGoodsId(), orderInfo.getExtrasParams());
    }

    @Override
    public void onConsumeFailed(String msg) {
        fail(msg);
    }

    @Override
    public void onQueryFailed(String msg) {
        fail(msg);
    }

    @Override
    public void onPurchaseFailed(String msg) {
        fail(msg);
    }

    @Override
    public void onPurchaseCancelled() {
        // Cancellation is passed on directly with the fixed message "cancel".
        callback.onPayCancel(orderInfo.getGoodsId(), orderInfo.getProductOrderId(), "cancel");
    }

    @Override
    public void onSetupFailed(String msg) {
        fail(msg);
    }

    @Override
    public void onHistoryConsumeFailed(String msg) {
        fail(msg);
    }

    /**
     * Logs and then posts to the main thread, so worker threads can call it and the game always
     * receives failures on the main thread.
     */
    private void fail(final String msg) {
        QGLog.e(TAG, "pay failed: " + msg);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPayFailed(orderInfo.getGoodsId(), orderInfo.getProductOrderId(), msg);
            }
        });
    }
}
