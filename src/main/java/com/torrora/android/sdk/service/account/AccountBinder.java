/*
 * Carries out the SDK's account actions: token, password, third-party, random and cdkey logins,
 * registration, email binding, password reset, email codes and the user agreement. Each action is
 * wrapped in a Runnable and handed to the service's runTask. Inside a task, a HashMap of fields
 * goes through RequestBuilder.build with the service, one ApiRequests call returns a JSONObject,
 * and its boolean "result" picks the branch. On success the "data" string is parsed with
 * UserSession.fromJson, stored as the shared session in the ServiceManager singleton, and a
 * numeric status is set on the service. Login and registration outcomes are posted as ResultEvents
 * on the default EventBus, while binding, reset, email-code and agreement outcomes go back through
 * the service's send methods. bindEmail and bindEmailWithResult require a current session with a
 * non-empty auth token and uid before anything is queued.
 */
package com.torrora.android.sdk.service.account;

import android.os.Binder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.torrora.android.sdk.R;
import com.torrora.android.sdk.SdkConfig;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.event.ResultEvent;
import com.torrora.android.sdk.model.SdkInfo;
import com.torrora.android.sdk.model.UserSession;
import com.torrora.android.sdk.net.ApiRequests;
import com.torrora.android.sdk.net.RequestBuilder;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.ServiceManager;
import com.torrora.android.sdk.tracking.Tracker;
import com.torrora.android.sdk.utils.Crypto;
import com.torrora.android.sdk.utils.log.QGLog;
import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>AccountBinder 为账户服务的实现类，账户服务内容通过此实现类中实现 </p>
 */
public class AccountBinder extends Binder {

    /** QuickGameSdkService 引用 */
    private QuickGameSdkService service;

    /**
     * <p> 账户服务的构造函数 </p>
     * @param service
     */
    public AccountBinder(QuickGameSdkService service) {

        // The service serves every task: it runs the Runnables, is passed to RequestBuilder.build,
        // receives status codes and results, and supplies string resources.
        this.service = service;
    }

    /**
     * <p> 自动登录接口方法，此方法传入一个获取到的 token 值。
     * <p> SDK 拿到此 token值后，自动进行服务器通信，验证并获取用户数据
     * <p> 当验证成功时，会发送一个 {@link com.torrora.android.sdk.event.ResultEvent}，
     * <p>    其中 type 值为 "com.torrora.android.sdk.AUTO_LOGIN"，且 success 值为 true
     * <p> 当验证失败时，会发送一个 {@link com.torrora.android.sdk.event.ResultEvent}，
     * <p>    其中 type 值为 "com.torrora.android.sdk.AUTO_LOGIN"，且 success 值为 false，错误内容
     * <p>    存储在 data 值中。
     *
     * @param token 获取到登录验证的 token */
    public void autoLogin(final String token) {

        // Tracked before the task is queued, so a start is counted even when the token is null and
        // the task later does nothing.
        Tracker.onAutoLoginStart();

        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                // A null token ends the task with no further tracker call and no event, so a
                // listener waiting for AUTO_LOGIN hears nothing back.
                if (token != null) {

                    // A fresh Message is passed so that loginByToken can leave failure details in
                    // msg.obj; this code reads obj afterwards as a JSONObject.
                    Message msg = new Message();
                    UserSession session = service.loginByToken(token, msg);
                    if (session == null) {

                        // Built as unsuccessful up front; the branches below only fill in data,
                        // and it stays unset when msg.obj is null.
                        ResultEvent event = new ResultEvent("com.torrora.android.sdk.AUTO_LOGIN", false);

                        // Each of the three branches below calls onAutoLoginFailed exactly once,
                        // so a failure is tracked once whatever the Message holds.
                        try {
                            if (msg.obj != null) {

                                // msg.obj is cast without a check; an object of another type
                                // throws ClassCastException, and the catch stores that exception's
                                // message in data instead of the reply.
                                JSONObject jsObj = (JSONObject) msg.obj;

                                Tracker.onAutoLoginFailed();

                                // Listeners receive the whole reply as JSON text, not just an
                                // extracted error message.
                                event.data = jsObj.toString();
                            } else {

                                Tracker.onAutoLoginFailed();
                            }
                        } catch (Exception e) {

                            Tracker.onAutoLoginFailed();

                            event.data = e.getMessage();
                            QGLog.LogException(e);
                        }

                        // Posted after the try so the failure event reaches the bus whichever
                        // branch ran.
                        EventBus.getDefault().post(event);
                    } else {

                        Tracker.onAutoLoginSuccess();

                        // The session is stored before the status and the event, so a subscriber
                        // reacting to the success event can already read it from ServiceManager.
                        ServiceManager.getInstance().setUserSession(session);

                        // Both token logins set status 11; password, third-party and registration
                        // set 13, random and cdkey 14, and email binding and reset 12.
                        service.setStatus(11);

                        ResultEvent event = new ResultEvent("com.torrora.android.sdk.AUTO_LOGIN", true);
                        EventBus.getDefault().post(event);
                    }
                }
            }
        };

        // The caller gets the outcome only through the posted ResultEvent, never as a return
        // value.
        service.runTask(runnable);
    }

    /**
     * <p> 后台自动登录接口方法，流程与 {@link #autoLogin} 基本相同，
     * 发送事件的 type 值为 "com.torrora.android.sdk.AUTO_LOGIN_WITHOUT_VIEW"。
     *
     * @param token 获取到登录验证的 token */
    public void autoLoginWithoutView(final String token) {

        // Same token flow as autoLogin but with no Tracker calls at all and its own event type.
        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                if (token != null) {

                    Message msg = new Message();
                    UserSession session = service.loginByToken(token, msg);
                    if (session == null) {

                        // Built with only the type; it is never marked successful on this path.
                        ResultEvent event = new ResultEvent("com.torrora.android.sdk.AUTO_LOGIN_WITHOUT_VIEW");

                        try {
                            if (msg.obj != null) {

                                JSONObject jsObj = (JSONObject) msg.obj;
                                // The reply is copied as JSON text; if msg.obj is null, data stays
                                // unset.
                                event.data = jsObj.toString();
                            }
                        } catch (Exception e) {
                            // The exception is only logged and not copied into event.data, unlike
                            // autoLogin's catch, so this failure event may carry no details.
                            QGLog.LogException(e);
                        }

                        EventBus.getDefault().post(event);
                    } else {

                        ServiceManager.getInstance().setUserSession(session);

                        service.setStatus(11);

                        ResultEvent event = new ResultEvent("com.torrora.android.sdk.AUTO_LOGIN_WITHOUT_VIEW", true);
                        EventBus.getDefault().post(event);
                    }
                }
            }
        };

        service.runTask(runnable);
    }

    /**
     * <p> 使用用户账户登录游戏接口方法，需传入 账户 和 密码
     * <p> 登录成功时，会发送一个 {@link com.torrora.android.sdk.event.ResultEvent}，
     * <p>    其中 type 值为 "com.torrora.android.sdk.LOGIN"，且 success 值为 true
     * <p> 登录失败时，会发送一个 {@link com.torrora.android.sdk.event.ResultEvent}，
     * <p>    其中 type 值为 "com.torrora.android.sdk.LOGIN"，且 success 值为 false，错误内容
     * <p>    存储在 data 值中。
     *
     * @param username 账户名
     * @param password 密码 */
    public void loginByAccount(final String username, final String password) {

        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                // The current session is cleared before the request, so a refused or thrown login
                // leaves no user signed in rather than the previous one.
                ServiceManager.getInstance().setUserSession(null);

                try {

                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("username", username);
                    // Only the password goes through Crypto.encrypt; the username is sent as
                    // given.
                    params.put("password", Crypto.encrypt(password));

                    JSONObject reply = ApiRequests.login(RequestBuilder.build(service, params));

                    // getBoolean throws when "result" is missing or not a boolean; the catch then
                    // posts a failure event carrying the exception message.
                    boolean ret = reply.getBoolean("result");
                    // One event serves both outcomes; it becomes successful only when a session is
                    // actually parsed and stored.
                    ResultEvent event = new ResultEvent("com.torrora.android.sdk.LOGIN");
                    if (ret) {

                        UserSession session = UserSession.fromJson(reply.getString("data"));

                        // A true result whose data yields no session is tracked as a failure, and
                        // the event is posted without success and without data.
                        if (session == null) {

                            Tracker.onLoginFailed();
                        } else {

                            Tracker.onLoginSuccess();

                            ServiceManager.getInstance().setUserSession(session);
                            service.setStatus(13);
                            event.success = true;
                        }
                    } else {
                        Tracker.onLoginFailed();

                        // A refusal from the server passes the whole reply as text so the listener
                        // can read its error part.
                        event.data = reply.toString();
                    }

                    EventBus.getDefault().post(event);
                } catch (Exception e) {

                    // Network, encryption and parsing failures all end here; getMessage can return
                    // null, so data may be null.
                    Tracker.onLoginFailed();

                    ResultEvent event = new ResultEvent("com.torrora.android.sdk.LOGIN");
                    event.data = e.getMessage();
                    EventBus.getDefault().post(event);
                }
            }
        };

        service.runTask(runnable);
    }

    /**
     * <p> 使用 第三方账户登录游戏接口方法，
     * <p>    需传入 openType、userOpenId、accessToken、appToken 等数据
     * <p> 当 bLogining 值为 true 时，请求中会带上当前账户的 uid 和 authToken
     * <p> 当 bLogining 值为 false 时，会先清除当前的登录信息
     * <p> 登录成功时，会发送一个 {@link com.torrora.android.sdk.event.ResultEvent}，
     * <p>    其中 type 值为 "com.torrora.android.sdk.LOGIN"，且 success 值为 true
     * <p> 登录失败时，会发送一个 {@link com.torrora.android.sdk.event.ResultEvent}，
     * <p>    其中 type 值为 "com.torrora.android.sdk.LOGIN"，且 success 值为 false，错误内容
     * <p>    存储在 data 值中。
     *
     * @param openType 第三方账户类型
     * @param userOpenId 用户 OpenId
     * @param accessToken 用户 accessToken
     * @param appToken 应用 token
     *
     * @param bLogining 为 true 时带上当前账户信息请求；为 false 时先清除当前登录信息。 */
    public void loginByThirdParty(final String openType, final String userOpenId,
            final String accessToken, final String appToken, final boolean bLogining) {

        // Tracked with the openType before queueing, so each provider's attempts are counted even
        // when the request later throws.
        Tracker.onThirdLoginStart(openType);

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("openType", openType);
                    params.put("userOpenId", userOpenId);
                    params.put("access_token", accessToken);
                    params.put("appToken", appToken);

                    // With bLogining true, the third-party account is bound to the current user,
                    // so a session with user data must already exist; a missing one throws a
                    // NullPointerException here, which the catch turns into a failed LOGIN event.
                    if (bLogining) {
                        Log.d("logindebug", "uid:"
                                + ServiceManager.getInstance().getUserSession().getUserData().getUid());
                        params.put("uid", ServiceManager.getInstance().getUserSession().getUserData().getUid());
                        params.put("authToken", ServiceManager.getInstance().getUserSession().getAuthToken());
                    } else {
                        // Without bLogining this is a fresh login, so the old session is dropped
                        // first, as in loginByAccount.
                        ServiceManager.getInstance().setUserSession(null);
                    }

                    Log.d("logindebug", "openType:" + openType);
                    Log.d("logindebug", "userOpenId:" + userOpenId);

                    Map<String, String> requestParams = RequestBuilder.build(service, params);
                    // bLogining also picks the endpoint, bindThirdParty or loginByThirdParty; both
                    // replies are read the same way below.
                    JSONObject ret = bLogining ? ApiRequests.bindThirdParty(requestParams) : ApiRequests.loginByThirdParty(requestParams);

                    boolean result = ret.getBoolean("result");
                    Log.d("onThirdLoginSuccess", "isSuccess:" + result);
                    // optString returns an empty string when there is no "error" key, so this log
                    // line cannot throw.
                    Log.d("onThirdLoginSuccess", ret.optString("error"));

                    // Both bind and login post the LOGIN type, so listeners cannot tell the two
                    // apart by type.
                    ResultEvent event = new ResultEvent("com.torrora.android.sdk.LOGIN");
                    if (result) {

                        UserSession session = UserSession.fromJson(ret.getString("data"));
                        // In bind mode the earlier session is still stored here; in login mode it
                        // was cleared above, so no user remains signed in.
                        if (session == null) {
                            Log.d("onThirdLoginSuccess", "newAuthToken == null");
                            Tracker.onThirdLoginFailed(openType);
                        } else {
                            ServiceManager.getInstance().setUserSession(session);
                            Log.d("onThirdLoginSuccess", "ThirdLogin success....");

                            Tracker.onThirdLoginSuccess(openType);

                            // Status 13, the same value a password login sets.
                            service.setStatus(13);

                            event.success = true;
                        }
                    } else {
                        Tracker.onThirdLoginFailed(openType);
                        event.data = ret.toString();
                    }

                    EventBus.getDefault().post(event);
                } catch (Exception e) {
                    Log.d("test", e.toString());

                    // The catch tracks the failure against the same openType as the start call, so
                    // starts and failures pair up per provider.
                    Tracker.onThirdLoginFailed(openType);

                    ResultEvent event = new ResultEvent("com.torrora.android.sdk.LOGIN");
                    event.data = e.getMessage();
                    EventBus.getDefault().post(event);
                }
            }
        };

        this.service.runTask(runnable);
    }

    /**
     * <p> 使用 用户账户注册游戏接口方法，需传入 账户名、密码、验证码
     *
     * <p> 注册成功时，会发送一个 {@link com.torrora.android.sdk.event.ResultEvent}，
     * <p>    其中 type 值为 "com.torrora.android.sdk.ACCOUNT_REGIST"，且 success 值为 true
     * <p> 注册失败时，会发送一个 {@link com.torrora.android.sdk.event.ResultEvent}，
     * <p>    其中 type 值为 "com.torrora.android.sdk.ACCOUNT_REGIST"，且 success 值为 false，错误内容
     * <p>    存储在 data 值中。
     *
     * @param username 用户账户名
     * @param password 用户密码
     * @param vcode 验证码，如果此参数值为 null，则请求中不带验证码 */
    public void registerAccount(final String username, final String password,
            final String vcode) {

        // Tracked before queueing, like the other start calls.
        Tracker.onRegisterStart();

        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                try {

                    HashMap<String, Object> params = new HashMap<String, Object>();
                    if (vcode != null) {

                        params.put("vcode", vcode);
                    }

                    params.put("username", username);
                    params.put("password", Crypto.encrypt(password));

                    // Unlike loginByAccount, registration does not clear the current session
                    // first, so after a failure the previous session stays stored.
                    JSONObject reply = ApiRequests.register(RequestBuilder.build(service, params));

                    boolean ret = reply.getBoolean("result");
                    ResultEvent event = new ResultEvent("com.torrora.android.sdk.ACCOUNT_REGIST");
                    if (ret) {

                        UserSession session = UserSession.fromJson(reply.getString("data"));

                        if (session == null) {

                            Tracker.onRegisterFailed();
                        } else {

                            Tracker.onRegisterSuccess();

                            // The registered account replaces the current session and gets the
                            // same status 13 as a password login.
                            ServiceManager.getInstance().setUserSession(session);
                            service.setStatus(13);
                            event.success = true;
                        }
                    } else {

                        Tracker.onRegisterFailed();

                        event.data = reply.toString();
                    }

                    EventBus.getDefault().post(event);
                } catch (Exception e) {

                    // Exceptions, including a missing "data" string, are tracked as failures and
                    // posted with only the exception message.
                    Tracker.onRegisterFailed();

                    ResultEvent event = new ResultEvent("com.torrora.android.sdk.ACCOUNT_REGIST");
                    event.data = e.getMessage();
                    EventBus.getDefault().post(event);
                }
            }
        };

        service.runTask(runnable);
    }


    /**
     * <p> 随机登录游戏接口方法，无需传入任何参数
     *
     * <p> 随机登录成功时，会发送一个 {@link com.torrora.android.sdk.event.ResultEvent}，
     * <p>    其中 type 值为 "com.torrora.android.sdk.LOGIN_RAND"，且 success 值为 true
     * <p> 随机登录失败时，会发送一个 {@link com.torrora.android.sdk.event.ResultEvent}，
     * <p>    其中 type 值为 "com.torrora.android.sdk.LOGIN_RAND"，且 success 值为 false，错误内容
     * <p>    存储在 data 值中。
     **/
    public void loginRandom() {

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {

                    // null is passed as the field map, so the request carries no fields from this
                    // method.
                    JSONObject reply = ApiRequests.loginRandom(RequestBuilder.build(service, null));

                    boolean ret = reply.getBoolean("result");
                    ResultEvent event = new ResultEvent("com.torrora.android.sdk.LOGIN_RAND");
                    if (ret) {

                        UserSession session = UserSession.fromJson(reply.getString("data"));

                        if (session == null) {

                            Tracker.onRandomLoginFailed();
                        } else {

                            Tracker.onRandomLoginSuccess();

                            ServiceManager.getInstance().setUserSession(session);
                            // Status 14 is shared with loginByCdkey, which also posts the same
                            // LOGIN_RAND type.
                            service.setStatus(14);
                            event.success = true;
                        }
                    } else {
                        Tracker.onRandomLoginFailed();

                        event.data = reply.toString();
                    }

                    EventBus.getDefault().post(event);
                } catch (Exception e) {

                    Tracker.onRandomLoginFailed();

                    ResultEvent event = new ResultEvent("com.torrora.android.sdk.LOGIN_RAND");
                    event.data = e.getMessage();
                    EventBus.getDefault().post(event);
                }
            }
        };

        this.service.runTask(runnable);
    }

    /**
     * <p> 从服务器获取游客账户信息，需传入 cdKey
     *
     * <p> 获取成功时，在返回的 data 中加入 cdkey 后，
     * <p>    以 type "com.torrora.android.sdk.CHECK_REG_VISITOR" 回传给 service
     * <p> 获取失败时，回传错误信息。
     *
     * @param cdKey cdkey 值 */
    public void checkVisitor(final String cdKey) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The cdKey is not sent to the server; the request carries no fields from this
                    // method and the key is only added to the returned data afterwards.
                    JSONObject reply = ApiRequests.checkVisitor(RequestBuilder.build(service, null));
                    Log.d("QGAccountBinder", "checkVistor===" + reply.toString());

                    if (reply.getBoolean("result")) {
                        JSONObject data = reply.getJSONObject("data");
                        // put overwrites any "cdkey" already in data, so the value passed on is
                        // the caller's; for example, an empty data object {} becomes
                        // {"cdkey":"<cdKey>"}.
                        data.put("cdkey", cdKey);
                        Log.d("QGAccountBinder", "final data===" + data.toString());
                        // Unlike the login methods, this result goes back through
                        // service.sendResultData as JSON text, not through EventBus.
                        service.sendResultData("com.torrora.android.sdk.CHECK_REG_VISITOR", true, data.toString());
                    } else {
                        notifyError("com.torrora.android.sdk.CHECK_REG_VISITOR", reply);
                    }
                } catch (Exception e) {

                    // Any exception, such as "data" not being an object, gets the generic
                    // connect-service message because no reply is passed.
                    notifyError("com.torrora.android.sdk.CHECK_REG_VISITOR", null);
                }
            }
        };

        service.runTask(runnable);
    }

    /**
     * <p> 使用 cdkey 登录游戏接口方法，需传入 cdKey 值 </p>
     *
     * <p> 登录成功时，会发送一个 {@link com.torrora.android.sdk.event.ResultEvent}，
     * <p>    其中 type 值为 "com.torrora.android.sdk.LOGIN_RAND"，且 success 值为 true
     * <p> 登录失败时，会发送一个 {@link com.torrora.android.sdk.event.ResultEvent}，
     * <p>    其中 type 值为 "com.torrora.android.sdk.LOGIN_RAND"，且 success 值为 false，错误内容
     * <p>    存储在 data 值中。
     *
     * @param cdKey cdkey 值 */
    public void loginByCdkey(final String cdKey) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {

                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("cdkey", cdKey);

                    // No Tracker calls anywhere in this method, unlike loginRandom, though both
                    // post LOGIN_RAND.
                    JSONObject reply = ApiRequests.loginByCdkey(RequestBuilder.build(service, params));

                    // optString yields an empty string when "error" is absent, so logging never
                    // throws.
                    Log.d("QGAccountBinder", "loginBykey=" + reply.optString("error"));

                    boolean ret = reply.getBoolean("result");
                    ResultEvent event = new ResultEvent("com.torrora.android.sdk.LOGIN_RAND");
                    if (ret) {

                        UserSession session = UserSession.fromJson(reply.getString("data"));

                        if (session == null) {

                            // A true result without a session sends an error through the service
                            // and then still posts the unsuccessful LOGIN_RAND event below, so
                            // listeners on both channels hear of the failure.
                            notifyError("com.torrora.android.sdk.LOGIN_RAND", null);
                        }  else {

                            ServiceManager.getInstance().setUserSession(session);

                            service.setStatus(14);
                            event.success = true;
                        }
                    } else {
                        // A refusal reaches listeners as the full reply text.
                        event.data = reply.toString();
                    }

                    EventBus.getDefault().post(event);
                } catch (Exception e) {

                    ResultEvent event = new ResultEvent("com.torrora.android.sdk.LOGIN_RAND");
                    event.data = e.getMessage();
                    EventBus.getDefault().post(event);
                }
            }
        };

        service.runTask(runnable);
    }

    /**
     * <p> 游客帐号绑定邮箱的接口方法，需传入 邮箱地址，邮箱验证码、账户密码
     *
     * <p> 绑定成功时，以 type "com.torrora.android.sdk.GUEST_REGIST_EMAIL" 向 service 回传成功结果
     * <p> 绑定失败或当前没有有效的登录信息时，回传错误信息。
     *
     * @param email 邮箱地址
     * @param emailCode 邮箱验证码
     * @param password 账户密码 */
    public void bindEmail(final String email, final String emailCode, final String password) {

        // Checked before the task is queued: without a session that has a non-empty auth token,
        // user data and a non-empty uid, the error is sent at once and no request is made.
        UserSession currentSession = ServiceManager.getInstance().getUserSession();
        if (currentSession == null || TextUtils.isEmpty(currentSession.getAuthToken())
                || currentSession.getUserData() == null || TextUtils.isEmpty(currentSession.getUserData().getUid())) {

            // With a null reply, notifyError always uses the connect-service string.
            notifyError("com.torrora.android.sdk.GUEST_REGIST_EMAIL", null);
            return;
        }

        Runnable r = new Runnable() {

            @Override
            public void run() {

                try {
                    // The session is read again when the task runs. Only its uid goes into the
                    // request; a session cleared meanwhile ends in the catch's error.
                    QGUserData userData = ServiceManager.getInstance().getUserSession().getUserData();

                    HashMap<String, Object> params = new HashMap<String, Object>();
                    // Only the uid identifies the account; the auth token checked above is not put
                    // in the map.
                    params.put("uid", userData.getUid());
                    params.put("email", email);
                    params.put("code", emailCode);
                    params.put("password", Crypto.encrypt(password));

                    JSONObject reply = ApiRequests.bindEmail(RequestBuilder.build(service, params));

                    boolean ret = reply.getBoolean("result");
                    if (ret) {

                        // The server returns a new session for the bound account, which replaces
                        // the current one.
                        UserSession session = UserSession.fromJson(reply.getString("data"));
                        if (session == null) {

                            notifyError("com.torrora.android.sdk.GUEST_REGIST_EMAIL", null);
                        } else {

                            ServiceManager.getInstance().setUserSession(session);

                            service.setStatus(12);

                            // sendResult carries no data; the caller learns only that binding
                            // worked, and the new session is read from ServiceManager.
                            service.sendResult("com.torrora.android.sdk.GUEST_REGIST_EMAIL", true);
                        }
                    } else {

                        // The reply is passed so notifyError can pull the server's error message
                        // out of it.
                        notifyError("com.torrora.android.sdk.GUEST_REGIST_EMAIL", reply);
                    }
                } catch (Exception e) {

                    notifyError("com.torrora.android.sdk.GUEST_REGIST_EMAIL", null);
                }
            }
        };

        this.service.runTask(r);
    }

    /**
     * <p> 与 {@link #bindEmail} 相同的绑定请求，但将服务器返回的 data 或 error 内容原样回传；
     * <p> 失败时回传 id 为 0、message 为空的 JSON。
     */
    public void bindEmailWithResult(final String email, final String emailCode, final String password) {

        UserSession currentSession = ServiceManager.getInstance().getUserSession();
        // Same precondition as bindEmail, but failure is reported as a JSON object with id 0 and
        // an empty message, sent with false through sendResultData.
        if (currentSession == null || TextUtils.isEmpty(currentSession.getAuthToken())
                || currentSession.getUserData() == null || TextUtils.isEmpty(currentSession.getUserData().getUid())) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("id", 0);
                jsonObject.put("message", "");
                service.sendResultData("com.torrora.android.sdk.GUEST_REGIST_EMAIL", false, jsonObject.toString());
            }catch (Exception e){
                e.printStackTrace();
            }

            return;
        }

        Runnable r = new Runnable() {

            @Override
            public void run() {

                // The session is read again when the task runs; the check above is not repeated.
                QGUserData userData = ServiceManager.getInstance().getUserSession().getUserData();

                try {

                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("uid", userData.getUid());
                    params.put("email", email);
                    params.put("code", emailCode);
                    params.put("password", Crypto.encrypt(password));

                    JSONObject reply = ApiRequests.bindEmail(RequestBuilder.build(service, params));

                    // Unlike bindEmail, no session is parsed or stored and the status is left
                    // alone; the caller receives the raw data or error object as text.
                    boolean ret = reply.getBoolean("result");
                    if (ret) {
                        service.sendResultData("com.torrora.android.sdk.GUEST_REGIST_EMAIL", ret, reply.getJSONObject("data").toString());
                    } else {
                        // A refusal whose "error" is missing or not an object throws, and the
                        // catch sends the id 0 fallback instead.
                        service.sendResultData("com.torrora.android.sdk.GUEST_REGIST_EMAIL", ret, reply.getJSONObject("error").toString());
                    }
                } catch (Exception e) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("id", 0);
                        jsonObject.put("message", "");
                        service.sendResultData("com.torrora.android.sdk.GUEST_REGIST_EMAIL", false, jsonObject.toString());
                    }catch (Exception exception){
                        exception.printStackTrace();
                    }

                    // The stack trace is printed only after the fallback has been sent.
                    e.printStackTrace();
                }
            }
        };

        this.service.runTask(r);
    }

    /**
     * <p> 重设账户密码的接口方法，需传入 邮箱地址，邮箱验证码、新密码
     *
     * <p> 重设成功时，以 type "com.torrora.android.sdk.RESET_PASSWORD" 向 service 回传成功结果
     * <p> 重设失败时，回传错误信息。
     *
     * @param email 邮箱地址
     * @param emailCode 邮箱验证码
     * @param newPassword 新密码 */
    public void resetPassword(final String email, final String emailCode, final String newPassword) {

        Runnable r = new Runnable() {

            @Override
            public void run() {

                try {

                    // No current session is needed; the email and its code identify the account.
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("email", email);
                    params.put("code", emailCode);
                    // The new password is encrypted the same way as login and registration
                    // passwords.
                    params.put("newPassword", Crypto.encrypt(newPassword));

                    JSONObject reply = ApiRequests.resetPassword(RequestBuilder.build(service, params));

                    boolean ret = reply.getBoolean("result");
                    if (ret) {

                        // A successful reset returns a session, so the user ends up signed in with
                        // it and the current session is replaced.
                        UserSession session = UserSession.fromJson(reply.getString("data"));
                        if (session == null) {

                            notifyError("com.torrora.android.sdk.RESET_PASSWORD", null);
                        } else {

                            ServiceManager.getInstance().setUserSession(session);

                            // Status 12, the same value a successful email binding sets.
                            service.setStatus(12);

                            service.sendResult("com.torrora.android.sdk.RESET_PASSWORD", true);
                        }
                    } else {

                        // A refusal passes the reply so notifyError can use the server's message.
                        notifyError("com.torrora.android.sdk.RESET_PASSWORD", reply);
                    }
                } catch (Exception e) {

                    notifyError("com.torrora.android.sdk.RESET_PASSWORD", null);
                }
            }
        };

        this.service.runTask(r);
    }

    /**
     * <p> 发送邮箱验证码接口方法，需传入收件邮箱地址和发送类型
     *
     * <p> 结果以 JSON 字符串的形式，通过 type "com.torrora.android.sdk.EMAIL_VERIFY" 回传给 service，
     * <p>    其中 result 表示是否成功，成功时带有 valid_time，失败时带有 error 或 message。
     *
     * @param email 收件箱地址
     * @param sendType 发送类型 */
    public void sendEmailCode(final String email,final String sendType) {


        Runnable r = new Runnable() {
            @Override
            public void run() {

                try {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("email", email);
                    params.put("sendType", sendType);

                    JSONObject reply = ApiRequests.sendEmailCode(RequestBuilder.build(service, params));

                    // A missing or non-boolean "result" throws and goes to the outer catch.
                    boolean result = reply.getBoolean("result");

                    // One JSON object carries the answer; every branch sets result, sms_type and
                    // email, plus valid_time on success or error or message on failure.
                    JSONObject jsonObject = new JSONObject();

                    if(result){
                        // getString throws when "data" is absent, which sends control to the outer
                        // catch; on Android's org.json a data object is turned into its non-empty
                        // text here and is then read as an object.
                        if(!TextUtils.isEmpty(reply.getString("data"))){
                            // A missing expires_in throws into the outer catch, so the else below
                            // only runs for an empty value.
                            String validTime = reply.getJSONObject("data").getString("expires_in");
                            if(!TextUtils.isEmpty(validTime)){
                                jsonObject.put("result",true);
                                // Integer.valueOf turns sendType into a number, for example "2"
                                // becomes 2. A non-numeric sendType throws NumberFormatException,
                                // and because the outer catch repeats the same call, its inner
                                // catch only prints the trace and nothing is sent.
                                jsonObject.put("sms_type",Integer.valueOf(sendType));
                                jsonObject.put("valid_time",validTime);
                                jsonObject.put("email",email);
                                service.sendData("com.torrora.android.sdk.EMAIL_VERIFY",jsonObject.toString());

                            }else{
                                jsonObject.put("result",false);
                                jsonObject.put("error","server error, no return a valid time");
                                jsonObject.put("sms_type",Integer.valueOf(sendType));
                                jsonObject.put("email",email);
                                service.sendData("com.torrora.android.sdk.EMAIL_VERIFY",jsonObject.toString());

                            }
                        }else{

                            jsonObject.put("result",false);
                            jsonObject.put("error",service.getString(R.string.qg_err_connect_service));
                            jsonObject.put("sms_type",Integer.valueOf(sendType));
                            jsonObject.put("email",email);
                            service.sendData("com.torrora.android.sdk.EMAIL_VERIFY",jsonObject.toString());

                        }

                    }else{
                        // On a refusal the server's text goes under "message"; when error.message
                        // cannot be read, the local connect-service text goes under "error"
                        // instead, so callers must check both keys.
                        jsonObject.put("result",false);
                        try {
                            jsonObject.put("message",reply.getJSONObject("error").getString("message"));

                        }catch (Exception e){
                            jsonObject.put("error",service.getString(R.string.qg_err_connect_service));
                        }

                        jsonObject.put("sms_type",Integer.valueOf(sendType));
                        jsonObject.put("email",email);
                        service.sendData("com.torrora.android.sdk.EMAIL_VERIFY",jsonObject.toString());
                    }
                }catch (Exception e){
                    try{
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("result",false);
                        // The local connect-service string, not the exception, is reported for
                        // every failure that reaches this catch.
                        jsonObject.put("error",service.getString(R.string.qg_err_connect_service));
                        jsonObject.put("sms_type",Integer.valueOf(sendType));
                        jsonObject.put("email",email);
                        service.sendData("com.torrora.android.sdk.EMAIL_VERIFY",jsonObject.toString());
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        };

        this.service.runTask(r);
    }

    /**
     * <p> 与 {@link #sendEmailCode} 相同的请求，但将服务器返回的 data 或 error 内容原样回传；
     * <p> 失败时回传 id 为 0、message 为空的 JSON。
     */
    public void sendEmailCodeWithResult(final String email,final String sendType) {


        Runnable r = new Runnable() {
            @Override
            public void run() {

                try {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("email", email);
                    params.put("sendType", sendType);
                    // Same request and fields as sendEmailCode.
                    JSONObject reply = ApiRequests.sendEmailCode(RequestBuilder.build(service, params));
                    boolean result = reply.getBoolean("result");
                  if(result){

                      // The raw data object goes back as text, with no reshaping into valid_time
                      // and the other keys.
                      service.sendResultData("com.torrora.android.sdk.EMAIL_VERIFY",result,reply.getJSONObject("data").toString());
                  }else{
                       service.sendResultData("com.torrora.android.sdk.EMAIL_VERIFY",result,reply.getJSONObject("error").toString());
                  }
                }catch (Exception e){
                    // Any exception, including a missing data or error object, yields a JSON
                    // object with id 0 and an empty message, sent with false.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("id", 0);
                        jsonObject.put("message", "");
                        service.sendResultData("com.torrora.android.sdk.EMAIL_VERIFY", false, jsonObject.toString());
                    }catch (Exception exception){
                        exception.printStackTrace();
                    }

                }
            }
        };

        this.service.runTask(r);
    }


    /**
     * Passes straight through to the service; the binder keeps no SdkInfo of its own.
     */
    public SdkInfo getSdkInfo() {
        return service.getSdkInfo();
    }

    /**
     * <p> 从服务器端获取 用户协议 内容
     *
     * <p> 获取成功时，以 type "com.torrora.android.sdk.USER_AGREEMENT" 将协议内容回传给 service
     * <p> 获取失败时，回传错误信息。
     */
    public void fetchUserAgreement() {

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    // null is passed as the field map, as in loginRandom and checkVisitor.
                    JSONObject reply = ApiRequests.getUserAgreement(RequestBuilder.build(service, null));

                    if (reply.getBoolean("result")) {

                        // Both "data" and its "agreement" string must exist; either one missing
                        // throws and yields the generic error.
                        String content = reply.getJSONObject("data").getString("agreement");

                        // The agreement is sent as plain text, not wrapped in JSON.
                        service.sendData("com.torrora.android.sdk.USER_AGREEMENT", content);
                    } else {

                        notifyError("com.torrora.android.sdk.USER_AGREEMENT", reply);
                    }

                } catch (Exception e) {

                    notifyError("com.torrora.android.sdk.USER_AGREEMENT", null);
                }
            }
        };

        service.runTask(runnable);
    }

    /**
     * <p> 使用 SdkConfig 中已保存的用户协议内容
     *
     * <p> 有内容时，以 type "com.torrora.android.sdk.USER_AGREEMENT" 将协议内容回传给 service
     * <p> 没有内容时，回传错误信息。
     */
    public void loadCachedUserAgreement() {

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    // No request is made: only the static SdkConfig.userAgreement is checked, and
                    // an empty string still counts as present and is sent as is.
                    if (SdkConfig.userAgreement != null) {

                        service.sendData("com.torrora.android.sdk.USER_AGREEMENT", SdkConfig.userAgreement);
                    } else {

                        notifyError("com.torrora.android.sdk.USER_AGREEMENT", null);
                    }

                } catch (Exception e) {

                    notifyError("com.torrora.android.sdk.USER_AGREEMENT", null);
                }
            }
        };

        service.runTask(runnable);
    }

    /**
     * Turns a reply, or its absence, into a single message for service.sendError, falling back to
     * the connect-service string resource.
     */
    private void notifyError(String type, JSONObject reply) {

        // Starts null, so a null reply or a reply without "error" falls to the default below.
        String errorMsg = null;

        if (reply != null && reply.has("error")) {

            try {
                // getJSONObject throws when "error" is not an object, and getString throws when
                // "message" is missing; both give the default. For example,
                // {"result":false,"error":{"message":"bad code"}} yields "bad code".
                errorMsg = reply.getJSONObject("error").getString("message");
            } catch (JSONException e) {

                errorMsg = service.getString(R.string.qg_err_connect_service);
            }
        }

        // Also catches a message that is present but empty: "message":"" becomes the
        // connect-service string.
        if (TextUtils.isEmpty(errorMsg)) {
            errorMsg = service.getString(R.string.qg_err_connect_service);
        }

        // Each notifyError call ends in exactly one sendError call with the given type.
        service.sendError(type, errorMsg);
    }
}
