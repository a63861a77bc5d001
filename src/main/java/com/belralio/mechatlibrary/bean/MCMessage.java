/*
 * Fields shared by every row of the chat list; text, image and voice messages extend it, and so
 * does MCTimeItem, the time row. type and direction are plain int codes, listed in the comments
 * below, that the readers of a message switch on.
 */
package com.belralio.mechatlibrary.bean;

/**
 * @description: 消息基类
 */
public class MCMessage {

    /**
     * Has no default: unlike createdTime it stays null until setId is called.
     */
    private String id;
    //0 文本或留言, 1 图片, 2 语音, -1 事件
    private int type;
    private String content;
    /**
     * Milliseconds as a decimal string. A new message carries the time it was made, because the
     * list is sorted and time rows are added before the server answers.
     */
    private String createdTime = String.valueOf(System.currentTimeMillis());
    private String fromName;
    //"sending", "arrived" 或 "failure"
    private String status;
    //0 发出, 1 收到, 2 时间, 3 事件
    private int direction;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    /**
     * JsonObjectUtils fills in "arrived" when the server leaves the status out.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * JsonObjectUtils defaults it to 1, received, for messages parsed from the server.
     */
    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }
}
