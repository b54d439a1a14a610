/*
 * Runs as a bound, sticky Android service that takes GPS fixes and pressure sensor events and
 * passes them on to the live stats, an optional recorded track, an optional lap builder,
 * navigation along a point list and a Bluetooth heart rate reader. Activities drive it through
 * LocalBinder, whose methods change the shared fields that onLocationChanged reads on every fix.
 * Each fix first gets a smoothed altitude (barometer height or a moving GPS average). It then goes
 * to the listeners, stats, recording, the lap and navigation, in that order. A main-looper handler
 * runs the autosave timer and a GPS timeout that is rescheduled after each state change, while the
 * belt is read on its own thread that posts results back to that handler.
 */
package com.zalledor.upmove.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.dsi.ant.AntInterface;
import com.zalledor.upmove.R;
import com.zalledor.upmove.barometer.PressureReferencePoint;
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.data.AutoSaveTrack;
import com.zalledor.upmove.data.NavTour;
import com.zalledor.upmove.data.TrackPoint;
import com.zalledor.upmove.data.api.CategorieRoadType;
import com.zalledor.upmove.data.api.GPSPosition;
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
import com.zalledor.upmove.sensor.PolarHeartRateParser;
import com.zalledor.upmove.sensor.util.HeartRateUtilities;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.utilities.GPXUtilities;

import org.osmdroid.util.GeoPoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * The tracking service: GPS, the live stats, the recording of a track, the cyclometer laps,
 * navigation, heart rate and the barometer. It runs in the app's process; its binder is the
 * ILocationAndTrackService that the activities cast the IBinder to.
 */
public class LocationAndTrackService extends Service implements LocationListener, SensorEventListener {

	private static final String TAG = LocationAndTrackService.class.getSimpleName();

	/** The serial port profile of a Bluetooth heart rate belt */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * A single binder instance; the GPS timeout runnable also casts it to call stopLocationUpdates
	 * on this same service.
	 */
	private final IBinder m_binder = new LocalBinder();
	/**
	 * Bound to the main looper, the same looper that location updates are requested on, so the
	 * posted runnables and the fix callbacks run one after another.
	 */
	private Handler m_handler;
	private LocationManager m_locationManager;
	private SensorManager m_sensorManager;

	/**
	 * The three builders are created in onCreate, and every binder method assumes onCreate has
	 * run.
	 */
	private StatsBuilder m_statsBuilder;
	private CycloCompBuilder m_cycloBuilder;
	private AutoSaveBuilder m_autoSaveBuilder;

	// settings
	private int m_recordingDistance = 10;
	/**
	 * In minutes; 0 means scheduleGpsTimeout never posts the timeout.
	 */
	private int m_gpsTimeout = 0;
	/**
	 * Accuracy limit in metres for checkGpsWarning; 0 turns the warning off.
	 */
	private int m_gpsWarning = 50;
	/**
	 * True only when the setting is on and the device has a pressure sensor, as readSettings
	 * decides.
	 */
	private boolean m_isBarometerOn = false;
	private boolean m_isBarometerAutomatic = false;
	/**
	 * Together with the reference pressure this gives the barometer height: reference altitude
	 * plus the altitude difference from reference pressure to current pressure.
	 */
	private double m_referenceAltitude = 0;
	private double m_referencePressure = SensorManager.PRESSURE_STANDARD_ATMOSPHERE;

	// location
	private boolean m_isGpsOn = false;
	/**
	 * The result of the previous checkGpsWarning, so the alarm sounds only on the change from good
	 * to weak.
	 */
	private boolean m_isGpsSignalWeak = false;
	/**
	 * Set when GPS starts or a real pause ends, passed to both builders with the next fix only and
	 * cleared right after it.
	 */
	private boolean m_ignoreNextAltitudeDifference = false;
	/**
	 * The raw last fix; POIs, road maps and automatic barometer calibration read its position and
	 * altitude.
	 */
	private Location m_lastLocation = null;
	/**
	 * The smoothed altitude, written both by fixes and by pressure events; road maps and autosaves
	 * stamp its integer part.
	 */
	private double m_currentAltitude = 0;
	/**
	 * Moving window of raw GPS altitudes, holding at most ELEVATION_SMOOTHING_FACTOR entries; a
	 * new lap clears it.
	 */
	private final Vector<Double> m_gpsAltitudes = new Vector<Double>();
	private LocTracServiceListener m_locTracListener = null;
	private UpmoveLocationListener m_locationListener = null;
	private final Vector<UpmoveLocationListener> m_pathListeners = new Vector<UpmoveLocationListener>();
	/**
	 * Null until the first pressure event and again while the barometer is off; while null, fixes
	 * fall back to the GPS average.
	 */
	private PressureReferencePoint m_currentPrp = null;

	// recording
	private boolean m_isRecording = false;
	/**
	 * A paused recording keeps its data, but fixes are not recorded and the GPS timeout may run.
	 */
	private boolean m_isPaused = false;
	private RecordingTrackListener m_recListener = null;
	private int m_categoryId = 1;
	private long m_startTimestamp = 0;
	private long m_lastLocUpdate = 0;
	/**
	 * Bounding box of the recorded points, seeded from the first point of a track.
	 */
	private double m_maxlat = 0, m_maxlong = 0, m_minlat = 0, m_minlong = 0;
	/**
	 * Sum in metres of the gaps between successive recorded points; road types, POIs and road maps
	 * are stamped with its integer part.
	 */
	private double m_overallDistance = 0;
	/**
	 * clearRecording replaces these vectors rather than emptying them, so a vector handed out
	 * earlier by a getter keeps its old content.
	 */
	private Vector<GPXUtilities.WptPt> m_locations = new Vector<GPXUtilities.WptPt>();
	private Vector<RoadType> m_roadTypes = new Vector<RoadType>();
	private Vector<RoadMap> m_roadMaps = new Vector<RoadMap>();
	private Vector<PointOfInterest> m_pois = new Vector<PointOfInterest>();

	// navigation
	private NavTour m_navTour = null;
	private boolean m_isReverse = false;
	/**
	 * Null when not navigating; while set, navigate runs on every fix and the GPS timeout is held
	 * off when nothing records.
	 */
	private List<TrackPoint> m_navPoints = null;
	/**
	 * Cumulative track distance in metres up to each point, with index 0 always 0.
	 */
	private double[] m_navDistances = null;
	/**
	 * Index of the nearest point found so far; the search in navigate only moves forward from it.
	 */
	private int m_navIndex = 0;
	/**
	 * Reset to 0 on each start; a status is sent to the listener only when it differs from this
	 * value.
	 */
	private int m_navStatus = 0;
	/**
	 * Last target sent; reset to null on start so that the first target is always sent.
	 */
	private GeoPoint m_navTarget = null;
	private RecordingTrackListener m_navTrackListener = null;
	private NavigationListener m_navListener = null;
	private NavigationListener m_routePlanListener = null;

	// heart rate
	private HeartRateListener m_hrListener = null;
	/**
	 * Volatile because the binder writes it on the caller's thread while the reader thread checks
	 * it in its loop.
	 */
	private volatile boolean m_isHRMRunning = false;
	private BluetoothSocket m_btSocket = null;
	/**
	 * Totals over the median rates of one session; a minimum of 0 means no rate has arrived yet.
	 */
	private int m_hrSum = 0, m_hrCount = 0, m_hrMin = 0, m_hrMax = 0;

	/**
	 * The binder the activities cast to ILocationAndTrackService.
	 */
	public class LocalBinder extends Binder implements ILocationAndTrackService {

		/**
		 * Removes only the lap's stats listener; the recording and location listeners stay.
		 */
		public void removeListener() {
			m_cycloBuilder.removeStatsListener();
		}

		public void resetStats() {
			m_statsBuilder.reset();
		}

		public void setCycloStatsListener(CycleStatsListener _statsListener) {
			m_cycloBuilder.setCycloStatsListern(_statsListener);
		}

		public void setRecordingTrackListener(RecordingTrackListener _recListener) {
			m_recListener = _recListener;
		}

		public void removeRecordingTrackListener() {
			m_recListener = null;
		}

		public void setNavigatingTrackListener(RecordingTrackListener _recNavListener) {
			m_navTrackListener = _recNavListener;
		}

		/**
		 * A paused recording counts as idle, so rescheduling starts the GPS timeout.
		 */
		public void pauseRecording() {
			m_isPaused = true;
			scheduleGpsTimeout();
		}

		/**
		 * Only a real change from paused to running flags the next altitude difference; an unpause
		 * while not paused just reschedules.
		 */
		public void unpauseRecording() {
			if (m_isPaused) {
				m_ignoreNextAltitudeDifference = true;
			}
			m_isPaused = false;
			scheduleGpsTimeout();
		}

		/**
		 * Also called by the timeout runnable; with m_isGpsOn false the reschedule cancels any
		 * pending timeout.
		 */
		public void stopLocationUpdates() {
			m_locationManager.removeUpdates(LocationAndTrackService.this);
			m_isGpsOn = false;
			scheduleGpsTimeout();
		}

		/**
		 * The listeners are replaced on every call, even when GPS is already on.
		 */
		public void startLocationUpdates(LocTracServiceListener _locTracListener, StatsListener _statsListener, UpmoveLocationListener _locationUpdateListener) {
			m_locTracListener = _locTracListener;
			m_statsBuilder.setStatsListener(_statsListener);
			m_locationListener = _locationUpdateListener;
			if (!m_isGpsOn) {
				try {
					// Asks for fixes at most once a second with no minimum distance, delivered on
					// the main looper.
					m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, LocationAndTrackService.this, Looper.getMainLooper());
					m_isGpsOn = true;
					m_ignoreNextAltitudeDifference = true;
				} catch (SecurityException e) {
					// GPS stays off and m_isGpsOn stays false, so a later call tries again.
					Log.e(TAG, "no location permission", e);
				}
			}
			scheduleGpsTimeout();
		}

		/**
		 * Only stores the tour and direction; fixes are not followed until points are set.
		 */
		public void startNavigating(NavTour _nt, boolean _reverse) {
			m_navTour = _nt;
			m_isReverse = _reverse;
		}

		/**
		 * Clearing m_navPoints stops navigate and makes isNavigating false.
		 */
		public void stopNavigating() {
			m_navTour = null;
			m_isReverse = false;
			m_navPoints = null;
			m_navTarget = null;
			scheduleGpsTimeout();
		}

		/**
		 * Copies the list so that reversing it leaves the caller's list untouched.
		 */
		public void setNavigationPoints(List<GPXUtilities.WptPt> _points) {
			List<GPXUtilities.WptPt> wpts = new ArrayList<GPXUtilities.WptPt>(_points);
			if (m_isReverse) {
				Collections.reverse(wpts);
			}
			// each point carries the climb that remains from it to the finish
			List<TrackPoint> points = new ArrayList<TrackPoint>();
			double climb = 0;
			// Walks from the finish backwards and adds only rises. Example: elevations 100, 130,
			// 120, 150 give running sums 0, 30, 30, 60, so after the reverse below the points
			// carry 60, 30, 30, 0.
			for (int i = wpts.size() - 1; i >= 0; i--) {
				if (i < wpts.size() - 1) {
					climb += Math.max(0, wpts.get(i + 1).ele - wpts.get(i).ele);
				}
				points.add(new TrackPoint(wpts.get(i).lat, wpts.get(i).lon, wpts.get(i).time, climb));
			}
			Collections.reverse(points);
			startNavigation(points);
		}

		/**
		 * Clears the tour, so isNavigating is false; a one-point list makes navigate use point
		 * navigation.
		 */
		public void setNavigationPoint(TrackPoint _navPoint) {
			m_navTour = null;
			List<TrackPoint> points = new ArrayList<TrackPoint>();
			points.add(_navPoint);
			startNavigation(points);
		}

		public void startRecording(int _catId, int _roadTypeId, boolean _hasAutosavedTrack, boolean _append) {
			// An append while a recording is still in memory keeps that recording as it is instead
			// of reloading it.
			if (m_isRecording && _append) {
				return; // the recording is still held here
			}
			m_statsBuilder.reset();
			clearRecording();
			// Appending restores the temporary track when one exists; a null result falls through
			// to a fresh recording.
			AutoSaveTrack ast = _append ? m_autoSaveBuilder.loadTmpTrack() : null;
			if (ast != null) {
				m_categoryId = ast.m_categoryId;
				m_startTimestamp = ast.m_timestamp;
				m_lastLocUpdate = ast.m_lastLocUpdate;
				m_maxlat = ast.m_maxlat;
				m_maxlong = ast.m_maxlong;
				m_minlat = ast.m_minlat;
				m_minlong = ast.m_minlong;
				m_overallDistance = ast.m_overallDistance;
				addAllIfAny(m_locations, ast.m_locations);
				addAllIfAny(m_roadTypes, ast.m_roadTypes);
				addAllIfAny(m_roadMaps, ast.m_roadMaps);
				addAllIfAny(m_pois, ast.m_pointOfInterests);
				m_statsBuilder.setStatsFromAutosave(ast);
			} else {
				// A leftover autosave is saved as its own tour before the new recording starts.
				if (_hasAutosavedTrack) {
					m_autoSaveBuilder.saveAutosavedTour(LocationAndTrackService.this);
				}
				m_categoryId = _catId;
				m_startTimestamp = System.currentTimeMillis();
			}
			// Ensures at least one road type, so getCurrentRoadType below is never null.
			if (m_roadTypes.isEmpty()) {
				RoadType rt = new RoadType();
				rt.setDistance(0);
				rt.setType(_roadTypeId);
				m_roadTypes.add(rt);
			}
			m_statsBuilder.setIsAscentSupport(UpmoveApiGateway.getInstance().isRoadTypeDotted(getCurrentRoadType().getType()));
			m_isRecording = true;
			m_isPaused = false;
			// Removing before posting keeps only one autosave chain running across repeated
			// starts.
			m_handler.removeCallbacks(m_autoSaveRunnable);
			m_handler.postDelayed(m_autoSaveRunnable, Constants.AUTOSAVE_TIMER);
			requestBarometerCalibration();
			scheduleGpsTimeout();
		}

		public boolean stopRecording(String _tourName) {
			boolean saved = true;
			if (_tourName != null) {
				// A null name discards the track; an empty track makes the result false without
				// saving.
				saved = !m_locations.isEmpty() && m_autoSaveBuilder.saveTrack(buildAutoSaveTrack(), _tourName, LocationAndTrackService.this);
			}
			m_isRecording = false;
			m_isPaused = false;
			m_handler.removeCallbacks(m_autoSaveRunnable);
			// Clears the autosave flag in the shared settings so the track is not treated as a
			// leftover later.
			UpmoveApiGateway.getInstance().getShared().edit().putBoolean(Constants.AUTOSAVE, false).commit();
			clearRecording();
			m_statsBuilder.reset();
			scheduleGpsTimeout();
			return saved;
		}

		public boolean isRecording() {
			return m_isRecording;
		}

		public long getStartTime() {
			return m_startTimestamp;
		}

		public long getStartTimeChrono() {
			return m_cycloBuilder.getStartTimeChrono();
		}

		public void addPathLLToLocationUpdates(UpmoveLocationListener _listener) {
			// The same listener is added only once.
			if (!m_pathListeners.contains(_listener)) {
				m_pathListeners.add(_listener);
			}
		}

		public void removePathLLFromLocationUpdates() {
			m_pathListeners.clear();
		}

		public boolean isReverseDirection() {
			return m_isReverse;
		}

		/**
		 * Starts a new road type at the current distance; the earlier ones stay as the track's
		 * history.
		 */
		public void setRoadType(CategorieRoadType _roadType) {
			RoadType rt = new RoadType();
			rt.setDistance((int) m_overallDistance);
			rt.setType(_roadType.getId());
			m_roadTypes.add(rt);
			m_statsBuilder.setIsAscentSupport(_roadType.getRising_aid());
		}

		public NavTour getNavigatingTour() {
			return m_navTour;
		}

		public int getCurrentRecordingCategoryId() {
			return m_categoryId;
		}

		public Vector<PointOfInterest> getCurrentRecordingPOIs() {
			return m_pois;
		}

		/**
		 * Returns null when not actively recorded into or before the first fix.
		 */
		public PointOfInterest setPOI(String _name) {
			if (!m_isRecording || m_lastLocation == null) {
				return null;
			}
			PointOfInterest poi = new PointOfInterest();
			poi.setName(_name);
			poi.setDistance((int) m_overallDistance);
			poi.setLocation(new GPSPosition(m_lastLocation.getLatitude(), m_lastLocation.getLongitude()));
			m_pois.add(poi);
			return poi;
		}

		/**
		 * An out-of-range index is ignored.
		 */
		public void deletePointOfInterest(int _index) {
			if (_index >= 0 && _index < m_pois.size()) {
				m_pois.remove(_index);
			}
		}

		public void editRoadMap(int _index, String _caption) {
			if (_index >= 0 && _index < m_roadMaps.size()) {
				m_roadMaps.get(_index).setText(_caption);
			}
		}

		/**
		 * Returns null under the same conditions as setPOI; the date is in seconds.
		 */
		public RoadMap setRoadMap(int _iconId) {
			if (!m_isRecording || m_lastLocation == null) {
				return null;
			}
			RoadMap rm = new RoadMap();
			rm.setIconId(_iconId);
			rm.setDistance((int) m_overallDistance);
			rm.setAltitude((int) m_currentAltitude);
			rm.setLocation(new GPSPosition(m_lastLocation.getLatitude(), m_lastLocation.getLongitude()));
			rm.setDate(System.currentTimeMillis() / 1000);
			m_roadMaps.add(rm);
			return rm;
		}

		public Vector<RoadMap> getCurrentRecordingRoadMaps() {
			return m_roadMaps;
		}

		public RoadType getCurrentRoadType() {
			return m_roadTypes.isEmpty() ? null : m_roadTypes.lastElement();
		}

		public void deleteRoadMap(int _index) {
			if (_index >= 0 && _index < m_roadMaps.size()) {
				m_roadMaps.remove(_index);
			}
		}

		/**
		 * Every access that starts, stops or feeds the lap locks m_cycloBuilder.
		 */
		public long startCycloStats(int _categoryid) {
			requestBarometerCalibration();
			m_gpsAltitudes.clear(); // a lap starts from its own altitudes
			long start;
			synchronized (m_cycloBuilder) {
				start = m_cycloBuilder.start(_categoryid);
			}
			scheduleGpsTimeout();
			return start;
		}

		/**
		 * Returns null while the barometer is off, even if an older reading is still held.
		 */
		public PressureReferencePoint getCurrentBarometerData() {
			return m_isBarometerOn ? m_currentPrp : null;
		}

		public boolean startHeartRateMonitoring(int _type, String _deviceAddress, HeartRateListener _hrListener) {
			// Any earlier session is stopped first, and the totals start from zero.
			stopHeartRateMonitoring();
			m_hrListener = _hrListener;
			m_hrSum = m_hrCount = m_hrMin = m_hrMax = 0;
			if (_type == Constants.HRM_ANTPLUS) {
				// The ANT radio API here offers the support check only, so ANT+ reports a failure.
				reportHRMStatus(Constants.HRM_STATUS_FAILED, getString(AntInterface.hasAntSupport(LocationAndTrackService.this)
						? R.string.Text_ANT_Service_Required : R.string.Text_ANT_Not_Supported));
				return false;
			}
			// Set before the thread starts, so the read loop's condition holds from its first
			// check.
			m_isHRMRunning = true;
			reportHRMStatus(Constants.HRM_STATUS_SEARCHING, "");
			new Thread() {
				@Override
				public void run() {
					readHeartRateBelt(_deviceAddress);
				}
			}.start();
			return true;
		}

		public boolean stopHeartRateMonitoring() {
			boolean wasRunning = m_isHRMRunning;
			// Clearing the flag ends the read loop; closing the socket makes a blocking connect or
			// read fail, and because the field is then null, the reader does not report a failure.
			m_isHRMRunning = false;
			closeBtSocket();
			m_hrListener = null;
			return wasRunning;
		}

		public void setNavigationListener(NavigationListener _navListener, NavigationListener _routePlanListener) {
			m_navListener = _navListener;
			m_routePlanListener = _routePlanListener;
			// Sends the current target at once, so a newly attached listener need not wait for the
			// next change.
			if (m_navTarget != null) {
				sendTarget(m_navTarget);
			}
		}

		public boolean stopCycloStats() {
			boolean saved;
			synchronized (m_cycloBuilder) {
				saved = m_cycloBuilder.stop();
			}
			// The reschedule is posted to the main-looper handler rather than run in place.
			m_handler.post(new Runnable() {
				public void run() {
					scheduleGpsTimeout();
				}
			});
			return saved;
		}

		public boolean isCycloActive() {
			return m_cycloBuilder.isActive();
		}

		public boolean isHRMRunning() {
			return m_isHRMRunning;
		}

		public boolean resumeHeartRateMonitoring(HeartRateListener _hrListener) {
			// Only re-attaches the listener when a session is still running.
			if (m_isHRMRunning) {
				m_hrListener = _hrListener;
			}
			return m_isHRMRunning;
		}

		public boolean isNavigating() {
			return m_navTour != null && m_navPoints != null;
		}

		public void alertConfigChanged() {
			m_cycloBuilder.onConfigChanged();
			m_statsBuilder.onConfigChanged();
			readSettings();
		}
	}

	/**
	 * Saves a snapshot and chains itself every AUTOSAVE_TIMER while recording; the chain ends at
	 * the first run after recording stops.
	 */
	private final Runnable m_autoSaveRunnable = new Runnable() {
		public void run() {
			if (m_isRecording) {
				m_autoSaveBuilder.autoSaveTrack(buildAutoSaveTrack());
				m_handler.postDelayed(this, Constants.AUTOSAVE_TIMER);
			}
		}
	};

	private final Runnable m_gpsTimeoutRunnable = new Runnable() {
		// Switches GPS off only when not recording; a paused recording keeps GPS on and only the
		// listener is told.
		public void run() {
			// when nothing records, GPS is switched off here; a paused recording asks the user
			if (!m_isRecording) {
				((ILocationAndTrackService) m_binder).stopLocationUpdates();
			}
			if (m_locTracListener != null) {
				m_locTracListener.onGPSTimeout();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The builders read the gateway's settings.
		if (UpmoveApiGateway.getInstance().getShared() == null) {
			UpmoveApiGateway.getInstance().init(getApplicationContext());
		}
		m_handler = new Handler(Looper.getMainLooper());
		m_locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		m_sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		m_statsBuilder = new StatsBuilder();
		m_cycloBuilder = new CycloCompBuilder();
		m_autoSaveBuilder = new AutoSaveBuilder();
		// Must come after the builders are created, since readSettings ends in scheduleGpsTimeout,
		// which reads m_cycloBuilder.
		readSettings();
	}

	@Override
	public int onStartCommand(Intent _intent, int _flags, int _startId) {
		// Asks the system to restart the service after it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent _intent) {
		return m_binder;
	}

	@Override
	public void onDestroy() {
		m_locationManager.removeUpdates(this);
		m_sensorManager.unregisterListener(this);
		m_handler.removeCallbacksAndMessages(null);
		// Clearing the flag before closing lets the reader thread end without reporting a failure.
		m_isHRMRunning = false;
		closeBtSocket();
		super.onDestroy();
	}

	/**
	 * Reads the settings that ConfigAc writes: recording distance, GPS timeout (minutes, 0 = never),
	 * GPS warning (accuracy in m, 0 = off) and the barometer with its reference.
	 */
	private void readSettings() {
		// The defaults here match the field initialisers, except that automatic calibration
		// defaults to on.
		android.content.SharedPreferences shared = UpmoveApiGateway.getInstance().getShared();
		m_recordingDistance = shared.getInt(Constants.CONFIG_DISTANCE, 10);
		m_gpsTimeout = shared.getInt(Constants.CONFIG_GPSTIMEOUT, 0);
		m_gpsWarning = shared.getInt(Constants.CONFIG_GPSWARNING, 50);
		m_isBarometerAutomatic = shared.getBoolean(Constants.CONFIG_BAROMETER_AUTOMATIC, true);
		m_referenceAltitude = shared.getFloat(Constants.BAROMETER_REFERENCE_ALTITUDE, 0f);
		m_referencePressure = shared.getFloat(Constants.BAROMETER_REFERENCE_PRESSURE, SensorManager.PRESSURE_STANDARD_ATMOSPHERE);
		Sensor pressure = m_sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		// Unregistering first means repeated calls never leave the pressure listener registered
		// twice.
		m_sensorManager.unregisterListener(this);
		m_isBarometerOn = shared.getBoolean(Constants.CONFIG_BAROMETER, false) && pressure != null;
		if (m_isBarometerOn) {
			m_sensorManager.registerListener(this, pressure, SensorManager.SENSOR_DELAY_NORMAL);
			requestBarometerCalibration();
		} else {
			m_currentPrp = null;
		}
		scheduleGpsTimeout();
	}

	private void requestBarometerCalibration() {
		// The gateway flag is read and cleared by onSensorChanged at the next pressure event that
		// has a fix with altitude.
		if (m_isBarometerOn && m_isBarometerAutomatic) {
			UpmoveApiGateway.getInstance().setAutomaticBarometerCalibrationNeeded(true);
		}
	}

	/**
	 * The GPS timeout runs while a recording is paused or nothing records (no recording, no lap,
	 * no navigation).
	 */
	private void scheduleGpsTimeout() {
		m_handler.removeCallbacks(m_gpsTimeoutRunnable);
		// Example: while recording and not paused, idle is false; with no recording, no active lap
		// and no navigation points, it is true.
		boolean idle = m_isRecording ? m_isPaused : (!m_cycloBuilder.isActive() && m_navPoints == null);
		if (m_isGpsOn && m_gpsTimeout > 0 && idle) {
			// For example, a setting of 5 posts the runnable after 5 * TIME_MINUTE.
			m_handler.postDelayed(m_gpsTimeoutRunnable, m_gpsTimeout * Constants.TIME_MINUTE);
		}
	}

	@Override
	public void onLocationChanged(Location _location) {
		m_lastLocation = _location;
		Location location = _location;
		double averageAltitude;
		if (m_isBarometerOn && m_currentPrp != null) {
			averageAltitude = m_currentPrp.getHeight();
			// The barometer height goes into a copy, so listeners still receive the raw fix
			// unchanged.
			location = new Location(_location);
			location.setAltitude(averageAltitude);
		} else {
			m_gpsAltitudes.add(_location.getAltitude());
			// Example with a window of 3: altitudes 100, 103 and 106 give an average of 103, and
			// the next fix drops the 100.
			if (m_gpsAltitudes.size() > Constants.ELEVATION_SMOOTHING_FACTOR) {
				m_gpsAltitudes.remove(0);
			}
			double sum = 0;
			for (Double alt : m_gpsAltitudes) {
				sum += alt;
			}
			averageAltitude = sum / m_gpsAltitudes.size();
		}
		m_currentAltitude = averageAltitude;
		checkGpsWarning(_location);

		// The location listeners always get the raw fix, whatever the recording state.
		if (m_locationListener != null) {
			m_locationListener.onLocationUpdate(_location);
		}
		// Iterates over a copy so a listener may add or remove path listeners during the call.
		for (UpmoveLocationListener l : new Vector<UpmoveLocationListener>(m_pathListeners)) {
			l.onLocationUpdate(_location);
		}
		boolean recording = m_isRecording && !m_isPaused;
		// The recording listener is attached only while actively recording, and stats are fed on
		// every fix.
		m_statsBuilder.setRecordingListener(recording ? m_recListener : null);
		m_statsBuilder.addNewLocation(location, averageAltitude, null, m_ignoreNextAltitudeDifference);
		if (recording) {
			recordLocation(location);
		}
		synchronized (m_cycloBuilder) {
			if (m_cycloBuilder.isActive()) {
				m_cycloBuilder.addLocation(location, averageAltitude, null, m_ignoreNextAltitudeDifference);
			}
		}
		// Cleared only after both builders have seen the flag with this fix.
		m_ignoreNextAltitudeDifference = false;
		if (m_navPoints != null) {
			navigate(_location);
		}
	}

	@Override
	public void onProviderEnabled(String _provider) {
		if (m_locTracListener != null) {
			m_locTracListener.onGPSStatusUpdate(true);
		}
	}

	@Override
	public void onProviderDisabled(String _provider) {
		if (m_locTracListener != null) {
			m_locTracListener.onGPSStatusUpdate(false);
		}
	}

	@Override
	public void onStatusChanged(String _provider, int _status, Bundle _extras) {
	}

	/**
	 * The warning signal sounds once when the accuracy of a recording's fixes gets worse than the
	 * set value.
	 */
	private void checkGpsWarning(Location _location) {
		// Example: with a setting of 50, a fix accurate to 80 m counts as weak.
		boolean weak = m_gpsWarning > 0 && _location.getAccuracy() > m_gpsWarning;
		boolean recording = (m_isRecording && !m_isPaused) || m_cycloBuilder.isActive();
		if (weak && !m_isGpsSignalWeak && recording) {
			// create returns null when the sound cannot be loaded, and then no alarm plays.
			MediaPlayer player = MediaPlayer.create(this, R.raw.alarm);
			if (player != null) {
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer _mp) {
						// Releases the player once it has finished, so each alarm frees its own
						// player.
						_mp.release();
					}
				});
				player.start();
			}
		}
		// Updated on every fix, so the alarm can sound again only after the signal has recovered.
		m_isGpsSignalWeak = weak;
	}

	/**
	 * Adds the fix to the recorded track once it is more than the recording distance away from the
	 * last recorded point.
	 */
	private void recordLocation(Location _location) {
		// Stays 0 for the first point, so the first point adds nothing to the distance.
		float[] distance = new float[1];
		if (!m_locations.isEmpty()) {
			GPXUtilities.WptPt last = m_locations.lastElement();
			Location.distanceBetween(last.lat, last.lon, _location.getLatitude(), _location.getLongitude(), distance);
			// Example with a 10 m setting: a fix 8 m away is skipped, and later fixes are still
			// measured from the same last point until one is more than 10 m away.
			if (distance[0] <= m_recordingDistance) {
				return;
			}
		}
		GPXUtilities.WptPt wpt = new GPXUtilities.WptPt();
		wpt.lat = _location.getLatitude();
		wpt.lon = _location.getLongitude();
		wpt.ele = _location.getAltitude();
		wpt.time = _location.getTime();
		if (m_locations.isEmpty()) {
			m_maxlat = m_minlat = wpt.lat;
			m_maxlong = m_minlong = wpt.lon;
		}
		m_maxlat = Math.max(m_maxlat, wpt.lat);
		m_minlat = Math.min(m_minlat, wpt.lat);
		m_maxlong = Math.max(m_maxlong, wpt.lon);
		m_minlong = Math.min(m_minlong, wpt.lon);
		m_locations.add(wpt);
		m_overallDistance += distance[0];
		m_lastLocUpdate = wpt.time;
	}

	private AutoSaveTrack buildAutoSaveTrack() {
		// The vectors are copied, so the autosave works on a snapshot while recording continues.
		AutoSaveTrack ast = new AutoSaveTrack(m_categoryId, m_startTimestamp, m_maxlat, m_maxlong, m_minlat, m_minlong, m_lastLocUpdate,
				new Vector<GPXUtilities.WptPt>(m_locations), new Vector<RoadType>(m_roadTypes), new Vector<RoadMap>(m_roadMaps),
				new Vector<PointOfInterest>(m_pois), m_overallDistance, m_statsBuilder.getOverallDistance(), (int) m_statsBuilder.getAltUp(),
				(int) m_statsBuilder.getAltDown(), (int) m_currentAltitude);
		ast.setStats(m_statsBuilder.getAltUp(), m_statsBuilder.getAltDown(), m_statsBuilder.getOverallDistance(), m_statsBuilder.getAvgSpeed());
		return ast;
	}

	private void clearRecording() {
		m_locations = new Vector<GPXUtilities.WptPt>();
		m_roadTypes = new Vector<RoadType>();
		m_roadMaps = new Vector<RoadMap>();
		m_pois = new Vector<PointOfInterest>();
		m_overallDistance = 0;
		m_lastLocUpdate = 0;
		m_maxlat = m_maxlong = m_minlat = m_minlong = 0;
	}

	private static <T> void addAllIfAny(Vector<T> _to, Vector<T> _from) {
		if (_from != null) {
			_to.addAll(_from);
		}
	}

	// ---------------------------------------------------------------- navigation

	private void startNavigation(List<TrackPoint> _points) {
		// Example: gaps of 100 m and 150 m give cumulative distances 0, 100 and 250.
		m_navPoints = _points;
		m_navDistances = new double[_points.size()];
		for (int i = 1; i < _points.size(); i++) {
			m_navDistances[i] = m_navDistances[i - 1] + distance(_points.get(i - 1), _points.get(i));
		}
		m_navIndex = 0;
		m_navStatus = 0;
		m_navTarget = null;
		// The first point becomes the first target.
		updateTarget(_points.get(0));
		scheduleGpsTimeout();
	}

	/**
	 * Follows the fix along the navigation points: the nearest point ahead gives the distances and
	 * the next target; a single point is navigated to directly.
	 */
	private void navigate(Location _location) {
		GeoPoint here = new GeoPoint(_location);
		int last = m_navPoints.size() - 1;
		int nearest = m_navIndex;
		double best = Double.MAX_VALUE;
		// Searching from m_navIndex means the nearest point never moves back along the track.
		for (int i = m_navIndex; i <= last; i++) {
			double d = distance(here, m_navPoints.get(i));
			if (d < best) {
				best = d;
				nearest = i;
			}
			// look no further than the start tolerance ahead once the track is near
			if (best <= Constants.NAV_ON_TRACK_TOLERANCE && m_navDistances[i] - m_navDistances[m_navIndex] > Constants.NAV_START_TOLERANCE) {
				break;
			}
		}
		m_navIndex = nearest;

		int status;
		// Checked in order: finish first, then a single point, then on track, then the start area,
		// else outside the track.
		if (nearest == last && best <= Constants.NAV_FINISH_TOLERANCE) {
			status = Constants.NAV_STATUS_AT_FINISH;
		} else if (last == 0) {
			status = Constants.NAV_STATUS_POINT_NAV;
		} else if (best <= Constants.NAV_ON_TRACK_TOLERANCE) {
			status = nearest == 0 ? Constants.NAV_STATUS_AT_START : Constants.NAV_STATUS_AT_TRACK;
		} else if (nearest == 0) {
			status = best <= Constants.NAV_START_TOLERANCE ? Constants.NAV_STATUS_AT_START : Constants.NAV_STATUS_BEFORE_START;
		} else {
			status = Constants.NAV_STATUS_OUTSIDE_TRACK;
		}

		// Example: with cumulative distances 0, 100 and 250 and the nearest point at index 1, 150
		// m remain; a single point uses the direct distance instead.
		int toFinish = (int) (m_navDistances[last] - m_navDistances[nearest]);
		if (last == 0) {
			toFinish = (int) best;
		}
		if (m_navTrackListener != null) {
			m_navTrackListener.onNewTrackPointUpate(here);
		}
		if (m_locTracListener != null) {
			m_locTracListener.onNavigationDistanceUpdate((int) best, toFinish, (int) m_navDistances[nearest], m_navPoints.get(nearest).getRemainingAltitude());
		}
		// The target is the point after the nearest one, or the last point at the end.
		updateTarget(m_navPoints.get(Math.min(nearest + 1, last)));
		if (status != m_navStatus) {
			m_navStatus = status;
			if (m_locTracListener != null) {
				m_locTracListener.onNavigationStatusUpdate(status);
			}
		}
	}

	private static double distance(GeoPoint _a, GeoPoint _b) {
		float[] result = new float[1];
		// Goes through the integer E6 coordinates, so positions are rounded to millionths of a
		// degree.
		Location.distanceBetween(_a.getLatitudeE6() / 1E6, _a.getLongitudeE6() / 1E6, _b.getLatitudeE6() / 1E6, _b.getLongitudeE6() / 1E6, result);
		return result[0];
	}

	private void updateTarget(GeoPoint _target) {
		// A target equal to the current one is not sent again.
		if (!_target.equals(m_navTarget)) {
			m_navTarget = _target;
			sendTarget(_target);
		}
	}

	private void sendTarget(GeoPoint _target) {
		if (m_navListener != null) {
			m_navListener.onTargetUpdate(_target);
		}
		if (m_routePlanListener != null) {
			m_routePlanListener.onTargetUpdate(_target);
		}
	}

	// ---------------------------------------------------------------- heart rate

	/**
	 * Connects to the belt over RFCOMM and turns its bytes into heart rates: the median of the last
	 * five parsed values is the current rate.
	 */
	private void readHeartRateBelt(String _address) {
		// Runs on its own thread, started by startHeartRateMonitoring.
		BluetoothSocket socket = null;
		try {
			socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(_address).createRfcommSocketToServiceRecord(SPP_UUID);
			// Stored before connect, so stopHeartRateMonitoring can close it while connect still
			// blocks.
			m_btSocket = socket;
			socket.connect();
			reportHRMStatus(Constants.HRM_STATUS_CONNECTED, "");
			InputStream in = socket.getInputStream();
			PolarHeartRateParser parser = new PolarHeartRateParser();
			ArrayList<Integer> rates = new ArrayList<Integer>();
			byte[] buffer = new byte[64];
			int read;
			// Ends when monitoring stops, when read returns no bytes or the end of the stream, or
			// when an exception is thrown.
			while (m_isHRMRunning && (read = in.read(buffer)) > 0) {
				// Hands the parser only the bytes that were read.
				byte[] data = new byte[read];
				System.arraycopy(buffer, 0, data, 0, read);
				int hr = parser.parseBuffer(data);
				if (hr > 0) {
					HeartRateUtilities.insertHeartRateToList(hr, rates);
					// A median is reported only when the list size equals MAXLENGTHOFLIST.
					if (rates.size() == HeartRateUtilities.MAXLENGTHOFLIST) {
						addHeartRate(HeartRateUtilities.selectMedianValue(rates));
					}
				}
			}
		} catch (IOException | SecurityException | IllegalArgumentException e) {
			Log.w(TAG, "heart rate belt", e);
		}
		// Reports a failure only when not stopped by the user and the socket was not replaced by a
		// newer session.
		if (m_isHRMRunning && socket == m_btSocket) {
			m_isHRMRunning = false;
			closeBtSocket();
			// The message is a fixed text, not a string resource.
			reportHRMStatus(Constants.HRM_STATUS_FAILED, "Verbindung zum Pulsgurt fehlgeschlagen.");
		}
	}

	/**
	 * Called on the reader thread; only the listener and lap calls are posted to the main looper.
	 */
	private void addHeartRate(int _hr) {
		m_hrSum += _hr;
		m_hrCount++;
		m_hrMin = m_hrMin == 0 ? _hr : Math.min(m_hrMin, _hr);
		m_hrMax = Math.max(m_hrMax, _hr);
		// The average uses integer division, e.g. 70, 80 and 75 give 225 / 3 = 75; copies go into
		// finals for the runnable.
		final int current = _hr, average = m_hrSum / m_hrCount, minimum = m_hrMin, maximum = m_hrMax;
		m_handler.post(new Runnable() {
			public void run() {
				synchronized (m_cycloBuilder) {
					if (m_cycloBuilder.isActive()) {
						m_cycloBuilder.addHeartBeat(current, average, minimum, maximum);
					}
				}
				if (m_hrListener != null) {
					m_hrListener.onHRMStatsUpdate(current, average, minimum, maximum);
				}
			}
		});
	}

	/** The listeners show dialogs, so the status goes to them on the main thread. */
	private void reportHRMStatus(final int _status, final String _message) {
		// The listener is captured at call time, so a status posted before a stop still reaches
		// the listener that was set then.
		final HeartRateListener listener = m_hrListener;
		m_handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onHRMStatusChange(_status, _message);
				}
			}
		});
	}

	private void closeBtSocket() {
		BluetoothSocket socket = m_btSocket;
		// The field is cleared before closing, so a reader that ends later sees a different socket
		// and stays silent.
		m_btSocket = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.w(TAG, "closing the heart rate belt", e);
			}
		}
	}

	// ---------------------------------------------------------------- barometer

	@Override
	public void onSensorChanged(SensorEvent _event) {
		// The first value of a pressure event, in hPa.
		float pressure = _event.values[0];
		UpmoveApiGateway gw = UpmoveApiGateway.getInstance();
		// Calibrates only when automatic, requested, and a fix with altitude exists; otherwise the
		// stored reference stays.
		if (m_isBarometerAutomatic && gw.isAutomaticBarometerCalibrationNeeded() && m_lastLocation != null && m_lastLocation.hasAltitude()) {
			m_referenceAltitude = m_lastLocation.getAltitude();
			m_referencePressure = pressure;
			gw.getShared().edit().putFloat(Constants.BAROMETER_REFERENCE_ALTITUDE, (float) m_referenceAltitude)
					.putFloat(Constants.BAROMETER_REFERENCE_PRESSURE, pressure).commit();
			gw.setAutomaticBarometerCalibrationNeeded(false);
		}
		// Example: when the pressure equals the reference pressure, the difference is 0 and the
		// height equals the reference altitude.
		double height = m_referenceAltitude + SensorManager.getAltitude((float) m_referencePressure, pressure);
		m_currentPrp = new PressureReferencePoint(pressure, height);
		m_currentAltitude = height;
		// The stats get each barometer height at once, independent of fixes.
		m_statsBuilder.showAltitude(height);
	}

	@Override
	public void onAccuracyChanged(Sensor _sensor, int _accuracy) {
	}
}
