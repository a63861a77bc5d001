/*
 * Reports whether a message was sent; on failure it also passes the reason text.
 */
package com.belralio.mechatlibrary.callback;

import com.belralio.mechatlibrary.bean.MCMessage;

/**
 * @description: 消息发送成功与否的回调
 */

public interface OnMessageSendStateCallback {

    void onSuccess(MCMessage mcMessage);

    void onFailure(MCMessage mcMessage, String reason);

}
