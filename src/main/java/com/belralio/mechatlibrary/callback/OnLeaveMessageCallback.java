/*
 * Reports the outcome of a leave message; both methods receive the message involved.
 */
package com.belralio.mechatlibrary.callback;

import com.belralio.mechatlibrary.bean.MCMessage;

/**
 * @description: 留言消息回调
 */

public interface OnLeaveMessageCallback {
    void onSuccess(MCMessage mcMessage);

    void onFailure(MCMessage mcMessage, String reason);
}
