package com.vellenia.blelibrary.base.interfaces;

/**
 * 回复解析器：一条指令发出后，在 notifiUuId 上收到、以 getTopString 开头的数据才算它的回复。
 */
public interface AnalyticDataInterface<T> {

    /**
     * @return 回复所在的 notify 特征 UUID
     */
    String notifiUuId();

    /**
     * @param hex 收到的数据（大写十六进制）
     * @return 交给 ReturnDataInterface.returnValue 的结果
     */
    T analyticData(String hex);

    /**
     * @return 回复的开头（十六进制文本）
     */
    String getTopString();

    interface ReturnDataInterface<T> {
        void returnValue(T value);

        /**
         * 回复处理完毕
         */
        void receiveComplete();
    }

    interface RealTimeDataInterface {
        void returnValue(String hex);
    }
}
