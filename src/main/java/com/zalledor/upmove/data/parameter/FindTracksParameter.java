/*
 * Serializable track search request: text criteria, current position, two Boolean filters, a sort
 * code and a category id, all set together by the single constructor and adjustable through
 * setters.
 */
package com.zalledor.upmove.data.parameter;

import com.zalledor.upmove.data.api.GPSPosition;

import java.io.Serializable;

public class FindTracksParameter implements Serializable {
    /**
     * These initializers run before the constructor body, which then assigns every field, so the
     * defaults never survive construction: passing null for _onlyOwnTracks leaves null, not false.
     */
    private String criteria = "";
    private GPSPosition currentPosition = null;
    private Boolean onlyUpmoveTour = false;
    private Boolean onlyOwnTracks = false;
    private Integer sort = 0;
    private Integer categoryId = 0;


    /**
     * There is no no-argument constructor, so every instance starts with all six values, mapped to
     * fields by position.
     */
    public FindTracksParameter(String _criteria, GPSPosition _currentPosition, Boolean _onlyUpmoveTour,
                               Boolean _onlyOwnTracks, Integer _sort, Integer _categoryId) {

        this.criteria = _criteria;
        this.currentPosition = _currentPosition;
        this.onlyUpmoveTour = _onlyUpmoveTour;
        this.onlyOwnTracks = _onlyOwnTracks;
        this.sort = _sort;
        this.categoryId = _categoryId;
    }

    public String getCriteria() {
        return criteria;
    }

    public void setCriteria(String _criteria) {
        this.criteria = _criteria;
    }

    public GPSPosition getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(GPSPosition _currentPosition) {
        this.currentPosition = _currentPosition;
    }

    /**
     * getOnlyUpmoveTour and getOnlyOwnTracks return Boolean and may be null when null was passed
     * in, so unboxing them needs a check.
     */
    public Boolean getOnlyUpmoveTour() {
        return onlyUpmoveTour;
    }

    public void setOnlyUpmoveTour(Boolean _onlyUpmoveTour) {
        this.onlyUpmoveTour = _onlyUpmoveTour;
    }

    public Boolean getOnlyOwnTracks() {
        return onlyOwnTracks;
    }

    public void setOnlyOwnTracks(Boolean _onlyOwnTracks) {
        this.onlyOwnTracks = _onlyOwnTracks;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer _sort) {
        this.sort = _sort;
    }

    public void setCategoryId(Integer _categoryId) {
        this.categoryId = _categoryId;
    }

    public Integer getCategoryId() {
        return categoryId;
    }
}
