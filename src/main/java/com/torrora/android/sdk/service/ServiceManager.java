/*
 * Process-wide holder, reached through getInstance, for the bound AccountBinder and the logged-in
 * UserSession. Both start null and stay null until set. The tests set the session back to null to
 * log out between cases.
 */
package com.torrora.android.sdk.service;

import com.torrora.android.sdk.model.UserSession;
import com.torrora.android.sdk.service.account.AccountBinder;

/**
 * 保存已绑定的账户服务和当前登录会话
 */
public class ServiceManager {
    private static final ServiceManager INSTANCE = new ServiceManager();

    /**
     * Volatile so a value set on a background thread is seen by readers on other threads without
     * locking. There is no compare-and-set, so the last writer wins.
     */
    private volatile AccountBinder accountBinder;
    private volatile UserSession userSession;

    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    public AccountBinder getAccountBinder() {
        return accountBinder;
    }

    public void setAccountBinder(AccountBinder accountBinder) {
        this.accountBinder = accountBinder;
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public void setUserSession(UserSession userSession) {
        this.userSession = userSession;
    }
}
