/*
 * Extends MyMessage with the raw receiver text and the preview image URL of a sent message stored
 * on the device. UpmoveDataBaseHelper.getSentMessages fills both from the OutgoingMsg table.
 */
package com.zalledor.upmove.persistence;

import com.zalledor.upmove.data.api.MyMessage;

import java.io.Serializable;

public class OutgoingMessage extends MyMessage implements Serializable {
	
	private static final long serialVersionUID = 1L;

	
	/**
	 * Copied as-is from the toUsers column.
	 */
	private String receiversString = null;	
	private String previewUrl = null;
	
	
	public String getReceiversString() {
		return receiversString;
	}
	public void setReceiversString(String receiversString) {
		this.receiversString = receiversString;
	}
	public String getPreviewUrl() {
		return previewUrl;
	}
	public void setPreviewUrl( String _previewUrl) {
		previewUrl = _previewUrl;
	}
}
