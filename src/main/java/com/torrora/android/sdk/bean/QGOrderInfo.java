/*
 * Mutable order description that the game fills in and passes to pay; GooglePlayPayment reads it
 * to create the server order, query the product and save the pending order.
 */
package com.torrora.android.sdk.bean;

/**
 * 支付订单信息
 */
public class QGOrderInfo {
    /**
     * The game's own order id; it is echoed back in every payment callback.
     */
    private String productOrderId;
    private String goodsId;
    private String orderSubject;
    /**
     * Boxed, so it may be null; GooglePlayPayment saves it with String.valueOf, which gives "4.99"
     * for 4.99 and "null" when unset.
     */
    private Double amount;
    private String suggestCurrency;
    /**
     * Compared with BillingClient.SkuType.SUBS: only that value selects the subscription path, and
     * any other value is treated as a one-time purchase.
     */
    private String skuType;
    /**
     * Returned unchanged to the game in onPaySuccess.
     */
    private String extrasParams;

    public String getProductOrderId() {
        return productOrderId;
    }

    public void setProductOrderId(String productOrderId) {
        this.productOrderId = productOrderId;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getOrderSubject() {
        return orderSubject;
    }

    public void setOrderSubject(String orderSubject) {
        this.orderSubject = orderSubject;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public String getSuggestCurrency() {
        return suggestCurrency;
    }

    public void setSuggestCurrency(String suggestCurrency) {
        this.suggestCurrency = suggestCurrency;
    }

    public String getSkuType() {
        return skuType;
    }

    public void setSkuType(String skuType) {
        this.skuType = skuType;
    }

    public String getExtrasParams() {
        return extrasParams;
    }

    public void setExtrasParams(String extrasParams) {
        this.extrasParams = extrasParams;
    }
}
