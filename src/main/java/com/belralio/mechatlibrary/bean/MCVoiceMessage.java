/*
 * A voice message: voiceUrl is the server's copy and localPath the file on this device, which
 * Utils.isVoiceFileAvailable checks. The constructor fixes the type to 2, the voice code.
 */
package com.belralio.mechatlibrary.bean;

/**
 * @description: 语音消息类型
 */
public class MCVoiceMessage extends MCMessage {

    private String voiceUrl;
    private String localPath;
    /**
     * Whole seconds. -1 means unknown; ChatMsgAdapter then reads it from the local file.
     */
    private int duration = -1;

    //消息类型为语音消息
    public MCVoiceMessage() {
        setType(2);
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * JsonObjectUtils reads duration with -1 as its default, so a server message without one keeps
     * the unknown value.
     */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
