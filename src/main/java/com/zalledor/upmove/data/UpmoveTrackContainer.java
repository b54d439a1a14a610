/*
 * Serializable pair of a Track and its TrackData, both replaceable through setters and allowed to
 * be null.
 */
package com.zalledor.upmove.data;

import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.api.TrackData;

import java.io.Serializable;

public class UpmoveTrackContainer implements Serializable {
    private static final long serialVersionUID = -6811743482889845968L;

    private Track track = null;
    private TrackData trackData = null;

    public UpmoveTrackContainer(Track _track, TrackData _trackData) {
        track = _track;
        // Goes through the setter, which only assigns the field, so the result equals a direct
        // assignment.
        setTrackData(_trackData);
    }

    public Track getTrack() {
        return track;
    }

    public void setTrack(Track m_track) {
        this.track = m_track;
    }

    public TrackData getTrackData() {
        return trackData;
    }

    public void setTrackData(TrackData m_trackData) {
        this.trackData = m_trackData;
    }

}
