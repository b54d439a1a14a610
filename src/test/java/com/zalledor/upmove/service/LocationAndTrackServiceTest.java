/*
 * Drives the location and track service through inputs that TestHost simulates: GPS fixes,
 * pressure readings, a Bluetooth belt socket and looper time. setUp starts a fresh service and
 * registers one Listener for location, stats and cycling stats; the Listener records every
 * callback so the tests can inspect their order and values. The tests cover laps stored in the
 * gateway's cycling database, recorded and autosaved tours, navigation distances and statuses,
 * heart-rate statistics, barometric height and the GPS timeout. All fixes move north along
 * longitude 14.0 in steps of STEP, 6 seconds apart.
 */
package com.zalledor.upmove.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;

import com.zalledor.upmove.TestHost;
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.data.ElevationDifferenceContainer;
import com.zalledor.upmove.data.NavTour;
import com.zalledor.upmove.data.api.CategorieRoadType;
import com.zalledor.upmove.data.api.FitnessData;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.api.TrackData;
import com.zalledor.upmove.listener.CycleStatsListener;
import com.zalledor.upmove.listener.HeartRateListener;
import com.zalledor.upmove.listener.LocTracServiceListener;
import com.zalledor.upmove.listener.StatsListener;
import com.zalledor.upmove.sensor.PolarHeartRateParser;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.utilities.GPXUtilities;

@RunWith(RobolectricTestRunner.class)
public class LocationAndTrackServiceTest
{
	/** About 50 m of latitude */
	private static final double STEP = 50 / 111195.0;

	private UpmoveApiGateway m_gw;
	private ILocationAndTrackService m_svc;
	private final Listener m_l = new Listener();
	/**
	 * The clock only moves forward, by 6 s per fix, so fixes stay in time order across several
	 * rides in one test.
	 */
	private long m_time = System.currentTimeMillis();
	/**
	 * 5 m/s is 18 km/h; a test can raise it before a ride, as 7 m/s gives 25.2 km/h.
	 */
	private float m_speed = 5f;

	/** Records what the service reports, as the activities would show it. */
	static class Listener implements CycleStatsListener, StatsListener, LocTracServiceListener, HeartRateListener
	{
		/**
		 * Only the last cycling update is kept: climb, maximum incline, maximum decline, minimum
		 * speed, lap distance, total distance and average decline, in that order.
		 */
		double[] cyclo;
		Double altitude;
		List<int[]> nav = new ArrayList<int[]>();
		/**
		 * GPS on and off (stored as 1 and 0), navigation status and heart-rate monitor status all
		 * go into this one list, so tests read it by position or with contains.
		 */
		List<Integer> status = new ArrayList<Integer>();
		List<int[]> hr = new ArrayList<int[]>();
		boolean timeout;

		public void onStatsUpdate(double _alt, double _altUp, double _altDown, double _maxAlt, double _minAlt, double _incline,
				double _maxIncline, double _maxDecline, double _avgIncline, double _avgDecline, double _speed, double _maxSpeed,
				double _minSpeed, double _avgSpeed, double _distance, double _totalDistance, Float _accuracy, long _nettoTime)
		{
			cyclo = new double[] { _altUp, _maxIncline, _maxDecline, _minSpeed, _distance, _totalDistance, _avgDecline };
		}

		public void onStatsUpdate(Double _speed, Double _altitude, Double _altUp, Double _altDown, Double _avgSpeed, Double _distance, Float _accuracy)
		{
			altitude = _altitude;
		}

		public void onNavigationDistanceUpdate(int _distanceToTrack, int _distanceToFinish, int _passedDistance, double _remainingAltitude)
		{
			// The remaining altitude is cut to an int so that all four values fit in one array.
			nav.add(new int[] { _distanceToTrack, _distanceToFinish, _passedDistance, (int) _remainingAltitude });
		}

		public void onGPSStatusUpdate(boolean _enabled)
		{
			status.add(_enabled ? 1 : 0);
		}

		public void onGPSTimeout()
		{
			timeout = true;
		}

		public void onNavigationStatusUpdate(int _status)
		{
			status.add(_status);
		}

		public void onHRMStatusChange(int _status, String _message)
		{
			status.add(_status);
		}

		public void onHRMStatsUpdate(int _currentHR, int _averageHR, int _minimumHR, int _maximumHR)
		{
			hr.add(new int[] { _currentHR, _averageHR, _minimumHR, _maximumHR });
		}
	}

	@Before
	public void setUp()
	{
		m_gw = TestHost.gateway();
		m_svc = TestHost.startService();
		m_svc.startLocationUpdates(m_l, m_l, null);
		m_svc.setCycloStatsListener(m_l);
	}

	/** Fixes 6 s apart going north 50 m each, at the given altitudes and m_speed. */
	private void ride(double _fromLat, double... _altitudes)
	{
		for (int i = 0; i < _altitudes.length; i++) {
			m_time += 6000;
			// The first fix of a ride is at _fromLat, and the longitude never changes, so each
			// step is 50 m of distance.
			TestHost.fix(_fromLat + i * STEP, 14.0, _altitudes[i], m_speed, m_time);
		}
	}

	private static double[] climb(double _from, double _perStep, int _n)
	{
		double[] alts = new double[_n];
		for (int i = 0; i < _n; i++) {
			// For example, climb(500, 5, 30) gives 500, 505, up to 645.
			alts[i] = _from + i * _perStep;
		}
		return alts;
	}

	private static void waitFor(java.util.function.BooleanSupplier _done)
	{
		// waitUntil returns false when it gives up, so a timeout becomes a test failure.
		assertTrue(TestHost.waitUntil(_done));
	}

	@Test
	public void lapIsSavedWithDistanceClimbAndMaxIncline()
	{
		m_svc.startCycloStats(1);
		assertTrue(m_svc.isCycloActive());
		ride(48.0, climb(500, 5, 30)); // 29 steps of 50 m, 5 m up each: 10 %

		assertTrue(m_svc.stopCycloStats());
		FitnessData fd = m_gw.getCycloDB().getLastLapFitnessData();
		assertEquals(0, m_l.cyclo[6], 0); // no downhill step: the average decline is 0
		// 30 fixes make 29 steps of 50 m, which is 1450 m.
		assertEquals(1450, fd.length, 5);
		// Of the 145 m climbed in 29 steps of 5 m, the check only requires more than 100.
		assertTrue("climb " + fd.elevationUp, fd.elevationUp > 100 && fd.elevationUp <= 145);
		assertEquals(10, fd.upMax, 0.5);
		assertEquals(0, fd.downMax, 0.01);
		// Every fix has the same speed of 5 m/s, so the minimum equals the 18 km/h it converts to.
		assertEquals(18, fd.speedMin, 0.01);
		// The day's activity, found by the current time, holds the one saved lap.
		assertEquals(1, m_gw.getActivityFromSD(System.currentTimeMillis()).getLaps().length);
	}

	@Test
	public void lapKeepsItsExtremesWithoutAScreenAndTotalsHandedBackGrow()
	{
		m_svc.startCycloStats(1);
		m_svc.removeListener(); // the screen is gone, the lap goes on
		ride(48.0, climb(500, 5, 30));
		assertTrue(m_svc.stopCycloStats());
		FitnessData fd = m_gw.getCycloDB().getLastLapFitnessData();
		assertEquals(10, fd.upMax, 0.5);
		assertEquals(18, fd.speedMax, 0.01);

		// The builder is used directly: addLocation returns the running totals, which the caller
		// must pass into the next call, starting from null.
		CycloCompBuilder b = new CycloCompBuilder();
		b.start(1);
		ElevationDifferenceContainer edc = null;
		for (int i = 0; i < 30; i++) {
			android.location.Location l = new android.location.Location("gps");
			l.setLatitude(48.0 + i * STEP);
			l.setAltitude(500 + i * 5);
			l.setTime(m_time += 6000);
			edc = b.addLocation(l, 500 + i * 5, edc, false); // the caller hands the totals back
		}
		assertTrue("climb " + edc.altitudeUp, edc.altitudeUp > 100);
	}

	@Test
	public void lapTellsInclineFromDeclineAndTooShortLapIsNotSaved()
	{
		m_svc.startCycloStats(1);
		// The first 20 altitudes rise from 500 to 595; then i = 20 gives 600 and i = 39 gives 505,
		// so the lap climbs and then descends.
		double[] alts = climb(500, 5, 40);
		for (int i = 20; i < 40; i++) {
			alts[i] = 600 - (i - 20) * 5;
		}
		ride(48.0, alts);

		assertTrue(m_l.cyclo[1] > 5); // maximum incline
		assertTrue(m_l.cyclo[2] < -5); // maximum decline
		assertTrue(m_svc.stopCycloStats());
		FitnessData fd = m_gw.getCycloDB().getLastLapFitnessData();
		assertTrue(fd.elevationDown > 20);
		assertTrue(fd.downAvg < 0 && fd.upAvg > 0);

		m_svc.startCycloStats(1);
		// A lap with a single fix is too short, so stopping reports false.
		ride(48.0, 500);
		assertFalse(m_svc.stopCycloStats());
	}

	@Test
	public void secondLapStartsFromZero()
	{
		m_svc.startCycloStats(1);
		ride(48.0, climb(645, -5, 20)); // downhill to 550 m
		assertTrue(m_svc.stopCycloStats());
		// The first lap is 19 steps of 50 m, about 950 m.
		double firstLap = m_gw.getCycloDB().getLastLapFitnessData().length;

		m_svc.startCycloStats(1);
		// The second lap starts where the first ended and stays flat at 550 m, so any climb or
		// incline seen here would be carried over from the first lap.
		ride(48.0 + 19 * STEP, climb(550, 0, 20));
		assertEquals(0, m_l.cyclo[0], 0.01); // climb
		assertEquals(0, m_l.cyclo[1], 0.01); // maximum incline
		assertEquals(950, m_l.cyclo[4], 5); // lap distance
		// The total runs on across laps while the lap distance restarts.
		assertEquals(firstLap + 950, m_l.cyclo[5], 5); // total distance
		assertTrue(m_svc.stopCycloStats());
		FitnessData fd = m_gw.getCycloDB().getLastLapFitnessData();
		assertEquals(0, fd.upMax, 0.01);
		assertEquals(550, fd.elevationMin, 0.01);
	}

	@Test
	public void theDayMergesItsLapsIntoTheMeanSpeedTheSteepestDeclineAndTheMinima()
	{
		m_svc.startCycloStats(1);
		ride(48.0, climb(600, -5, 10)); // 10 % down at 18 km/h
		assertTrue(m_svc.stopCycloStats());
		double decline = m_gw.getCycloDB().getLastLapFitnessData().downMax;
		assertTrue(decline < -5);
		m_speed = 7f;
		m_svc.startCycloStats(1);
		ride(48.0, climb(500, 0, 10)); // flat at 25.2 km/h
		assertTrue(m_svc.stopCycloStats());

		FitnessData today = m_gw.getCycloDB().getTodaysFitnessData();
		// Both laps have 9 steps in equal time, at 18 and 25.2 km/h, so the mean of the day is
		// 21.6.
		assertEquals(21.6, today.speedAvg, 0.1);
		assertEquals(decline, today.downMax, 0.01);
		FitnessData day = m_gw.getActivityFromSD(System.currentTimeMillis()).getActivityFitnessData();
		assertEquals(18, day.speedMin, 0.01);
		// The day's minimum speed comes from the first lap and its minimum elevation of 500 m from
		// the flat second lap.
		assertEquals(500, day.elevationMin, 0.01);
	}

	private Track onlyTour()
	{
		// The cache is reset so the stored tours are read; a recording must have produced exactly
		// one.
		m_gw.resetTourCache();
		Vector<Track> tours = m_gw.getOwnTracks();
		assertEquals(1, tours.size());
		return tours.get(0);
	}

	private List<GPXUtilities.WptPt> gpxOf(Track _tour)
	{
		TrackData td = m_gw.loadTrackdataFromSd(_tour.getId(), true);
		StringBuilder sb = new StringBuilder();
		// The track data is stored as string chunks, which are joined before the GPX is parsed;
		// the points come from the first segment of the first track.
		for (String s : td.getData()) {
			sb.append(s);
		}
		return GPXUtilities.loadGPXfromString(new java.io.StringReader(sb.toString()), false).tracks.get(0).segments.get(0).points;
	}

	@Test
	public void recordingIsStoredAsNotUploadedTourWithItsFixesPoiAndRoadTypes()
	{
		// The first argument is the recording's category and the second its road type, which is
		// why road type 7 comes first below.
		m_svc.startRecording(3, 7, false, false);
		ride(48.0, climb(500, 0, 5));
		// The POI is set at the fifth fix, 4 steps or 200 m in.
		assertNotNull(m_svc.setPOI("Quelle"));
		// The road-type change at that same spot becomes the second entry, at 200 m.
		m_svc.setRoadType(new CategorieRoadType(9, "Forstweg", "00ff00", false, 3));
		// The ride carries on from the fifth step, giving 10 recorded fixes over 9 steps, which is
		// 450 m.
		ride(48.0 + 5 * STEP, climb(500, 0, 5));
		m_svc.pauseRecording();
		ride(49.0, 500, 500); // not recorded while paused

		assertTrue(m_svc.stopRecording("Runde"));
		assertFalse(m_svc.isRecording());
		Track tour = onlyTour();
		assertEquals("Runde", tour.getName());
		assertTrue(m_gw.isTrackNotUploaded(tour.getId()));
		assertEquals(450, (int) tour.getLength(), 3);
		assertEquals(10, gpxOf(tour).size());
		TrackData td = m_gw.loadTrackdataFromSd(tour.getId(), true);
		assertEquals("Quelle", td.getPois()[0].getName());
		assertEquals(200, td.getPois()[0].getDistance(), 2);
		assertEquals(7, td.getRoadTypes()[0].getType());
		assertEquals(9, td.getRoadTypes()[1].getType());
		assertEquals(200, td.getRoadTypes()[1].getDistance(), 2);

		m_svc.startRecording(3, 7, false, false);
		// A recording with no fixes is not saved and reports false.
		assertFalse(m_svc.stopRecording("Leer"));
	}

	@Test
	public void autosaveIsAppendedOrSavedAsItsOwnTour() throws Exception
	{
		m_svc.startRecording(4, 7, false, false);
		ride(48.0, climb(500, 0, 4));
		m_svc.setPOI("Hütte");
		// Advancing the main looper by AUTOSAVE_TIMER fires the autosave. The write then finishes
		// in the background, so the test waits until the flag is set and the temporary track can
		// be loaded.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Constants.AUTOSAVE_TIMER));
		waitFor(() -> m_gw.getShared().getBoolean(Constants.AUTOSAVE, false) && new AutoSaveBuilder().loadTmpTrack() != null);

		// the service is started anew, as after a crash, and the user appends
		m_svc = TestHost.startService();
		m_svc.startLocationUpdates(m_l, m_l, null);
		// The final true asks to append to the autosave. The 0 and 1 passed are overridden: the
		// restored recording keeps category 4, road type 7 and the POI.
		m_svc.startRecording(0, 1, true, true);
		assertEquals(4, m_svc.getCurrentRecordingCategoryId());
		assertEquals("Hütte", m_svc.getCurrentRecordingPOIs().get(0).getName());
		assertEquals(7, m_svc.getCurrentRoadType().getType());
		ride(48.0 + 4 * STEP, climb(500, 0, 2));
		assertTrue(m_svc.stopRecording("Fortgesetzt"));
		assertFalse(m_gw.getShared().getBoolean(Constants.AUTOSAVE, true));
		// The 4 autosaved fixes plus 2 new ones give 6 points.
		assertEquals(6, gpxOf(onlyTour()).size());

		// a new recording first saves the old autosave as its own tour
		m_svc.startRecording(5, 1, true, false);
		// The save runs in the background, so each poll resets the cache before counting the
		// tours.
		waitFor(() -> {
			m_gw.resetTourCache();
			return m_gw.getOwnTracks().size() == 2;
		});
		for (Track t : m_gw.getOwnTracks()) {
			assertEquals(1, m_gw.loadTrackdataFromSd(t.getId(), true).getPois().length); // the autosave keeps its POI
		}
		assertTrue(m_svc.getCurrentRecordingPOIs().isEmpty());
	}

	private List<GPXUtilities.WptPt> tourPoints(int _n)
	{
		List<GPXUtilities.WptPt> pts = new ArrayList<GPXUtilities.WptPt>();
		for (int i = 0; i < _n; i++) {
			GPXUtilities.WptPt p = new GPXUtilities.WptPt();
			p.lat = 48.0 + i * STEP;
			p.lon = 14.0;
			// Each point is 10 m above the one before, so the 10 points rise 90 m over 450 m.
			p.ele = 500 + i * 10;
			pts.add(p);
		}
		return pts;
	}

	/** Starts navigating a tour of 10 points, 50 m and 10 m of climb apart, as MainAc does. */
	private List<GeoPoint> navigateTour(boolean _reverse)
	{
		List<GeoPoint> targets = new ArrayList<GeoPoint>();
		m_svc.startNavigating(new NavTour(12, 450, true, null), _reverse);
		// The points are set after startNavigating and before the target listener; every new
		// target the service picks is collected in order.
		m_svc.setNavigationPoints(tourPoints(10));
		m_svc.setNavigationListener(targets::add, null);
		return targets;
	}

	@Test
	public void navigatingReportsFallingDistanceAndTheFinish()
	{
		List<GeoPoint> targets = navigateTour(false);
		assertTrue(m_svc.isNavigating());
		assertNotNull(m_svc.getNavigatingTour());

		// The ride follows the tour point by point, so the first report shows 450 m to the finish
		// and 90 m still to climb.
		ride(48.0, climb(500, 10, 10));
		assertEquals(450, m_l.nav.get(0)[1], 2); // to the finish
		assertEquals(90, m_l.nav.get(0)[3]); // climb remaining
		for (int i = 1; i < 10; i++) {
			// The distance to the finish must fall at every fix.
			assertTrue(m_l.nav.get(i)[1] < m_l.nav.get(i - 1)[1]);
			assertEquals(0, m_l.nav.get(i)[0]); // on the track
		}
		assertEquals(450, m_l.nav.get(9)[2], 2); // passed
		assertEquals(Constants.NAV_STATUS_AT_FINISH, (int) m_l.status.get(m_l.status.size() - 1));
		// After the first fix, the second target is the tour's second point.
		assertEquals(48.0 + STEP, targets.get(1).getLatitudeE6() / 1e6, 1e-6);

		m_svc.stopNavigating();
		assertFalse(m_svc.isNavigating());
	}

	@Test
	public void reverseNavigationStartsAtTheEndAndPointNavigationIsNoTour()
	{
		List<GeoPoint> targets = navigateTour(true);
		assertTrue(m_svc.isReverseDirection());
		// In reverse, the first target is the tour's last point.
		assertEquals(48.0 + 9 * STEP, targets.get(0).getLatitudeE6() / 1e6, 1e-6);

		// One fix at the far end, at 590 m: the finish is the tour's start, 450 m away, and the
		// way there only goes down.
		ride(48.0 + 9 * STEP, 590);
		assertEquals(450, m_l.nav.get(0)[1], 2);
		assertEquals(0, m_l.nav.get(0)[3]); // downhill all the way
		assertEquals(Constants.NAV_STATUS_AT_START, (int) m_l.status.get(0));

		m_svc.stopNavigating();
		// Navigating to a single point does not count as navigating a tour.
		m_svc.setNavigationPoint(new com.zalledor.upmove.data.TrackPoint(new GeoPoint(48.01, 14.0)));
		assertFalse(m_svc.isNavigating());
		ride(48.0, 500);
		// From 48.0 to 48.01 is 0.01 degree, about 1112 m; entry 1 is read because entry 0 came
		// from the earlier fix.
		assertEquals(1112, m_l.nav.get(1)[1], 2);
		assertEquals(Constants.NAV_STATUS_POINT_NAV, (int) m_l.status.get(1));
	}

	private static byte[] polar(int _hr)
	{
		// header, length, its complement, sequence, status, heart rate, then filler
		return new byte[] { (byte) 0xfe, 8, (byte) 0xf7, 1, (byte) 0xf1, (byte) _hr, 0, 0, 0, 0 };
	}

	@Test
	public void heartRateBeltGivesCurrentAverageMinimumAndMaximum() throws Exception
	{
		// TestHost.belt gives the socket the service will get for that address, so the test can
		// write readings into it.
		BluetoothSocket belt = TestHost.belt("00:11:22:33:44:55");
		assertTrue(m_svc.startHeartRateMonitoring(Constants.HRM_BLUETOOTH, "00:11:22:33:44:55", m_l));
		waitFor(() -> m_l.status.contains(Constants.HRM_STATUS_CONNECTED));
		assertTrue(m_svc.isHRMRunning());
		int[] rates = { 100, 110, 120, 130, 140, 150, 90 };
		for (int i = 0; i < rates.length; i++) {
			TestHost.send(belt, polar(rates[i]));
			final int n = i;
			// After reading i, the expected number of updates is max(0, i - 3): nothing arrives
			// before the fifth reading, and 7 readings give 3 updates. The windows 100-140,
			// 110-150 and 120-150 with 90 have medians 120, 130 and 130; their average of 126.67
			// is reported as 126.
			waitFor(() -> m_l.hr.size() == Math.max(0, n - 3));
		}
		// medians of the last five: 120, 130, 130
		assertEquals(130, m_l.hr.get(2)[0]);
		assertEquals(126, m_l.hr.get(2)[1]);
		assertEquals(120, m_l.hr.get(2)[2]);
		assertEquals(130, m_l.hr.get(2)[3]);

		assertTrue(m_svc.stopHeartRateMonitoring());
		assertFalse(m_svc.isHRMRunning());
		// The ANT+ path fails to start and reports HRM_STATUS_FAILED to the listener.
		assertFalse(m_svc.startHeartRateMonitoring(Constants.HRM_ANTPLUS, null, m_l));
		waitFor(() -> m_l.status.contains(Constants.HRM_STATUS_FAILED));
	}

	@Test
	public void beltParserKeepsTheRateThroughScatteredBadBuffers()
	{
		PolarHeartRateParser parser = new PolarHeartRateParser();
		for (int i = 0; i < 8; i++) {
			assertEquals(120, parser.parseBuffer(polar(120)));
			// The zero-filled buffer is not a valid reading, and the parser answers with the last
			// good rate each time.
			assertEquals(120, parser.parseBuffer(new byte[10]));
		}
	}

	@Test
	public void barometricHeightFollowsPressureAgainstTheReference()
	{
		// The barometer is switched on with a reference of 400 m at 960 hPa.
		m_gw.getShared().edit().putBoolean(Constants.CONFIG_BAROMETER, true).putFloat(Constants.BAROMETER_REFERENCE_ALTITUDE, 400f)
				.putFloat(Constants.BAROMETER_REFERENCE_PRESSURE, 960f).commit();
		// Without a pressure sensor there is no barometer data.
		assertNull(m_svc.getCurrentBarometerData());
		TestHost.addPressureSensor();
		// alertConfigChanged makes the service take up the pressure sensor that was just added.
		m_svc.alertConfigChanged();
		TestHost.pressure(960f);
		assertEquals(400, m_svc.getCurrentBarometerData().getHeight(), 0.1);
		TestHost.pressure(950f);
		// A 10 hPa drop from the reference pressure reads as 88.2 m above the 400 m reference.
		assertEquals(488.2, m_svc.getCurrentBarometerData().getHeight(), 0.1);
		// The barometric height also reaches the stats listener as the altitude.
		assertEquals(488.2, m_l.altitude, 0.1);

		// automatic calibration, on until the user switches it off, takes the GPS altitude as the reference
		ride(48.0, 700);
		TestHost.pressure(950f);
		// After a GPS fix at 700 m, the same 950 hPa now reads 700 m, because the reference was
		// reset to the GPS altitude.
		assertEquals(700, m_svc.getCurrentBarometerData().getHeight(), 0.1);
		ride(48.0 + STEP, 800, 800);
		assertEquals(700, m_l.altitude, 0.1); // the barometer, not the GPS, gives the height
	}

	@Test
	public void gpsStatusAndTimeoutSwitchGpsOffWhenNothingRecords()
	{
		TestHost.setGpsEnabled(false);
		// Switching GPS off is reported first as 0.
		assertEquals(0, (int) m_l.status.get(0));

		TestHost.setGpsEnabled(true);
		// With the timeout set to 2, idling the looper for 2 minutes triggers onGPSTimeout while
		// nothing is recording.
		m_gw.getShared().edit().putInt(Constants.CONFIG_GPSTIMEOUT, 2).commit();
		m_svc.alertConfigChanged();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(2));
		assertTrue(m_l.timeout);
		// The altitude is cleared so that any update after the timeout would show; fixes while GPS
		// is off produce none.
		m_l.altitude = null;
		ride(48.0, 500, 500);
		assertNull(m_l.altitude); // GPS is off
	}
}
