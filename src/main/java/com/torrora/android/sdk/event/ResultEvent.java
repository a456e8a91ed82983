/*
 * Carries one account-service result to EventBus subscribers; type and success are set at
 * construction, success defaults to false, and data is assigned afterwards.
 */
package com.torrora.android.sdk.event;

/**
 * 账户服务通过 EventBus 发出的结果：type 为事件类型，success 为是否成功，data 为附带内容
 */
public class ResultEvent {
    public final String type;
    public boolean success;
    public String data;

    public ResultEvent(String type) {
        this(type, false);
    }

    public ResultEvent(String type, boolean success) {
        this.type = type;
        this.success = success;
    }
}
