/*
 * Serializable request body holding the Integer id of a track; the constructor sets it and
 * setTrackId may replace it, null included.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class DownloadTrackDataParameter implements Serializable{
	private Integer trackId;
	
	public DownloadTrackDataParameter(Integer trackId) {
	    this.trackId = trackId;
	}
	
	public void setTrackId(Integer trackId) {
		this.trackId = trackId;
	}
	
	public Integer getTrackId() {
	    return trackId;
	}
}
