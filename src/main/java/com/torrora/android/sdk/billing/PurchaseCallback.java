/*
 * Receives each billing outcome from GooglePlayBilling, covering setup, product lookup, purchase
 * results, consume and acknowledge results, and purchases found already owned; msg parameters
 * carry error text.
 */
package com.torrora.android.sdk.billing;

import com.android.billingclient.api.Purchase;

public interface PurchaseCallback {

    void onHistoryPurchaseFound(Purchase purchase);

    void onPurchaseVerified(Purchase purchase, String orderId);
    void onConsumeFailed(String msg);
    void onPurchaseConsumed(Purchase purchase);
    void onSkuDetailsReady();
    void onQueryFailed(String msg);

    void onPurchaseFailed(String msg);

    void onPurchaseCancelled();

    void onSetupFinished();
    void onSetupFailed(String msg);

    void onHistoryConsumeFailed(String msg);

}
