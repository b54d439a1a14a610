package com.zalledor.upmove.data.response;

import java.io.Serializable;

/**
 * POJO class that encapsulates results of
 * server response to upload of trail download informations.
 */
public class MarkAsDownloadedResponse implements Serializable {

	private boolean downloadsLimited = false;
	/**
	 * Boxed and null by default, set independently of downloadsLimited. Check it before unboxing.
	 */
	private Integer downloadsLeft = null;
	private boolean deviceUnauthorized = false;
	/**
	 * Null unless one is passed in. This class does not tie it to deviceUnauthorized being true.
	 */
	private String deviceUnauthorizedLink = null;
	
	/**
	 * Parameterized contructor.
	 * 
	 * @param _downlaodsLimited
	 * @param _downloadsLeft
	 * @param _deviceUnauthorized
	 * @param _deviceUnauthorizedLink
	 */
	public MarkAsDownloadedResponse(boolean _downlaodsLimited, Integer _downloadsLeft, boolean _deviceUnauthorized, String _deviceUnauthorizedLink) {
		downloadsLimited = _downlaodsLimited;
		downloadsLeft = _downloadsLeft;
		deviceUnauthorized = _deviceUnauthorized;
		deviceUnauthorizedLink = _deviceUnauthorizedLink;
	}

	public boolean isDownloadsLimited() {
		return downloadsLimited;
	}

	public Integer getDownloadsLeft() {
		return downloadsLeft;
	}

	public boolean isDeviceUnauthorized() {
		return deviceUnauthorized;
	}

	public String getDeviceUnauthorizedLink() {
		return deviceUnauthorizedLink;
	}
	
}
