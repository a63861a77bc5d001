/*
 * Holds a chat-list entry for a distribution event: the event type, the assigned agent's nickname
 * and avatar URL, and the nickname and avatar URL of a redirect target. The constructor fixes the
 * type and direction, so every instance is a row of the adapter's event kind.
 */
package com.belralio.mechatlibrary.bean;

import com.belralio.mechatlibrary.adapter.ChatMsgAdapter;

/**
 * @description: 分流事件类型消息
 */
public class MCEventMessage extends MCMessage {

    /**
     * Event kind as a plain string. Unlike MCEvent, this class has no constructor that fills it
     * in.
     */
    private String eventType;
    //分配客服昵称
    private String usname;
    //分配客服头像地址
    private String avatarUrl;
    //重定向昵称
    private String redirectUsname;
    private String redirectAvatarUrl;

    /**
     * Type -1 and the direction ChatMsgAdapter.TYPE_EVENT are set before any setter runs. Callers
     * only need to fill in the event fields.
     */
    public MCEventMessage() {
        setType(-1);
        setDirection(ChatMsgAdapter.TYPE_EVENT);
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getUsname() {
        return usname;
    }

    public void setUsname(String usname) {
        this.usname = usname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getRedirectAvatarUrl() {
        return redirectAvatarUrl;
    }

    public void setRedirectAvatarUrl(String redirectAvatarUrl) {
        this.redirectAvatarUrl = redirectAvatarUrl;
    }

    public String getRedirectUsname() {
        return redirectUsname;
    }

    public void setRedirectUsname(String redirectUsname) {
        this.redirectUsname = redirectUsname;
    }
}
