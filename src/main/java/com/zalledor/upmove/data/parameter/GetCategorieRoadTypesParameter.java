/*
 * Serializable request holding one category id; the int constructor argument is boxed, so
 * getCategoryId never returns null, and there is no setter.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class GetCategorieRoadTypesParameter implements Serializable {
    private Integer categoryId;

    public GetCategorieRoadTypesParameter(int _categoryId) {
        this.categoryId = _categoryId;
    }

    public Integer getCategoryId() {
        return categoryId;
    }
}
