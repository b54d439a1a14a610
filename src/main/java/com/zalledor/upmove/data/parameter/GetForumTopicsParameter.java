/*
 * Serializable request carrying one Integer category id; the no-argument constructor leaves it
 * null, while the one-argument constructor and setCategoryId store any value given, null included.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class GetForumTopicsParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer categoryId;

    public GetForumTopicsParameter() {

    }

    public GetForumTopicsParameter(Integer _categoryId) {

        this.categoryId = _categoryId;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }
}
