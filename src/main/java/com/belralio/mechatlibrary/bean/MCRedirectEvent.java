/*
 * Holds a redirect event. It carries the first agent's nickname, avatar URL and usid, plus the
 * same three fields for the redirect target. The constructor sets type "redirect", which makes
 * MCEventDBManger save and read all six fields with the base id and created time. Each field is a
 * plain getter and setter with no checks, so nulls are stored as they are.
 */
package com.belralio.mechatlibrary.bean;

/**
 * @description: 重定向事件
 */
public class MCRedirectEvent extends MCEvent {

    private String usname;
    private String avatarUrl;
    private String redirectUsname;
    private String redirectAvatarUrl;
    private String usid;
    private String redirectUsid;

    /**
     * The type string must stay "redirect", because MCEventDBManger casts to this class when it
     * sees that value.
     */
    public MCRedirectEvent() {
        setType("redirect");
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

    public String getUsid() {
        return usid;
    }

    public void setUsid(String usid) {
        this.usid = usid;
    }

    public String getRedirectUsid() {
        return redirectUsid;
    }

    public void setRedirectUsid(String redirectUsid) {
        this.redirectUsid = redirectUsid;
    }
}
