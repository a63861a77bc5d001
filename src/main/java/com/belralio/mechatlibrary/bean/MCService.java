/*
 * An agent as the online answer and the poll's redirects describe it, plus one static current
 * agent. MechatService replaces that agent on a redirect, and the screen reads it for its title.
 */
package com.belralio.mechatlibrary.bean;

/**
 * @description: 客服信息
 */
public class MCService {

    /**
     * Never null: the screen reads it before the user is online.
     */
    private static MCService currentService = new MCService();

    /**
     * The agent's id, which events copy as usid and redirectUsid.
     */
    private String usid;
    //客服昵称
    private String usname;
    //客服头像地址
    private String usavatar;
    //企业名称
    private String uname;

    /**
     * Returns the shared object itself, so a setter called on the result changes what every later
     * reader sees.
     */
    public static MCService getCurrentService() {
        return currentService;
    }

    public static void setCurrentService(MCService service) {
        currentService = service;
    }

    public String getUsid() {
        return usid;
    }

    public void setUsid(String usid) {
        this.usid = usid;
    }

    public String getUsname() {
        return usname;
    }

    public void setUsname(String usname) {
        this.usname = usname;
    }

    public String getUsavatar() {
        return usavatar;
    }

    public void setUsavatar(String usavatar) {
        this.usavatar = usavatar;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }
}
