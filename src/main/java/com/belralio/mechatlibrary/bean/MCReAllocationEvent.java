/*
 * Holds an agent-reassignment event with nickname, avatar URL and usid. The constructor sets type
 * "re_alloc_us", the key MCEventDBManger uses to store and rebuild it.
 */
package com.belralio.mechatlibrary.bean;

/**
 * @description: 重新分配客服事件
 */
public class MCReAllocationEvent extends MCEvent {
    private String usname;
    private String avatarUrl;
    private String usid;

    /**
     * Changing this string breaks the match in MCEventDBManger's save and read branches.
     */
    public MCReAllocationEvent() {
        setType("re_alloc_us");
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
