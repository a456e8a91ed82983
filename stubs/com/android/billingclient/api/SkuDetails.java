// Stand-in for the Google Play Billing Library's SkuDetails (see BillingClient): a product of the
// stand-in store's catalogue.
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;

    /**
     * Built from three plain fields here, unlike the library's public constructor, which parses a
     * JSON string; there is also no getPrice.
     */
    SkuDetails(String sku, String type, String price) {
        this.sku = sku;
        this.type = type;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + sku + " " + type + " " + price;
    }
}
