/*
 * Serializable pair of a posting user and a message title, with plain getters and setters and no
 * checks, so either may be null.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class CommunityMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private User user;
    private String title;

    public User getUser() {
        return user;
    }

    public String getTitle() {
        return title;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
