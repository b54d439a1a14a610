/*
 * Serializable request body pairing a track id with a length, both primitive ints, so neither can
 * be null.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class DownloadTrackProfileDataParameter implements Serializable {

    private int trackId;

    /**
     * length is stored as passed; the class places no bound on it, so zero or negative values are
     * kept.
     */
    private int length;

    public DownloadTrackProfileDataParameter(int _trackId, int _length) {
        this.trackId = _trackId;
        this.length = _length;
    }

    public int getTrackId() {
        return trackId;
    }

    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
