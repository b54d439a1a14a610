/*
 * One numeric configuration parameter: an id with an integer value, both starting at 0.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class ConfigurationParam implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The int setters and the 0 defaults keep these fields non-null, which the unboxing getters
     * rely on.
     */
    private Integer id = 0;
    private Integer value = 0;

    public int getId() {
        return id;
    }

    /**
     * The value scaled by 1e6, as the server sends it.
     */
    public int getValue() {
        return value;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
