/*
 * Serializable request body carrying one Integer track id, set by the constructor and replaceable
 * by setTrackId; null is accepted.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class DeleteTrackParameter implements Serializable {
	private Integer trackId;
	
	public DeleteTrackParameter(Integer trackId) {
	    this.trackId = trackId;
	}
	
	public void setTrackId(Integer trackId) {
		this.trackId = trackId;
	}
	
	public Integer getTrackId() {
	    return trackId;
	}
}
