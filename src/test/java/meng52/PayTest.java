/*
 * Robolectric tests of the pay flow from the bridge through the billing client and server
 * verification. PlayStoreStandIn plays the store and the StandInServer answers verification. Each
 * test starts logged in, with monthcard listed as inapp, vip as subs, and an empty event list.
 * Outcomes are judged by what the store still owns, the "quickNum" in the "quickOrder"
 * preferences, the Tools log and the analytics events. Teardown clears the session so no test
 * inherits a login.
 */
package meng52;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.android.billingclient.api.PlayStoreStandIn;
import com.android.billingclient.api.Purchase;
import com.torrora.android.sdk.SdkConfig;
import com.torrora.android.sdk.service.ServiceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.Analytics;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * The event for a monthcard purchase; its presence marks a purchase that completed and was
     * reported.
     */
    private static final String MONTHLY = "custom_money_change {\"benefit_monthlycard\":\"1\"}";

    private StandInServer server;
    private MainActivity activity;
    private BindingJs bridge;

    @Before
    public void startAndLogin() throws Exception {
        server = Host.startServer();
        activity = Host.launch().get();
        bridge = Host.bridge(activity);
        // The store's state is static, so it is cleared and refilled before each test.
        PlayStoreStandIn.clear();
        PlayStoreStandIn.addProduct("monthcard", "inapp", "$4.99");
        PlayStoreStandIn.addProduct("vip", "subs", "$9.99");
        Analytics.EVENTS.clear();
        // Login comes after clearing, so login events remain in the list; the checks look only for
        // purchase events.
        login();
    }

    @After
    public void stop() {
        ServiceManager.getInstance().setUserSession(null);
        server.stop();
    }

    private void login() {
        // Clearing first makes waitFor wait for the session from this login instead of passing at
        // once on an old one.
        ServiceManager.getInstance().setUserSession(null);
        bridge.callWithBack("login", "");
        Host.waitFor(() -> ServiceManager.getInstance().getUserSession() != null);
    }

    private void pay(String orderId, String productId, String skuType) throws Exception {
        // Sends every field the pay call reads; only the order id, product and sku type vary
        // between tests.
        bridge.callWithBack("pay", new JSONObject().put("order_id", orderId).put("product_id", productId)
                .put("product_name", "card").put("amount", "4.99").put("currency", "USD").put("sku_type", skuType)
                .put("ext", "ext1").put("role_id", "r1").put("role_name", "Liu").put("role_level", "9")
                .put("server_id", "s1").put("server_name", "One").toString());
    }

    private void waitForLog(String message) {
        // Waits for a Tools log line starting with the given text, such as onPayCancel or
        // onPayFailed, since those outcomes leave no event to wait for.
        Host.waitFor(() -> ShadowLog.getLogsForTag("Tools").stream().anyMatch(log -> log.msg.startsWith(message)));
    }

    private SharedPreferences order() {
        return activity.getSharedPreferences("quickOrder", 0);
    }

    @Test
    public void unpaidStoreCancels() throws Exception {
        // Without approveNextPurchase the store does not complete the purchase. The flow ends in
        // onPayCancel, and the order number starting with Q stays stored.
        pay("gd0703|1", "monthcard", "inapp");
        waitForLog("onPayCancel");
        assertTrue(order().getString("quickNum", "").startsWith("Q"));
        assertTrue(PlayStoreStandIn.owned("inapp").isEmpty());
        assertFalse(Analytics.EVENTS.contains(MONTHLY));
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndReported() throws Exception {
        // The approved purchase is verified and consumed, so the store owns nothing, and the
        // stored order number is removed.
        PlayStoreStandIn.approveNextPurchase();
        pay("gd0703|2", "monthcard", "inapp");
        Host.waitFor(() -> Analytics.EVENTS.contains(MONTHLY));
        assertTrue(PlayStoreStandIn.owned("inapp").isEmpty());
        assertNull(order().getString("quickNum", null));
    }

    @Test
    public void subscriptionIsAcknowledged() throws Exception {
        PlayStoreStandIn.approveNextPurchase();
        // A subs purchase stays owned and must be acknowledged and auto-renewing, and its event
        // name differs from the monthcard one.
        pay("gd0702|3", "vip", "subs");
        Host.waitFor(() -> Analytics.EVENTS.contains("custom_money_change {\"benefit_weeklycard\":\"1\"}"));
        Purchase sub = PlayStoreStandIn.owned("subs").get(0);
        assertTrue(sub.isAcknowledged() && sub.isAutoRenewing());
    }

    @Test
    public void payWithoutAKeyReachesNotTheSdk() throws Exception {
        // Checks that this incomplete pay call leaves the SDK's payment listener unset.
        SdkConfig.getInstance().setPaymentListener(null);
        bridge.callWithBack("pay", "{\"order_id\":\"gd0703|4\",\"product_id\":\"monthcard\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(SdkConfig.getInstance().getPaymentListener());
    }

    @Test
    public void unknownProductFails() throws Exception {
        PlayStoreStandIn.approveNextPurchase();
        // An approved purchase of a product the store does not list fails and leaves nothing
        // owned.
        pay("gd0703|5", "nosuch", "inapp");
        waitForLog("onPayFailed");
        assertTrue(PlayStoreStandIn.owned("inapp").isEmpty());
    }

    @Test
    public void refusedVerificationFailsAndKeepsThePurchase() throws Exception {
        String uid = ServiceManager.getInstance().getUserSession().getUserData().getUid();
        // An owned purchase whose order number the server does not know is refused at
        // verification. Pay fails, the purchase stays unconsumed and no monthcard event is sent.
        PlayStoreStandIn.ownPurchase(activity.getPackageName(), "monthcard", "inapp", uid, "Q-unknown");
        pay("gd0703|6", "monthcard", "inapp");
        waitForLog("onPayFailed");
        assertEquals(1, PlayStoreStandIn.owned("inapp").size());
        assertFalse(Analytics.EVENTS.contains(MONTHLY));
    }

    /** A cancelled purchase that went through at the store after all, with its order stored. */
    private void leaveUnconsumedPurchase() throws Exception {
        // The purchase is first cancelled. A purchase is then placed in the store with the stored
        // order number and the user's uid, so it looks completed at the store but never consumed.
        pay("gd0703|7", "monthcard", "inapp");
        waitForLog("onPayCancel");
        String uid = ServiceManager.getInstance().getUserSession().getUserData().getUid();
        PlayStoreStandIn.ownPurchase(activity.getPackageName(), "monthcard", "inapp", uid, order().getString("quickNum", ""));
    }

    @Test
    public void unconsumedPurchaseResumesAfterTheNextLogin() throws Exception {
        leaveUnconsumedPurchase();
        // The next login finds the leftover purchase, verifies and consumes it, and reports it
        // under the first order's id with its role data. It also clears the stored order number.
        login();
        Host.waitFor(() -> Analytics.EVENTS.contains(MONTHLY));
        assertTrue(PlayStoreStandIn.owned("inapp").isEmpty());
        assertTrue(Analytics.EVENTS.stream().anyMatch(event -> event.startsWith("purchase ") && event.contains("\"productOrderId\":\"gd0703|7\"")));
        assertTrue(Analytics.EVENTS.stream().anyMatch(event -> event.startsWith("pay_success ") && event.contains("\"roleName\":\"Liu\"")));
        assertNull(order().getString("quickNum", null));
    }

    @Test
    public void historyPurchaseFoundByTheNextPayIsConsumed() throws Exception {
        leaveUnconsumedPurchase();
        // A new pay call also finds the leftover purchase and consumes it, while no benefit_cscard
        // event is sent.
        pay("gd0705|8", "monthcard", "inapp");
        Host.waitFor(() -> Analytics.EVENTS.contains(MONTHLY));
        assertTrue(PlayStoreStandIn.owned("inapp").isEmpty());
        assertFalse(Analytics.EVENTS.contains("custom_money_change {\"benefit_cscard\":\"1\"}"));
    }
}
