package com.pi.piwriterproxy;

/**
 * Writer State callback
 */
public interface IWriterStateCallback {
    /**
     * 状态回调
     * @param state 0:success other:error
     * @param msg msg
     */
    void callback(int state, String msg);
}
