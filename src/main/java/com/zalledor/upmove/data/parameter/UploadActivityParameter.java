package com.zalledor.upmove.data.parameter;

import com.zalledor.upmove.data.api.Activity;

import java.io.Serializable;

/**
 * Parameter class for Activities that are to be uploaded to the server.
 */
public class UploadActivityParameter implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private Activity activity;
	/**
	 * Boxed Boolean. The constructor takes a primitive, so the value is non-null after
	 * construction, but setIsPartialUpload still accepts null.
	 */
	private Boolean isPartialUpload;
	
	/**
	 * Goes through the setters, so any logic added to them also runs on construction.
	 */
	public UploadActivityParameter(Activity _activity, boolean _isPartialUpload) {
		setActivity(_activity);
		setIsPartialUpload(_isPartialUpload);
	}

	/**
	 * @return the activity
	 */
	public Activity getActivity() {
		return activity;
	}

	/**
	 * @param _activity the activity to set
	 */
	public void setActivity(Activity _activity) {
		this.activity = _activity;
	}

	/**
	 * @return the isPartialUpload
	 */
	public Boolean getIsPartialUpload() {
		return isPartialUpload;
	}

	/**
	 * @param isPartialUpload the isPartialUpload to set
	 */
	public void setIsPartialUpload(Boolean isPartialUpload) {
		this.isPartialUpload = isPartialUpload;
	}

}
