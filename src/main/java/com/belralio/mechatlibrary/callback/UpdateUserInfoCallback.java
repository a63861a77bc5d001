/*
 * Signals that updating user info succeeded, or passes the error text.
 */
package com.belralio.mechatlibrary.callback;

/**
 * @description: 更新用户信息
 */

public interface UpdateUserInfoCallback {

    void onSuccess();
    void onFailure(String errorInfo);
}
