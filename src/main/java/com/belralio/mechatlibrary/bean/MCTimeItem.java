/*
 * A time row in the message list; its text is kept in content, its type code comes from the
 * caller, and time is a separate field with its own setter.
 */
package com.belralio.mechatlibrary.bean;

/**
 * @description: 消息列表中的时间行
 */
public class MCTimeItem extends MCMessage {

    private String time;

    public MCTimeItem(String content, int type) {
        setContent(content);
        setType(type);
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
