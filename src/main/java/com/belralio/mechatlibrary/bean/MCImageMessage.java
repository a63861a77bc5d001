/*
 * An image message: picUrl is where the server keeps the picture and localPath a file on this
 * device. The constructor fixes the type to 1, the image code in MCMessage.
 */
package com.belralio.mechatlibrary.bean;

/**
 * @description: 图片消息类型
 */
public class MCImageMessage extends MCMessage {

    private String picUrl;
    private String localPath;

    //消息类型为图片消息
    public MCImageMessage() {
        setType(1);
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
