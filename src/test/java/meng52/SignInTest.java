/*
 * Exercises sign-in end to end under Robolectric, either through the page bridge (callWithBack on
 * BindingJs) or by calling AccountBinder directly, against a StandInServer started for each test.
 * Outcomes are read from three places: the ResultEvents that EventBus delivers into the Events
 * queue, the JavaScript last evaluated in the activity's WebView, and the static Analytics.EVENTS
 * list. start() brings up the server, the activity and the bridge before it registers for events.
 * stop() undoes this in reverse and clears the ServiceManager session, a process-wide singleton
 * that would otherwise carry a login into the next test.
 */
package meng52;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.event.ResultEvent;
import com.torrora.android.sdk.model.SdkInfo;
import com.torrora.android.sdk.service.ServiceManager;
import com.torrora.android.sdk.service.account.AccountBinder;

import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.Analytics;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * ResultEvent types are full names under this prefix, so next("LOGIN_RAND") expects
     * "com.torrora.android.sdk.LOGIN_RAND".
     */
    private static final String SDK = "com.torrora.android.sdk.";

    private StandInServer server;
    private MainActivity activity;
    private BindingJs bridge;
    private final Events events = new Events();

    /** Collects the account service's ResultEvents from EventBus. */
    public static class Events {
        /**
         * A blocking queue is used because EventBus's default POSTING mode calls onEvent on
         * whichever thread posted, which need not be the test thread that polls here.
         */
        final LinkedBlockingQueue<ResultEvent> queue = new LinkedBlockingQueue<>();

        @Subscribe
        public void onEvent(ResultEvent event) {
            queue.add(event);
        }

        /**
         * Takes the oldest queued event and asserts its type, so every posted event must be
         * consumed in order. A leftover event makes the next call fail, which is why tests drain
         * one login event before they expect the next.
         */
        ResultEvent next(String type) {
            // A one-element array lets the lambda store the polled event, since a lambda may not
            // assign a captured local.
            ResultEvent[] found = new ResultEvent[1];
            Host.waitFor(() -> (found[0] = queue.poll()) != null);
            assertEquals(SDK + type, found[0].type);
            return found[0];
        }
    }

    @Before
    public void start() throws Exception {
        server = Host.startServer();
        activity = Host.launch().get();
        bridge = Host.bridge(activity);
        // Registration comes after launch, so events posted during start-up are never queued.
        EventBus.getDefault().register(events);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(events);
        // Without this, the next test would start with this test's session; for example, the first
        // bindEmail in emailCodeBindAndResetPassword expects no one to be logged in.
        ServiceManager.getInstance().setUserSession(null);
        server.stop();
    }

    private JSONObject pageLogin() throws Exception {
        // lastAnswer may throw before the page has been answered at all, and that is treated as
        // not ready yet.
        Host.waitFor(() -> {
            try {
                return Host.lastAnswer(activity).contains("\"login\"");
            } catch (Exception e) {
                return false;
            }
        });
        return new JSONObject(Host.lastAnswer(activity)).getJSONObject("prama");
    }

    @Test
    public void loginAsGuestThenWithKeptTokenThenLogout() throws Exception {
        // No token is stored yet, so login takes the guest path, as the random_login_success
        // analytics entry confirms.
        bridge.callWithBack("login", "");
        JSONObject first = pageLogin();
        assertEquals(ServiceManager.getInstance().getUserSession().getUserData().getUid(), first.getString("uid"));
        assertTrue(Analytics.EVENTS.contains("random_login_success {}"));

        // A new activity is launched, but the session and the stored token outlive it, so this
        // login is an automatic one with the kept token and yields the same uid.
        activity = Host.launch().get();
        Host.loadedWebView(activity);
        bridge.callWithBack("login", "");
        JSONObject again = pageLogin();
        assertEquals(first.getString("uid"), again.getString("uid"));
        assertTrue(Analytics.EVENTS.contains("auto_login_success {}"));

        bridge.callWithBack("logout", "");
        // Runs work queued on the main looper, such as the reload the logout asks for, before the
        // reloads are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(Host.webView(activity)).getReloadInvocations());
        assertEquals(null, ServiceManager.getInstance().getUserSession());
    }

    @Test
    public void refusedLoginReachesNotThePage() throws Exception {
        // With the server down, the guest login request fails.
        server.stop();
        // Recorded so the test can later show that the failed login sent nothing to the page.
        String before = shadowOf(Host.webView(activity)).getLastEvaluatedJavascript();
        // Analytics.EVENTS is static and keeps entries from start-up and from earlier calls, so it
        // is cleared to make the wait below depend on this call alone.
        Analytics.EVENTS.clear();
        bridge.callWithBack("login", "");
        events.next("LOGIN_RAND");
        Host.waitFor(() -> Analytics.EVENTS.contains("random_login_failed {}"));
        // Drains posted main-thread work, so any page update that had been queued would already
        // show in the comparison.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, shadowOf(Host.webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void failedAutoLoginForgetsTheToken() throws Exception {
        // A token under "qg_sdk" sends login down the automatic path, and commit() writes it
        // before the bridge call. The server rejects "stale", so this attempt fails.
        activity.getSharedPreferences("qg_sdk", 0).edit().putString("token", "stale").commit();
        bridge.callWithBack("login", "");
        assertFalse(events.next("AUTO_LOGIN").success);
        // The token may disappear later than the failure event arrives, hence the wait.
        Host.waitFor(() -> !activity.getSharedPreferences("qg_sdk", 0).contains("token"));
        // With the token gone, the same bridge call falls back to the guest path.
        bridge.callWithBack("login", "");
        assertTrue(events.next("LOGIN_RAND").success);
    }

    @Test
    public void bindGoogleAndFacebookThenToastWhenBound() throws Exception {
        bridge.callWithBack("login", "");
        String uid = pageLogin().getString("uid");
        // Drains the LOGIN_RAND event from the login above, so that next("LOGIN") sees the bind.
        events.next("LOGIN_RAND");
        QuickGameManager sdk = QuickGameManager.getInstance();

        bridge.callWithBack("openGoogle", "");
        assertTrue(events.next("LOGIN").success);
        Host.waitFor(() -> sdk.getUserBindInfo().isBindGoogle());
        // The uid is unchanged, so openGoogle bound Google to the guest account rather than
        // switching to another account.
        assertEquals(uid, ServiceManager.getInstance().getUserSession().getUserData().getUid());
        bridge.callWithBack("openGoogle", "");
        assertEquals("已绑定Google账号", ShadowToast.getTextOfLatestToast());

        assertFalse(sdk.getUserBindInfo().isBindFacebook());
        bridge.callWithBack("openFacebook", "");
        assertTrue(events.next("LOGIN").success);
        Host.waitFor(() -> sdk.getUserBindInfo().isBindFacebook());
        bridge.callWithBack("openFacebook", "");
        assertEquals("已绑定Facebook账号", ShadowToast.getTextOfLatestToast());
        // The page's login answer still carries the guest's uid after both binds.
        assertEquals(uid, pageLogin().getString("uid"));
    }

    @Test
    public void registerThenLoginByAccount() throws Exception {
        AccountBinder account = ServiceManager.getInstance().getAccountBinder();
        account.registerAccount("alice", "pw1", null);
        assertTrue(events.next("ACCOUNT_REGIST").success);
        // A second registration under the same name reports "account exists" in its data; success
        // is not checked.
        account.registerAccount("alice", "pw2", "1234");
        assertTrue(events.next("ACCOUNT_REGIST").data.contains("account exists"));

        account.loginByAccount("alice", "wrong");
        ResultEvent refused = events.next("LOGIN");
        assertFalse(refused.success);
        assertTrue(refused.data.contains("wrong account or password"));
        // A refused login leaves no session behind.
        assertEquals(null, ServiceManager.getInstance().getUserSession());

        account.loginByAccount("alice", "pw1");
        assertTrue(events.next("LOGIN").success);
        SdkInfo info = account.getSdkInfo();
        // status is 13 after an account login here, 11 after the token logins in
        // tokenLoginsWithGoodAndStaleToken, and 12 after an email bind.
        assertEquals(13, info.status);
        assertEquals("YOUR_QG_API_KEY", info.apiKey);
    }

    @Test
    public void tokenLoginsWithGoodAndStaleToken() throws Exception {
        AccountBinder account = ServiceManager.getInstance().getAccountBinder();
        account.loginRandom();
        assertTrue(events.next("LOGIN_RAND").success);
        String token = ServiceManager.getInstance().getUserSession().getAuthToken();

        account.autoLogin(token);
        assertTrue(events.next("AUTO_LOGIN").success);
        account.autoLogin("stale");
        // "stale" is not a token the server issued, so it comes back as expired.
        assertTrue(events.next("AUTO_LOGIN").data.contains("token expired"));
        account.autoLoginWithoutView(token);
        assertTrue(events.next("AUTO_LOGIN_WITHOUT_VIEW").success);
        account.autoLoginWithoutView("stale");
        ResultEvent stale = events.next("AUTO_LOGIN_WITHOUT_VIEW");
        assertFalse(stale.success);
        assertTrue(stale.data.contains("token expired"));
        assertEquals(11, account.getSdkInfo().status);
    }

    @Test
    public void emailCodeBindAndResetPassword() throws Exception {
        AccountBinder account = ServiceManager.getInstance().getAccountBinder();
        account.bindEmail("a@x.com", "1", "pw");
        // No one is logged in yet, so binding an email fails.
        assertFalse(events.next("GUEST_REGIST_EMAIL").success);

        account.loginRandom();
        assertTrue(events.next("LOGIN_RAND").success);
        account.sendEmailCode("a@x.com", "1");
        JSONObject sent = new JSONObject(events.next("EMAIL_VERIFY").data);
        assertTrue(sent.getBoolean("result"));
        // valid_time arrives as the string "300", while sms_type arrives as a number.
        assertEquals("300", sent.getString("valid_time"));
        assertEquals(1, sent.getInt("sms_type"));
        account.sendEmailCode("not-an-address", "1");
        assertEquals("invalid email", new JSONObject(events.next("EMAIL_VERIFY").data).getString("message"));
        // Reads the code the server generated for this address.
        String code = server.emailCode("a@x.com");

        // Picks a code that is sure to differ from the real one: "000000", unless that is the real
        // code, in which case "111111".
        account.bindEmail("a@x.com", "000000".equals(code) ? "111111" : "000000", "pw");
        ResultEvent wrong = events.next("GUEST_REGIST_EMAIL");
        assertFalse(wrong.success);
        // The plain bind refuses with plain text, whereas bindEmailWithResult below refuses with
        // JSON that carries an id.
        assertEquals("wrong email code", wrong.data);
        account.bindEmail("a@x.com", code, "pw");
        assertTrue(events.next("GUEST_REGIST_EMAIL").success);
        assertEquals(12, account.getSdkInfo().status);

        account.resetPassword("a@x.com", "bad", "pw2");
        assertEquals("wrong email code", events.next("RESET_PASSWORD").data);
        // The code already used for the bind is still accepted for a password reset.
        account.resetPassword("a@x.com", code, "pw2");
        assertTrue(events.next("RESET_PASSWORD").success);

        account.sendEmailCodeWithResult("a@x.com", "2");
        ResultEvent withResult = events.next("EMAIL_VERIFY");
        assertTrue(withResult.success);
        // The with-result send reports expires_in in place of valid_time.
        assertEquals("300", new JSONObject(withResult.data).getString("expires_in"));
        // Re-read because the second send generates a new code.
        code = server.emailCode("a@x.com");
        account.bindEmailWithResult("a@x.com", "bad", "pw3");
        ResultEvent refused = events.next("GUEST_REGIST_EMAIL");
        assertFalse(refused.success);
        assertEquals(8, new JSONObject(refused.data).getInt("id"));
        account.bindEmailWithResult("a@x.com", code, "pw3");
        assertTrue(events.next("GUEST_REGIST_EMAIL").success);
    }

    @Test
    public void thirdPartyVisitorAndCdkeyLogins() throws Exception {
        AccountBinder account = ServiceManager.getInstance().getAccountBinder();
        // With true and no session the call fails. With false it logs in, and the session then
        // shows Google as bound.
        account.loginByThirdParty("8", "g-1", "access", "app", true);
        assertFalse(events.next("LOGIN").success);

        account.loginByThirdParty("8", "g-1", "access", "app", false);
        assertTrue(events.next("LOGIN").success);
        String uid = ServiceManager.getInstance().getUserSession().getUserData().getUid();
        assertTrue(ServiceManager.getInstance().getUserSession().getBindInfo().isBindGoogle());
        String token = ServiceManager.getInstance().getUserSession().getAuthToken();
        // ShadowLog holds android.util.Log output, so no log line may contain the auth token.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(token)));

        account.loginRandom();
        assertTrue(events.next("LOGIN_RAND").success);
        // Logged in as a fresh guest, the true call is refused because g-1 already belongs to the
        // first account. The false call then switches to that account and its uid.
        account.loginByThirdParty("8", "g-1", "access", "app", true);
        assertTrue(events.next("LOGIN").data.contains("bound to another account"));
        account.loginByThirdParty("8", "g-1", "access", "app", false);
        assertTrue(events.next("LOGIN").success);
        assertEquals(uid, ServiceManager.getInstance().getUserSession().getUserData().getUid());

        account.checkVisitor("CD1");
        ResultEvent visitor = events.next("CHECK_REG_VISITOR");
        assertTrue(visitor.success);
        assertEquals("CD1", new JSONObject(visitor.data).getString("cdkey"));
        // A cdkey login posts LOGIN_RAND, not LOGIN. Repeating the same cdkey returns the same
        // uid, and an empty cdkey is refused.
        account.loginByCdkey("CD1");
        assertTrue(events.next("LOGIN_RAND").success);
        String cdkeyUid = ServiceManager.getInstance().getUserSession().getUserData().getUid();
        String cdkeyToken = ServiceManager.getInstance().getUserSession().getAuthToken();
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(cdkeyToken)));
        account.loginByCdkey("CD1");
        assertTrue(events.next("LOGIN_RAND").success);
        assertEquals(cdkeyUid, ServiceManager.getInstance().getUserSession().getUserData().getUid());
        account.loginByCdkey("");
        assertTrue(events.next("LOGIN_RAND").data.contains("invalid cdkey"));
    }

    @Test
    public void userAgreementFetchedCachedAndRefused() throws Exception {
        AccountBinder account = ServiceManager.getInstance().getAccountBinder();
        account.loadCachedUserAgreement();
        assertEquals(StandInServer.AGREEMENT, events.next("USER_AGREEMENT").data);
        account.fetchUserAgreement();
        assertEquals(StandInServer.AGREEMENT, events.next("USER_AGREEMENT").data);

        server.stop();
        account.fetchUserAgreement();
        ResultEvent refused = events.next("USER_AGREEMENT");
        assertFalse(refused.success);
        // With the server down, the failure data is the SDK's connect-error string resource.
        assertEquals(activity.getString(com.torrora.android.sdk.R.string.qg_err_connect_service), refused.data);
        account.checkVisitor("CD2");
        // Passes for any value of success that is not true.
        assertNotEquals(true, events.next("CHECK_REG_VISITOR").success);
    }
}
