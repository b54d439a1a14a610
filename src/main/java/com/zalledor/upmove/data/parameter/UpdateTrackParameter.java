/*
 * Carries a track id and a name, set once in the constructor; with the no-argument constructor
 * both stay null, since there are no setters.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class UpdateTrackParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer trackId;
    private String name;

    public UpdateTrackParameter() {

    }

    public UpdateTrackParameter(Integer _trackId, String _name) {
        this.trackId = _trackId;
        this.name = _name;
    }

    public Integer getTrackId() {
        return trackId;
    }

    public String getName() {
        return name;
    }
}
