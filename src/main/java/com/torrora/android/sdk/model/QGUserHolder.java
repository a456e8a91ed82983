/*
 * Wraps the login state code; QuickGameManager passes 1 for success and 0 for every failure.
 */
package com.torrora.android.sdk.model;

/**
 * 登录结果的状态，1 为成功
 */
public class QGUserHolder {
    private final int stateCode;

    public QGUserHolder(int stateCode) {
        this.stateCode = stateCode;
    }

    public int getStateCode() {
        return stateCode;
    }
}
