/*
 * Android service that hands out one AccountBinder and runs account work one task at a time on a
 * single background thread. Listeners get results as ResultEvent posts on the default EventBus,
 * with an optional data string and a success flag. loginByToken waits for the server reply, so it
 * is meant to run inside a task given to runTask. The login mode stored by setStatus is volatile,
 * so a value written on one thread is seen by getSdkInfo on another.
 */
package com.torrora.android.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import com.torrora.android.sdk.SdkConfig;
import com.torrora.android.sdk.event.ResultEvent;
import com.torrora.android.sdk.model.SdkInfo;
import com.torrora.android.sdk.model.UserSession;
import com.torrora.android.sdk.net.ApiRequests;
import com.torrora.android.sdk.net.RequestBuilder;
import com.torrora.android.sdk.service.account.AccountBinder;
import com.torrora.android.sdk.utils.log.QGLog;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 账户服务：在一个后台线程上执行账户任务，结果以 ResultEvent 发到 EventBus
 */
public class QuickGameSdkService extends Service {

    /**
     * Reported as the version field of getSdkInfo.
     */
    public static final String VERSION = "1.0";

    /**
     * A single thread, so tasks submitted through runTask run strictly in submission order and
     * never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Built once with this service, and the same instance is returned for every bind.
     */
    private final AccountBinder binder = new AccountBinder(this);

    /** 当前的登录方式：11 token、12 邮箱、13 账号或第三方、14 游客 */
    private volatile int status;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void runTask(Runnable task) {
        executor.execute(task);
    }

    /**
     * 用 token 向服务器换取会话；失败时返回 null，服务器的应答放在 msg.obj 中
     */
    public UserSession loginByToken(String token, Message msg) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("authToken", token);
            JSONObject reply = ApiRequests.loginByToken(RequestBuilder.build(this, params));
            // If the reply's "result" is not true, the reply goes into msg.obj and null is
            // returned. If an exception occurs, whether in the request or from a missing "data"
            // field, it is logged and null is returned with msg.obj left untouched.
            if (reply.optBoolean("result")) {
                return UserSession.fromJson(reply.getString("data"));
            }
            msg.obj = reply;
        } catch (Exception e) {
            QGLog.LogException(e);
        }
        return null;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void sendResult(String type, boolean success) {
        EventBus.getDefault().post(new ResultEvent(type, success));
    }

    public void sendResultData(String type, boolean success, String data) {
        // sendResult, sendData and sendError all end in an EventBus post. The last two come here
        // and differ only in the success flag, with the error message travelling in data.
        ResultEvent event = new ResultEvent(type, success);
        event.data = data;
        EventBus.getDefault().post(event);
    }

    public void sendData(String type, String data) {
        sendResultData(type, true, data);
    }

    public void sendError(String type, String message) {
        sendResultData(type, false, message);
    }

    public SdkInfo getSdkInfo() {
        // Reads the API key and device ID from SdkConfig on every call and pairs them with the
        // last status set, which is 0 until setStatus runs.
        return new SdkInfo(VERSION, SdkConfig.getInstance().getApiKey(), SdkConfig.getInstance().getDeviceId(this), status);
    }
}
