/*
 * Base of the conversation's events, holding what every event shares: an id, a type and a creation
 * time. Subclasses such as the redirect event add the agents involved.
 */
package com.belralio.mechatlibrary.bean;

import java.util.UUID;

/**
 * @description: 事件基类
 */
public class MCEvent {

    /**
     * A new event has an id and a time at once, so it can be saved and broadcast by its id before
     * the server names one.
     */
    private String id = UUID.randomUUID().toString();
    //"alloc_us", "re_alloc_us" 或 "redirect"
    private String type;
    /**
     * Milliseconds as a decimal string, the same form MCMessage uses; setCreatedTime replaces it
     * with the server's value.
     */
    private String createdTime = String.valueOf(System.currentTimeMillis());

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }
}
