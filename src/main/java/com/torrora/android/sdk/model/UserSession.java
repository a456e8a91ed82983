/*
 * Immutable login session built from the server's data JSON; the authToken also becomes the token
 * inside the user data, and the binding flags come from an optional object.
 */
package com.torrora.android.sdk.model;

import com.torrora.android.sdk.bean.QGUserBindInfo;
import com.torrora.android.sdk.bean.QGUserData;

import org.json.JSONObject;

/**
 * 登录会话：服务器下发的 authToken、用户信息和绑定状态
 */
public class UserSession {
    private final String authToken;
    private final QGUserData userData;
    private final QGUserBindInfo bindInfo;

    private UserSession(String authToken, QGUserData userData, QGUserBindInfo bindInfo) {
        this.authToken = authToken;
        this.userData = userData;
        this.bindInfo = bindInfo;
    }

    /**
     * 解析服务器的 data，例如 {"authToken":"t","userData":{"uid":"1"},"bindInfo":{"google":true}}；
     * 解析不了时返回 null。
     */
    public static UserSession fromJson(String json) {
        try {
            JSONObject data = new JSONObject(json);
            // authToken and userData.uid are required: if either is missing, the exception is
            // caught and null is returned.
            String authToken = data.getString("authToken");
            String uid = data.getJSONObject("userData").getString("uid");
            // bindInfo is optional; when it or a flag is absent, that flag is false. For example
            // {"authToken":"t","userData":{"uid":"1"}} gives uid "1", token "t" and both flags
            // false.
            JSONObject bind = data.optJSONObject("bindInfo");
            boolean google = bind != null && bind.optBoolean("google");
            boolean facebook = bind != null && bind.optBoolean("facebook");
            return new UserSession(authToken, new QGUserData(uid, authToken), new QGUserBindInfo(google, facebook));
        } catch (Exception e) {
            return null;
        }
    }

    public String getAuthToken() {
        return authToken;
    }

    public QGUserData getUserData() {
        return userData;
    }

    public QGUserBindInfo getBindInfo() {
        return bindInfo;
    }
}
