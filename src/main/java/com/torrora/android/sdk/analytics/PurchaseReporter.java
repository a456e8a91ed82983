/*
 * Sends a "purchase" analytics event whose values map PaymentValues builds from the order fields
 * and the buyer's role fields.
 */
package com.torrora.android.sdk.analytics;

import java.util.HashMap;

import standin.Analytics;

/**
 * 把成功的购买上报给归因统计
 */
public class PurchaseReporter {
    /**
     * Stateless singleton; reportPurchase keeps nothing between calls.
     */
    private static final PurchaseReporter INSTANCE = new PurchaseReporter();

    public static PurchaseReporter getInstance() {
        return INSTANCE;
    }

    /**
     * Arguments pass straight through to PaymentValues.of in the same order, so a caller that
     * swaps two strings only changes which key each value lands under.
     */
    public void reportPurchase(String amount, String productOrderId, String sku, String orderSubject, String currency,
                               String roleId, String roleName, String roleLevel, String serverId, String serverName) {
        Analytics.track("purchase", PaymentValues.of(amount, productOrderId, sku, orderSubject, currency,
                roleId, roleName, roleLevel, serverId, serverName));
    }

    /** 支付上报的字段 */
    public static class PaymentValues {
        /**
         * Returns a new HashMap on every call with one key per argument, named after the
         * parameter; nulls are kept, and the key order is not defined.
         */
        public static HashMap<String, Object> of(String amount, String productOrderId, String sku, String orderSubject,
                                                 String currency, String roleId, String roleName, String roleLevel,
                                                 String serverId, String serverName) {
            HashMap<String, Object> values = new HashMap<>();
            values.put("amount", amount);
            values.put("productOrderId", productOrderId);
            values.put("sku", sku);
            values.put("orderSubject", orderSubject);
            values.put("currency", currency);
            values.put("roleId", roleId);
            values.put("roleName", roleName);
            values.put("roleLevel", roleLevel);
            values.put("serverId", serverId);
            values.put("serverName", serverName);
            return values;
        }
    }
}
