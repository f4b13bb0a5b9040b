/*
 * Stand-in for the RongCloud IM client's callbacks (io.rong.imlib.RongIMClient), which no registry
 * here serves: the in-memory hub io.rong.imkit.RongIM answers through them.
 */
package io.rong.imlib;

import io.rong.imlib.model.Message;

public class RongIMClient {

    /** The in-memory hub has no connection to lose, so a connect never fails with one. */
    public enum ErrorCode {
    }

    public interface ConnectCallback {
        void onTokenIncorrect();

        void onSuccess(String userId);

        void onError(ErrorCode errorCode);
    }

    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }
}
