/*
 * One-method callback that receives a notify characteristic's UUID.
 */
package com.vellenia.blelibrary.base.interfaces;

/**
 * 打开 notify 后的回调，此后可以发送第一条查询。
 */
public interface NotificationFilsh {
    void notificationFilsh(String notifyUuid);
}
