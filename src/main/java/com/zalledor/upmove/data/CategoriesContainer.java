/*
 * Serializable pair of a category array and a category road-type array, which the getters return
 * as the very arrays it holds.
 */
package com.zalledor.upmove.data;

import com.zalledor.upmove.data.api.CategorieRoadType;
import com.zalledor.upmove.data.api.Categories;

import java.io.Serializable;

public class CategoriesContainer implements Serializable {
    private Categories[] m_categories = null;
    private CategorieRoadType[] m_categoryRoadTypes = null;

    /**
     * The no-argument form uses empty arrays, so its getters return length-zero arrays rather than
     * null.
     */
    public CategoriesContainer() {
        m_categories = new Categories[0];
        m_categoryRoadTypes = new CategorieRoadType[0];
    }

    public CategoriesContainer(Categories[] _categories, CategorieRoadType[] _categoryRoadTypes) {
        m_categories = _categories;
        m_categoryRoadTypes = _categoryRoadTypes;
    }

    public Categories[] getCategories() {
        return m_categories;
    }

    public CategorieRoadType[] getCategoryRoadTypes() {
        return m_categoryRoadTypes;
    }
}
