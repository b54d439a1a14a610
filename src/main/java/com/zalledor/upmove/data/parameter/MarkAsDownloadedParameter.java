/*
 * Serializable request naming a downloaded track by Integer id, a udid string and a mobile network
 * code, each with a getter and a setter.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class MarkAsDownloadedParameter implements Serializable{

	private static final long serialVersionUID = 2023148808530806263L;
	private Integer trackId;
	private String udid;
	private Integer mobileNetworkCode;
	
	/**
	 * _mnc is an int boxed into mobileNetworkCode, so the field is non-null after construction and
	 * becomes null only through setMobileNetworkCode(null).
	 */
	public MarkAsDownloadedParameter(Integer trackId, String udid, int _mnc) {
	    this.trackId = trackId;
	    this.udid = udid;
	    this.mobileNetworkCode = _mnc;
	}
	
	public void setTrackId(Integer trackId) {
		this.trackId = trackId;
	}
	
	public Integer getTrackId() {
	    return trackId;
	}

	public String getUdid() {
	    return udid;
	}

	public void setUdid(String udid) {
	    this.udid = udid;
	}

	public Integer getMobileNetworkCode() {
	    return mobileNetworkCode;
	}

	public void setMobileNetworkCode(Integer mobileNetworkCode) {
	    this.mobileNetworkCode = mobileNetworkCode;
	}
}
