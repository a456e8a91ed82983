/*
 * Wraps the Play Billing client as one process-wide object that connects to the store, looks up
 * product details, starts purchases and finishes them by consuming or acknowledging. initBilling
 * or startSetup must run first, since the other methods use the billingClient they create;
 * initBilling also reprocesses purchases still owned, verifying each with the server on a
 * background thread and then consuming it (one-time products) or acknowledging it (subscriptions).
 * queryProduct fills skuDetailsCache, which launchPurchase reads, so a product is queried before
 * it is bought. Outcomes go to the single PurchaseCallback, and a successful history consume
 * reports the order saved in the quickOrder preferences and then clears them.
 */
package com.torrora.android.sdk.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.torrora.android.sdk.SdkConfig;
import com.torrora.android.sdk.analytics.PurchaseReporter;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.net.ApiRequests;
import com.torrora.android.sdk.net.RequestBuilder;
import com.torrora.android.sdk.model.InitData;
import com.torrora.android.sdk.report.DataEventReporter;
import com.torrora.android.sdk.service.ServiceManager;
import com.torrora.android.sdk.utils.log.QGLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 谷歌支付封装
 */

public class GooglePlayBilling implements PurchasesUpdatedListener {

    /**
     * Holder idiom: the JVM initializes INSTANCE once, on the first getInstance call, and class
     * loading keeps concurrent first calls from creating two instances.
     */
    private static class InstanceHolder {
        private static final GooglePlayBilling INSTANCE = new GooglePlayBilling();
    }

    /**
     * Every caller shares this one instance, and with it the client, cache and callback.
     */
    public static GooglePlayBilling getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static final String TAG = "Overseas.GPHelper";

    /**
     * Sole receiver of billing outcomes; setCallback replaces it, and while it is null the
     * notifications are skipped.
     */
    private PurchaseCallback callback = null;

    /**
     * Built by whichever of initBilling or startSetup runs first and reused afterwards, so one of
     * them must run before any other billing call.
     */
    private BillingClient billingClient = null;

    /*
     * 商店商品详情 map key是商品的id，value是商品详情
     */
    private Map<String, SkuDetails> skuDetailsCache = new HashMap<>();

    /**
     * Looked up again from the quickOrder file each time it is needed; the fields only hold the
     * latest reference.
     */
    private SharedPreferences orderPrefs;
    private SharedPreferences.Editor orderPrefsEditor;

    /**
     * 游戏是单机还是多机
     */
    private boolean singlePlayer;


    /**
     * 发起支付
     *
     * @param goodsId 要购买的商品id
     * @param orderId 订单号
     */
    public void launchPurchase(Activity activity, String goodsId, String orderId) {
        // 先获取要购买的物品的详情
        QGUserData quickUserData = ServiceManager.getInstance()
                .getUserSession()
                .getUserData();
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetailsCache.get(goodsId))
                .setObfuscatedAccountId(quickUserData.getUid())
                .setObfuscatedProfileId(orderId)
                .build();
        BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
        // Only the launch is checked here; the purchase outcome arrives later through
        // onPurchasesUpdated.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Toast.makeText(activity, "Payment failed:"
                    + result.getResponseCode()+" messge:"+result.getDebugMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Path for a purchase made in this session; unlike consumeHistoryPurchase it does not report
     * payment success, it only clears the saved order and notifies onPurchaseConsumed or
     * onConsumeFailed.
     */
    public void consumeCurrentPurchase(Purchase purchase) {
        QGLog.d(TAG, "consumeCurrentAsync");
        consumePurchase(purchase);
    }

    /**
     * 消耗掉一个历史交易
     *
     * @param purchase 需要消耗的交易订单
     */
    public void consumeHistoryPurchase(final Purchase purchase) {
        QGLog.d(TAG, "consumeHistoryAsync");
        // Consuming by purchase token frees the one-time product so it can be bought again.
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    QGLog.d(TAG, "consume history success");
                    // Reporting runs before the preferences are cleared, because reportPaySuccess
                    // reads the order fields from that same file.
                    reportPaySuccess();
                    orderPrefs = SdkConfig.getInstance().getContext().
                            getSharedPreferences("quickOrder", Context.MODE_PRIVATE);
                    orderPrefsEditor = orderPrefs.edit();
                    // Wipes every key in quickOrder, not only this order's; apply writes in the
                    // background, whereas consumePurchase uses a blocking commit.
                    orderPrefsEditor.clear();
                    orderPrefsEditor.apply();

                } else {
                    QGLog.e(TAG, "consume history fail && msg: "
                            + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());

                    if (callback != null) {
                        // Code and message are joined with no separator, e.g. code 6 with message
                        // "Error" becomes "6Error".
                        callback.onHistoryConsumeFailed(billingResult.getResponseCode() + billingResult.getDebugMessage());
                    }

                }

            }
        });
    }


    /**
     * 消耗掉当前订单
     *
     * @param purchase 需要消耗的订单
     */
    private void consumePurchase(final Purchase purchase) {
        Log.e(TAG, "");
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

                // On success the saved order is cleared without calling reportPaySuccess.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    QGLog.d(TAG, "consume success");
                    orderPrefs = SdkConfig.getInstance().getContext().getSharedPreferences("quickOrder", Context.MODE_PRIVATE);
                    orderPrefsEditor = orderPrefs.edit();
                    orderPrefsEditor.clear();
                    // commit blocks until the file is written, so it is already empty when
                    // onPurchaseConsumed runs.
                    orderPrefsEditor.commit();
                    if (callback != null) {
                        callback.onPurchaseConsumed(purchase);
                    }

                } else {
                    QGLog.e(TAG, "consume fail && msg: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    if (callback != null) {
                        // Unlike the history path, only the debug message is passed, without the
                        // response code.
                        callback.onConsumeFailed(billingResult.getDebugMessage());
                    }

                }
            }
        });
    }


    /**
     * 确认购买
     */
    public void acknowledgePurchase(final Purchase purchase) {
        QGLog.d(TAG, "handlePurchase&&DeveloperPayload="+purchase.getAccountIdentifiers().getObfuscatedProfileId());
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                // Acknowledging keeps the subscription without consuming it; success reuses
                // onPurchaseConsumed and also tells any subscription listener the sku, order id,
                // auto-renew flag and acknowledged flag.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    QGLog.d(TAG, "ackPurchase success");
                    if (null != callback) {
                        callback.onPurchaseConsumed(purchase);
                    }
                    if (SdkConfig.getInstance().getSubscriptionListener() != null) {
                        SdkConfig.getInstance().getSubscriptionListener().onGooglePlaySub(purchase.getSku(), purchase.getAccountIdentifiers().getObfuscatedProfileId(),
                                purchase.isAutoRenewing(), purchase.isAcknowledged()
                        );
                    }
                } else {
                    QGLog.d(TAG, "ackPurchase failed");
                    if (null != callback) {
                        // An acknowledge failure is reported through onConsumeFailed, with code
                        // and message joined without a separator.
                        callback.onConsumeFailed(billingResult.getResponseCode() + billingResult.getDebugMessage());
                    }
                }
            }
        });
    }

    /*将支付成功信息上报*/
    private void reportPaySuccess() {
        // Reads the saved order, each missing key becoming an empty string, then passes it to
        // three reporters and the payment listener. Each reporter has its own try, so one throwing
        // does not stop the others or the listener; the outer try covers reading the preferences
        // and the listener itself.
        try {
            orderPrefs = SdkConfig.getInstance().getContext().getSharedPreferences("quickOrder", Context.MODE_PRIVATE);
            String quickNum = orderPrefs.getString("quickNum", "");
            String amount = orderPrefs.getString("amount", "");//金额
            String productOrderId = orderPrefs.getString("productOrderId", "");//订单号
            String originSku = orderPrefs.getString("sku", "");
            String orderSubject = orderPrefs.getString("orderSubject", "");//商品描述
            String suggestCurrency = orderPrefs.getString("suggestCurrency", "");//商品本来币种
            String extrasParams = orderPrefs.getString("extrasParams", "");//透传参数
            String roleId = orderPrefs.getString("roleId", "");
            String roleName = orderPrefs.getString("roleName", "");
            String roleLevel = orderPrefs.getString("roleLevel", "");
            String serverId = orderPrefs.getString("serverId", "");
            String serverName = orderPrefs.getString("serverName", "");
            try {
                PurchaseReporter.getInstance().reportPurchase(amount, productOrderId, originSku, orderSubject, suggestCurrency,
                        roleId, roleName, roleLevel, serverId, serverName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                SdkConfig.getInstance().uploadPayInfo("adj_purchase_token", productOrderId, amount, orderSubject, originSku,  suggestCurrency);
            } catch (Exception e) {
                Log.e(TAG, "adjust uploadPayInfo Exception: "+e.getMessage());
                e.printStackTrace();
            }

            try {
                DataEventReporter.paySuccess(amount, productOrderId, originSku,
                        orderSubject, suggestCurrency, roleId, roleName, roleLevel, serverId, serverName);
            } catch (Exception e) {
                Log.e(TAG, "DataEventReport paySuccess Exception: "+e.getMessage());
                e.printStackTrace();
            }


            // quickNum and extrasParams reach only the game's payment listener, not the reporters.
            if (null != SdkConfig.getInstance().getPaymentListener()) {
                SdkConfig.getInstance().getPaymentListener().onPaySuccess(productOrderId,
                        quickNum, originSku, extrasParams);
            }

        }catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 设置支付回调
     *
     * @param callback 支付回调
     */
    public void setCallback(PurchaseCallback callback) {
        // Replaces any earlier callback; passing null turns notifications off.
        this.callback = callback;
    }


    /**
     * 初始化支付
     * @param activity 当前activity
     */
    public void initBilling(Activity activity) {

        Log.i(TAG, "initBilling");
        // The single-player flag is read before connecting so resumeQuery picks the matching
        // signature label; with no InitData the previous value stays (false on first use).
        InitData initData = SdkConfig.getInstance().getInitData();
        if (initData != null) {
            singlePlayer = initData.getGameConfig().isSinglePlayerGame();
        }
        // An existing client is reused, so one built by startSetup keeps its listener; a new one
        // is given the application context rather than the activity.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        }

        // Start to connect Billing lib.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Purchases still owned are reprocessed only after a successful setup; a failed
                // setup is only logged and no callback is told.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    QGLog.d(TAG, "The BillingClient is ready");
                    // 查询是否有订单没有消耗，区分单机还是多机
                    resumeQuery();
                } else {
                    QGLog.e(TAG, "The BillingClient Setup failed "
                            + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged here.
                QGLog.e(TAG, "onBillingServiceDisconnected");

            }
        });

    }

    /**
     * Same connection steps as initBilling, but the outcome goes to the callback and old purchases
     * are not reprocessed; a client built here gets the activity itself as context.
     */
    public void startSetup(Activity activity) {
        QGLog.i(TAG, "startSetup");
        if (null == billingClient) {
            billingClient = BillingClient.newBuilder(activity)
                    .setListener(this).enablePendingPurchases().build();
        }

        // Start to connect Billing lib.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    QGLog.d(TAG, "SetupFinished The BillingClient is ready");
                    if (null != callback) {
                        callback.onSetupFinished();
                    }
                } else {
                    QGLog.e(TAG, "The BillingClient Setup failed " + billingResult.getDebugMessage());
                    if (null != callback) {
                        callback.onSetupFailed("code"+billingResult.getResponseCode()+billingResult.getDebugMessage());
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (callback != null) {
                    // A disconnect is reported as a setup failure with an empty message.
                    callback.onSetupFailed("");
                }
            }
        });
    }

    /**
     * 检查本地是否有没有消耗掉的订单，有就交给回调处理；否则查询商品详情
     * @param productType
     */
    public void queryProduct(final String goodsId, final String productType) {
        //查询有无消耗掉
        boolean inApp = !(productType.equals(BillingClient.SkuType.SUBS));
        // Any type other than subs counts as in-app, e.g. "inapp" or an unknown string; a null
        // productType throws at the equals call.
        Log.d(TAG, "queryPurchases & productId:"+goodsId+" & inApp:"+inApp);
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(inApp ? BillingClient.SkuType.INAPP
                : BillingClient.SkuType.SUBS);

        // An owned one-time product cannot be bought again until consumed, so the first non-null
        // one goes to onHistoryPurchaseFound and the query stops; subscriptions skip this check.
        if (inApp && purchasesResult.getPurchasesList() != null && !purchasesResult.getPurchasesList().isEmpty()) {
            Log.e(TAG, "history purchasesList is not null");
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                if (purchase != null) {
                    if (null != callback) {
                        callback.onHistoryPurchaseFound(purchase);
                    }
                    QGLog.d(TAG, "history purchase originalJson: "+purchase.getOriginalJson()+" & sku: "+purchase.getSku());
                    return;
                }

            }
        }

        // A cache hit needs the stored details' sku to equal goodsId; then onSkuDetailsReady fires
        // at once with no store request.
        if (skuDetailsCache.get(goodsId) != null && goodsId.equals(skuDetailsCache.get(goodsId).getSku())) {
            QGLog.d(TAG, "querySku already exist");
            if (null != callback) {
                callback.onSkuDetailsReady();
            }
            return;
        }
        List<String> skuList = new ArrayList<>();
        skuList.add(goodsId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(inApp ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {

                        Log.d(TAG, "querySku result code: " + billingResult.getResponseCode() + " "
                                + billingResult.getDebugMessage());
                        // A failing code and an OK with no details both end in onQueryFailed,
                        // whose message joins code and debug text with spaces, e.g. code 3 with an
                        // empty message gives "query failed 3 ".
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                                || skuDetailsList == null || skuDetailsList.isEmpty()) {

                            // OK with an empty list means the store does not know goodsId.
                            // SERVICE_UNAVAILABLE gets a network hint in the log.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                Log.e(TAG, "query failed, check the goodsId[" + goodsId + "] in google play");
                            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                                Log.e(TAG, "query failed, check your network");
                            }

                            if (null != callback) {
                                callback.onQueryFailed("query failed "
                                        + billingResult.getResponseCode() + " "
                                         + billingResult.getDebugMessage());
                            }
                            return;
                        }
                        // Each returned item is cached under its own sku before onSkuDetailsReady
                        // fires, so the callback fires once per item and launchPurchase can find
                        // it.
                        for (SkuDetails skuDetails : skuDetailsList) {
                            /*
                             * 把商品信息缓存，以productionId为key
                             */
                            skuDetailsCache.put(skuDetails.getSku(), skuDetails);
                            if (null != callback) {
                                callback.onSkuDetailsReady();
                            }
                            QGLog.d(TAG, skuDetails.toString());
                        }
                    }
                });

    }

    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> list) {
        QGLog.d(TAG, "onPurchasesUpdated responseCode:" + billingResult.getResponseCode());
        // With no callback the result is dropped; nothing is consumed or acknowledged here,
        // finishing the purchase is left to the callback.
        if (null == callback) return;

        // OK with a null list falls to the last branch and is reported as a failure, "code:0".
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            QGLog.d(TAG, "purchases success");
            for (Purchase purchase : list) {
                QGLog.d(TAG, "purchase: "+purchase.toString()
                        +" && sku:"+purchase.getSku());
                QGLog.d(TAG, "orderNum: "+purchase.getAccountIdentifiers().getObfuscatedProfileId());
                if (null != callback) {
                    callback.onPurchaseVerified(purchase, purchase.getAccountIdentifiers().getObfuscatedProfileId());
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            QGLog.d(TAG, "user pay cancel");
            if (null != callback) {
                callback.onPurchaseCancelled();
            }

        } else {
            String msg = "code:" + billingResult.getResponseCode();
            QGLog.d(TAG, "user pay failed:" + msg);
            if (null != callback) {
                callback.onPurchaseFailed(msg);
            }
        }
    }

    /**
     * 验证并处理之前未完成的订单。
     */
    private void resumeQuery() {
        Log.d(TAG, "resumeQuery");
        // Returns quietly when the client is missing or not connected, e.g. after a failed setup.
        if (null == billingClient || !billingClient.isReady()) return;

        Log.d(TAG, "The BillingClient is ready");
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (null != purchasesResult.getPurchasesList()) {
            for (Purchase purchase : purchasesResult.getPurchasesList()) {

                QGLog.d(TAG, "history sdkOrderId: "+purchase.getAccountIdentifiers()
                        .getObfuscatedProfileId()+" & goods id: "+purchase.getSku());
                // Every in-app purchase still owned is verified again, labelled by the
                // singlePlayer flag read in initBilling.
                verifyPurchase(purchase, singlePlayer ? "SINGLEPLAYERGAME-V3"
                        : "SIGNATURE-V3");
            }
        }
        purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        // Subscriptions are checked only when the query code is OK; each is verified with the
        // subscription label, which later selects acknowledge instead of consume.
        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && null != purchasesResult.getPurchasesList()) {
            for (Purchase purchase : purchasesResult.getPurchasesList()) {

                QGLog.d(TAG, "history subs purchase: "+purchase.toString());
                verifyPurchase(purchase, "SUBSCRIPTIONS-V3");
            }
        }

    }

    /**
     * The server request runs synchronously, so each purchase is verified on its own new thread;
     * the signature label decides the store action taken afterwards.
     */
    private void verifyPurchase (final Purchase purchase, final String signature) {
        Log.d(TAG, "resumeQuery verifyGooglePlay");
        // Without a logged-in user the purchase is left as is and stays owned, so the next
        // resumeQuery finds it again.
        if (ServiceManager.getInstance().getUserSession() != null && ServiceManager.getInstance().getUserSession().getUserData() != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("signature", signature);
                        map.put("purchaseData", addDeveloperPayload(purchase.getOriginalJson()));
                        map.put("orderNum", purchase.getAccountIdentifiers().getObfuscatedProfileId());

                        JSONObject result = ApiRequests.verifyGooglePlay(RequestBuilder.build(SdkConfig.getInstance().getContext().getApplicationContext(), map));
                        // A missing or false "result" field stops here, leaving the purchase
                        // unconsumed and unacknowledged.
                        if (!result.has("result") || !result.getBoolean("result")) {

                            QGLog.e(TAG, "verify history google play order Exception." + result.toString());
                            return;
                        }

                        try {
                            JSONObject returnJson = result.getJSONObject("data");
                            // Success needs data.message to contain "AsyRequestSuccess"; a missing
                            // data object or message throws into the inner catch and is only
                            // logged.
                            if (returnJson.getString("message").contains("AsyRequestSuccess")) {
                                //验证成功

                                if ("SUBSCRIPTIONS-V3".equals(signature)) {
                                    QGLog.d(TAG, "verify history subs");
                                    acknowledgePurchase(purchase);
                                } else {
                                    // Consume or acknowledge starts from this worker thread; its
                                    // outcome comes back through the listeners above.
                                    consumeHistoryPurchase(purchase);
                                }

                            } else {
                                QGLog.e(TAG, "verify history order fail, msg:" + result.toString());
                            }

                        } catch (Exception e) {
                            QGLog.e(TAG, "verify history google play order Exception." + e.getMessage());
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                }
            };

            new Thread(runnable).start();

        } else {
            Log.d(TAG, "resumeQuery verifyGooglePlay user no login");

        }
    }

    public static String addDeveloperPayload(String originalJson) {
        try {
            JSONObject jsonObject = new JSONObject(originalJson);
            jsonObject.put("developerPayload", jsonObject.getString("obfuscatedProfileId"));
            return jsonObject.toString();

        }catch (Exception e) {
            Log.e(TAG, "addDeveloperPayload exception "+e.getMessage());
            return originalJson;

        }
    }


}
