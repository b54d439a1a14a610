/*
 * Serializable forum topic with an id, a name and a lock flag.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class ForumTopic implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    /**
     * Defaults to false, so a topic is unlocked unless setLocked says otherwise.
     */
    private Boolean locked = false;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Unboxes locked, so passing null to setLocked makes this throw NullPointerException.
     */
    public boolean isLocked() {
        return locked;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }
}
