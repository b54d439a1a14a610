/*
 * Request parameter naming one activity by id.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class GetActivityDataParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer activityId;

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }

    /**
     * Unboxes activityId, so calling it before setActivityId throws NullPointerException.
     */
    public int getActivityId() {
        return activityId;
    }
}
