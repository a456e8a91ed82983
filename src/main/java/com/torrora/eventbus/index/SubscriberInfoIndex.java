/*
 * Index lookup that returns the SubscriberInfo for a subscriber class.
 */
package com.torrora.eventbus.index;

public interface SubscriberInfoIndex {
    SubscriberInfo getSubscriberInfo(Class<?> subscriberClass);
}
