/*
 * Serializable id and name of a country; the name can be read only through toString.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class Country implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Boxed and without a default, so getId returns null until setId is called.
     */
    private Integer id;
    private String name;

    public Integer getId() {
        return id;
    }

    /**
     * Shown in list and spinner adapters.
     */
    @Override
    public String toString() {
        return name;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
