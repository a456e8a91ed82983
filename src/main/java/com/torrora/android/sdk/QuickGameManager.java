/*
 * Exposes the game-facing SDK calls as one process-wide singleton that ties lifecycle hooks,
 * server init, account login, binding and payment together. onCreate must run first, because
 * prefs() and several other calls read the context it stores in SdkConfig. init keeps the activity
 * and callback, registers with EventBus, binds the account service and calls the init endpoint on
 * a worker thread, posting the outcome to the main thread. login and bindUser go through the
 * AccountBinder that the service connection delivers. Its results return as ResultEvent posts,
 * which onResultEvent turns into onLoginFinished calls and a saved token. login, onResultEvent and
 * logout all use the callback set by init.
 */
package com.torrora.android.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.bean.QGUserBindInfo;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.billing.GooglePlayBilling;
import com.torrora.android.sdk.billing.GooglePlayPayment;
import com.torrora.android.sdk.event.ResultEvent;
import com.torrora.android.sdk.model.InitData;
import com.torrora.android.sdk.model.QGUserHolder;
import com.torrora.android.sdk.model.UserSession;
import com.torrora.android.sdk.net.ApiRequests;
import com.torrora.android.sdk.net.RequestBuilder;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.ServiceManager;
import com.torrora.android.sdk.service.account.AccountBinder;
import com.torrora.android.sdk.utils.log.QGLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import standin.Analytics;
import standin.SignIn;

/**
 * SDK 入口：初始化、登录、登出、绑定、支付和数据上报
 */
public class QuickGameManager {

    /**
     * Game-supplied listener; init also stores it in SdkConfig as the subscription listener, and
     * init completion, login results and logout are reported through it.
     */
    public interface SDKCallback {
        void onInitFinished(boolean success);

        /**
         * A successful login passes the session's user data with state code 1; every failure
         * passes null with state code 0.
         */
        void onLoginFinished(QGUserData userData, QGUserHolder userHolder);

        void onLogout();

        void onGooglePlaySub(String normalProductId, String purchaseToken, boolean isNewSub, boolean isAutoRenew);
    }

    /**
     * Outcome of a single pay call; GooglePlayPayment posts failures to the main thread and
     * reports success with the server order number as orderNum.
     */
    public interface QGPaymentCallback {
        void onPaySuccess(String productOrderId, String orderNum, String goodsId, String extrasParams);

        void onPayFailed(String goodsId, String productOrderId, String msg);

        void onPayCancel(String goodsId, String productOrderId, String msg);
    }

    private static final String TAG = "QuickGameManager";
    private static final QuickGameManager INSTANCE = new QuickGameManager();

    /**
     * Used to bring results from worker threads back to the main thread before the game callback
     * runs.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Last activity given to init or login; onResultEvent hands it to billing setup after a
     * successful login.
     */
    private Activity activity;
    private SDKCallback callback;
    private QGRoleInfo roleInfo;
    /** 绑定请求的结果也以 LOGIN 事件返回，此时不是一次新的登录 */
    private boolean binding;

    /**
     * The AccountBinder exists only after the asynchronous bind started in init connects, and is
     * cleared again on disconnect, so login has to allow for a null binder.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceManager.getInstance().setAccountBinder((AccountBinder) service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ServiceManager.getInstance().setAccountBinder(null);
        }
    };

    public static QuickGameManager getInstance() {
        return INSTANCE;
    }

    public void onCreate(Activity activity) {
        // Keeps the application context rather than the activity, and it must be set before login,
        // logout or updateRoleInfo read SharedPreferences through it.
        SdkConfig.getInstance().setContext(activity.getApplicationContext());
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
        try {
            // unbindService throws IllegalArgumentException when the connection was never bound,
            // for example when init was not called; that case is logged rather than crashing the
            // destroy.
            activity.getApplicationContext().unbindService(connection);
        } catch (IllegalArgumentException e) {
            QGLog.LogException(e);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Returns at once: the server init runs on its own thread and ends with onInitFinished on the
     * main thread, while the account service binds asynchronously alongside it.
     */
    public void init(final Activity activity, String apiKey, final SDKCallback callback) {
        this.activity = activity;
        this.callback = callback;
        SdkConfig.getInstance().setApiKey(apiKey);
        SdkConfig.getInstance().setSubscriptionListener(callback);
        // EventBus rejects a second registration of the same subscriber, so repeated init calls
        // check first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Bound through the application context so the binding outlives this activity and matches
        // the unbind in onDestroy.
        activity.getApplicationContext().bindService(new Intent(activity, QuickGameSdkService.class),
                connection, Context.BIND_AUTO_CREATE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    // ApiRequests blocks on the network, which is why this request runs off the
                    // main thread.
                    JSONObject reply = ApiRequests.init(RequestBuilder.build(activity, null));
                    // A false result or any exception, including missing data, leaves success
                    // false; agreement falls back to null when the server omits it.
                    if (reply.optBoolean("result")) {
                        JSONObject data = reply.getJSONObject("data");
                        SdkConfig.getInstance().setInitData(new InitData(data));
                        SdkConfig.userAgreement = data.optString("agreement", null);
                        success = true;
                    }
                } catch (Exception e) {
                    QGLog.LogException(e);
                }
                final boolean result = success;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onInitFinished(result);
                    }
                });
            }
        }).start();
    }

    /** 有上次登录保存的 token 时自动登录，否则以游客登录 */
    public void login(Activity activity) {
        this.activity = activity;
        AccountBinder binder = ServiceManager.getInstance().getAccountBinder();
        if (binder == null) {
            QGLog.e(TAG, "account service not connected");
            // With no bound service the failure is reported synchronously on the caller's thread,
            // with state code 0.
            callback.onLoginFinished(null, new QGUserHolder(0));
            return;
        }
        // The token is written by onResultEvent after an earlier successful login and is cleared
        // by logout or by a failed auto login.
        String token = prefs().getString("token", null);
        if (token != null) {
            binder.autoLogin(token);
        } else {
            binder.loginRandom();
        }
    }

    /**
     * Runs on the main thread and ignores every event type except the three login kinds checked
     * below.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResultEvent(ResultEvent event) {
        boolean autoLogin = "com.torrora.android.sdk.AUTO_LOGIN".equals(event.type);
        if (!autoLogin && !"com.torrora.android.sdk.LOGIN_RAND".equals(event.type)
                && !"com.torrora.android.sdk.LOGIN".equals(event.type)) {
            return;
        }
        // bindUser sets binding, so the next LOGIN event is the bind result and is only logged,
        // not reported as a new login; AUTO_LOGIN and LOGIN_RAND events still pass while binding.
        if (binding && "com.torrora.android.sdk.LOGIN".equals(event.type)) {
            binding = false;
            QGLog.i(TAG, "bind finished: " + event.success + " " + event.data);
            return;
        }
        UserSession session = ServiceManager.getInstance().getUserSession();
        // Success needs both the event flag and a session stored in ServiceManager; if either is
        // missing, the login is reported as failed.
        if (event.success && session != null) {
            // Saving the session token makes the next login call take the auto-login path; apply
            // writes asynchronously.
            prefs().edit().putString("token", session.getAuthToken()).apply();
            callback.onLoginFinished(session.getUserData(), new QGUserHolder(1));
            GooglePlayBilling.getInstance().initBilling(activity);
        } else {
            // Only a failed auto login drops the token, so the next login falls back to guest
            // login; a failed guest or third-party login keeps it.
            if (autoLogin) {
                prefs().edit().remove("token").apply();
            }
            callback.onLoginFinished(null, new QGUserHolder(0));
        }
    }

    public void logout(Activity activity) {
        // Clearing both session and token means the next login starts a guest login; onLogout is
        // called synchronously.
        ServiceManager.getInstance().setUserSession(null);
        prefs().edit().remove("token").apply();
        callback.onLogout();
    }

    public QGUserBindInfo getUserBindInfo() {
        UserSession session = ServiceManager.getInstance().getUserSession();
        // With no session, both binding flags are reported as false.
        return session == null ? new QGUserBindInfo(false, false) : session.getBindInfo();
    }

    /** 绑定第三方账号：openType "8" 为 Google，"6" 为 Facebook */
    public void bindUser(String openType) {
        // A null result means sign-in failed and nothing is sent; otherwise the first three
        // entries become the three third-party arguments.
        String[] account = SignIn.signIn(SdkConfig.getInstance().getContext(), openType);
        if (account == null) {
            QGLog.e(TAG, "sign-in failed for openType " + openType);
            return;
        }
        // Set before the request so the LOGIN event it produces is treated as a bind result, not
        // as a login.
        binding = true;
        ServiceManager.getInstance().getAccountBinder()
                .loginByThirdParty(openType, account[0], account[1], account[2], true);
    }

    public void pay(Activity activity, QGOrderInfo orderInfo, QGRoleInfo roleInfo, QGPaymentCallback callback) {
        // Each pay call builds a new GooglePlayPayment, and SdkConfig keeps only the most recent
        // payment listener.
        SdkConfig.getInstance().setPaymentListener(callback);
        new GooglePlayPayment(activity, orderInfo, roleInfo, callback).start();
    }

    public void appsFlyerEvent(String eventType, Map<String, Object> values) {
        Analytics.track(eventType, values);
    }

    /** 把角色信息连同 uid 发到服务器 */
    public void submitRoleInfo(final String uid, final QGRoleInfo roleInfo) {
        // Fire-and-forget: the reply is only logged, errors are logged, and the caller is never
        // told the outcome.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("uid", uid);
                    params.put("roleId", roleInfo.getRoleId());
                    params.put("roleName", roleInfo.getRoleName());
                    params.put("roleLevel", roleInfo.getRoleLevel());
                    params.put("serverId", roleInfo.getServerId());
                    params.put("serverName", roleInfo.getServerName());
                    JSONObject reply = ApiRequests.submitRole(RequestBuilder.build(SdkConfig.getInstance().getContext(), params));
                    QGLog.d(TAG, "submitRoleInfo: " + reply);
                } catch (Exception e) {
                    QGLog.LogException(e);
                }
            }
        }).start();
    }

    /** 保存角色信息，isUploadToGameServer 为 true 时同时发到服务器 */
    public void updateRoleInfo(boolean isUploadToGameServer, QGRoleInfo roleInfo) {
        // Without a session the uid is sent as an empty string.
        this.roleInfo = roleInfo;
        if (isUploadToGameServer) {
            UserSession session = ServiceManager.getInstance().getUserSession();
            submitRoleInfo(session == null ? "" : session.getUserData().getUid(), roleInfo);
        }
    }

    public String getDeviceId(Activity activity) {
        return SdkConfig.getInstance().getDeviceId(activity);
    }

    public String getCountryInfo() {
        // Country code of the default locale, e.g. "US", or an empty string when the locale has
        // none.
        return Locale.getDefault().getCountry();
    }

    private SharedPreferences prefs() {
        // The "qg_sdk" file is shared with SdkConfig.getDeviceId, so "token" and "deviceId" sit
        // side by side in it.
        return SdkConfig.getInstance().getContext().getSharedPreferences("qg_sdk", Context.MODE_PRIVATE);
    }
}
