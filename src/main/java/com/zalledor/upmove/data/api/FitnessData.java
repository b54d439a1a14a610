/*
 * Fitness summary for a lap, an activity or a period: elevation totals and extremes, climb and
 * descent rates, speed, length, heart rate, calories, durations and a timestamp, all as public
 * boxed fields. Records are built through the constructor or init, merged with addValues, cleared
 * of NaN rate averages by convertDataForTransport and scaled down by convertBack. Merging uses
 * length as the weight, so a record with zero length counts as empty.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;
import java.text.NumberFormat;

public class FitnessData implements Serializable {
    public static final int COUNT = 14;
    private static final long serialVersionUID = 1L;
    public Double elevationUp = 0.0;
    public Double elevationDown = 0.0;
    public Double elevationMax = 0.0;
    public Double elevationMin = 0.0;
    public Double upMax = 0.0;
    public Double downMax = 0.0;
    public Double upAvg = 0.0;
    public Double downAvg = 0.0;
    public Double speedMin = 0.0;
    public Double speedMax = 0.0;
    public Double speedAvg = 0.0;
    public Double length = 0.0;
    public Double heartBeatsMax = 0.0;
    public Double heartBeatsMin = 0.0;
    public Double heartBeatsAvg = 0.0;
    /**
     * Neither constructor nor init sets calories or timestamp, and addValues leaves them
     * untouched, so they change only by direct assignment.
     */
    public Double calories = 0.0;
    public Integer durationNetto = 0;
    public Integer durationBrutto = 0;
    public Long timestamp = 0L;

    /**
     * Passes zeros to init; the field initializers already hold the same values.
     */
    public FitnessData() {
        init(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * The three int heart-rate arguments are widened to doubles; the durations stay ints.
     */
    public FitnessData(double _elevationUp, double _elevationDown, double _elevetionMax,
            double _elevtionMin, double _upMax, double _downMax, double _upAvg, double _downAvg,
            double _speedMin, double _speedMax, double _speedAvg, double _length, int _durationNetto,
            int _durationBrutto, int _heartBeatsMax, int _heartBeatsMin, int _heartBeatsAvg) {

        elevationUp = _elevationUp;
        elevationDown = _elevationDown;
        elevationMax = _elevetionMax;
        elevationMin = _elevtionMin;
        upMax = _upMax;
        downMax = _downMax;

        upAvg = _upAvg;
        downAvg = _downAvg;

        speedMin = _speedMin;
        speedMax = _speedMax;
        speedAvg = _speedAvg;

        length = _length;

        durationNetto = _durationNetto;
        durationBrutto = _durationBrutto;

        heartBeatsMax = (double) _heartBeatsMax;
        heartBeatsMin = (double) _heartBeatsMin;
        heartBeatsAvg = (double) _heartBeatsAvg;
    }

    /**
     * Resets every field the constructor sets, in the same argument order, on an existing object.
     */
    public void init(double _elevationUp, double _elevationDown, double _elevetionMax,
            double _elevtionMin, double _upMax, double _downMax, double _upAvg, double _downAvg,
            double _speedMin, double _speedMax, double _speedAvg, double _length, int _durationNetto,
            int _durationBrutto, int _heartBeatsMax, int _heartBeatsMin, int _heartBeatsAvg) {

        elevationUp = _elevationUp;
        elevationDown = _elevationDown;
        elevationMax = _elevetionMax;
        elevationMin = _elevtionMin;
        upMax = _upMax;
        downMax = _downMax;

        upAvg = _upAvg;
        downAvg = _downAvg;

        speedMin = _speedMin;
        speedMax = _speedMax;
        speedAvg = _speedAvg;

        length = _length;

        durationNetto = _durationNetto;
        durationBrutto = _durationBrutto;

        heartBeatsMax = (double) _heartBeatsMax;
        heartBeatsMin = (double) _heartBeatsMin;
        heartBeatsAvg = (double) _heartBeatsAvg;
    }

    /**
     * Merges another record into this one. Elevation totals, length and durations are summed,
     * maxima only move up and the steepest decline (negative) down; averages are weighted by
     * length. An empty record (no length yet) takes the minima and averages of _fd.
     */
    public void addValues(FitnessData _fd) {
        // Must be read before length is increased further down, since emptiness decides whether
        // the minima take _fd's values outright.
        boolean empty = this.length == 0;
        this.elevationUp += _fd.elevationUp;
        this.elevationDown += _fd.elevationDown;
        if (this.elevationMax < _fd.elevationMax) {
            this.elevationMax = _fd.elevationMax;
        }
        if (empty || this.elevationMin > _fd.elevationMin) {
            this.elevationMin = _fd.elevationMin;
        }

        if (this.upMax < _fd.upMax) {
            this.upMax = _fd.upMax;
        }

        if (this.downMax > _fd.downMax) {
            this.downMax = _fd.downMax;
        }

        // The averages are computed while this.length still holds the old total; moving the length
        // update above them would weight with the merged length.
        this.upAvg = mean(this.upAvg, _fd.upAvg, _fd.length);
        this.downAvg = mean(this.downAvg, _fd.downAvg, _fd.length);

        if (empty || this.speedMin > _fd.speedMin) {
            this.speedMin = _fd.speedMin;
        }
        if (this.speedMax < _fd.speedMax) {
            this.speedMax = _fd.speedMax;
        }
        this.speedAvg = mean(this.speedAvg, _fd.speedAvg, _fd.length);

        this.length += _fd.length;

        this.durationNetto += _fd.durationNetto;
        this.durationBrutto += _fd.durationBrutto;

        // Heart-rate values are not merged: they are replaced by _fd's.
        heartBeatsAvg = _fd.heartBeatsAvg;
        heartBeatsMax = _fd.heartBeatsMax;
        heartBeatsMin = _fd.heartBeatsMin;
    }

    /** The average of this record's length and _otherLength, each with its own average. */
    private Double mean(Double _avg, Double _otherAvg, Double _otherLength) {
        // Example: a record with length 10 and average 2 merged with one of length 30 and average
        // 4 gives (2*10 + 4*30) / 40 = 3.5; an empty record simply takes the other average.
        return this.length == 0 ? _otherAvg : (_avg * this.length + _otherAvg * _otherLength) / (this.length + _otherLength);
    }

    /**
     * replaces NaN averages with a valid number
     */
    public void convertDataForTransport() {

        NumberFormat.getInstance().setMaximumFractionDigits(2);

        // Only the two rate averages are checked; the other fields pass unchanged even if NaN.
        if (Double.isNaN(this.downAvg)) {
            this.downAvg = 0.0;
        }

        if (Double.isNaN(this.upAvg)) {
            this.upAvg = 0.0;
        }
    }

    /**
     * Divides the twelve elevation, rate, speed and length fields by one million, e.g. 1,234,000
     * becomes 1.234; heart rates, calories, durations and timestamp stay as they are. There is no
     * guard, so a second call divides again.
     */
    public void convertBack() {
        this.elevationUp = this.elevationUp / 1000000;
        this.elevationDown = this.elevationDown / 1000000;
        this.elevationMax = this.elevationMax / 1000000;
        this.elevationMin = this.elevationMin / 1000000;
        this.upMax = this.upMax / 1000000;
        this.downMax = this.downMax / 1000000;
        this.upAvg = this.upAvg / 1000000;
        this.downAvg = this.downAvg / 1000000;
        this.speedMin = this.speedMin / 1000000;
        this.speedMax = this.speedMax / 1000000;
        this.speedAvg = this.speedAvg / 1000000;
        this.length = this.length / 1000000;
    }
}
