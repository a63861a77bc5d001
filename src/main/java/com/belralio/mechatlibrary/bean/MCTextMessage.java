package com.belralio.mechatlibrary.bean;

/**
 * @projectName: MCTextMessage
 * @description: 文本消息类型
 */
public class MCTextMessage extends MCMessage {

    //消息类型为文本消息
    public MCTextMessage(String content) {
        // Type 0 is shared with MCLeaveMessage, so type alone cannot tell them apart.
        setType(0);
        setContent(content);
    }


}
