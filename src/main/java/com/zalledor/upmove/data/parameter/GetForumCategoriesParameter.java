/*
 * Serializable request carrying one Integer area id, left null by the no-argument constructor and
 * otherwise set by the constructor or setAreaId without checks.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class GetForumCategoriesParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer areaId;

    public GetForumCategoriesParameter() {

    }

    public GetForumCategoriesParameter(Integer _areaId) {

        this.areaId = _areaId;
    }

    public Integer getAreaId() {
        return areaId;
    }

    public void setAreaId(Integer areaId) {
        this.areaId = areaId;
    }
}
