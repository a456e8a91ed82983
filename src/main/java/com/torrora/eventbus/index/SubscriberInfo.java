/*
 * Declares the data for one subscriber class: the class itself, its subscriber methods, and its
 * superclass info.
 */
package com.torrora.eventbus.index;

import org.greenrobot.eventbus.SubscriberMethod;

public interface SubscriberInfo {
    Class<?> getSubscriberClass();
    SubscriberMethod[] getSubscriberMethods();
    SubscriberInfo getSuperSubscriberInfo();
}
