/*
 * Returns a list of chat messages on success, or a text reason on failure.
 */
package com.belralio.mechatlibrary.callback;

import com.belralio.mechatlibrary.bean.MCMessage;

import java.util.List;

/**
 * @description: 获取消息回调
 */

public interface OnGetMessagesCallback {

    void onSuccess(List<MCMessage> mMessages);

    void onFailure(String reason);
}
