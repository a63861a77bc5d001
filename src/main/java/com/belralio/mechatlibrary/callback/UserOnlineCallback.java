/*
 * Returns a VIP flag and an MCService on success, or a reason text on failure.
 */
package com.belralio.mechatlibrary.callback;

import com.belralio.mechatlibrary.bean.MCService;

/**
 * @description: 检查是否上线
 */

public interface UserOnlineCallback {

    void onSuccess(boolean isVip, MCService mcService);

    void onFailure(String reason);
}
