package com.zalledor.upmove.data.parameter;

import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.api.TrackData;

import java.io.Serializable;

/**
 * Parameter class for Tracks that are to be uploaded to the server.
 */
public class UploadTrackParameter implements Serializable {

	/**
	 * No serialVersionUID is declared, so Java serialization derives one from the class shape, and
	 * any field change alters it.
	 */
	private Track track;
	private TrackData trackData;
	/**
	 * The thumbnail bytes are held by reference, not copied, and null is stored as given.
	 */
	private byte[] thumbnailImage;
	
	public UploadTrackParameter(Track _track, TrackData _trackData, byte[] _thumbnailImage) {
		setTrack(_track);
		setTrackData(_trackData);
		setThumbnailImage(_thumbnailImage);
	}

	/**
	 * @return the track
	 */
	public Track getTrack() {
		return track;
	}

	/**
	 * @param track the track to set
	 */
	public void setTrack(Track track) {
		this.track = track;
	}

	/**
	 * @return the trackData
	 */
	public TrackData getTrackData() {
		return trackData;
	}

	/**
	 * @param trackData the trackData to set
	 */
	public void setTrackData(TrackData trackData) {
		this.trackData = trackData;
	}

	/**
	 * @return the thumbnailImage
	 */
	public byte[] getThumbnailImage() {
		return thumbnailImage;
	}

	/**
	 * @param thumbnailImage the thumbnailImage to set
	 */
	public void setThumbnailImage(byte[] thumbnailImage) {
		this.thumbnailImage = thumbnailImage;
	}

}
