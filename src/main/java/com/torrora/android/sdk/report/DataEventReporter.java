/*
 * Reports a successful payment as one "pay_success" analytics event.
 * PurchaseReporter.PaymentValues.of builds its values from the ten payment and role fields, passed
 * in the same order they arrive.
 */
package com.torrora.android.sdk.report;

import com.torrora.android.sdk.analytics.PurchaseReporter;

import standin.Analytics;

/**
 * 支付成功的数据事件上报
 */
public class DataEventReporter {

    public static void paySuccess(String amount, String productOrderId, String sku, String orderSubject, String currency,
                                  String roleId, String roleName, String roleLevel, String serverId, String serverName) {
        Analytics.track("pay_success", PurchaseReporter.PaymentValues.of(amount, productOrderId, sku, orderSubject,
                currency, roleId, roleName, roleLevel, serverId, serverName));
    }
}
