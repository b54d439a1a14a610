/*
 * Serializable user search request with text criteria and an Integer sort code; the no-argument
 * constructor leaves both null, while the two-argument one stores _searchText as criteria and
 * _sort as sort.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class FindUserParameter implements Serializable {

    private String criteria;
    private Integer sort;
    private static final long serialVersionUID = 1L;

    public FindUserParameter() {

    }

    public FindUserParameter(String _searchText, Integer _sort) {
        this.criteria = _searchText;
        this.sort = _sort;
    }

    public String getCriteria() {
        return criteria;
    }

    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }
}
