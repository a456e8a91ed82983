/*
 * Immutable user id and token; UserSession fills the token with the session's authToken.
 */
package com.torrora.android.sdk.bean;

/**
 * 登录用户的信息
 */
public class QGUserData {
    private final String uid;
    private final String token;

    public QGUserData(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }
}
