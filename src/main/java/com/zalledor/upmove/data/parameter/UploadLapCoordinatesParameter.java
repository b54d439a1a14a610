package com.zalledor.upmove.data.parameter;

import com.zalledor.upmove.data.api.Coordinates;

import java.io.Serializable;

/**
 * Parameter class for Coordinates that are to be uplaoded to the server.
 */
public class UploadLapCoordinatesParameter implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The array is stored and returned by reference. Later changes to the caller's array show up
	 * here.
	 */
	private Coordinates[] coordinates;
	private Integer id;
	/**
	 * Boxed, so null is accepted. Unboxing a null value when reading it throws a
	 * NullPointerException.
	 */
	private Boolean isLastPart;
	
	public UploadLapCoordinatesParameter(Integer _id, Coordinates[] _coordinates, Boolean _isLastPart) {
		id = _id;
		coordinates = _coordinates;
		isLastPart = _isLastPart;
	}

	/**
	 * @return the coordinates
	 */
	public Coordinates[] getCoordinates() {
		return coordinates;
	}

	/**
	 * @param coordinates the coordinates to set
	 */
	public void setCoordinates(Coordinates[] coordinates) {
		this.coordinates = coordinates;
	}

	/**
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * @return the isLastPart
	 */
	public Boolean getIsLastPart() {
		return isLastPart;
	}

	/**
	 * @param isLastPart the isLastPart to set
	 */
	public void setIsLastPart(Boolean isLastPart) {
		this.isLastPart = isLastPart;
	}
	
}
