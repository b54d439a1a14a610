/*
 * Serializable search request holding text criteria, the current GPS position, a sort code and a
 * category id, each with a getter and a setter.
 */
package com.zalledor.upmove.data.parameter;

import com.zalledor.upmove.data.api.GPSPosition;

import java.io.Serializable;

public class FindOnTourParameter implements Serializable {

    private String criteria;
    private GPSPosition currentPosition;
    private Integer sort;
    private Integer categoryId;
    private static final long serialVersionUID = 1L;

    /**
     * The no-argument constructor leaves all four fields null, so an instance built this way must
     * be filled through the setters.
     */
    public FindOnTourParameter() {

    }

    /**
     * _searchText becomes criteria and _gps becomes currentPosition; all values are stored without
     * checks.
     */
    public FindOnTourParameter(String _searchText, GPSPosition _gps, Integer _sort, Integer _categoryId) {
        this.criteria = _searchText;
        this.currentPosition = _gps;
        this.sort = _sort;
        this.categoryId = _categoryId;
    }

    public String getCriteria() {
        return criteria;
    }

    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public GPSPosition getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(GPSPosition currentPosition) {
        this.currentPosition = currentPosition;
    }
}
