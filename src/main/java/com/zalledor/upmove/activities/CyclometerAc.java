/*
 * Drives a live ride-recording screen. It binds to LocationAndTrackService and registers itself as
 * the listener for ride statistics, heart rate and chronometer ticks. Incoming values are cached
 * in fields and drawn into a main time/heart-rate panel and four tiles; tapping a tile cycles
 * which value it shows. A ViewFlipper, paged by swipe gestures, holds the live view and the
 * statistic lists, which a background task fills from CycloDB on creation, after a saved stop and
 * after a successful sync. In standalone mode the layout adds an osmdroid map, a timed menu and a
 * back-key exit dialog. Most button handlers call the service directly, so they rely on the
 * binding having already connected.
 */
package com.zalledor.upmove.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dsi.ant.AntInterface;
import com.zalledor.upmove.R;
import com.zalledor.upmove.adapter.AllLapsStatisticAdapter;
import com.zalledor.upmove.adapter.PeriodStatisticAdapter;
import com.zalledor.upmove.adapter.StatisticAdapter;
import com.zalledor.upmove.adapter.YearStatisticAdapter;
import com.zalledor.upmove.asynctask.AsyncTaskProgressListener;
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.data.CycloDB;
import com.zalledor.upmove.data.PeriodStatistic;
import com.zalledor.upmove.data.YearStatistic;
import com.zalledor.upmove.data.api.Activity;
import com.zalledor.upmove.data.api.Categories;
import com.zalledor.upmove.data.api.FitnessData;
import com.zalledor.upmove.listener.CycleStatsListener;
import com.zalledor.upmove.listener.HeartRateListener;
import com.zalledor.upmove.overlay.MyUpmoveLocationOverlay;
import com.zalledor.upmove.overlay.UpmoveScaleBarOverlay;
import com.zalledor.upmove.sensor.DeviceListActivity;
import com.zalledor.upmove.sensor.HeartRateZone;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.service.ILocationAndTrackService;
import com.zalledor.upmove.service.LocationAndTrackService;
import com.zalledor.upmove.utilities.Util;
import com.zalledor.upmove.views.UpmoveChronometer;
import com.zalledor.upmove.views.UpmoveMapView;

import java.text.NumberFormat;
import java.util.Vector;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;

/**
 * Acts as the service's ride-stats and heart-rate callback, as the click and touch handler for its
 * own views, and as the gesture and chronometer-tick listener, so one object receives every event
 * the screen reacts to.
 */
public class CyclometerAc extends BaseMainAc implements CycleStatsListener,
		View.OnClickListener,
		View.OnTouchListener, GestureDetector.OnGestureListener, HeartRateListener,
		UpmoveChronometer.OnChronometerTickListener {
	private static final String TAG = CyclometerAc.class.getSimpleName();

	/**
	 * Swipe thresholds used by onFling, in pixels and pixels per second: vertical drift over 250
	 * cancels the swipe, and horizontal travel must exceed 120 while horizontal speed exceeds 200.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected; handlers that
	 * dereference it assume the binding is live.
	 */
	ILocationAndTrackService m_loctracService = null;

	/**
	 * Both hold milliseconds. Brutto time comes from chronometer ticks and netto time from the
	 * service's stats updates; writeMainStats divides them by 1000.
	 */
	private long m_bruttoTime;
	private long m_nettoTime;

	private ImageView m_compBtn;
	private ImageView m_antBtn;
	private ImageView m_startBtn;
	private ImageView m_stopBtn;
	private TextView m_headerGpsAccuracy = null;
	private RelativeLayout m_mainStatsRoot = null;
	private TextView m_mainStatsTop = null;
	private ImageView m_mainTopRight = null;
	private TextView m_mainStatsBot = null;
	private ImageView m_mainBotRight = null;
	private ImageView m_mainBotHeart = null;
	private ImageView m_mainBotLeft = null;
	/**
	 * Ranges 0..3 and selects the main panel's content: 0 brutto time, 1 netto time, 2 average and
	 * current heart rate, 3 max and min heart rate.
	 */
	private int m_mainStatsCounter = 0;
	private int m_hrAverage;
	private int m_hrCurrent;
	private int m_hrMin;
	private int m_hrMax;

	private RelativeLayout m_fsmapStats1Root;
	private RelativeLayout m_fsmapStats2Root;
	private RelativeLayout m_fsmapStats3Root;
	private RelativeLayout m_fsmapStats4Root;
	private ImageView m_fsmapStats1Img;
	private ImageView m_fsmapStats2Img;
	private ImageView m_fsmapStats3Img;
	private ImageView m_fsmapStats4Img;
	private TextView m_fsmapStats1Text;
	private TextView m_fsmapStats2Text;
	private TextView m_fsmapStats3Text;
	private TextView m_fsmapStats4Text;

	/**
	 * Per-tile selectors advanced by the toggleStatsN methods; their ranges are 0..4, 0..4, 0..3
	 * and 0..1, and 0 shows the live value with no label image.
	 */
	private int m_mapStats1Counter = 0;
	private int m_mapStats2Counter = 0;
	private int m_mapStats3Counter = 0;
	private int m_mapStats4Counter = 0;

	/**
	 * Latest values from onStatsUpdate, kept so a tile toggle can redraw at once without waiting
	 * for the next update; m_minAltitude reads 9000 until the first update arrives.
	 */
	private double m_alt = 0.0f;
	private double m_altUp = 0.0f;
	private double m_altDown = 0.0f;
	private double m_maxAltitude = 0.0f;
	private double m_minAltitude = 9000.0f;
	private double m_incline = 0.0f;
	private double m_maxIncline = 0.0f;
	private double m_maxDecline = 0.0f;
	private double m_avgIncline = 0.0f;
	private double m_avgDecline = 0.0f;
	/**
	 * Speeds are stored in km/h, converted from the service's values on arrival in onStatsUpdate.
	 */
	private double m_currentSpeedKmh = 0.0f;
	private double m_maxSpeed = 0.f;
	private double m_minSpeed = 0.f;
	private double m_avgSpeed = 0.f;
	private double m_distance = 0.f;
	private double m_totalDistance = 0.f;

	private ImageView m_syncBtn = null;
	/**
	 * Index of the ViewFlipper child on screen, kept in step by hand with every flip; standalone
	 * mode starts at 1 so the statistics page shows before the map page at 0.
	 */
	private int m_current = 0;

	private ViewFlipper m_viewFlipper = null;
	private GestureDetector m_gestureDetector = null;
	private ListView m_liveStatisticList = null;
	private ListView m_dayStatisticList = null;
	private ListView m_weekStatisticList = null;
	private ListView m_monthStatisticList = null;
	private ListView m_yearStatisticList = null;
	private Vector<FitnessData> m_fdLapStatistic = null;
	private Vector<FitnessData> m_fdDayStatistic = null;
	private Vector<PeriodStatistic> m_weekStatistic = null;
	private Vector<PeriodStatistic> m_monthStatistic = null;
	private Vector<YearStatistic> m_yearStatistic = null;
	private FitnessData m_fitnessDataLastLap = null;
	private FitnessData m_fitnessDataToday = null;

	private StatisticAdapter m_liveStatsAdapter = null;
	private AllLapsStatisticAdapter m_allLapsStatsAdapter = null;
	private PeriodStatisticAdapter m_weekStatsAdapter = null;
	private PeriodStatisticAdapter m_monthStatsAdapter = null;
	private YearStatisticAdapter m_yearStatsAdapter = null;

	private UpmoveChronometer m_upc = null;

	private ProgressDialog m_hrmProgress = null;
	private HeartRateZone m_hrz = null;
	/**
	 * Records whether enableSwipe or disableSwipe ran last, so toggleSwipe knows which one to call
	 * next.
	 */
	private boolean m_isViewflipperEnabled = true;
	/**
	 * Cycles 0 north, 1 direction of travel, 2 route, as set by useNextMapOrientationMode.
	 */
	private int m_currentMapOrientation = 0;

	private ImageView m_mapSwipeBtn;
	private ImageView m_mapOrientationBtn;
	private TextView m_mapOrientationText;
	private LinearLayout m_menu_main = null;
	private RelativeLayout m_menu_more = null;
	private RelativeLayout m_menu_gps;
	private RelativeLayout m_menu_upgrade;

	private UpmoveMapView m_mapView = null;
	private MapController m_mapController = null;
	private MyUpmoveLocationOverlay m_myUpmoveLocationOverlay = null;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);

		if (UpmoveApiGateway.getInstance().isActivityLogStandalone()) {
			setContentView(R.layout.ac_cyclometer_standalone);
			startUp();

			m_mapView = (UpmoveMapView) findViewById(R.id.mapview);
			m_mapSwipeBtn = (ImageView) findViewById(R.id.map_swipe_btn);
			m_mapOrientationBtn = (ImageView) findViewById(R.id.map_orientation_btn);
			m_mapOrientationText = (TextView) findViewById(R.id.map_orientation_text);
			m_mapSwipeBtn.setOnClickListener(this);
			m_mapOrientationBtn.setOnClickListener(this);

			// show map
			m_mapView.setTileSource(TileSourceFactory.CYCLEMAP);
			m_mapView.setMultiTouchControls(true);

			m_mapController = m_mapView.getController();
			m_mapController.setZoom(15);

			// default center: Linz
			GeoPoint geoPoint = new GeoPoint(48303436, 14300637);
			m_mapController.setCenter(geoPoint);

			// Location overlay shows the position with its accuracy circle turned off, a compass,
			// and follow mode that keeps the map centred on the rider.
			m_myUpmoveLocationOverlay = new MyUpmoveLocationOverlay(this,
					m_mapView, m_resourceProxy, null);
			m_myUpmoveLocationOverlay.enableMyLocation();
			m_myUpmoveLocationOverlay.setDrawAccuracyEnabled(false);
			m_myUpmoveLocationOverlay.enableCompass();
			m_myUpmoveLocationOverlay.enableFollowLocation();
			// The overlay turns with the map: osmdroid rotates every overlay by the map orientation.
			m_mapView.getOverlayManager().add(m_myUpmoveLocationOverlay);
			UpmoveScaleBarOverlay sbo = new UpmoveScaleBarOverlay(this,
					m_resourceProxy);
			m_mapView.getOverlayManager().add(sbo);

			// Menu
			m_hideMenuHandler = new Handler();
			m_hideMenuRunnable = new Runnable() {
				@Override
				public void run() {
					m_menu_main.setVisibility(View.INVISIBLE);
					isMenuVisible = false;
				}
			};

			// Starts on the statistics page rather than the map at index 0; applied by
			// setDisplayedChild further down.
			m_current = 1;
		} else {
			setContentView(R.layout.ac_cyclometer);
		}

		m_upc = new UpmoveChronometer(this);

		m_headerGpsAccuracy = (TextView) findViewById(R.id.cyclo_header_accuracy);
		m_mainStatsRoot = (RelativeLayout) findViewById(R.id.cyclo_main_stats);
		m_mainStatsTop = (TextView) findViewById(R.id.cyclo_mainstats_top);
		m_mainTopRight = (ImageView) findViewById(R.id.cyclo_mainstats_topright);
		m_mainStatsBot = (TextView) findViewById(R.id.cyclo_mainstats_bot);
		m_mainBotRight = (ImageView) findViewById(R.id.cyclo_mainstats_botright);
		m_mainBotHeart = (ImageView) findViewById(R.id.cyclo_mainstats_botheart);
		m_mainBotLeft = (ImageView) findViewById(R.id.cyclo_mainstats_botleft);

		m_fsmapStats1Root = (RelativeLayout) findViewById(R.id.cyclo_stats1_root);
		m_fsmapStats2Root = (RelativeLayout) findViewById(R.id.cyclo_stats2_root);
		m_fsmapStats3Root = (RelativeLayout) findViewById(R.id.cyclo_stats3_root);
		m_fsmapStats4Root = (RelativeLayout) findViewById(R.id.cyclo_stats4_root);
		m_fsmapStats1Img = (ImageView) findViewById(R.id.cyclo_stats1_img_left);
		m_fsmapStats2Img = (ImageView) findViewById(R.id.cyclo_stats2_img_left);
		m_fsmapStats3Img = (ImageView) findViewById(R.id.cyclo_stats3_img_left);
		m_fsmapStats4Img = (ImageView) findViewById(R.id.cyclo_stats4_img_left);
		m_fsmapStats1Text = (TextView) findViewById(R.id.cyclo_stats1_img_text);
		m_fsmapStats2Text = (TextView) findViewById(R.id.cyclo_stats2_img_text);
		m_fsmapStats3Text = (TextView) findViewById(R.id.cyclo_stats3_img_text);
		m_fsmapStats4Text = (TextView) findViewById(R.id.cyclo_stats4_img_text);

		m_compBtn = (ImageView) findViewById(R.id.cyclo_comp_btn);
		// In the embedded layout this button finishes the activity; standalone mode hides it.
		if (UpmoveApiGateway.getInstance().isActivityLogStandalone())
			m_compBtn.setVisibility(View.GONE);
		m_antBtn = (ImageView) findViewById(R.id.cyclo_ant_btn);
		m_startBtn = (ImageView) findViewById(R.id.cyclo_start_btn);
		m_stopBtn = (ImageView) findViewById(R.id.cyclo_stop_btn);
		m_syncBtn = (ImageView) findViewById(R.id.cyclo_sync_btn);
		m_gestureDetector = new GestureDetector(this);
		m_viewFlipper = (ViewFlipper) findViewById(R.id.cyclo_viewflipper);
		// Touches on the flipper and on each list are routed to onTouch and then to the gesture
		// detector, so a swipe works even when it starts over a list.
		m_viewFlipper.setOnTouchListener(this);
		m_liveStatisticList = (ListView) findViewById(R.id.cyclo_statistic_list);
		m_dayStatisticList = (ListView) findViewById(R.id.cyclo_statistic_day_list);
		m_weekStatisticList = (ListView) findViewById(R.id.cyclo_statistic_week_list);
		m_monthStatisticList = (ListView) findViewById(R.id.cyclo_statistic_month_list);
		m_yearStatisticList = (ListView) findViewById(R.id.cyclo_statistic_year_list);

		if (UpmoveApiGateway.getInstance().isActivityLogStandalone()) {
			// menu
			m_menu_main = (LinearLayout) findViewById(R.id.menu_ref);
			m_menu_gps = (RelativeLayout) findViewById(R.id.menu_gps);
			m_menu_upgrade = (RelativeLayout) findViewById(R.id.menu_upgrade);
			m_menu_more = (RelativeLayout) findViewById(R.id.menu_more);

			m_menu_gps.setOnClickListener(this);
			m_menu_upgrade.setOnClickListener(this);
			m_menu_more.setOnClickListener(this);
		}

		m_liveStatisticList.setOnTouchListener(this);
		m_dayStatisticList.setOnTouchListener(this);
		m_weekStatisticList.setOnTouchListener(this);
		m_monthStatisticList.setOnTouchListener(this);
		m_yearStatisticList.setOnTouchListener(this);

		m_mainStatsRoot.setOnClickListener(this);
		m_fsmapStats1Root.setOnClickListener(this);
		m_fsmapStats2Root.setOnClickListener(this);
		m_fsmapStats3Root.setOnClickListener(this);
		m_fsmapStats4Root.setOnClickListener(this);
		m_compBtn.setOnClickListener(this);
		m_antBtn.setOnClickListener(this);
		m_startBtn.setOnClickListener(this);
		m_stopBtn.setOnClickListener(this);
		m_syncBtn.setOnClickListener(this);
		m_viewFlipper.setDisplayedChild(m_current);
		UpmoveApiGateway.getInstance().trackPageView(
				"pageview_activitylog_stats");
		// The data fields are still null here; the adapters start empty and receive data from
		// LoadStatistic's onPostExecute.
		m_liveStatsAdapter = new StatisticAdapter(getLayoutInflater(),
				m_fitnessDataLastLap, m_fitnessDataToday);
		m_liveStatisticList.setAdapter(m_liveStatsAdapter);

		m_allLapsStatsAdapter = new AllLapsStatisticAdapter(getLayoutInflater());
		m_dayStatisticList.setAdapter(m_allLapsStatsAdapter);

		m_weekStatsAdapter = new PeriodStatisticAdapter(getLayoutInflater());
		m_weekStatisticList.setAdapter(m_weekStatsAdapter);
		m_monthStatsAdapter = new PeriodStatisticAdapter(getLayoutInflater());
		m_monthStatisticList.setAdapter(m_monthStatsAdapter);
		m_yearStatsAdapter = new YearStatisticAdapter(getLayoutInflater());
		m_yearStatisticList.setAdapter(m_yearStatsAdapter);

		Intent i = new Intent(this, LocationAndTrackService.class);
		// BIND_AUTO_CREATE creates the service if it is not running. The connection arrives
		// asynchronously after onCreate returns, so m_loctracService is null for the rest of this
		// method.
		bindService(i, m_connection, Context.BIND_AUTO_CREATE);
		// Database reads run on a background thread; results reach the adapters on the UI thread.
		new LoadStatistic().execute();

		UpmoveApiGateway.getInstance().trackPageView("pageview_activitylog");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (m_loctracService != null) {
			if (m_loctracService.isRecording()) {
				m_compBtn.setImageResource(R.drawable.ic_cycloexit_active);
			} else {
				m_compBtn.setImageResource(R.drawable.ic_cycloexit);
			}
		}
	}

	/**
	 * unbindService runs first. A service started and also bound ends only once it is both unbound
	 * and stopped. Closed before the connection came, the service is left running, as it may be
	 * recording.
	 */
	@Override
	protected void onDestroy() {
		// Detaches this screen from the service before unbinding, so the service does not call
		// back into a destroyed activity.
		if (m_loctracService != null) {
			m_loctracService.removeListener();
			// a running heart-rate monitor goes on without this screen as its listener
			m_loctracService.resumeHeartRateMonitoring(null);
		}
		unbindService(m_connection);
		
		// only stop service when it's the standalone app and not recording
		if (UpmoveApiGateway.getInstance().isActivityLogStandalone() && m_loctracService != null && !m_loctracService.isCycloActive()) {
			// Detaches the map, recording and navigation listeners before stopping the service,
			// then tears down the gateway. This only happens while no ride is active, so a
			// recording in progress is left untouched.
			m_loctracService.removePathLLFromLocationUpdates();
			m_loctracService.removeRecordingTrackListener();
			m_loctracService.setNavigatingTrackListener(null);
			Intent i = new Intent(this, LocationAndTrackService.class);
			UpmoveApiGateway.getInstance().destroy();
			stopService(i);
		}
		super.onDestroy();
	}

	ServiceConnection m_connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder _service) {
			// called when the connection with the service has been
			// established, giving us the service object.
			Log.i(TAG, "onServiceConnected start stream.");
			// The binder itself implements ILocationAndTrackService, so it is cast directly with
			// no proxy step.
			m_loctracService = (ILocationAndTrackService) _service;

			if (m_loctracService != null) {
				// Only standalone mode feeds location updates to the map overlay; the embedded
				// layout has no overlay and passes none.
				if (UpmoveApiGateway.getInstance().isActivityLogStandalone()) {
					// add maplistener
					m_loctracService.startLocationUpdates(null, null,
							m_myUpmoveLocationOverlay);
				}
				m_loctracService.setCycloStatsListener(CyclometerAc.this);

				// if service is in "recording" mode -> show chronometer and
				// change images
				if (m_loctracService.isCycloActive()) {
					// Restarts the chronometer from the service's start time, so elapsed time
					// keeps counting across a recreated screen instead of resetting to zero.
					m_upc.start(m_loctracService.getStartTimeChrono());
					m_startBtn.setImageResource(R.drawable.ic_start_active);
					m_stopBtn.setImageResource(R.drawable.ic_stop);
				}
			} else {
				Toast.makeText(CyclometerAc.this,
						"problem, couldn't connect service", Toast.LENGTH_LONG)
						.show();
			}

			// If a monitor is already running, this screen tries to become its listener. On
			// success a new HeartRateZone lets onHRMStatsUpdate colour the heart icon; on failure
			// the monitor is stopped so it does not run without a listener.
			if (m_loctracService.isHRMRunning()) {
				if (m_loctracService
						.resumeHeartRateMonitoring(CyclometerAc.this)) {
					m_hrz = new HeartRateZone();
					m_antBtn.setImageResource(R.drawable.ic_hrm_black);
				} else {
					Log.e(TAG,
							"service said hrm was running, but couldnt resume so had to stop it. this should not be possible!!");
					m_loctracService.stopHeartRateMonitoring();
				}
			}
			// the startup sequence is over: from now on onResume hides the splash and checks GPS
			isNewActivityStartup = false;
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "onServiceDisconnected.");
			m_loctracService = null;
		}
	};

	Handler m_hideMenuHandler = null;
	Runnable m_hideMenuRunnable;

	/**
	 * Cancels any pending hide before posting a new one, so each call restarts a 10 000 ms timer
	 * instead of stacking several.
	 */
	public void triggerHideMenuCountdown() {
		m_hideMenuHandler.removeCallbacks(m_hideMenuRunnable);
		m_hideMenuHandler.postDelayed(m_hideMenuRunnable, 10000);
	}

	@Override
	public boolean onKeyDown(int _keyCode, KeyEvent _event) {
		if (UpmoveApiGateway.getInstance().isActivityLogStandalone()) {
			if (_keyCode == KeyEvent.KEYCODE_MENU) {
				if (m_menu_main.getVisibility() != View.VISIBLE) {
					triggerHideMenuCountdown();
					isMenuVisible = true;
					m_menu_main.setVisibility(View.VISIBLE);
					return true;
				} else {
					m_menu_main.setVisibility(View.INVISIBLE);
					isMenuVisible = false;
					return true;
				}
			} else if (_keyCode == KeyEvent.KEYCODE_BACK) {
				new AlertDialog.Builder(this)
						.setTitle("App schließen?")
						.setMessage("Möchtest du die App wirklich verlassen?")
						.setCancelable(true)
						.setPositiveButton("Ja",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										// Writes the confirmed exit to the gateway's SD log before
										// the activity finishes.
										UpmoveApiGateway
												.getInstance()
												.logToSd(
														MainAc.class
																.getSimpleName(),
														System.currentTimeMillis(),
														"KeyEvent.KEYCODE_BACK - user confirms closing the app");
										CyclometerAc.this.finish();
									}
								})
						.setNegativeButton("Nein",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}).show();
				return true;
			} else {
				return super.onKeyDown(_keyCode, _event);
			}
		} else {
			return super.onKeyDown(_keyCode, _event);
		}
	}

	/**
	 * Advances 0→1→2→3→0 and swaps label images to match. The heart icon replaces the left label
	 * for the two heart-rate modes. writeMainStats then redraws at once instead of waiting for the
	 * next tick or update.
	 */
	private void toggleMainStats() {
		m_mainStatsCounter++;
		if (m_mainStatsCounter > 3)
			m_mainStatsCounter = 0;

		switch (m_mainStatsCounter) {
		case 0:
			m_mainBotHeart.setVisibility(View.GONE);
			m_mainBotLeft.setVisibility(View.VISIBLE);
			m_mainTopRight.setImageResource(R.drawable.txt_hmin);
			m_mainBotRight.setImageResource(R.drawable.txt_sec);
			m_mainBotLeft.setImageResource(R.drawable.txt_brutto);
			break;

		case 1:
			m_mainBotHeart.setVisibility(View.GONE);
			m_mainBotLeft.setVisibility(View.VISIBLE);
			m_mainTopRight.setImageResource(R.drawable.txt_hmin);
			m_mainBotRight.setImageResource(R.drawable.txt_sec);
			m_mainBotLeft.setImageResource(R.drawable.txt_netto);
			break;

		case 2:
			m_mainBotHeart.setVisibility(View.VISIBLE);
			m_mainBotLeft.setVisibility(View.GONE);
			m_mainTopRight.setImageResource(R.drawable.txt_avg);
			m_mainBotRight.setImageResource(R.drawable.txt_bpm);
			break;

		case 3:
			m_mainBotHeart.setVisibility(View.VISIBLE);
			m_mainBotLeft.setVisibility(View.GONE);
			m_mainTopRight.setImageResource(R.drawable.txt_max);
			m_mainBotRight.setImageResource(R.drawable.txt_min);
			break;
		}
		writeMainStats();
	}

	/**
	 * Cycles altitude (0), total climb (1), total descent (2), max (3) and min (4) altitude;
	 * writeStats maps the same counter values to those fields.
	 */
	private void toggleStats1() {
		m_mapStats1Counter++;
		if (m_mapStats1Counter > 4)
			m_mapStats1Counter = 0;

		switch (m_mapStats1Counter) {
		case 0:
			m_fsmapStats1Img.setImageDrawable(null);
			break;
		case 1:
			m_fsmapStats1Img.setImageResource(R.drawable.stats_up);
			break;
		case 2:
			m_fsmapStats1Img.setImageResource(R.drawable.stats_down);
			break;
		case 3:
			m_fsmapStats1Img.setImageResource(R.drawable.txt_max);
			break;
		case 4:
			m_fsmapStats1Img.setImageResource(R.drawable.txt_min);
			break;
		}

		writeStats();
	}

	/**
	 * Cycles current incline (0), max incline (1), max decline (2), average incline (3) and
	 * average decline (4). Modes 1 and 2 share one label image, as do modes 3 and 4.
	 */
	private void toggleStats2() {
		m_mapStats2Counter++;
		if (m_mapStats2Counter > 4)
			m_mapStats2Counter = 0;

		switch (m_mapStats2Counter) {
		case 0:
			m_fsmapStats2Img.setImageDrawable(null);
			break;
		case 1:
			m_fsmapStats2Img.setImageResource(R.drawable.txt_max); // image
																	// Steigung
																	// max
			break;
		case 2:
			m_fsmapStats2Img.setImageResource(R.drawable.txt_max); // image
																	// GEfälle
																	// max
			break;
		case 3:
			m_fsmapStats2Img.setImageResource(R.drawable.stats_avg); // image
																		// durch
																		// Schnitt
																		// steigung
			break;
		case 4:
			m_fsmapStats2Img.setImageResource(R.drawable.stats_avg); // image
																		// durch
																		// Schnitt
																		// gefälle
			break;
		}

		writeStats();
	}

	/**
	 * Cycles current (0), max (1), min (2) and average (3) speed.
	 */
	private void toggleStats3() {
		m_mapStats3Counter++;
		if (m_mapStats3Counter > 3)
			m_mapStats3Counter = 0;

		switch (m_mapStats3Counter) {
		case 0:
			m_fsmapStats3Img.setImageDrawable(null);
			break;
		case 1:
			m_fsmapStats3Img.setImageResource(R.drawable.txt_max);
			break;
		case 2:
			m_fsmapStats3Img.setImageResource(R.drawable.txt_min);
			break;
		case 3:
			m_fsmapStats3Img.setImageResource(R.drawable.stats_avg);
			break;
		}

		writeStats();
	}

	/**
	 * Switches between distance (0) and total distance (1).
	 */
	private void toggleStats4() {
		m_mapStats4Counter++;
		if (m_mapStats4Counter > 1)
			m_mapStats4Counter = 0;

		switch (m_mapStats4Counter) {
		case 0:
			m_fsmapStats4Img.setImageDrawable(null);
			break;
		case 1:
			m_fsmapStats4Img.setImageResource(R.drawable.txt_total);
			break;
		}

		writeStats();
	}

	/**
	 * _accuracy is unboxed, so a null Float throws.
	 */
	@Override
	public void onStatsUpdate(double _alt, double _altUp, double _altDown,
			double _maxAlt, double _minAlt, double _incline,
			double _maxIncline, double _maxDecline, double _avgIncline,
			double _avgDecline, double _speed, double _maxSpeed,
			double _minSpeed, double _avgSpeed, double _distance,
			double _totalDistance, Float _accuracy, long _nettoTime) {

		// Zero fraction digits rounds the accuracy to whole metres, for example 7.6 shows as "8
		// m"; the number format follows the device locale.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(0);
		double tmp = (double) _accuracy;

		m_headerGpsAccuracy.setText(nf.format(tmp) + " m");

		m_alt = _alt;
		m_altUp = _altUp;
		m_altDown = _altDown;
		m_maxAltitude = _maxAlt;
		m_minAltitude = _minAlt;

		m_incline = _incline;
		m_maxIncline = _maxIncline;
		m_maxDecline = _maxDecline;
		m_avgIncline = _avgIncline;
		m_avgDecline = _avgDecline;

		// NaN values are replaced by 0, so the tiles show 0 instead of NumberFormat's NaN symbol.
		m_incline = returnZeroIfNAN(m_incline);
		m_maxIncline = returnZeroIfNAN(m_maxIncline);
		m_maxDecline = returnZeroIfNAN(m_maxDecline);
		m_avgIncline = returnZeroIfNAN(m_avgIncline);
		m_avgDecline = returnZeroIfNAN(m_avgDecline);

		// Multiplying by 3.6 turns metres per second into km/h, for example 5 becomes 18.
		m_maxSpeed = _maxSpeed * 3.6;
		m_minSpeed = _minSpeed * 3.6;
		m_distance = _distance;
		m_totalDistance = _totalDistance;
		m_avgSpeed = _avgSpeed * 3.6;
		m_currentSpeedKmh = _speed * 3.6;

		m_nettoTime = _nettoTime;
		// Only the tiles are redrawn here; the new netto time appears the next time writeMainStats
		// runs while the counter is 1.
		writeStats();
	}

	private double returnZeroIfNAN(double _value) {
		if (Double.isNaN(_value)) {
			return 0.0;
		} else {
			return _value;
		}
	}

	/**
	 * Case 0 splits milliseconds into parts: for 3 725 000 ms that is 3725 s, giving seconds 5,
	 * minutes 2 and hours 1. Hours are not wrapped, so a 25-hour ride shows 25. Util formats the
	 * top text as hours:minutes and the bottom as seconds. Cases 2 and 3 print the cached
	 * heart-rate integers, which are 0 until the first update.
	 */
	private void writeMainStats() {
		String hmin;
		String sec;
		long sTime;

		switch (m_mainStatsCounter) {
		case 0:
			sTime = m_bruttoTime;
			int durationSeconds = (int) (sTime / 1000L);
			int seconds = durationSeconds % 60;
			int minutes = (durationSeconds / 60) % 60;
			int hours = (durationSeconds / 60) / 60;
			hmin = Util.formatIntWithLeadingZeros(1, hours)
					+ ":"
					+ Util.formatIntWithLeadingZeros(2,
							minutes);
			m_mainStatsTop.setText(hmin);
			sec = Util.formatIntWithLeadingZeros(
					2, seconds);
			m_mainStatsBot.setText(sec);
			break;
		case 1:
			sTime = m_nettoTime;
			int nettoDurationSeconds = (int) (sTime / 1000L);
			int nettoSeconds = nettoDurationSeconds % 60;
			int nettoMinutes = (nettoDurationSeconds / 60) % 60;
			int nettoHours = (nettoDurationSeconds / 60) / 60;
			hmin = Util.formatIntWithLeadingZeros(1, nettoHours)
					+ ":"
					+ Util.formatIntWithLeadingZeros(2,
							nettoMinutes);
			m_mainStatsTop.setText(hmin);
			sec = Util.formatIntWithLeadingZeros(
					2, nettoSeconds);
			m_mainStatsBot.setText(sec);
			break;
		case 2:
			m_mainStatsTop.setText(Integer.toString(m_hrAverage));
			m_mainStatsBot.setText(Integer.toString(m_hrCurrent));
			break;
		case 3:
			m_mainStatsTop.setText(Integer.toString(m_hrMax));
			m_mainStatsBot.setText(Integer.toString(m_hrMin));
			break;
		}
	}

	/**
	 * Each tile reads its own counter. Altitudes show no decimals; incline, speed and distance
	 * show at most one. Distance is divided by 1000, so 12 345 becomes 12.3 (NumberFormat rounds
	 * half-even). One NumberFormat is reused, which is why each case sets its own digit count.
	 */
	private void writeStats() {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);

		switch (m_mapStats1Counter) {
		case 0:
			nf.setMaximumFractionDigits(0);
			m_fsmapStats1Text.setText(nf.format(m_alt));
			break;
		case 1:
			nf.setMaximumFractionDigits(0);
			m_fsmapStats1Text.setText(nf.format(m_altUp));
			break;
		case 2:
			nf.setMaximumFractionDigits(0);
			m_fsmapStats1Text.setText(nf.format(m_altDown));
			break;
		case 3:
			nf.setMaximumFractionDigits(0);
			m_fsmapStats1Text.setText(nf.format(m_maxAltitude));
			break;
		case 4:
			nf.setMaximumFractionDigits(0);
			m_fsmapStats1Text.setText(nf.format(m_minAltitude));
			break;
		}

		switch (m_mapStats2Counter) {
		case 0:
			nf.setMaximumFractionDigits(1);
			m_fsmapStats2Text.setText(nf.format(m_incline));
			break;
		case 1:
			nf.setMaximumFractionDigits(1);
			m_fsmapStats2Text.setText(nf.format(m_maxIncline));
			break;
		case 2:
			nf.setMaximumFractionDigits(1);
			m_fsmapStats2Text.setText(nf.format(m_maxDecline));
			break;
		case 3:
			nf.setMaximumFractionDigits(1);
			m_fsmapStats2Text.setText(nf.format(m_avgIncline));
			break;
		case 4:
			nf.setMaximumFractionDigits(1);
			m_fsmapStats2Text.setText(nf.format(m_avgDecline));
			break;
		}

		switch (m_mapStats3Counter) {
		case 0:
			nf.setMaximumFractionDigits(1);
			m_fsmapStats3Text.setText(nf.format(m_currentSpeedKmh));
			break;
		case 1:
			nf.setMaximumFractionDigits(1);
			m_fsmapStats3Text.setText(nf.format(m_maxSpeed));
			break;
		case 2:
			nf.setMaximumFractionDigits(1);
			m_fsmapStats3Text.setText(nf.format(m_minSpeed));
			break;
		case 3:
			nf.setMaximumFractionDigits(1);
			m_fsmapStats3Text.setText(nf.format(m_avgSpeed));
			break;
		}

		switch (m_mapStats4Counter) {
		case 0:
			nf.setMaximumFractionDigits(1);
			double distance = m_distance / 1000;
			m_fsmapStats4Text.setText(nf.format(distance));
			break;
		case 1:
			nf.setMaximumFractionDigits(1);
			double distancetotal = m_totalDistance / 1000;
			m_fsmapStats4Text.setText(nf.format(distancetotal));
			break;
		}
	}

	@Override
	public void onClick(View _v) {
		if (_v == m_mainStatsRoot) {
			toggleMainStats();

		} else if (_v == m_compBtn) {
			finish();
		} else if (_v == m_antBtn) {
			// In standalone mode heart-rate support must be purchased first; without it the tap
			// opens the in-app purchase flow with request code 10001.
			if (UpmoveApiGateway.getInstance().isActivityLogStandalone()) {
				if (UpmoveApiGateway.getInstance().isHeartRateEnabled())
					handleHRMBtnClick();
				else
					mHelper.launchPurchaseFlow(this, "upmove.billing.heartrate",
							10001, mPurchaseFinishedListener, "");
			} else {
				handleHRMBtnClick();
			}
		} else if (_v == m_startBtn) {
			// When nothing is recording, the ski app starts at once with category 2 and other apps
			// ask for a category. When a recording is already running, the tap only re-syncs the
			// chronometer and icons with the service.
			if (!m_loctracService.isCycloActive()) {
				if (UpmoveApiGateway.getInstance().isSkiApp())
					startRecording(2);
				else
					new ChooseCategoryDialog().show();
			} else {
				Toast.makeText(CyclometerAc.this, "Aufzeichnung läuft bereits.",
						Toast.LENGTH_LONG).show();
				m_upc.start(m_loctracService.getStartTimeChrono());
				m_startBtn.setImageResource(R.drawable.ic_start_active);
				m_stopBtn.setImageResource(R.drawable.ic_stop);
			}

		} else if (_v == m_stopBtn) {
			// Stopping runs in the background because the service saves the activity; with nothing
			// active the tap only resets the icons.
			if (m_loctracService.isCycloActive()) {
				new StopCyclo().execute();
			} else {
				m_startBtn.setImageResource(R.drawable.ic_start);
				m_stopBtn.setImageResource(R.drawable.ic_stop_disabled);
			}
		}

		else if (_v == m_syncBtn) {
			// Sync is refused during a recording; a user who is not logged in is sent to WelcomeAc
			// instead.
			if (!m_loctracService.isCycloActive()) {
				if (!UpmoveApiGateway.getInstance().isLoggedIn()){
					Intent it = new Intent(this, WelcomeAc.class);
					startActivity(it);
				}else
					new SyncActivities().execute();
			} else {
				Toast.makeText(
						CyclometerAc.this,
						"Während der Aufzeichnung kann nicht synchronisiert werden!",
						Toast.LENGTH_LONG).show();
			}
		}

		// statistic gedoens
		else if (_v == m_fsmapStats1Root) {
			toggleStats1();
		} else if (_v == m_fsmapStats2Root) {
			toggleStats2();
		} else if (_v == m_fsmapStats3Root) {
			toggleStats3();
		} else if (_v == m_fsmapStats4Root) {
			toggleStats4();
		} else if (_v == m_menu_gps) {
			// do nothing
		} else if (_v == m_menu_upgrade) {
			Intent i = new Intent(this, UpgradeALStandalonAc.class);
			startActivity(i);
		} else if (_v == m_menu_more) {
			Intent i = new Intent(this, MoreAc.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
		} else if (_v == m_mapOrientationBtn) {
			useNextMapOrientationMode();
		} else if (_v == m_mapSwipeBtn) {
			toggleSwipe();
		} else {
			super.onClick(_v);
		}
	}

	/**
	 * Lists the categories cached by the gateway; tapping one starts a recording with that
	 * category's id and closes the dialog. An empty vector gives an empty list.
	 */
	class ChooseCategoryDialog extends AlertDialog implements
			AdapterView.OnItemClickListener {
		private Vector<Categories> categories;
		private ArrayAdapter<Categories> adapter;

		protected ChooseCategoryDialog() {
			super(CyclometerAc.this);
			setTitle("Kategorie auswählen");

			categories = UpmoveApiGateway.getInstance().getCachedCategories(
					getApplicationContext());
			adapter = new ArrayAdapter<Categories>(CyclometerAc.this,
					android.R.layout.simple_spinner_dropdown_item, categories);

			ListView lv = new ListView(CyclometerAc.this);
			lv.setBackgroundColor(Color.WHITE);
			lv.setCacheColorHint(Color.WHITE);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(this);
			setView(lv);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int _position, long id) {
			startRecording(categories.get(_position).getId());
			dismiss();
		}
	}

	/**
	 * Shows a progress dialog while the service stops and saves the ride. On true the statistics
	 * are reloaded; on false a toast says nothing was saved for lack of GPS data. The icons are
	 * reset either way before the dialog closes.
	 */
	class StopCyclo extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(CyclometerAc.this);
			pd.setMessage("Activity wird gespeichert...");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			m_upc.stop();
			return m_loctracService.stopCycloStats();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				m_startBtn.setImageResource(R.drawable.ic_start);
				m_stopBtn.setImageResource(R.drawable.ic_stop_disabled);
				new LoadStatistic().execute();
			} else {
				m_startBtn.setImageResource(R.drawable.ic_start);
				m_stopBtn.setImageResource(R.drawable.ic_stop_disabled);
				Toast.makeText(
						CyclometerAc.this,
						"Keine GPS Daten vorhanden, die Activity wurde deshalb nicht gespeichert.",
						Toast.LENGTH_LONG).show();
			}			
			pd.dismiss();
		}
	}

	/**
	 * Reads every statistic set from CycloDB off the UI thread into fields, then hands them to the
	 * adapters in onPostExecute, which runs on the UI thread.
	 */
	class LoadStatistic extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			CycloDB db = UpmoveApiGateway.getInstance().getCycloDB();
			m_fitnessDataLastLap = db.getLastLapFitnessData();
			m_fitnessDataToday = db.getTodaysFitnessData();
			m_fdLapStatistic = db.getAllLapStatistics();
			m_fdDayStatistic = db.getDayStatistics();
			m_weekStatistic = db.getWeekStatistics();
			m_monthStatistic = db.getMonthStatistics();
			m_yearStatistic = db.getYearStatistics();
			return null;
		}

		@Override
		protected void onPostExecute(Void parameter) {
			m_liveStatsAdapter.setData(m_fitnessDataLastLap, m_fitnessDataToday);
			m_allLapsStatsAdapter.setData(m_fdLapStatistic);
			m_weekStatsAdapter.setData(m_weekStatistic, 3);
			m_monthStatsAdapter.setData(m_monthStatistic, 4);
			m_yearStatsAdapter.setData(m_yearStatistic);
		}
	}

	/**
	 * Holds a full wake lock from onPreExecute until onPostExecute so the screen stays on during
	 * the sync. The sync runs in two phases: upload activities from the temp directory and count
	 * failures, then call syncAllActivitiesData, which reports progress through this object.
	 */
	class SyncActivities extends AsyncTask<Void, Integer, Boolean> implements
			AsyncTaskProgressListener {
		private ProgressDialog m_progress = null;
		int m_syncCount = 0;
		int m_errorCount = 0;
		private PowerManager.WakeLock m_wl = null;

		@Override
		protected void onPreExecute() {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			m_wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
			m_wl.acquire();

			m_progress = new ProgressDialog(CyclometerAc.this);
			m_progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_progress.setTitle("Synchronisieren");
			m_progress.show();
			Log.d(TAG, "SyncActivities pre");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Log.d(TAG, "SyncActivities inBackground");

			// Upload TmpDir and delete
			Log.d(TAG, "SyncActivities loadActivitiesFromTmpDirectory");
			Vector<Activity> activitiesToUpload = UpmoveApiGateway
					.getInstance().loadActivitiesFromTmpDirectory(true);
			if (activitiesToUpload != null) {
				m_progress.setMax(activitiesToUpload.size());
				m_syncCount = activitiesToUpload.size();
				Log.d(TAG, "SyncActivities for activitiesToUpload.size() "
						+ activitiesToUpload.size());
				for (int i = 0; i < activitiesToUpload.size(); i++) {
					Log.d(TAG, "SyncActivities activitiesToUpload at [" + i
							+ "]");
					Activity tmpAct = activitiesToUpload.get(i);
					// A failed upload is counted but does not stop the loop, so the remaining
					// activities are still tried.
					if (!UpmoveApiGateway.getInstance().uploadActivity(tmpAct)) {
						m_errorCount++;
					}

					publishProgress(i);
				}

			}

			m_syncCount += UpmoveApiGateway.getInstance().syncAllActivitiesData(
					this);
			
			// Success means more items were handled than failed. For example, 3 uploads with 1
			// failure and 0 synced gives 3 > 1, which is true; nothing at all gives 0 > 0, which
			// is false.
			return (m_syncCount > m_errorCount) ? true : false;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			m_progress.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Boolean _result) {
			if (m_wl != null && m_wl.isHeld())
				m_wl.release();

			if (_result) {
				new LoadStatistic().execute();
				Toast.makeText(
						CyclometerAc.this,
						"Deine Aktivitäten wurden erfolgreich synchronisiert!",
						Toast.LENGTH_LONG).show();
			} else if (m_progress.getMax() == 0) {
				Toast.makeText(CyclometerAc.this,
						"Es wurden keine neuen Aktivitäten gefunden.",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(CyclometerAc.this,
						"Es wurden nicht alle Aktivitäten korrekt synchronisiert.",
						Toast.LENGTH_LONG).show();
			}
			m_progress.dismiss();
		}

		@Override
		public void onProgressStart(int _progressSize) {
			m_progress.setMax(_progressSize);
		}

		@Override
		public void onProgressUpdate(int _progress) {
			publishProgress(_progress);
		}
	}

	/**
	 * Counter goes 0→1→2→0: values above 1 reset to 0, otherwise it increments, so the first tap
	 * after start selects direction mode.
	 */
	private void useNextMapOrientationMode() {
		// set next OrientationMode
		if (m_currentMapOrientation > 1)
			m_currentMapOrientation = 0;
		else
			m_currentMapOrientation++;

		switch (m_currentMapOrientation) {
		case 0:
			m_mapOrientationText.setText("Norden");
			m_myUpmoveLocationOverlay
					.setMapOrientationMode(MyUpmoveLocationOverlay.MAP_ORIENTATION_NORTH);
			break;

		case 1:
			m_mapOrientationText.setText("Fahrt");
			m_myUpmoveLocationOverlay
					.setMapOrientationMode(MyUpmoveLocationOverlay.MAP_ORIENTATION_DIRECTION);
			break;

		case 2:
			m_mapOrientationText.setText("Route");
			m_myUpmoveLocationOverlay
					.setMapOrientationMode(MyUpmoveLocationOverlay.MAP_ORIENTATION_ROUTE);
			break;
		}
	}

	private void toggleSwipe() {
		if (m_isViewflipperEnabled) {
			disableSwipe();
		} else {
			enableSwipe();
		}
	}

	/**
	 * Turns map scrolling off and re-enables follow-location, so the map recentres on the rider
	 * after being panned while swiping was off.
	 */
	private void enableSwipe() {
		m_isViewflipperEnabled = true;
		m_mapView.disableScroll();
		m_mapSwipeBtn.setImageResource(R.drawable.ic_swipe);
		m_myUpmoveLocationOverlay.enableFollowLocation();
	}

	/**
	 * Lets the map scroll; follow-location is left as it is.
	 */
	private void disableSwipe() {
		m_isViewflipperEnabled = false;
		m_mapView.enableScroll();
		m_mapSwipeBtn.setImageResource(R.drawable.ic_swipe_off);
	}

	/**
	 * A running monitor is stopped. Otherwise the zone and stats are reset and a transport is
	 * chosen. Ant+ starts monitoring at once and shows a search dialog that onHRMStatusChange
	 * later dismisses. Bluetooth first picks a device in DeviceListActivity, and the result
	 * returns to onActivityResult. Devices without Ant+ support go straight to Bluetooth.
	 */
	private void handleHRMBtnClick() {
		UpmoveApiGateway.getInstance().trackAction(
				"event_action_start_heartrate_activitylog");
		if (m_loctracService.isHRMRunning()) {
			stopHRM();
		} else {
			m_hrz = new HeartRateZone();
			resetHRMStats();
			
			if (AntInterface.hasAntSupport(this)) {
				AlertDialog.Builder d = new AlertDialog.Builder(this);
				d.setTitle("Technologie wählen");
				d.setMessage("Bitte wähle aus, ob der Brustgurt mit Ant+ oder Bluetooth betrieben wird");
				d.setPositiveButton("Ant+",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Ant+ profile
								m_loctracService.startHeartRateMonitoring(
										Constants.HRM_ANTPLUS,
										null, CyclometerAc.this);
								m_hrmProgress = new ProgressDialog(
										CyclometerAc.this);
								m_hrmProgress.setTitle("Suche Ant+ Gerät...");
								m_hrmProgress.show();
							}
						});
				d.setNegativeButton("Bluetooth",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent serverIntent = new Intent(
										CyclometerAc.this,
										DeviceListActivity.class);
								startActivityForResult(serverIntent,
										REQUEST_CONNECT_DEVICE);
							}
						});
				d.create().show();
			} else {
				Intent serverIntent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			}
		}
	}

	private void stopHRM() {
		m_loctracService.stopHeartRateMonitoring();
		m_antBtn.setImageResource(R.drawable.ic_ant);
	}

	/**
	 * CONNECTED dismisses any search dialog and shows the active icon. FAILED dismisses the
	 * dialog, shows the service's message and stops monitoring. Other statuses are ignored.
	 */
	@Override
	public void onHRMStatusChange(int _status, String _message) {
		switch (_status) {
		case Constants.HRM_STATUS_CONNECTED: // connected
			if (m_hrmProgress != null)
				m_hrmProgress.dismiss();
			m_antBtn.setImageResource(R.drawable.ic_hrm_black);
			break;
		case Constants.HRM_STATUS_FAILED: // connection failed
			if (m_hrmProgress != null)
				m_hrmProgress.dismiss();
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle("Problem");
			ab.setMessage(_message);
			ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			ab.create().show();
			stopHRM();
			break;
		}
	}

	@Override
	public void onHRMStatsUpdate(int _currentHR, int _averageHR, int _minimumHR,
			int _maximumHR) {
		m_hrCurrent = _currentHR;
		m_hrAverage = _averageHR;
		m_hrMin = _minimumHR;
		m_hrMax = _maximumHR;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				writeMainStats();
			}
		});
		if (m_hrz != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_hrz.calculateAndDisplayHRZ(_currentHR, m_mainBotHeart,
							m_antBtn);
				}
			});
		}
	}

	/**
	 * Zeroing makes the main panel show 0 for each value until the new monitor sends its first
	 * update.
	 */
	public void resetHRMStats() {
		m_hrCurrent = 0;
		m_hrAverage = 0;
		m_hrMin = 0;
		m_hrMax = 0;
	}

	/**
	 * Request code for DeviceListActivity; its OK result carries EXTRA_DEVICE_ADDRESS.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 1;

	private static final int REQUEST_ENABLE_BT = 3;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			if (resultCode == RESULT_OK) {
				// Bluetooth profile
				if (m_loctracService.startHeartRateMonitoring(
						Constants.HRM_BLUETOOTH, data.getExtras()
								.getString(
										DeviceListActivity.EXTRA_DEVICE_ADDRESS),
						this)) {
					m_hrmProgress = new ProgressDialog(this);
					m_hrmProgress.setTitle("Suche Bluetooth Gerät...");
					m_hrmProgress.show();
				}
			}
			break;
		case REQUEST_ENABLE_BT:
			if (resultCode != RESULT_OK) {
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, "Bitte Bluetooth aktivieren.",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent _me) {
		return m_gestureDetector.onTouchEvent(_me);
	}

	@Override
	public boolean onTouchEvent(MotionEvent _me) {
		return m_gestureDetector.onTouchEvent(_me);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		try {
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				return false;

			try {
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (m_current == m_viewFlipper.getChildCount() - 1) {
						if (UpmoveApiGateway.getInstance()
								.isActivityLogStandalone()
								&& UpmoveApiGateway.getInstance().isALOCMEnabled() == false) {
							m_current = 1;
							m_viewFlipper.setDisplayedChild(m_current);
						} else {
							m_current = 0;
							m_viewFlipper.showNext();
						}
					} else {
						m_current++;
						m_viewFlipper.showNext();
					}
					showHideMapButtons();
					return false;
				}
				// left to right swipe
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (m_current == 0) {
						// ViewFlipper's showPrevious wraps from the first child to the last,
						// matching the index set here.
						m_current = m_viewFlipper.getChildCount() - 1;
						m_viewFlipper.showPrevious();
					} else if (UpmoveApiGateway.getInstance()
							.isActivityLogStandalone()
							&& UpmoveApiGateway.getInstance().isALOCMEnabled() == false
							&& m_current == 1) {
						m_current = m_viewFlipper.getChildCount() - 1;
						m_viewFlipper.setDisplayedChild(m_current);
					} else {
						m_current--;
						m_viewFlipper.showPrevious();
					}
					showHideMapButtons();
					return false;
				}
			} catch (Exception _e) {
				System.out.println("exception: " + _e.getMessage());
			}
		} catch (NullPointerException e) {

		}
		return false;
	}

	/**
	 * Logs a page view for pages 0 to 3 and, in standalone mode, shows the map buttons only on
	 * page 0.
	 */
	private void showHideMapButtons() {
		switch (m_current) {
		// Map
		case 0:
			UpmoveApiGateway.getInstance().trackPageView(
					"pageview_activitylog_map");
			break;

		case 1:
			UpmoveApiGateway.getInstance().trackPageView(
					"pageview_activitylog_stats");
			break;

		case 2:
			UpmoveApiGateway.getInstance().trackPageView(
					"pageview_activitylog_lapstats");
			break;

		case 3:
			UpmoveApiGateway.getInstance().trackPageView(
					"pageview_activitylog_statsperyear");
			break;
		}

		if (UpmoveApiGateway.getInstance().isActivityLogStandalone()) {
			if (m_current == 0) {
				m_mapSwipeBtn.setVisibility(View.VISIBLE);
				m_mapOrientationBtn.setVisibility(View.VISIBLE);
				m_mapOrientationText.setVisibility(View.VISIBLE);
			} else {
				m_mapSwipeBtn.setVisibility(View.GONE);
				m_mapOrientationBtn.setVisibility(View.GONE);
				m_mapOrientationText.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onChronometerTick(long _time) {
		m_bruttoTime = _time;
		if (m_mainStatsCounter == 0) {
			writeMainStats();
		}
	}

	/**
	 * Tells the service to start recording with the category id and starts the chronometer from
	 * now, unlike the resume paths that pass the service's start time.
	 */
	private void startRecording(int _categoryId) {
		m_loctracService.startCycloStats(_categoryId);
		m_upc.start();

		m_startBtn.setImageResource(R.drawable.ic_start_active);
		m_stopBtn.setImageResource(R.drawable.ic_stop);
	}

	@Override
	protected void hideMenuStartLogoAnimation() {
		m_menu_main.setVisibility(View.GONE);
	}
}
