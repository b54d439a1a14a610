/*
 * Groups an id and a text label with an array of ConfigurationParam values, and toString exposes
 * only the text.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

/**
 * One altitude algorithm configuration: its id, its name (a device model or a method) and
 * its parameters.
 */
public class ConfigurationParamContainer implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer id = 0;
    private String text;
    /**
     * getParams and setParams pass the array reference itself, so a caller changing its elements
     * changes this container; it is null until set.
     */
    private ConfigurationParam[] params;

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public ConfigurationParam[] getParams() {
        return params;
    }

    /**
     * Shown in list and spinner adapters.
     */
    @Override
    public String toString() {
        // Returns null when no text was set.
        return text;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setParams(ConfigurationParam[] params) {
        this.params = params;
    }
}
