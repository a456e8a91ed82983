// Stand-in for the Google Play store behind the billing stand-in (see BillingClient): a product
// catalogue and the purchases owned on this device, in memory. It answers unpaid: a launched
// purchase ends USER_CANCELED and nothing is owned, unless a test's own call approves the next
// purchase (approveNextPurchase) or puts an unconsumed purchase in place (ownPurchase).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class PlayStoreStandIn {
    private static final Map<String, SkuDetails> catalogue = new HashMap<>();
    /** token → original JSON, and token → sku type, of the purchases owned and not consumed */
    private static final Map<String, String> owned = new HashMap<>();
    private static final Map<String, String> ownedTypes = new HashMap<>();
    private static boolean approveNext;
    private static int purchaseCount;

    private PlayStoreStandIn() {
    }

    public static synchronized void addProduct(String sku, String skuType, String price) {
        catalogue.put(sku, new SkuDetails(sku, skuType, price));
    }

    public static synchronized void approveNextPurchase() {
        approveNext = true;
    }

    /** A purchase that went through at the store, owned and not yet consumed or acknowledged. */
    public static synchronized Purchase ownPurchase(String packageName, String sku, String skuType,
                                                    String accountId, String profileId) {
        try {
            purchaseCount++;
            // Tokens and order ids come from a counter, so they are short and predictable, unlike
            // the opaque ones Google Play issues.
            String token = "token-" + purchaseCount + "-" + sku;
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + purchaseCount)
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", token)
                    .put("obfuscatedAccountId", accountId)
                    .put("obfuscatedProfileId", profileId)
                    .put("acknowledged", false)
                    .put("autoRenewing", BillingClient.SkuType.SUBS.equals(skuType));
            owned.put(token, json.toString());
            ownedTypes.put(token, skuType);
            return new Purchase(json.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized List<Purchase> owned(String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : owned.entrySet()) {
            if (skuType.equals(ownedTypes.get(entry.getKey()))) {
                try {
                    list.add(new Purchase(entry.getValue()));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return list;
    }

    public static synchronized void clear() {
        catalogue.clear();
        owned.clear();
        ownedTypes.clear();
        approveNext = false;
    }

    static synchronized Purchase buy(String packageName, BillingFlowParams params) {
        // An unapproved purchase simply ends as cancelled, with no dialog and no pending state,
        // whereas Google Play shows its purchase screen to the user.
        if (!approveNext) {
            return null;
        }
        approveNext = false;
        SkuDetails details = params.skuDetails;
        return ownPurchase(packageName, details.getSku(), details.getType(), params.accountId, params.profileId);
    }

    static synchronized boolean consume(String token) {
        ownedTypes.remove(token);
        return owned.remove(token) != null;
    }

    /**
     * Unacknowledged purchases stay owned indefinitely here, whereas Google Play refunds and
     * revokes them after three days.
     */
    static synchronized boolean acknowledge(String token) {
        String json = owned.get(token);
        if (json == null) {
            return false;
        }
        try {
            owned.put(token, new JSONObject(json).put("acknowledged", true).toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    static synchronized List<SkuDetails> details(List<String> skus, String skuType) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : skus) {
            SkuDetails details = catalogue.get(sku);
            if (details != null && details.getType().equals(skuType)) {
                list.add(details);
            }
        }
        return list;
    }
}
