package com.belralio.mechatlibrary.callback;

/**
 * @projectName: OnInitCallback
 * @description: SDK初始化回调
 */
public interface OnInitCallback {

    void onSuccess(String message);

    /**
     * Named onFailed here, unlike the onFailure used by the other callbacks.
     */
    void onFailed(String error);

}
