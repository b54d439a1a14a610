/*
 * One answer in the forum: the user who wrote it, a title and the body text, as a serializable
 * bean with unchecked setters.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class ForumAnswer implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Held by reference; getUser returns the same User object that was set.
     */
    private User user;
    private String title;
    private String text;

    public User getUser() {
        return user;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }
}
