/*
 * Serializable name and boxed id of a forum area; both start null, and getId returns null until
 * setId runs.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class ForumArea implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private Integer id;

    public String getName() {
        return name;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
