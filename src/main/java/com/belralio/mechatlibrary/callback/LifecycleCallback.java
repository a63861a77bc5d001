package com.belralio.mechatlibrary.callback;

import android.app.Application;

import com.belralio.mechatlibrary.ui.ConversationActivity;

/**
 * @description: 聊天界面生命周期回调
 */
public interface LifecycleCallback extends Application.ActivityLifecycleCallbacks {

    /**
     * Called once the conversation's history has been loaded and shown.
     */
    void onFinishLoadData(ConversationActivity activity);
}
