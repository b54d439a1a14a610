package com.zalledor.upmove.service;

import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import com.zalledor.upmove.data.CycloDB;
import com.zalledor.upmove.data.ElevationDifferenceContainer;
import com.zalledor.upmove.data.api.Activity;
import com.zalledor.upmove.data.api.Coordinates;
import com.zalledor.upmove.data.api.FitnessData;
import com.zalledor.upmove.data.api.Lap;
import com.zalledor.upmove.listener.CycleStatsListener;
import com.zalledor.upmove.listener.OnConfigChangedListener;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import java.util.Vector;

/**
 * The <code>CycloCompBuilder</code> class represents methods for
 * calculating statistics during an activity tracked
 * 
 */
public class CycloCompBuilder implements OnConfigChangedListener {
	/**
	 * The debug <code>TAG</code>
	 */
	private static final String TAG = CycloCompBuilder.class.getSimpleName();

	/**
	 * The last <code>Location</code> acquired during a <code>Track</code>
	 */
	private Location m_lastLocation = null;

	/**
	 * The last location update since 1970
	 */
	private long m_lastLocUpdate = 0;

	/**
	 * Updated whenever a <code>Location</code> with a valid speed is added
	 */
	private long m_nettoTimestamp = 0;

	/**
	 * The netto time of the <code>Track</code>
	 */
	private long m_nettoTime = 0;

	/**
	 * The start <code>Time</code> of the <code>Track</code>
	 */
	private long m_startTimestamp = 0;

	/**
	 * The start chronometer time of the <code>Track</code>
	 */
	private long m_startTimestampChrono = 0;

	/**
	 * Whether stats are active
	 */
	private boolean m_isActive = false;

	/**
	 * The total altitude up during a <code>Track<code>
	 */
	private double m_altitudeUp = 0;

	/**
	 * The total altitude down during a <code>Track</code>
	 */
	private double m_altitudeDown = 0;

	/**
	 * The max height during a <code>Track</code>
	 */
	private double m_maxAltitude = 0;

	/**
	 * The minimum height during a <code>Track</code>
	 */
	private double m_minAltitude = 9000;

	/**
	 * The current slope during the <code>Track</code>
	 */
	private double m_incline = 0;

	/**
	 * The maximum uphill slope during the <code>Track</code>
	 */
	private double m_maxIncline = 0;

	/**
	 * The maximum downhill slope during the <code>Track</code>
	 */
	private double m_maxDecline = 0;

	/**
	 * The average uphill slope during the <code>Track</code>
	 */
	private double m_avgIncline = 0;

	/**
	 * The average downhill slope during the <code>Track</code>
	 */
	private double m_avgDecline = 0;

	/**
	 * The current speed during the <code>Track</code>
	 */
	private double m_currentSpeed = 0;

	/**
	 * The maximum speed during the <code>Track</code>
	 */
	private double m_maxSpeed = 0;

	/**
	 * The minimum speed during the <code>Track</code>
	 */
	private double m_minSpeed = 0;

	/**
	 * The current average speed during the <code>Track</code>
	 */
	private double m_avgSpeed = 0;

	/**
	 * The distance to display during the <code>Track</code>
	 */
	private double m_distanceToDisplay = 0;

	/**
	 * The current heartbeart
	 */
	private int m_hrCurrent = 0;

	/**
	 * The current average
	 */
	private int m_hrAverage = 0;

	/**
	 * The current minimum
	 */
	private int m_hrMin = 0;

	/**
	 * The current maximum
	 */
	private int m_hrMax = 0;

	/**
	 * The timeinterval for tracking <code>Location</code>'s
	 */
	private int m_recordingTimeIntervall = 5000;

	/**
	 * The minimum distance in meter between two recorded <code>Location</code>'s
	 */
	private int m_recordingDistance = 10;

	/**
	 * The sum of incline during the whole <code>Track</code>
	 */
	private double m_sumIncline = 0;

	/**
	 * Counter for building average
	 */
	private int m_sumInclineCount = 0;

	/**
	 * The sum of decline during the whole <code>Track</code>
	 */
	private double m_sumDecline = 0;

	/**
	 * Counter for building average
	 */
	private int m_sumDeclineCount = 0;

	/**
	 * The sum of speed during the entire <code>Track</code>
	 */
	private double m_sumSpeed = 0;

	/**
	 * Counter for building average
	 */
	private int m_sumSpeedCount = 0;

	/**
	 * The current <code>category</code> that is used
	 */
	private int m_categoryId = 1;

	/**
	 * Coordinates of the current lap
	 */
	private Vector<Coordinates> m_lapCords = new Vector<Coordinates>();

	/**
	 * Recordable listener
	 */
	private CycleStatsListener m_cycloStatsListener = null;

	private Vector<Location> m_elevationArray = new Vector<Location>();
	private Vector<Double> m_displayArray = new Vector<Double>();
	private Location activeLocation = null;
	/**
	 * Starts at 0, so the first time check sees a very large elapsed time.
	 */
	private long m_calibrationTimestamp = 0L;
	private int gpsUpdateCount = 0;
	/**
	 * Last location accepted by the grade filter, the reference for the next grade.
	 */
	private Location m_filteredLocation = null;
	/**
	 * Consecutive grade rejections since the last accepted fix.
	 */
	private int m_gradFilterCount = 0;
	private boolean m_isTendencyUp = false;
	/**
	 * A value of 0.0 means no previous altitude, so the first smoothed point adds no climb.
	 */
	private double m_lastAltitude = 0.0D;
	
	/**
	 * Default Constructor for <code>CycloCompBuilder</code>
	 */
	public CycloCompBuilder() {
		// Without a gateway or shared preferences, the defaults of 10 m and 5000 ms stay in place.
		if (UpmoveApiGateway.getInstance() != null && UpmoveApiGateway.getInstance().getShared() != null) {
			m_recordingDistance = UpmoveApiGateway.getInstance().getShared().getInt("com.brisalor.configdistance", 10);
			m_recordingTimeIntervall = UpmoveApiGateway.getInstance().getShared().getInt("com.brisalor.configintervall", 5000);
		}
	}

	/**
	 * Sets the <code>CycloStatsListener</code>
	 * 
	 * @param _statsListener
	 */
	public void setCycloStatsListern(CycleStatsListener _statsListener) {
		m_cycloStatsListener = _statsListener;
	}

	/**
	 * Removes the listener for stats. Should be used whenever onPause is called
	 * from the calling <code>Activity</code> of this class
	 */
	public void removeStatsListener() {
		m_cycloStatsListener = null;
	}

	/**
	 * Updates all stats and hands them to the <code>StatsListener</code> if it is set
	 * 
	 * @param _speed
	 * @param _altitude
	 * @param _altUp
	 * @param _altDown
	 * @param _avgspeed
	 * @param _distance
	 * @param _accuracy
	 */
	private void updateStats(Double _speed, Double _altitude, Double _altUp, Double _altDown, Double _avgspeed, Double _distance, Float _accuracy) {
		// Extremes are tracked with or without a listener, so the saved lap has them.
		if (_altitude > m_maxAltitude) {
			m_maxAltitude = _altitude;
		}

		// Altitudes of 5 m or below never become the minimum. 9000 acts as the unset value.
		if (_altitude < m_minAltitude && 5 < _altitude) {
			m_minAltitude = _altitude;
		}

		if (_speed > m_maxSpeed) {
			m_maxSpeed = _speed;
		}

		// Like the average, the minimum counts moving speeds only; 0 means none yet.
		if (_speed > 0.5 && (m_minSpeed == 0 || _speed < m_minSpeed)) {
			m_minSpeed = _speed;
		}

		if (m_incline > m_maxIncline) {
			m_maxIncline = m_incline;
		}

		if (m_incline < m_maxDecline) {
			m_maxDecline = m_incline;
		}

		// An average with no step yet is 0.
		m_avgIncline = m_sumInclineCount > 0 ? m_sumIncline / m_sumInclineCount : 0;
		m_avgDecline = m_sumDeclineCount > 0 ? m_sumDecline / m_sumDeclineCount : 0;

		if (m_cycloStatsListener != null) {
			// The total distance is the stored total of all saved laps plus this lap.
			double totalDistance = UpmoveApiGateway.getInstance().getShared().getFloat("upmove.cyclo.total.distance", 0f) + m_distanceToDisplay;
			m_cycloStatsListener.onStatsUpdate(_altitude, _altUp, _altDown, m_maxAltitude, m_minAltitude, m_incline, m_maxIncline, m_maxDecline, m_avgIncline, m_avgDecline,
					_speed, m_maxSpeed, m_minSpeed, _avgspeed, m_distanceToDisplay, totalDistance, _accuracy, m_nettoTime);
		}
	}

	/**
	 * Builds stats from initial values (0)
	 */
	public void reset() {
		m_lapCords = new Vector<Coordinates>();

		m_lastLocation = null;
		m_lastLocUpdate = 0;

		m_maxAltitude = 0;
		m_minAltitude = 9000;
		m_maxSpeed = 0;
		m_minSpeed = 0;
		m_incline = 0;
		m_maxIncline = 0;
		m_maxDecline = 0;
		m_sumIncline = 0;
		m_sumInclineCount = 0;
		m_sumDecline = 0;
		m_sumDeclineCount = 0;

		m_elevationArray = new Vector<Location>();
		m_displayArray = new Vector<Double>();
		activeLocation = null;
		m_calibrationTimestamp = 0L;
		gpsUpdateCount = 0;
		m_filteredLocation = null;
		m_gradFilterCount = 0;
		m_isTendencyUp = false;
		m_lastAltitude = 0.0D;

		m_recordingDistance = UpmoveApiGateway.getInstance().getShared().getInt("com.brisalor.configdistance", 10);

		m_recordingTimeIntervall = UpmoveApiGateway.getInstance().getShared().getInt("com.brisalor.configintervall", 5000);

		m_nettoTimestamp = 0;
		m_nettoTime = 0;
		m_currentSpeed = 0;
		m_altitudeUp = 0;
		m_altitudeDown = 0;
		m_avgSpeed = 0;
		m_distanceToDisplay = 0;
		m_sumSpeed = 0;
		m_sumSpeedCount = 0;

		m_hrCurrent = 0;
		m_hrAverage = 0;
		m_hrMin = 0;
		m_hrMax = 0;

		updateStats(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0f);
	}

	/**
	 * Returns the total altitude up during <code>Track</code>
	 * 
	 * @return
	 */
	public double getAltUp() {
		return m_altitudeUp;
	}

	/**
	 * Returns the total altitude down during <code>Track</code>
	 * 
	 * @return
	 */
	public double getAltDown() {
		return m_altitudeDown;
	}

	/**
	 * Returns the total distance during <code>Track</code>
	 * 
	 * @return
	 */
	public double getOverallDistance() {
		return m_distanceToDisplay;
	}

	/**
	 * Returns the average speed during <code>Track</code>
	 * 
	 * @return
	 */
	public double getAvgSpeed() {
		return m_avgSpeed;
	}

	/**
	 * Resets all stats after setting a sportcategory and start time. Returns
	 * value for starttime.
	 * 
	 * @param _categoryId
	 * @return
	 */
	public long start(int _categoryId) {
		m_categoryId = _categoryId;
		m_startTimestamp = System.currentTimeMillis();
		// Wall-clock time is used for stored dates. elapsedRealtime is unaffected by clock
		// changes.
		m_startTimestampChrono = SystemClock.elapsedRealtime();
		m_isActive = true;
		reset(); // reset all
		return m_startTimestamp;
	}

	/**
	 * Stops the stats and saves the lap to the <code>Activity</code> if it has
	 * at least two coordinates
	 * 
	 * @return
	 */
	public boolean stop() {
		m_isActive = false;

		Lap lap = new Lap();
		lap.setCategoryId(m_categoryId);
		lap.setStartDate((int) (m_startTimestamp / 1000));
		int duration = (int) ((System.currentTimeMillis() - m_startTimestamp) / 1000);

		// A minimum still at 9000 means no altitude above 5 m was seen.
		if (m_minAltitude == 9000) {
			m_minAltitude = 0;
		}

		// Speeds are stored in m/s and converted to km/h: 5 m/s gives 18.
		FitnessData fd = new FitnessData(m_altitudeUp, m_altitudeDown, m_maxAltitude, m_minAltitude, m_maxIncline, m_maxDecline, m_avgIncline, m_avgDecline, m_minSpeed
				* 3.6, m_maxSpeed * 3.6, m_avgSpeed * 3.6, m_distanceToDisplay, duration, duration, m_hrMax, m_hrMin, m_hrAverage);
		fd.durationNetto = (int) (m_nettoTime / 1000);
		lap.setLapFitnessData(fd);

		Coordinates[] lcd = new Coordinates[m_lapCords.size()];
		m_lapCords.toArray(lcd);

		lap.setLapCoordinates(lcd);

		// With fewer than two points the lap is built but neither saved nor added.
		if (m_lapCords.size() < 2) {
			return false;
		}

		// Laps are appended to the activity keyed by this start timestamp.
		Activity act = UpmoveApiGateway.getInstance().getActivityFromSD(m_startTimestamp);

		if (act == null) {
			act = new Activity();
			act.setDate((int) (m_startTimestamp / 1000));
		}

		Lap[] oldLaps = act.getLaps();
		Lap[] newLaps;

		if (oldLaps == null) {
			newLaps = new Lap[1];
			newLaps[0] = lap;
		} else {
			newLaps = new Lap[oldLaps.length + 1];
			System.arraycopy(oldLaps, 0, newLaps, 0, oldLaps.length);
			newLaps[oldLaps.length] = lap;
		}

		act.setLaps(newLaps);

		// The activity totals accumulate the fitness data of every lap.
		FitnessData actFd = act.getActivityFitnessData();
		if (actFd == null) {
			actFd = new FitnessData();
			actFd.addValues(fd);
			act.setActivityFitnessData(actFd);
		} else {
			actFd.addValues(fd);
			act.setActivityFitnessData(actFd);
		}

		act.setUploaded(false);

		UpmoveApiGateway.getInstance().saveActivityToSd(act);

		CycloDB db = UpmoveApiGateway.getInstance().getCycloDB();

		// The database result is only logged, and true is returned either way.
		if (db.insertLapProcedure(m_startTimestamp, fd)) {
			Log.e(TAG, "insert into db successfull");
		} else {
			Log.e(TAG, "insert into db failed");
		}

		return true;
	}

	/**
	 * Returns whether the <code>CycloCompBuilder</code> is active
	 * 
	 * @return
	 */
	public boolean isActive() {
		return m_isActive;
	}

	/**
	 * Returns the start time of the <code>Track</code>
	 * 
	 * @return
	 */
	public long getStartTime() {
		return m_startTimestamp;
	}

	/**
	 * Returns the start chronometer time of the <code>Track</code>
	 * 
	 * @return
	 */
	public long getStartTimeChrono() {
		return m_startTimestampChrono;
	}

	/**
	 * Adding a <code>Location</code> to the actual stats
	 * 
	 * @param _location
	 *            ->location to be added
	 * @param _ignoreNextAltitudeDifference
	 */
	public ElevationDifferenceContainer addLocation(final Location _location, final double _averageAltitude, ElevationDifferenceContainer _edc, final boolean _ignoreNextAltitudeDifference) {
				
		// a speed of about 128 is treated as invalid
		double currentSpeed = _location.getSpeed();

		// dont count if speed false
		if (Math.abs(currentSpeed - 128) < 1) {
			//
		} else {
			if (_location.hasSpeed()) {
				m_currentSpeed = currentSpeed;

				// Speeds of 0.5 m/s or less stay out of the average.
				if (m_currentSpeed > 0.5) {
					m_sumSpeed += m_currentSpeed;
					m_sumSpeedCount++;
					m_avgSpeed = m_sumSpeed / m_sumSpeedCount;
				}

				// Moving time counts only intervals that end in a fix above 2 km/h, about 0.56
				// m/s. The timestamp is refreshed on every valid speed fix, so standstill gaps
				// drop out.
				if ((m_currentSpeed * 3.6) > 2 && m_nettoTimestamp != 0) {
					m_nettoTime += System.currentTimeMillis() - m_nettoTimestamp;
				}

				m_nettoTimestamp = System.currentTimeMillis();
			}
		}

		// m_lastLocUpdate starts at 0, so the first fix always passes the time check.
		long timeDelta = _location.getTime() - m_lastLocUpdate;

		// too many points too fast, dont use
		if (timeDelta > m_recordingTimeIntervall && _location.hasAltitude()) {
			// A point is recorded only after more than m_recordingTimeIntervall ms and more than
			// m_recordingDistance m, and only if it has an altitude.
			double distance = 0;

			if (m_lastLocation != null) {					
				distance = _location.distanceTo(m_lastLocation);
			}

			// add coordinates
			if (distance > m_recordingDistance || m_lastLocation == null) {
				
				m_lastLocation = new Location(_location);
				m_lastLocUpdate = _location.getTime();
				// Distance accumulates even when smoothing then rejects the point.
				m_distanceToDisplay += distance;

				Location newLocation = getLocationByCalculatedAverageElevation(_location, _averageAltitude);
				
				if (newLocation != null) {
					gpsUpdateCount++;

					// The stored coordinate keeps the raw fix altitude, speed in km/h and distance
					// in whole metres.
					m_lapCords.add(new Coordinates(m_lastLocation.getLatitude(), m_lastLocation.getLongitude(), m_lastLocation.getAltitude(), (int) (m_lastLocation.getTime() / 1000),
							m_currentSpeed * 3.6, (int) m_distanceToDisplay, m_hrCurrent));

					// The first smoothed point only sets m_lastAltitude.
					// _ignoreNextAltitudeDifference skips exactly one step.
					if (m_lastAltitude != 0.0D && !_ignoreNextAltitudeDifference) {
						double deltaAlt = newLocation.getAltitude() - m_lastAltitude;

						// A passed container holds the totals so far; this step adds to them.
						if (_edc != null) {
							m_altitudeUp = _edc.altitudeUp;
							m_altitudeDown = _edc.altitudeDown;
						}

						if (deltaAlt > 0) {
							m_altitudeUp += deltaAlt;
						}
						else if (deltaAlt < 0) {
							m_altitudeDown -= deltaAlt;
						}

						// Percent grade: 3 m over 100 m gives 3.0, negative downhill.
						m_incline = deltaAlt / distance * 100.0;

						if (deltaAlt < 0) {
							m_sumDecline += m_incline;
							m_sumDeclineCount++;
						}
						else {
							m_sumIncline += m_incline;
							m_sumInclineCount++;
						}
					}
					
					m_lastAltitude = newLocation.getAltitude();
				}
			}
		}

		if (m_lastLocation != null) {
			updateStats(m_currentSpeed, m_lastLocation.getAltitude(), m_altitudeUp, m_altitudeDown, m_avgSpeed, m_distanceToDisplay, _location.getAccuracy());
		}
		else {
			updateStats(m_currentSpeed, _location.getAltitude(), m_altitudeUp, m_altitudeDown, m_avgSpeed, m_distanceToDisplay, _location.getAccuracy());
		}

		// Returns a fresh container so the caller can hand the totals back on the next call.
		ElevationDifferenceContainer returnVal = new ElevationDifferenceContainer();
		returnVal.altitudeUp = m_altitudeUp;
		returnVal.altitudeDown = m_altitudeDown;
		return returnVal;
	}

	/**
	 * Smooths the altitude over a window of recent locations and returns the
	 * location in the middle of the window with the smoothed altitude, or null
	 * if the location was filtered out as an outlier
	 */
	public Location getLocationByCalculatedAverageElevation(final Location _newlocation, final double _averageAltitude) {
		
		// A rejected fix returns null before the window is touched.
		Location newlocation = checkForElevationOutlierByGrade(_newlocation);
		
		if (newlocation == null) {
			Log.w(TAG, "> getLocationByCalculatedAverageElevation return null");
			return null;
		}
		
		double diffsum = 0.0D;
		int up = 0;
		int down = 0;

		// The window slides: the oldest entry is dropped so the size never exceeds
		// MAXELEVATIONVALUES.
		if (m_elevationArray.size() >= UpmoveApiGateway.getInstance().getAltitudeConfig().MAXELEVATIONVALUES) {
			m_elevationArray.remove(0);
		}

		if (m_elevationArray.size() < UpmoveApiGateway.getInstance().getAltitudeConfig().MAXELEVATIONVALUES) {
			m_elevationArray.add(newlocation);
		}

		int arraycount = m_elevationArray.size();

		if (arraycount > 1) {
			int modulo = (arraycount % 2);

			// While the window is still filling, odd sizes return the previous result unchanged.
			// With MAXELEVATIONVALUES 10, sizes 2, 4, 6, 8 compute and 3, 5, 7, 9 do not.
			if (arraycount < UpmoveApiGateway.getInstance().getAltitudeConfig().MAXELEVATIONVALUES && modulo != 0) {
				return activeLocation;
			}

			// up and down count rising and falling steps, and diffsum telescopes to last minus
			// first altitude. Altitudes 100, 102, 101, 105 give up 2, down 1, diffsum 5.
			for (int i = 0; i < arraycount - 1; i++) {
				Location comparison = m_elevationArray.get(i);
				double difftmp = m_elevationArray.get(i + 1).getAltitude() - comparison.getAltitude();

				if (difftmp > 0.0D) {
					up++;
				} else if (difftmp < 0.0D) {
					down++;
				}

				diffsum += difftmp;
			}

			double diffAltitude = 0.0D;

			// An inequality setting of 2 means "at least" and anything else means "more than". The
			// diffsum sign tests make at most one tendency branch fire. If neither fires,
			// diffAltitude stays 0 and the smoothed altitude stays flat.
			switch (UpmoveApiGateway.getInstance().getAltitudeConfig().TENDENCY_UP_INEQUALITY) {
				case 2:
					if (up >= UpmoveApiGateway.getInstance().getAltitudeConfig().TENDENCY_CHECK_VALUE && diffsum >= 0.0D) {
						// Mean step over the window: diffsum 5 over 3 steps adds about 1.67 m.
						diffAltitude = diffsum / (arraycount - 1);
						m_isTendencyUp = true;
					}
					break;
				default:
					if (up > UpmoveApiGateway.getInstance().getAltitudeConfig().TENDENCY_CHECK_VALUE && diffsum >= 0.0D) {
						diffAltitude = diffsum / (arraycount - 1);
						m_isTendencyUp = true;
					}
					break;
			}

			switch (UpmoveApiGateway.getInstance().getAltitudeConfig().TENDENCY_DOWN_INEQUALITY) {
				case 2:
					if (down >= UpmoveApiGateway.getInstance().getAltitudeConfig().TENDENCY_CHECK_VALUE && diffsum < 0.0D) {
						diffAltitude = diffsum / (arraycount - 1);
						m_isTendencyUp = false;
					}
					break;
				default:
					if (down > UpmoveApiGateway.getInstance().getAltitudeConfig().TENDENCY_CHECK_VALUE && diffsum < 0.0D) {
						diffAltitude = diffsum / (arraycount - 1);
						m_isTendencyUp = false;
					}
					break;
			}

			double altitude = 0.0D;

			// m_displayArray is kept near half the window size.
			if (m_displayArray.size() > UpmoveApiGateway.getInstance().getAltitudeConfig().MAXELEVATIONVALUES / 2) {
				m_displayArray.remove(0);
			}

			// indexGet reads the previous smoothed value and indexSet is the middle slot. With 4
			// entries, get is 1 and set is 2.
			int indexGet = arraycount / 2 - 1;
			int indexSet = arraycount / 2;

			if (indexGet >= 0) {
				long timediff = System.currentTimeMillis() - m_calibrationTimestamp;

				// The smoothed value chains from the previous one while the update count and
				// elapsed seconds stay within limits. TIME_FOR_CALIBRATION is in seconds, and a
				// value of 0 or less lifts the time limit.
				if ((gpsUpdateCount <= UpmoveApiGateway.getInstance().getAltitudeConfig().NUMBER_VALUES_CALIBRATON)
					&& ((UpmoveApiGateway.getInstance().getAltitudeConfig().TIME_FOR_CALIBRATION <= 0)
					|| (timediff <= UpmoveApiGateway.getInstance().getAltitudeConfig().TIME_FOR_CALIBRATION * 1000))) {
					altitude = m_displayArray.get(indexGet).doubleValue();
				}
				else {
					// recalibrate to the given average altitude
					altitude = _averageAltitude;
					// The rebase starts a new calibration period.
					gpsUpdateCount = 0;
					m_calibrationTimestamp = System.currentTimeMillis();
				}
			}

			double newalt = altitude + diffAltitude;

			if (indexSet >= 1) {
				m_displayArray.add(indexSet, Double.valueOf(newalt));
			}

			// The returned location is the middle of the window, so it lags the newest fix by
			// about half the window.
			Location location = m_elevationArray.get(arraycount / 2);
			double altitudeToSet = m_displayArray.get(indexSet).doubleValue();		
			Location newModifiedLocation = new Location(location);
			newModifiedLocation.setAltitude(altitudeToSet);
			
			activeLocation = newModifiedLocation;
		} else {
			// With a single entry the location passes through and seeds m_displayArray.
			activeLocation = newlocation;

			if (m_displayArray.size() < UpmoveApiGateway.getInstance().getAltitudeConfig().MAXELEVATIONVALUES / 2) {
				m_displayArray.add(Double.valueOf(newlocation.getAltitude()));
			}
		}

		return activeLocation;
	}

	/**
	 * Returns null if the grade between the last accepted location and the new
	 * one exceeds the threshold; after more than 4 rejections the new location
	 * is accepted anyway
	 */
	public Location checkForElevationOutlierByGrade(final Location _newlocation) {
		
		if (_newlocation == null)
		{
			Log.w(TAG, "> checkForElevationOutlierByGrade return null");
			return null;
		}
		
		// The first location is accepted unconditionally and becomes the reference.
		if (m_filteredLocation == null) {
			m_filteredLocation = _newlocation;
			return m_filteredLocation;
		}

		// Degrees to radians.
		double oldLatRad = m_filteredLocation.getLatitude() / 180.0F * Math.PI;
		double oldLongRad = m_filteredLocation.getLongitude() / 180.0F * Math.PI;
		double currentLatRad = _newlocation.getLatitude() / 180.0F * Math.PI;
		double currentLongRad = _newlocation.getLongitude() / 180.0F * Math.PI;

		// Spherical law of cosines with a radius of 6378.137 km, scaled to metres on the next
		// line.
		double distanceMeter = 6378.1370000000002D * Math.acos(Math.sin(oldLatRad) * Math.sin(currentLatRad) + Math.cos(oldLatRad) * Math.cos(currentLatRad) * Math.cos(currentLongRad - oldLongRad));

		distanceMeter *= 1000.0D;
		double altitudeDiff = _newlocation.getAltitude() - m_filteredLocation.getAltitude();
		int trashold = UpmoveApiGateway.getInstance().getAltitudeConfig().OUTLIER_GRAD_UP;

		// The threshold follows the tendency set by the smoothing.
		if (m_isTendencyUp) {
			trashold = UpmoveApiGateway.getInstance().getAltitudeConfig().OUTLIER_GRAD_UP;
		} else {
			trashold = UpmoveApiGateway.getInstance().getAltitudeConfig().OUTLIER_GRAD_DOWN;
		}

		// A fix with no altitude change within 0.5 m returns null without raising
		// m_gradFilterCount.
		if (altitudeDiff != 0.0D || distanceMeter > 0.5D) {
			// The grade is in degrees. A rise of 10 m over 100 m gives atan(0.1), about 5.7
			// degrees.
			double grad = Math.abs(Math.atan(altitudeDiff / distanceMeter) * 180.0D / Math.PI);
			// After five consecutive rejections the next fix is accepted, so a real level change
			// gets through. Rejected fixes never move the reference.
			if (grad < trashold || m_gradFilterCount > 4) {
				
				m_filteredLocation = _newlocation;
				m_gradFilterCount = 0;
				return m_filteredLocation;
			}

			m_gradFilterCount += 1;

		}

		return null;
	}

	/**
	 * Reloads the same keys as the constructor, with the same defaults.
	 */
	@Override
	public void onConfigChanged() {
		m_recordingDistance = UpmoveApiGateway.getInstance().getShared().getInt("com.brisalor.configdistance", 10);
		m_recordingTimeIntervall = UpmoveApiGateway.getInstance().getShared().getInt("com.brisalor.configintervall", 5000);
	}

	/**
	 * The current rate goes into the next recorded coordinate. Minimum, maximum and average are
	 * written on stop.
	 */
	public void addHeartBeat(int _currentHR, int _averageHR, int _minimumHR, int _maximumHR) {
		m_hrCurrent = _currentHR;
		m_hrAverage = _averageHR;
		m_hrMin = _minimumHR;
		m_hrMax = _maximumHR;
	}
}
