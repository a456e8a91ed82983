/*
 * Immutable Google and Facebook binding flags; getUserBindInfo returns both false when no one is
 * logged in.
 */
package com.torrora.android.sdk.bean;

/**
 * 账号的第三方绑定状态
 */
public class QGUserBindInfo {
    private final boolean bindGoogle;
    private final boolean bindFacebook;

    public QGUserBindInfo(boolean bindGoogle, boolean bindFacebook) {
        this.bindGoogle = bindGoogle;
        this.bindFacebook = bindFacebook;
    }

    public boolean isBindGoogle() {
        return bindGoogle;
    }

    public boolean isBindFacebook() {
        return bindFacebook;
    }
}
