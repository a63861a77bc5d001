/*
 * Returns a list of events on success, or a text reason on failure.
 */
package com.belralio.mechatlibrary.callback;

import com.belralio.mechatlibrary.bean.MCEvent;

import java.util.List;

/**
 * @description: 获取事件消息回调
 */

public interface OnGetEventsCallback {


    void onSuccess(List<MCEvent> mMCEvents);

    void onFailure(String reason);
}
