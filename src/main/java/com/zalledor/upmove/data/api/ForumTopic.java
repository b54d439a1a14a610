package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class ForumTopic implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private Boolean locked = false;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isLocked() {
        return locked;
    }
}
