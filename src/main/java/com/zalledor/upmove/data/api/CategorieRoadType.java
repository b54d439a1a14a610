/*
 * Carries one road type of a category; there are no setters, so the values are fixed by the
 * five-argument constructor.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

/**
 * A road type of one category: id, title, colour and whether it is a lift (rising aid).
 */
public class CategorieRoadType implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer id = 0;
    private String title;
    private String color;
    private Boolean rising_aid = false;
    private Integer categoryId = 0;

    /**
     * Leaves title and color null, id and categoryId 0 and rising_aid false.
     */
    public CategorieRoadType() {

    }

    /**
     * Primitive arguments are boxed into the fields, so an instance built here never holds null
     * for id, rising_aid or categoryId.
     */
    public CategorieRoadType(int _id, String _title, String _color, boolean _risingAid, int _categoryId) {
        this.id = _id;
        this.title = _title;
        this.color = _color;
        this.rising_aid = _risingAid;
        this.categoryId = _categoryId;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The colour as hex digits without a leading '#'.
     */
    public String getColor() {
        return color;
    }

    /**
     * True for a lift section, drawn dotted.
     */
    public boolean getRising_aid() {
        return rising_aid;
    }

    public int getCategoryId() {
        return categoryId;
    }
}
