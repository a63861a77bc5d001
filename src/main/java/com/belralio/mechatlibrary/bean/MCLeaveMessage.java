package com.belralio.mechatlibrary.bean;

/**
 * @projectName: MCLeaveMessage
 * @description: 留言消息类型
 */
public class MCLeaveMessage extends MCMessage {

    //消息类型为留言类型
    public MCLeaveMessage(String content) {
        // Uses type 0, the same value MCTextMessage sets.
        setType(0);
        setContent(content);
    }


}
