/*
 * Holds a user's id, name and avatar path; VideoView reads the name and avatar to build entries in
 * its user strip.
 */
package com.gardavex.oxeplayer.oxe.bean;

public class User {
    private String userId;
    private String name;
    private String avatar;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
