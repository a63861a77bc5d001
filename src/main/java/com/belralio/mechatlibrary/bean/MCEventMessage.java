/*
 * Holds a chat event as an MCMessage whose constructor fixes its type, direction and content. It
 * adds string fields for the event kind, a user name and avatar URL, and a second name and avatar
 * URL under the redirect prefix, each read and written through plain getters and setters.
 */
package com.belralio.mechatlibrary.bean;

import com.belralio.mechatlibrary.adapter.ChatMsgAdapter;

public class MCEventMessage extends MCMessage {
    private String eventType;
    private String usname;
    private String avatarUrl;
    private String redirectAvatarUrl;
    private String redirectUsname;

    public MCEventMessage() {
        // Type -1 and direction ChatMsgAdapter.TYPE_EVENT mark the instance for the adapter's
        // event row, and the content gets the fixed text "event".
        setType(-1);
        setDirection(ChatMsgAdapter.TYPE_EVENT);
        setContent("event");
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
