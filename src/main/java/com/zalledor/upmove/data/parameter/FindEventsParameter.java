/*
 * Search request for events: free text, the current GPS position, a sort code and a category id,
 * fixed at construction with no setters.
 */
package com.zalledor.upmove.data.parameter;

import com.zalledor.upmove.data.api.GPSPosition;

import java.io.Serializable;

public class FindEventsParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String criteria;
    private GPSPosition currentPosition;
    private Integer sort;
    private Integer categoryId;

    public FindEventsParameter() {

    }

    /**
     * _searchText becomes criteria and _gps becomes currentPosition; any argument may be null
     * because every field is a reference type.
     */
    public FindEventsParameter(String _searchText, GPSPosition _gps, Integer _sort, Integer _categoryId) {
        this.criteria = _searchText;
        this.currentPosition = _gps;
        this.sort = _sort;
        this.categoryId = _categoryId;
    }

    public String getCriteria() {
        return criteria;
    }

    public GPSPosition getCurrentPosition() {
        return currentPosition;
    }

    public Integer getSort() {
        return sort;
    }

    public Integer getCategoryId() {
        return categoryId;
    }
}
