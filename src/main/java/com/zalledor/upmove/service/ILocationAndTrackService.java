package com.zalledor.upmove.service;

import com.zalledor.upmove.barometer.PressureReferencePoint;
import com.zalledor.upmove.data.NavTour;
import com.zalledor.upmove.data.TrackPoint;
import com.zalledor.upmove.data.api.CategorieRoadType;
import com.zalledor.upmove.data.api.PointOfInterest;
import com.zalledor.upmove.data.api.RoadMap;
import com.zalledor.upmove.data.api.RoadType;
import com.zalledor.upmove.listener.CycleStatsListener;
import com.zalledor.upmove.listener.HeartRateListener;
import com.zalledor.upmove.listener.LocTracServiceListener;
import com.zalledor.upmove.listener.NavigationListener;
import com.zalledor.upmove.listener.RecordingTrackListener;
import com.zalledor.upmove.listener.StatsListener;
import com.zalledor.upmove.listener.UpmoveLocationListener;
import com.zalledor.upmove.utilities.GPXUtilities;

import java.util.List;
import java.util.Vector;

/**
 * This is the interface of the service LocationAndTrackService used for track
 * functions and the GPS
 * 
 */
public interface ILocationAndTrackService {

	/**
	 * Removes the <code>CycloStatsListener</code>
	 */
	public void removeListener();

	/**
	 * Resets all stats to 0
	 */
	public void resetStats();

	/**
	 * Sets the <code>CycloStatsListener</code>
	 * 
	 * @param _statsListener
	 */
	public void setCycloStatsListener(CycleStatsListener _statsListener);

	/**
	 * Sets the <code>StatsListener</code> for the running <code>Track</code>
	 * 
	 * @param _recListener
	 *            ->the <code>RecordingTrackListener</code> that will be used
	 */
	public void setRecordingTrackListener(RecordingTrackListener _recListener);

	/**
	 * Removes the listener which observes the <code>Track</code> stats
	 */
	public void removeRecordingTrackListener();

	/**
	 * Sets the <code>RecordingTrackListener</code> for the navigating
	 * <code>NavTour</code>
	 * 
	 * @param _recNavListener
	 */
	public void setNavigatingTrackListener(RecordingTrackListener _recNavListener);

	/**
	 * Pauses the running Track. This stops adding of Locationupdates to the
	 * Track and messes with the statsbuilder
	 * 
	 */
	public void pauseRecording();

	/**
	 * Unpauses the running Track. This unpauses adding of Locationupdates to
	 * the Track and messes with the statsbuilder.
	 * 
	 */
	public void unpauseRecording();

	/**
	 * Stops all recording instances.
	 */
	public void stopLocationUpdates();

	/**
	 * Starts location updates with the given listeners
	 */
	public void startLocationUpdates(LocTracServiceListener _locTracListener, StatsListener _statsListener, UpmoveLocationListener _locationUpdateListener);

	/**
	 * Starts a navigating instance to get acquainted with the <code>Track</code>
	 * at hand
	 * 
	 * @param _nt
	 *            ->the <code>NavTour</code> the user wants to navigate
	 * @param _reverse
	 *            ->whether the user navigates from the end of the
	 *            <code>NavTour</code> to its start; the navigation points are
	 *            then reversed
	 */
	public void startNavigating(NavTour _nt, boolean _reverse);

	/**
	 * Stops a navigating instance.
	 */
	public void stopNavigating();

	/**
	 * Sets specific points for navigation only
	 * 
	 * @param _points
	 *            ->the points
	 */
	public void setNavigationPoints(List<GPXUtilities.WptPt> _points);
	
	/**
	 * Sets the point of the entire route
	 * which will be used to direct the user
	 * precisely to a certain spot being the
	 * end of the route calculated.
	 * 
	 * @param _navPoint
	 */
	public void setNavigationPoint(TrackPoint _navPoint);

	/**
	 * Starts a recording of a <code>Track</code> and doesn't stop its
	 * recording.
	 * 
	 * @param _catId
	 *            ->the category with which the recording takes place
	 * @param _roadTypeId
	 *            ->the road type the recording starts with
	 * @param _hasAutosavedTrack
	 *            ->whether an autosaved track is there, which a new recording
	 *            first saves as a tour
	 * @param _append
	 */
	public void startRecording(int _catId, int _roadTypeId, boolean _hasAutosavedTrack, boolean _append);

	/**
	 * Stops a recording of a <code>Track</code>
	 */
	public boolean stopRecording(String _tourName);

	/**
	 * Checks whether there is currently a recording
	 * 
	 * @return
	 */
	public boolean isRecording();

	/**
	 * Returns the start time of the recording.
	 * 
	 * @return
	 */
	public long getStartTime();

	/**
	 * Returns the start chronometer time of the recording.
	 * 
	 * @return
	 */
	public long getStartTimeChrono();

	/**
	 * Adds the <code>LocationListener</code> which observes details of the GPS
	 * location
	 * 
	 * @param _listener
	 */
	public void addPathLLToLocationUpdates(UpmoveLocationListener _listener);

	/**
	 * Removes the <code>LocationListener</code> for details of the GPS location
	 * from the recording
	 */
	public void removePathLLFromLocationUpdates();

	/**
	 * Returns whether the user navigates in reverse
	 * 
	 * @return
	 */
	public boolean isReverseDirection();

	/**
	 * Sets a <code>RoadType</code> for the <code>Track</code> and
	 * <code>NavTour</code>
	 * 
	 * @param _roadType
	 */
	public void setRoadType(CategorieRoadType _roadType);

	/**
	 * Returns the <code>NavTour</code> which is currently navigated
	 * 
	 * @return
	 */
	public NavTour getNavigatingTour();

	/**
	 * Returns the current recording category-id
	 * 
	 * @return
	 */
	public int getCurrentRecordingCategoryId();

	/**
	 * Returns all <code>PointOfInterest</code>'s of a recording
	 * 
	 * @return
	 */
	public Vector<PointOfInterest> getCurrentRecordingPOIs();

	/**
	 * Sets a <code>PointOfInterest</code> for the active recording
	 * 
	 * @param _name
	 * @return
	 */
	public PointOfInterest setPOI(String _name);

	/**
	 * Deletes a <code>PointOfInterest</code>
	 * 
	 * @param _index
	 */
	public void deletePointOfInterest(int _index);

	/**
	 * Edits a <code>RoadMap</code>
	 * 
	 * @param _index
	 * @param _caption
	 */
	public void editRoadMap(int _index, String _caption);

	/**
	 * Sets a <code>RoadMap</code> for the actual recording
	 * 
	 * @param _iconId
	 * @return
	 */
	public RoadMap setRoadMap(int _iconId);

	/**
	 * Returns all <code>RoadMap</code>s of a recording
	 * 
	 * @return
	 */
	public Vector<RoadMap> getCurrentRecordingRoadMaps();

	/**
	 * Returns the current <code>RoadType</code>
	 * 
	 * @return
	 */
	public RoadType getCurrentRoadType();

	/**
	 * Deletes a selected <code>RoadMap</code> from current recording
	 * 
	 * @param _index
	 */
	public void deleteRoadMap(int _index);

	/**
	 * Starts live stats with height, speed, time, etc. The stats are saved to a
	 * <code>Track</code> -> an <code>Activity</code> or a <code>Lap</code>
	 * 
	 * @param _categoryid
	 */
	public long startCycloStats(int _categoryid);

	/**
	 * Returns a PressureReferencePoint.
	 */
	public PressureReferencePoint getCurrentBarometerData();
	
	/**
	 * This starts the heart rate monitoring service
	 * and connects to a deviceAddress given
	 * 
	 * @param _type
	 * @param _deviceAddress
	 * @param _hrListener
	 */
	public boolean startHeartRateMonitoring(int _type, String _deviceAddress, HeartRateListener _hrListener);
	
	/**
	 * Counterpart of startHeartRateMonitoring.
	 */
	public boolean stopHeartRateMonitoring();
	
	/**
	 * Takes separate listeners for navigation and for route planning.
	 */
	public void setNavigationListener(NavigationListener _navListener, NavigationListener _routePlanListener);
	
	/**
	 * Counterpart of startCycloStats.
	 */
	public boolean stopCycloStats();
	
	/**
	 * Returns whether a cyclocomp is active or not
	 * 
	 * @return
	 */
	public boolean isCycloActive();
	
	/**
	 * Returns whether heartratemonitoring is running
	 * 
	 * @return
	 */
	public boolean isHRMRunning();

	/**
	 * Unlike startHeartRateMonitoring, this takes no device address or range, only a new listener.
	 */
	public boolean resumeHeartRateMonitoring(HeartRateListener _hrListener);
	
	public boolean isNavigating();
	
	public void alertConfigChanged();
}
