/*
 * Holds an agent-assignment event: nickname, avatar URL and usid. The constructor sets type
 * "alloc_us", which MCEventDBManger uses to pick the columns to save and to rebuild this class.
 */
package com.belralio.mechatlibrary.bean;

/**
 * @description: 分配客服事件
 */
public class MCAllocationEvent extends MCEvent {

    private String usname;
    private String avatarUrl;
    private String usid;

    /**
     * The type must stay "alloc_us" or the database manager will store and read it as another
     * kind.
     */
    public MCAllocationEvent() {
        setType("alloc_us");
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

    public String getUsid() {
        return usid;
    }

    public void setUsid(String usid) {
        this.usid = usid;
    }
}
