/*
 * Main tracking screen: it binds to LocationAndTrackService and turns the service's callbacks for
 * stats, navigation, recorded points, GPS and heart rate into the stat fields, two altitude charts
 * and the osmdroid map overlays. Horizontal flings move a ViewFlipper between pages counted by
 * m_current. The action bar and map buttons start, pause and stop recordings, start tour or point
 * navigation, switch GPS and heart-rate monitoring, and cycle map tile sources. The flags
 * isRecording, isNavigating and isPaused mirror the service, and the stats counters pick what each
 * field shows; writeChangeableStats renders every field from them. Most handlers call
 * m_loctracService, which is set only in onServiceConnected after the asynchronous bind started in
 * onCreate.
 */
package com.zalledor.upmove.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dsi.ant.AntInterface;
import com.zalledor.upmove.R;
import com.zalledor.upmove.activities.community.CommunityAc;
import com.zalledor.upmove.adapter.AddRoadMapAdapter;
import com.zalledor.upmove.adapter.POIAdapter;
import com.zalledor.upmove.adapter.RoadmapAdapter;
import com.zalledor.upmove.adapter.RoadtypeAdapter;
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.data.NavTour;
import com.zalledor.upmove.data.TrackPoint;
import com.zalledor.upmove.data.api.CategorieRoadType;
import com.zalledor.upmove.data.api.Categories;
import com.zalledor.upmove.data.api.GPSPosition;
import com.zalledor.upmove.data.api.PointOfInterest;
import com.zalledor.upmove.data.api.RoadMap;
import com.zalledor.upmove.data.api.RoadType;
import com.zalledor.upmove.data.api.TrackData;
import com.zalledor.upmove.data.api.TrackProfileData;
import com.zalledor.upmove.data.parameter.DownloadTrackProfileDataParameter;
import com.zalledor.upmove.dialog.DownloadMapDialog;
import com.zalledor.upmove.dialog.LoginDialog;
import com.zalledor.upmove.listener.HeartRateListener;
import com.zalledor.upmove.listener.LocTracServiceListener;
import com.zalledor.upmove.listener.OnMapLongPressListener;
import com.zalledor.upmove.listener.RecordingTrackListener;
import com.zalledor.upmove.listener.StatsListener;
import com.zalledor.upmove.overlay.MyUpmoveLocationOverlay;
import com.zalledor.upmove.overlay.NavlineOverlay;
import com.zalledor.upmove.overlay.UpmovePathOverlay;
import com.zalledor.upmove.overlay.UpmoveScaleBarOverlay;
import com.zalledor.upmove.sensor.DeviceListActivity;
import com.zalledor.upmove.sensor.HeartRateZone;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.service.ILocationAndTrackService;
import com.zalledor.upmove.service.LocationAndTrackService;
import com.zalledor.upmove.tilesources.AlpsteinTileSource;
import com.zalledor.upmove.tilesources.AlpsteinWinterTileSource;
import com.zalledor.upmove.tilesources.GoogleMapTileSource;
import com.zalledor.upmove.tilesources.GoogleSatelliteTileSource;
import com.zalledor.upmove.utilities.ChartUtils;
import com.zalledor.upmove.utilities.GPXUtilities;
import com.zalledor.upmove.utilities.Util;
import com.zalledor.upmove.views.AltitudeProfileImageView;
import com.zalledor.upmove.views.Compass;
import com.zalledor.upmove.views.CompassNeedle;
import com.zalledor.upmove.views.UpmoveMapView;

import java.io.StringReader;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.achartengine.GraphicalView;
import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.chart.XYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MainAc extends BaseMainAc implements View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener,
		AdapterView.OnItemClickListener, GestureDetector.OnDoubleTapListener, View.OnKeyListener, TextView.OnEditorActionListener, StatsListener, LocTracServiceListener, RecordingTrackListener, AdapterView.OnItemLongClickListener, View.OnLongClickListener, OnMapLongPressListener, HeartRateListener {

	private static final String TAG = MainAc.class.getSimpleName();
	
	/**
	 * Request codes for startActivityForResult. ACRC_ACTIVITYLOG opens the cyclometer screen, and
	 * its result makes onActivityResult re-check the heart-rate monitor. Context-menu item ids use
	 * the same numbers, but they belong to a separate id space.
	 */
	public static final int ACRC_WELCOME = 1001;
	public static final int ACRC_ACTIVITYLOG = 1002;
	
	/**
	 * Swipe thresholds start out in dp. onCreate converts them once to pixels for this instance,
	 * so at density 2 the minimum distance becomes 240 px. They are not final because of that
	 * conversion.
	 */
	private int SWIPE_MIN_DISTANCE = 120;
	private int SWIPE_MAX_OFF_PATH = 250;
	private int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * Item ids of the options menu built in onCreateOptionsMenu and checked in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_TRACK = 1;
	private static final int MENU_LOGIN = 2;
	
	private GestureDetector m_gestureDetector = null;
	/**
	 * Binder interface of the service. It stays null until onServiceConnected and is set to null
	 * again by onServiceDisconnected; onResume and onDestroy test for null, most other callers
	 * expect it to be bound.
	 */
	ILocationAndTrackService m_loctracService = null;
	
	private ImageView m_headerLogo = null;
	
	private TextView m_headerGpsAccuracy = null;
	private TextView m_headerDistanceTrack = null;
	private TextView m_headerDistanceFinish = null;
	private RelativeLayout m_altitudeCurrentRoot;
	private TextView m_currentAltitude;
	private RelativeLayout m_altitudeUpDownRoot;
	private TextView m_altitudeUpDown = null;
	private ImageView m_altitudeUpDownTitle;
	private ImageView m_altitudeUpDownUnit;
	private RelativeLayout m_speedtRoot;
	private TextView m_speed;
	private ImageView m_speedImg;
	private RelativeLayout m_distanceRoot = null;
	private TextView m_currentDistance;
	private ImageView m_distanceImg = null;
	
	private RelativeLayout m_fsmapStats1Root;
	private RelativeLayout m_fsmapStats2Root;
	private RelativeLayout m_fsmapStats3Root;
	private ImageView m_fsmapStats1Img;
	private ImageView m_fsmapStats1ImgUnit;
	private ImageView m_fsmapStats2Img;
	private ImageView m_fsmapStats3Img;
	private TextView m_fsmapStats1Text;
	private TextView m_fsmapStats2Text;
	private TextView m_fsmapStats3Text;
	private Compass m_compass;
	private CompassNeedle m_compassNeedle;
	private Compass m_fscompass;
	private CompassNeedle m_fscompassNeedle;
	private TextView m_fsmapGeoCoords;
	
	private LinearLayout m_actionBarRoot = null;
	private ImageView m_mainGpsBtn;
	private ImageView m_mainCycloBtn;
	private ImageView m_mainStartBtn;
	private ImageView m_mainPauseBtn;
	private ImageView m_mainStopBtn;
	private ImageView m_mainAntBtn = null;
	
	private ViewFlipper m_viewFlipper = null;
	
	private RelativeLayout m_altitudeChart1;
	private RelativeLayout m_altitudeChart2;
	
	private RelativeLayout m_mapProgressView = null;
	private UpmoveMapView m_mapView = null;
	private ImageView m_roadMapOverlay = null;
	/**
	 * Passed tour distance at which the road-map icon overlay is hidden again; -1 while no icon is
	 * waiting to be hidden.
	 */
	private int m_roadMapHideDistance = -1;
	
	private ListView m_poiList;
	private EditText m_poiAddET = null;
	private ListView m_roadTypeList;
	private ListView m_roadMapList = null;
	private ImageView m_roadMapAddBtn = null;
	private View m_roadTypeMaximizeTextBtn = null;
	private ImageView m_roadTypeMaximizeMapBtn = null;
	
	/**
	 * 1-based number of the flipper page on screen. It is always one more than the flipper child
	 * index (3 is the map, child 2). onFling keeps it between 1 and the child count, and
	 * showHideMapButtons and the page-view tracking read it.
	 */
	private int m_current = 3;
	/**
	 * While true, flings change pages and map scrolling is off; while false, the map can be panned
	 * and flings are ignored.
	 */
	private boolean m_isViewflipperEnabled = true;
	/**
	 * Set when the map is maximized from the road-type page, so that leaving fullscreen goes back
	 * to page 4 instead of staying on the map.
	 */
	private boolean m_isMapMaximizedFromRTView = false;
	
	private POIAdapter m_poiAdapter = null;
	private RoadtypeAdapter m_roadtypeAdapter = null;
	private RoadmapAdapter m_roadmapAdapter = null;
	
	private ImageView m_mapMaximizeBtn;
	private ImageView m_mapDownloadBtn;
	private ImageView m_mapInfoBtn;
	private ImageView m_mapAltBtn;
	private ImageView m_mapDownloadBckgrnd = null;
	private ImageView m_mapOrientationBtn;
	private TextView m_mapOrientationText;
	private ImageView m_mapProviderBtn;
	private TextView m_mapProviderText;
	private TextView m_mapDownloadText = null;
	private TextView m_mapProviderCopyright = null;
	private MapController m_mapController = null;
	private ImageView m_mapSwipeBtn;
	private ImageView m_mapCenterBtn;
	/**
	 * Five tile sources indexed by m_currentTileSourceCounter; the order of entries 2 and 3
	 * depends on the app flavour.
	 */
	private OnlineTileSourceBase[] m_mapTileSource = null;
	/**
	 * Orientation mode 0 (north), 1 (direction of travel) or 2 (route), cycled by
	 * useNextMapOrientationMode.
	 */
	private int m_currentMapOrientation = 0;
	private int m_currentTileSourceCounter = 2;
	/**
	 * True while the stat panels, compass and action bar are shown; toggleMapViewFullscreen flips
	 * it, and false means the map is maximized with its own overlay stats.
	 */
	private boolean isMapFullscreen = true;
	private boolean m_isMapDownloadEnabled = false;
	
	/**
	 * Fullscreen info level: 0 nothing, 1 three stat boxes, 2 stat boxes plus compass.
	 * toggleMapFSInfo advances it and toggleMapViewFullscreen restores it.
	 */
	private int m_mapFSInfoCounter = 0;
	/**
	 * Which value each of the three fullscreen stat boxes shows; the toggleStats methods cycle
	 * them and writeChangeableStats reads them.
	 */
	private int m_mapStats1Counter = 0;
	private int m_mapStats2Counter = 0;
	private int m_mapStats3Counter = 0;
	
	private View m_menubutton = null;
	private LinearLayout m_menu_main = null;
	private RelativeLayout m_menu_gps;
	private RelativeLayout m_menu_tour;
	private RelativeLayout m_menu_community;
	private RelativeLayout m_menu_upgrade;
	private RelativeLayout m_menu_more = null;
	/**
	 * Hides the slide-in menu 10 s after triggerHideMenuCountdown; the runnable also clears the
	 * menu-visibility flag.
	 */
	Handler m_hideMenuHandler = null;
	Runnable m_hideMenuRunnable;

	// UM Overlays
	private MyUpmoveLocationOverlay m_myUpmoveLocationOverlay = null;
	private NavlineOverlay m_navLineOverlay = null;
	private UpmovePathOverlay m_myRecordingOverlay = null;
	private UpmovePathOverlay m_myNavTrackOverlay = null;
	/**
	 * Every overlay added for the current navigation, so stopNavigation can remove them together;
	 * displayTour and displayPointNavigation replace the list.
	 */
	private Vector<Overlay> m_tourOverlays = null;
	private BoundingBoxE6 bb;
	
	/**
	 * Full wake lock that keeps the screen on unless the energy-save preference is set; onStop
	 * releases it and nulls it, so the delayed runnable in onResume creates a new one.
	 */
	private PowerManager.WakeLock m_wl = null;
	/**
	 * Carries the delayed settings re-read posted by onResume; onStop removes it.
	 */
	private Handler m_resumeHandler = new Handler();
	
	//menu status variables
	private boolean isRecording = false;
	/**
	 * Navigation and pause flags are UI mirrors; the service keeps its own state and is queried
	 * directly where it matters.
	 */
	private boolean isNavigating = false;
	private boolean isPaused = false;
	
	/**
	 * Index of the highlighted road-map entry and the tour distance of the entry after it; the
	 * distance becomes -1 once no entry is left.
	 */
	private int m_currentSelectedRoadmap = 0;
	private int m_distanceOfNextRoadmap = 0;
	
	/**
	 * Same pair for the POI list.
	 */
	private int m_currentSelectedPOI = 0;
	private int m_distanceOfNextPOI = 0;

	/* stats section */
	private int m_statsAltitudeCounter = 0;
	/**
	 * Selected value of the main stat fields: altitude field 0..2 (0..6 with heart rate), speed
	 * 0..2, distance 0..2.
	 */
	private int m_statsSpeedCounter = 0;
	private int m_statsDistanceCounter = 0;

	private ProgressDialog m_hrmProgress = null;
	/**
	 * While true the altitude and first fullscreen stat fields also cycle through the four
	 * heart-rate values.
	 */
	private boolean m_isHeartRateRunning = false;
	private int m_hrCurrent;
	private int m_hrAverage;
	private int m_hrMin;
	private int m_hrMax;
	/**
	 * Latest values from onStatsUpdate and onNavigationDistanceUpdate, kept so
	 * writeChangeableStats can redraw any field when a counter changes.
	 */
	private double m_alt = 0;
	private double m_altDown = 0;
	private double m_altRest = 0;
	private double m_altUp = 0;
	private double m_overallDistance = 0;
	private double m_overallSpeed = 0;
	/**
	 * Current speed in km/h, already converted from the service's m/s.
	 */
	private double m_currentSpeedKmh = 0;
	private HeartRateZone m_hrz = null;
	
	/**
	 * m_isAutoPause marks a pause made by the speed check, so only that kind of pause is lifted
	 * automatically; m_lastTimeSpeedOk is the last time the speed was at least 2 km/h.
	 */
	private boolean m_isAutoPauseEnabled = true;
	private boolean m_isAutoPause = false;
	private long m_lastTimeSpeedOk = 0;
	
	/**
	 * Two-frame logo animation built only in one app flavour; started by
	 * hideMenuStartLogoAnimation.
	 */
	private AnimationDrawable m_logoAnimation = null;

	/**
	 * Datasets and renderers of the two altitude charts, altitude over kilometres and over minutes
	 * since the recording started; onStatsUpdate appends to them and performStop clears them.
	 */
	XYMultipleSeriesDataset m_datasetDistance = null;
	XYMultipleSeriesDataset m_datasetMinutes = null;
	XYMultipleSeriesRenderer m_rendererDistance = null;
	XYMultipleSeriesRenderer m_rendererMinutes = null;
	private GraphicalView m_chartViewDistance = null;
	private GraphicalView m_chartViewMinutes = null;
	
	/**
	 * Distance of the last chart point; a new point is added only after more than 5 m more.
	 */
	private double m_distance = 0;
	/**
	 * Tour length and remaining distance from navigation updates, reset to 0 by stopNavigation.
	 */
	private double m_tourDistance = 0;
	private double m_restDistance = 0;
	private double m_maxAltitude = 0;
	/**
	 * Starting at 9000 makes the first real altitude the minimum; performStop resets both
	 * extremes.
	 */
	private double m_minAltitude = 9000;
	private double m_maxSpeed = 0;
	// -1 until the first speed arrives
	private double m_minSpeed = -1;
	
	/**
	 * Id of the navigated tour, 0 when none. LoadTrackProfileData compares it to drop profiles of
	 * a tour that is no longer navigated.
	 */
	private int m_trackId  = 0;
	/**
	 * Altitude profile points of the navigated tour: null means not loaded, an empty array means
	 * the download failed.
	 */
	private TrackProfileData[] m_trackProfileData = null;
	private Handler m_trackProfileHandler = new Handler();
	private Runnable m_trackProfileRunnable = null;
	private AltitudeProfileImageView m_trackProfileImg = null;
	/**
	 * Profile image URL of the navigated tour; toggleMapAltitude rewrites its size parameters in
	 * place.
	 */
	private String m_trackProfileUrl = null;
	private NavTour m_currentNavigatingTour;
	
	/**
	 * True until the first fix with positive accuracy (or a manual GPS switch-off) hides the map
	 * progress view.
	 */
	private boolean m_isMapProgressStartup = true;
	
	/**
	 * Order matters: setupUI must find the views and create m_hrmProgress before initSwipeGraph
	 * and setupUIListeners use them. The tile sources, adapters and map controller are ready
	 * before the service is bound. The overlays are created after binding starts, but before
	 * onServiceConnected can run on this thread, because it hands m_myUpmoveLocationOverlay to the
	 * service.
	 */
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.main);
		getWindow().setWindowAnimations(0);
		
		startUp();
		
		setupUI();
		initSwipeGraph();
		setupUIListeners();
		
		// high density screens get the larger tiles
		int tileSize = 256;
		float d = getResources().getDisplayMetrics().densityDpi;
		if(d >= 320){
			tileSize = 512;
		}
		m_mapTileSource = new OnlineTileSourceBase[5];
        
        // Both flavours fill the same five slots, but entries 2 and 3 are swapped, so the default
        // index 2 picks a different source per flavour. useNextMapProvider skips index 3 unless
        // the winter map is enabled.
        if(UpmoveApiGateway.getInstance().isSkiApp()){
        	m_mapTileSource[0] = new GoogleMapTileSource(tileSize);
        	m_mapTileSource[1] = new GoogleSatelliteTileSource(tileSize);
        	m_mapTileSource[2] = new AlpsteinWinterTileSource(tileSize);
        	m_mapTileSource[3] = new AlpsteinTileSource(tileSize);
    		m_mapTileSource[4] = new XYTileSource("CycleMap", ResourceProxy.string.cyclemap, 0, 17, tileSize, ".png", new String[] {
    					"http://a.tile.opencyclemap.org/cycle/", "http://b.tile.opencyclemap.org/cycle/",
    					"http://c.tile.opencyclemap.org/cycle/", });
        }
        else{
        	m_mapTileSource[0] = new GoogleMapTileSource(tileSize);
        	m_mapTileSource[1] = new GoogleSatelliteTileSource(tileSize);
        	m_mapTileSource[2] = new AlpsteinTileSource(tileSize);
        	m_mapTileSource[3] = new AlpsteinWinterTileSource(tileSize);
        	m_mapTileSource[4] = new XYTileSource("CycleMap", ResourceProxy.string.cyclemap, 0, 17, tileSize, ".png", new String[] {
					"http://a.tile.opencyclemap.org/cycle/", "http://b.tile.opencyclemap.org/cycle/",
					"http://c.tile.opencyclemap.org/cycle/", });
        }
        
		// The stored index must lie in 0..4 to be a valid array index; only useNextMapProvider
		// writes it, and only with such values.
		m_currentTileSourceCounter = UpmoveApiGateway.getInstance().getShared().getInt("com.brisalor.lastusedmapprovider", 2);
		m_mapView.setTileSource(m_mapTileSource[m_currentTileSourceCounter]);
		m_mapView.setMultiTouchControls(true);
		
		setMapDownload();
		
		m_mapProviderText.setText(m_mapView.getTileProvider().getTileSource().name());
		
		showMapProviderInfo();
		
		m_poiAdapter = new POIAdapter(getLayoutInflater());
		// The ski flavour loads road types of category 2, the other flavour category 1;
		// startRecording later swaps in the road types of the category actually chosen.
		if(UpmoveApiGateway.getInstance().isSkiApp()){
			m_roadtypeAdapter = new RoadtypeAdapter(getLayoutInflater(), UpmoveApiGateway.getInstance().getCachedCategoryRoadTypes(this, 2));
		}
		else{
			m_roadtypeAdapter = new RoadtypeAdapter(getLayoutInflater(), UpmoveApiGateway.getInstance().getCachedCategoryRoadTypes(this, 1));
		}
		
		m_roadmapAdapter = new RoadmapAdapter(getLayoutInflater(), getResources());
		m_poiList.setAdapter(m_poiAdapter);
		m_roadTypeList.setAdapter(m_roadtypeAdapter);
		m_roadMapList.setAdapter(m_roadmapAdapter);
		
		// keep the screen on unless energy save mode is set
		boolean energySaveMode = UpmoveApiGateway.getInstance().getShared().getBoolean("com.brisalor.saveenergy", false);
		// The lock is taken here only when energy saving is off; onResume repeats this decision
		// after every return to the screen.
		if(!energySaveMode){
		
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

			m_wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, MainAc.class.getSimpleName());
			m_wl.acquire();
		}
		m_isAutoPauseEnabled = UpmoveApiGateway.getInstance().getShared().getBoolean("com.brisalor.configautomaticpause", UpmoveApiGateway.getInstance().getAutoPauseDefaultValue());
		m_isMapDownloadEnabled = UpmoveApiGateway.getInstance().getShared().getBoolean("com.brisalor.download", true);
		
		// The two logos alternate every 2000 ms in an endless loop; the animation is only started
		// later by hideMenuStartLogoAnimation.
		if(UpmoveApiGateway.getInstance().isDreiApp()){
			m_logoAnimation = new AnimationDrawable();
			m_logoAnimation.setOneShot(false);
			Drawable logoupmove = getResources().getDrawable(R.drawable.logo_upmove);
			Drawable logodrei = getResources().getDrawable(R.drawable.logo_drei);
			m_logoAnimation.addFrame(logoupmove,2000);
			m_logoAnimation.addFrame(logodrei,2000);
			m_headerLogo.setImageDrawable(m_logoAnimation);
		}
		else{
			m_headerLogo.setImageResource(R.drawable.logo_upmove);
		}
		
		//handler used to hide menu automatically after 10 seconds
		m_hideMenuHandler = new Handler();
		m_hideMenuRunnable = new Runnable() {			
			@Override
			public void run() {
				m_menu_main.setVisibility(View.GONE);
				isMenuVisible = false;				
			}
		};
		
		// One gesture detector serves the flipper, the three lists and the map touch overlay, all
		// routed through onTouch, so flings on any of them flip pages.
		m_gestureDetector = new GestureDetector(this, this);
		m_gestureDetector.setOnDoubleTapListener(this);
		
		// Child 2 matches the initial m_current of 3, the map page.
		m_viewFlipper.setDisplayedChild(2);
		m_viewFlipper.setOnTouchListener(this);
		
		findViewById(R.id.mapview_touchoverlay).setOnTouchListener(this);
		
		//Start service for location updates and stream listening
		Intent i = new Intent(this, LocationAndTrackService.class);
		// Binding is asynchronous: m_loctracService stays null until onServiceConnected, which
		// then starts location updates and restores recording or navigation.
		bindService(i, m_connection, BIND_AUTO_CREATE);
		
		m_mapController = m_mapView.getController();
		m_mapController.setZoom(15);
		
		m_compass = (Compass) findViewById(R.id.main_compass);
		m_fscompass = (Compass) findViewById(R.id.main_fscompass);
		m_compassNeedle = (CompassNeedle) findViewById(R.id.main_compass_needle);
		m_fscompassNeedle = (CompassNeedle) findViewById(R.id.main_fscompass_needle);
		m_compassNeedle.setOnClickListener(this);
		m_compassNeedle.setImageResource(R.drawable.compass_gps_on);
		m_fscompassNeedle.setOnClickListener(this);
		m_fscompassNeedle.setImageResource(R.drawable.compass_gps_on);
		
		// user location overlay & listener
		m_myUpmoveLocationOverlay = new MyUpmoveLocationOverlay(this, m_mapView, m_resourceProxy, this);
		m_myUpmoveLocationOverlay.enableMyLocation();
		m_myUpmoveLocationOverlay.setOnMapLongPressListener(this);
		
		float density = this.getResources().getDisplayMetrics().density;
		
		// The navigation line is disabled until displayTour or displayPointNavigation enables it
		// and sets a target.
		m_navLineOverlay = new NavlineOverlay(0xffff00ff, this, density); 
		m_navLineOverlay.disable();
		
		// Recorded path and the path driven during navigation are drawn with different color ints
		// at the same stroke size; both are filled by onNewTrackPointUpate.
		m_myRecordingOverlay = new UpmovePathOverlay(0xff00ffff, this, density, Constants.PATHOVERLAY_STROKE_SIZE, false);
		m_myNavTrackOverlay = new UpmovePathOverlay(0xff888888, this, density, Constants.PATHOVERLAY_STROKE_SIZE, false);
		
		// swipe thresholds from dp to px
		SWIPE_MIN_DISTANCE = Util.convertDPinPX(density, SWIPE_MIN_DISTANCE);
		SWIPE_MAX_OFF_PATH = Util.convertDPinPX(density, SWIPE_MAX_OFF_PATH);
		SWIPE_THRESHOLD_VELOCITY = Util.convertDPinPX(density, SWIPE_THRESHOLD_VELOCITY);
				
		// Fixed start center given in microdegrees; location following moves the map once a
		// position arrives.
		GeoPoint geoPoint = new GeoPoint(48303436, 14300637);
		m_mapController.setCenter(geoPoint);
		
		UpmoveScaleBarOverlay sbo = new UpmoveScaleBarOverlay(this, m_resourceProxy);
		
		// The overlay drives the small compass and needle; toggleMapViewFullscreen switches it to
		// the fullscreen pair.
		m_myUpmoveLocationOverlay.setDrawAccuracyEnabled(false);
		m_myUpmoveLocationOverlay.setCompass(m_compass);
		m_myUpmoveLocationOverlay.setCompassNeedle(m_compassNeedle);
		m_myUpmoveLocationOverlay.enableCompass();
		m_myUpmoveLocationOverlay.enableFollowLocation();
		// The overlay turns with the map: osmdroid rotates every overlay by the map orientation.
		
		m_mapView.getOverlayManager().add(sbo);
		m_mapView.getOverlayManager().add(m_myNavTrackOverlay);
		m_mapView.getOverlayManager().add(m_myRecordingOverlay);
		m_mapView.getOverlayManager().add(m_navLineOverlay);
		m_mapView.getOverlayManager().add(m_myUpmoveLocationOverlay);
		m_mapView.invalidate();
		
		// In the standalone activity-log build this screen closes right away; onDestroy copes with
		// a service that never connected.
		if(UpmoveApiGateway.getInstance().isActivityLogStandalone()){
			
			finish();
		}
		
		UpmoveApiGateway.getInstance().trackPageView("pageview_trackingvc");
	}
	
	/**
	 * Must run after setupUI, because every field used here is found or created there.
	 */
	private void setupUIListeners()
	
	{
		m_altitudeUpDownRoot.setOnClickListener(this);
		m_speedtRoot.setOnClickListener(this);
		m_distanceRoot.setOnClickListener(this);
		m_mainGpsBtn.setOnClickListener(this);
		m_mainCycloBtn.setOnClickListener(this);
		m_mainAntBtn.setOnClickListener(this);
		m_mainStartBtn.setOnClickListener(this);
		m_mainPauseBtn.setOnClickListener(this);
		m_mainStopBtn.setOnClickListener(this);
		m_poiList.setOnItemClickListener(this);
		m_poiList.setOnTouchListener(this);
		m_poiList.setOnItemLongClickListener(this);
		m_roadTypeList.setOnItemClickListener(this);
		m_roadTypeList.setOnTouchListener(this);
		m_roadMapList.setOnItemClickListener(this);
		registerForContextMenu(m_roadMapList);
		m_roadMapList.setOnTouchListener(this);
		m_poiAddET.setOnEditorActionListener(this);
		
		m_mapProgressView.setOnClickListener(this);
		m_mapMaximizeBtn.setOnClickListener(this);
		m_mapDownloadBtn.setOnClickListener(this);
		m_mapInfoBtn.setOnClickListener(this);
		m_mapAltBtn.setOnClickListener(this);
		
		m_mapOrientationBtn.setOnClickListener(this);
		m_mapProviderBtn.setOnClickListener(this);
		m_mapSwipeBtn.setOnClickListener(this);
		m_mapCenterBtn.setOnClickListener(this);
		m_mapCenterBtn.setOnLongClickListener(this);
		m_fsmapStats1Root.setOnClickListener(this);
		m_fsmapStats2Root.setOnClickListener(this);
		m_fsmapStats3Root.setOnClickListener(this);
		m_roadMapAddBtn.setOnClickListener(this);
		
		m_roadTypeMaximizeTextBtn.setOnClickListener(this);
		m_roadTypeMaximizeMapBtn.setOnClickListener(this);
		
		m_menubutton.setOnClickListener(this);
		m_menu_gps.setOnClickListener(this);
		m_menu_tour.setOnClickListener(this);
		m_menu_community.setOnClickListener(this);
		m_menu_upgrade.setOnClickListener(this);
		m_menu_more.setOnClickListener(this);
		
		// Cancelling the search progress dialog ends monitoring; this needs a bound service by the
		// time the dialog can be shown.
		m_hrmProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface _dialog) {				
				stopHRM();
			}
		});
	}
	/**
	 * Builds the distance chart with x unit km and the minutes chart with x unit min, keeps their
	 * datasets and renderers for onStatsUpdate, and puts each GraphicalView into its page
	 * container.
	 */
	private void initSwipeGraph(){
		XYChart distanceChart = createAltitudeChart("km");
		m_datasetDistance = distanceChart.getDataset();
		m_rendererDistance = distanceChart.getRenderer();
		
		XYChart minutesChart = createAltitudeChart("min");
		m_datasetMinutes = minutesChart.getDataset();
		m_rendererMinutes = minutesChart.getRenderer();
		
		m_chartViewDistance = new GraphicalView(this, distanceChart);
		m_chartViewMinutes = new GraphicalView(this, minutesChart);
		m_altitudeChart1.addView(m_chartViewDistance);
		m_altitudeChart2.addView(m_chartViewMinutes);
	}
	
	/**
	 * Looks up every view of the main layout into the fields used everywhere else, and creates the
	 * heart-rate progress dialog that setupUIListeners needs.
	 */
	private void setupUI(){
		
		/* header */
		m_headerLogo = (ImageView) findViewById(R.id.main_header_logo);
		m_headerGpsAccuracy = (TextView) findViewById(R.id.main_header_accuracy);
		m_headerDistanceTrack = (TextView) findViewById(R.id.main_header_distance_track);
		m_headerDistanceFinish = (TextView) findViewById(R.id.main_header_distance_finish);
		
		/* Main Stats */
		m_speedtRoot = (RelativeLayout) findViewById(R.id.main_speed_current_root);
		m_speed = (TextView)findViewById(R.id.main_speed_current);
		m_speedImg = (ImageView)findViewById(R.id.main_speed_img);
		
		m_distanceRoot = (RelativeLayout) findViewById(R.id.main_distance_root);
		m_currentDistance = (TextView)findViewById(R.id.main_distance);
		m_distanceImg = (ImageView)findViewById(R.id.main_distance_img);
		
		m_altitudeCurrentRoot = (RelativeLayout) findViewById(R.id.main_altitude_current_root);
		m_currentAltitude = (TextView)findViewById(R.id.main_altitude_current);
		
		m_altitudeUpDownRoot = (RelativeLayout)findViewById(R.id.main_altitude_updown_root);
		m_altitudeUpDown = (TextView) findViewById(R.id.main_altitude_updown);
		m_altitudeUpDownTitle = (ImageView) findViewById(R.id.main_altitude_updown_title);
		m_altitudeUpDownUnit = (ImageView) findViewById(R.id.main_altitude_updown_unit);
		
		m_fsmapStats1Root = (RelativeLayout) findViewById(R.id.main_fsmap_stats1_root);
		m_fsmapStats2Root = (RelativeLayout) findViewById(R.id.main_fsmap_stats2_root);
		m_fsmapStats3Root = (RelativeLayout) findViewById(R.id.main_fsmap_stats3_root);
		m_fsmapStats1Img = (ImageView)findViewById(R.id.main_fsmap_stats1_img_left);
		m_fsmapStats1ImgUnit = (ImageView)findViewById(R.id.main_fsmap_stats1_img_right);
		m_fsmapStats2Img = (ImageView)findViewById(R.id.main_fsmap_stats2_img_left);
		m_fsmapStats3Img = (ImageView)findViewById(R.id.main_fsmap_stats3_img_left);
		m_fsmapStats1Text = (TextView)findViewById(R.id.main_fsmap_stats1_img_text);
		m_fsmapStats2Text = (TextView)findViewById(R.id.main_fsmap_stats2_img_text);
		m_fsmapStats3Text = (TextView)findViewById(R.id.main_fsmap_stats3_img_text);
		m_fsmapGeoCoords = (TextView)findViewById(R.id.main_fsgeocords);
		
		/* actionbar */
		m_actionBarRoot = (LinearLayout)findViewById(R.id.main_btn_container);
		m_mainGpsBtn = (ImageView)findViewById(R.id.main_gps_btn);
		m_mainCycloBtn = (ImageView)findViewById(R.id.main_comp_btn);
		m_mainAntBtn = (ImageView)findViewById(R.id.main_ant_btn);
		m_mainStartBtn = (ImageView)findViewById(R.id.main_start_btn);
		m_mainPauseBtn = (ImageView)findViewById(R.id.main_pause_btn);
		m_mainStopBtn = (ImageView)findViewById(R.id.main_stop_btn);
		
		/* main content */
		m_viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
		
		m_altitudeChart1 = (RelativeLayout) findViewById(R.id.main_altitude_chart1);
		m_altitudeChart2 = (RelativeLayout) findViewById(R.id.main_altitude_chart2);
		
		m_poiList = (ListView)findViewById(R.id.main_poilist);
		m_poiAddET = (EditText)findViewById(R.id.main_poiinput);
		m_roadTypeList = (ListView)findViewById(R.id.main_roadtypes);
		m_roadMapList = (ListView)findViewById(R.id.main_roadmap);
		m_roadMapAddBtn = (ImageView)findViewById(R.id.main_addroadmap_btn);
		
		m_roadTypeMaximizeTextBtn = findViewById(R.id.main_roadtypes_text);
		m_roadTypeMaximizeMapBtn = (ImageView)findViewById(R.id.main_roadtypes_maximizemap);
		
		/* map */
		m_mapView = (UpmoveMapView)findViewById(R.id.mapview);
		m_mapProgressView = (RelativeLayout)findViewById(R.id.main_map_progress_root);
		m_roadMapOverlay = (ImageView) findViewById(R.id.main_rm_overlay);
		m_mapMaximizeBtn = (ImageView)findViewById(R.id.map_maximize_btn);
		m_mapDownloadBtn = (ImageView)findViewById(R.id.map_download_btn);
		m_mapInfoBtn = (ImageView)findViewById(R.id.map_info_btn);
		m_mapAltBtn = (ImageView)findViewById(R.id.map_altitudeprofiel_btn);
		m_mapOrientationBtn = (ImageView)findViewById(R.id.map_orientation_btn);
		m_mapOrientationText = (TextView)findViewById(R.id.map_orientation_text);
		m_mapProviderBtn = (ImageView)findViewById(R.id.map_provider_btn);
		m_mapProviderText = (TextView)findViewById(R.id.map_provider_text);
		m_mapDownloadText = (TextView)findViewById(R.id.map_download_text);
		m_mapDownloadBckgrnd = (ImageView) findViewById(R.id.map_download_bckgrnd);
		m_mapProviderCopyright = (TextView)findViewById(R.id.map_provider_copyright_text);
		m_mapSwipeBtn = (ImageView)findViewById(R.id.map_swipe_btn);
		m_mapCenterBtn = (ImageView)findViewById(R.id.map_center_btn);
		
		m_trackProfileImg = (AltitudeProfileImageView) findViewById(R.id.mapview_altitude_img);
		
		/* Menu */
		m_menubutton = findViewById(R.id.main_menubutton);
		m_menu_main = (LinearLayout) findViewById(R.id.main_menu);
		m_menu_gps = (RelativeLayout) findViewById(R.id.main_menu_gps);
		m_menu_tour = (RelativeLayout) findViewById(R.id.main_menu_tour);
		m_menu_community = (RelativeLayout) findViewById(R.id.main_menu_community);
		m_menu_upgrade = (RelativeLayout) findViewById(R.id.main_menu_upgrade);
		m_menu_more = (RelativeLayout) findViewById(R.id.main_menu_more);
		
		m_hrmProgress = new ProgressDialog(this);
	}
	
	/**
	 * Returns a line chart with one empty altitude series; the initial axis ranges given to
	 * ChartUtils are overwritten by onStatsUpdate once points arrive. Zoom, pan and scrolling are
	 * off so the chart does not take the touches that should flip pages.
	 */
	private XYChart createAltitudeChart(String _legend){
		String[] titles = new String[] { "hm" };
		List<double[]> xValues = new ArrayList<double[]>();
		xValues.add(new double[] {});
		List<double[]> yValues = new ArrayList<double[]>();
		yValues.add(new double[] {});
		XYMultipleSeriesDataset dataset = ChartUtils.buildDataset(titles, xValues, yValues);
		
		int[] colors = new int[] { Color.BLUE, Color.GREEN };
		PointStyle[] styles = new PointStyle[] { PointStyle.POINT, PointStyle.POINT };
		XYMultipleSeriesRenderer renderer = ChartUtils.buildRenderer(colors, styles);
		int length = renderer.getSeriesRendererCount();
		for (int i = 0; i < length; i++) {
			((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setFillPoints(true);
		}
		ChartUtils.setChartSettings(renderer, "", _legend, "hm", 0.0, 10.0, 200.0, 400.0, Color.LTGRAY, Color.LTGRAY);
		renderer.setXLabels(10);
		renderer.setYLabels(2);
		renderer.setShowGrid(true);
		renderer.setXLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setZoomButtonsVisible(false);
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.WHITE);
		renderer.setMarginsColor(Color.WHITE);
		renderer.setShowLegend(false);
		renderer.setInScroll(false);
		renderer.setPanEnabled(false);
		renderer.setZoomEnabled(false);
		return new LineChart(dataset, renderer);
	}
	
	/**
	 * Sets the compass needle image from GPS and navigation state, opens a tour picked in another
	 * screen, resets the tour cache when the map cache is empty, and shows whether the cyclometer
	 * is active. The service checks are skipped while it is not yet bound.
	 */
	@Override
	protected void onResume()
	{
		Log.v(TAG, "onResume");
		super.onResume();
		
		if(isGPSDisabledByUser)
		{
			m_compassNeedle.setImageResource(R.drawable.compass_gps_off);
			m_fscompassNeedle.setImageResource(R.drawable.compass_gps_off);
			
		}
		else
		{
			
			if(isNavigating)
			{
				m_compassNeedle.setImageResource(R.drawable.compass_needle);
				m_fscompassNeedle.setImageResource(R.drawable.compass_needle);
			}
			else
			{
				m_compassNeedle.setImageResource(R.drawable.compass_gps_on);
				m_fscompassNeedle.setImageResource(R.drawable.compass_gps_on);
			}
		}
	
		// A tour picked elsewhere is opened here, or once the service is bound.
		if(m_loctracService != null){
			openPendingTour();
		}
			
		// An empty map cache makes cached tour data be dropped too.
		if(UpmoveApiGateway.getInstance().isMapCacheEmpty()){
			UpmoveApiGateway.getInstance().resetTourCache();
		}
		
		if(m_loctracService != null){
			if(m_loctracService.isCycloActive()){
				m_mainCycloBtn.setImageResource(R.drawable.ic_comp_active);
			}
			else{
				m_mainCycloBtn.setImageResource(R.drawable.ic_comp);
			}
		}
		
		// Settings that may have changed in other screens are re-read 500 ms after resuming. A
		// wake lock is created only when none exists, so an already held lock is not acquired
		// twice. onStop drops the runnable when the screen is left before it ran.
		m_resumeHandler.postDelayed(new Runnable() {
			
			@SuppressLint("Wakelock")
			@Override
			public void run() {
				boolean energySaveMode = UpmoveApiGateway.getInstance().getShared().getBoolean("com.brisalor.saveenergy", false);
				if(energySaveMode){
					if(m_wl != null){
						if(m_wl.isHeld()){
							m_wl.release();
						}
					}
				}
				else{
					if(m_wl == null){
						PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
						m_wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
						m_wl.acquire();
					}
				}
				m_isAutoPauseEnabled = UpmoveApiGateway.getInstance().getShared().getBoolean("com.brisalor.configautomaticpause", UpmoveApiGateway.getInstance().getAutoPauseDefaultValue());
				m_isMapDownloadEnabled = UpmoveApiGateway.getInstance().getShared().getBoolean("com.brisalor.download", true);
				
				setMapDownload();
				
			}
		}, 500);
		
	}
	/**
	 * Opens the tour picked in another screen; any current navigation is stopped first. The
	 * gateway hands the pending tour out once, so this runs only while the service is bound.
	 */
	private void openPendingTour(){
		// getNavigateTour may return null or a tour with id 0; both mean no pending tour.
		NavTour nt = UpmoveApiGateway.getInstance().getNavigateTour();
		if(nt != null){
			if(nt.getTourId() != 0){
				stopNavigation();
				displayTourDialog(nt, true);
			}
		}
	}
	
	/**
	 * The lock is released and cleared here so that onResume's delayed runnable builds a fresh
	 * one; the pending runnable itself is removed first so it cannot re-acquire after stopping.
	 */
	@Override
	protected void onStop() {

		Log.d(TAG, "ondestop");
		super.onStop();
		m_resumeHandler.removeCallbacksAndMessages(null);
		if (m_wl != null){

			if (m_wl.isHeld()) {
				m_wl.release();
				
				m_wl = null;
			}
		}
	}

	/**
	 * Unbinds in every case; it stops the service and the gateway only when no activity,
	 * navigation, lap or heart-rate monitor is left running.
	 */
	@Override
	protected void onDestroy() {

		Log.d(TAG, "ondestroy");
		// The service may not be bound yet (this build finishes the activity in onCreate). Its
		// listeners are removed before unbinding, while m_loctracService is still usable.
		boolean isServiceBusy = false;
		if(m_loctracService != null){
			isServiceBusy = m_loctracService.isRecording() || m_loctracService.isCycloActive();
			releaseListeners();
		}
		unbindService(m_connection);
		
		// The service and the gateway's database are ended only when nothing is recording,
		// navigating, running a lap or monitoring heart rate, and no other screen of the app lies
		// below this one. Otherwise they keep running for the next activity instance.
		if(!isRecording && !isNavigating && !isServiceBusy && !m_isHeartRateRunning && isTaskRoot()){
			Log.i(TAG, System.currentTimeMillis()+" onDestroy - release and kill service");
			
			Intent i = new Intent(this, LocationAndTrackService.class);
			
			UpmoveApiGateway.getInstance().destroy();
			stopService(i);	
		}
		else{
			Log.i(TAG, System.currentTimeMillis()+" onDestroy - only unbind");
		}
		// finished in onCreate, the activity gets no onStop: the lock taken there is released here
		if (m_wl != null && m_wl.isHeld()){
			m_wl.release();
		}
		
		super.onDestroy();

	}
	
	
	/**
	 * Applies m_isMapDownloadEnabled to the map view's use of the data connection and to the
	 * download label and its background; called from onCreate and from onResume's delayed re-read.
	 */
	private void setMapDownload()
	{
		if (m_isMapDownloadEnabled) 
		{
			m_mapView.setUseDataConnection(true); 
			m_mapDownloadText.setText("Download ON");
			m_mapDownloadBckgrnd.setVisibility(View.INVISIBLE);
		}
		else 
		{
			m_mapView.setUseDataConnection(false); 
			m_mapDownloadText.setText("Download OFF");
			m_mapDownloadBckgrnd.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Detaches this activity's callbacks from the service so a destroyed instance is not called;
	 * only onDestroy uses it, with the service bound.
	 */
	private void releaseListeners(){
		
		//removes the generic PathLLFromLocationUpdatesList
		m_loctracService.removePathLLFromLocationUpdates();		
		//removes the recordingTrackListener
		m_loctracService.removeRecordingTrackListener();
		//removes NavigatingTrackListener
		m_loctracService.setNavigatingTrackListener(null);
	}
	
	/**
	 * Asks for the navigation direction, then starts navigation in the service and draws the tour:
	 * forward passes false and reverse passes true to both. The tour is held in
	 * m_currentNavigatingTour for the button handlers. A tour id of 0 shows nothing.
	 */
	public void displayTourDialog(final NavTour _navTour, final boolean _isInitialStart){
		if(_navTour.getTourId() != 0){
			m_currentNavigatingTour = _navTour;
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle("Navigationsrichtung");
			adb.setMessage("Wähle aus, ob du vom Anfang der Tour zum Ende fahren navigiert werden möchtest, oder umgekehrt.");
			
			adb.setPositiveButton("Von Start zu Ende", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					m_loctracService.startNavigating(m_currentNavigatingTour, false);
					displayTour(m_currentNavigatingTour, false, _isInitialStart);
				}
			});		
			adb.setNegativeButton("Von Ende zu Start", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					m_loctracService.startNavigating(m_currentNavigatingTour, true);
					displayTour(m_currentNavigatingTour, true, _isInitialStart);
				}
			});
			adb.show();
		}
	}
	
	/**
	 * Loads the tour's stored data, fills the POI and road-map lists, and draws the track split by
	 * road type with start, finish and POI markers. It then points the navigation line at the
	 * tour's first point (its last when reversed) and hands the points and listeners to the
	 * service. It returns early, without setting isNavigating, when loading fails, memory runs
	 * out, or the track has fewer than two points.
	 */
	void displayTour(NavTour _navTour, boolean _isReverseDirection, boolean _isInitialStart)
	{
		
		UpmoveApiGateway.getInstance().trackAction("event_action_start_navigation");		
		
		if(isGPSDisabledByUser)
		{
			enableLocationUpdatesAndGps();
		}
		
		// Null means the tour could not be read; the map recenters on the current position 200 ms
		// later, if there is one.
		TrackData td = UpmoveApiGateway.getInstance().loadTrackdataFromSd(_navTour.getTourId(), _navTour.isOwn());		
		
		if(td == null)
		{
			Toast t = Toast.makeText(this, "Tour konnte leider nicht geladen werden.", Toast.LENGTH_LONG);
			t.show();
			
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {	
					
					if(m_myUpmoveLocationOverlay.getMyLocation()!= null)
					{
						GeoPoint geoPoint = m_myUpmoveLocationOverlay.getMyLocation();
						m_mapController.animateTo(geoPoint);
					}
				}
			}, 200);
		}
		else
		{	
		
			// Callers stop any earlier navigation first, so the previous list's overlays are
			// already off the map when the list is replaced.
			m_tourOverlays = new Vector<Overlay>();
			
			// The adapters take the reverse flag and tour length, so entries are ordered and
			// measured in the travel direction.
			if(_isReverseDirection)
			{
				m_poiAdapter.setData(td.getPois(), true, _navTour.getTourDistance());
				m_roadmapAdapter.setData(td.getRoadMap(), true, _navTour.getTourDistance());
			}
			else
			{
				m_poiAdapter.setData(td.getPois(), false, _navTour.getTourDistance());
				m_roadmapAdapter.setData(td.getRoadMap(), false, _navTour.getTourDistance());
			}
			
			// The first entry is selected and the target is entry 1's distance. With one entry or
			// none the target stays 0, so the first distance update steps past the end and sets it
			// to -1.
			m_currentSelectedRoadmap = 0;
			m_distanceOfNextRoadmap = 0;
			int rmSize = m_roadmapAdapter.getData().size();
			if(rmSize > 0){
				m_roadmapAdapter.setSelection(m_currentSelectedRoadmap);
				if(rmSize > 1){
					m_distanceOfNextRoadmap = m_roadmapAdapter.getData().get(1).getDistance();
				}
			}
			
			m_currentSelectedPOI = 0;
			m_distanceOfNextPOI = 0;
			int poiSize = m_poiAdapter.getData().size();
			if(poiSize > 0){
				m_poiAdapter.setSelection(m_currentSelectedPOI);
				if(poiSize > 1){
					m_distanceOfNextPOI = m_poiAdapter.getData().get(1).getDistance();
				}
			}
			
			// The GPX text is stored in chunks and joined before parsing; running out of memory
			// while joining aborts with a message.
			String[] gpxData = td.getData();

			StringBuilder sb = new StringBuilder();
			try {
				for (int i = 0; i < gpxData.length; i++) {
					sb.append(gpxData[i]);
				}
			} catch (OutOfMemoryError e) {
		
				Toast.makeText(this, "Problem beim Laden der Tour (zu wenig Speicher)",
						Toast.LENGTH_LONG).show();
		
				return;
			}
			GPXUtilities.GPXFile gpx = GPXUtilities.loadGPXfromString(new StringReader(sb.toString()),
						false);
			if (gpx != null) {		
					
				// A tour without road types is drawn as one type 0 starting at 0 m.
				RoadType[] roadTypes = td.getRoadTypes();	
				if(roadTypes == null || roadTypes.length == 0){
					RoadType rt = new RoadType();
					rt.setDistance(0);
					rt.setType(0);
					roadTypes = new RoadType[1];
					roadTypes[0] = rt;
				}
				// Only the first segment of the first track is drawn and handed to navigation; a GPX
				// without one (only routes or waypoints) is not navigated.
				List<GPXUtilities.WptPt> wpts = gpx.tracks.isEmpty() || gpx.tracks.get(0).segments.isEmpty() ? null : gpx.tracks.get(0).segments.get(0).points;
				if (wpts != null && !wpts.isEmpty()) {
					if(wpts.size() < 2){
						return; //track contains only one point
					}
					
					// The first overlay takes the style of roadTypes[0], and nextRoadType then
					// moves to entry 1 if there is one. Whenever the summed distance reaches
					// nextRoadType's start, the crossing point closes the current overlay and also
					// begins a new one in that type's style, so sections join without a gap.
					// Example: types at 0 m and 500 m; the point where the sum first reaches 500
					// ends the first overlay and starts the second.
					GeoPoint gp = null;
					GeoPoint lgp;
					RoadType nextRoadType = roadTypes[0];
					int overallDistance = 0;
					int j = 1;
					
					GeoPoint startPoint = new GeoPoint(wpts.get(0).lat, wpts.get(0).lon);				
					ArrayList<OverlayItem> itemsStart = new ArrayList<OverlayItem>();
					OverlayItem beginItem = new OverlayItem("Start", "Start", startPoint);
					itemsStart.add(beginItem);
					
					ItemizedIconOverlay<OverlayItem> startOverlay = new ItemizedIconOverlay<OverlayItem>(itemsStart, getResources().getDrawable(R.drawable.marker_start), null,  m_resourceProxy);
					
					GeoPoint finishPoint = new GeoPoint(wpts.get(wpts.size()-1).lat, wpts.get(wpts.size()-1).lon);				
					ArrayList<OverlayItem> itemsFinish = new ArrayList<OverlayItem>();
					OverlayItem endItem = new OverlayItem("Finish", "Finish", finishPoint);
					itemsFinish.add(endItem);
					
					ItemizedIconOverlay<OverlayItem> finishOverlay = new ItemizedIconOverlay<OverlayItem>(itemsFinish, getResources().getDrawable(R.drawable.marker_finish), null,  m_resourceProxy);
					
					ArrayList<OverlayItem> poiOverlayList = getPOIOverlays(td.getPois());
					ItemizedIconOverlay<OverlayItem> poiOverlays = new ItemizedIconOverlay<OverlayItem>(poiOverlayList, getResources().getDrawable(R.drawable.marker_default), null,  m_resourceProxy);
					
					float density = this.getResources().getDisplayMetrics().density;
					UpmovePathOverlay tourOverlay = new UpmovePathOverlay(UpmoveApiGateway.getInstance().getColorForRoadType(nextRoadType.getType()), this, density, Constants.PATHOVERLAY_STROKE_SIZE, UpmoveApiGateway.getInstance().isRoadTypeDotted(nextRoadType.getType()));
						
					if(roadTypes.length > 1){
						nextRoadType = roadTypes[j];
					}
	
					// one path overlay per road type section
					GPXUtilities.WptPt tmpWpt = new GPXUtilities.WptPt();
					for (int i = 0; i < wpts.size(); i++) {
						tmpWpt = wpts.get(i);
						double lat = tmpWpt.lat;
						double lon = tmpWpt.lon;
						lgp = gp;
						gp = new GeoPoint(lat, lon);
							
						if(nextRoadType != null){
							if(lgp != null){
								// osmdroid's distanceTo yields whole metres, so the sum is an int
								// in metres.
								overallDistance += lgp.distanceTo(gp);
								if(overallDistance >= nextRoadType.getDistance()){
									tourOverlay.addPoint(gp);
									m_mapView.getOverlayManager().add(tourOverlay);			
									m_tourOverlays.add(tourOverlay);
										
									tourOverlay = new UpmovePathOverlay(UpmoveApiGateway.getInstance().getColorForRoadType(nextRoadType.getType()), this, density, Constants.PATHOVERLAY_STROKE_SIZE, UpmoveApiGateway.getInstance().isRoadTypeDotted(nextRoadType.getType()));
									j++;
									if(j < roadTypes.length){
										nextRoadType = roadTypes[j];
									}
								}
							}
						}
						tourOverlay.addPoint(gp);
					}
					m_mapView.getOverlayManager().add(tourOverlay);			
					m_tourOverlays.add(tourOverlay);
					
					m_mapView.getOverlayManager().add(startOverlay);
					m_mapView.getOverlayManager().add(finishOverlay);
					m_mapView.getOverlayManager().add(poiOverlays);
					m_tourOverlays.add(startOverlay);
					m_tourOverlays.add(finishOverlay);
					m_tourOverlays.add(poiOverlays);				
					
					// Only a fresh start zooms to the GPX bounds; the box is kept in a field for
					// the runnable posted 200 ms later.
					if(_isInitialStart){
						double maxlat = gpx.bounds.maxlat;
					    double minlat = gpx.bounds.minlat;
					    double maxlong = gpx.bounds.maxlong;
					    double minlong = gpx.bounds.minlong;
					    
					    bb = new BoundingBoxE6(maxlat, maxlong, minlat, minlong);		
						
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {		
								 m_mapController.zoomToSpan(bb);
								 m_mapController.animateTo(bb.getCenter());
							}
						}, 200);
					}
					
					//enable the nav overlay line
					m_compassNeedle.setImageResource(R.drawable.compass_needle);
					m_fscompassNeedle.setImageResource(R.drawable.compass_needle);
					m_navLineOverlay.enable();
					
					//set target point
					int lati = 0;
					int loni = 0;
					if(_isReverseDirection){
						lati = (int) (wpts.get(wpts.size()-1).lat * 1E6);
						loni = (int) (wpts.get(wpts.size()-1).lon * 1E6);
					}
					else{
						lati = (int) (wpts.get(0).lat * 1E6);
						loni = (int) (wpts.get(0).lon * 1E6);
					}
					m_navLineOverlay.setTargetPoint(lati, loni);
					
					//add the navLineOverlay to the location updates, so it gets updated with current position for displaying the navline to target
					m_loctracService.addPathLLToLocationUpdates(m_navLineOverlay);
					m_loctracService.setNavigatingTrackListener(this);
					
					// The service gets the track points and the two overlays it should update
					// while navigating.
					m_loctracService.setNavigationPoints(wpts);
					m_loctracService.setNavigationListener(m_navLineOverlay, m_myUpmoveLocationOverlay);
					
					m_trackId = _navTour.getTourId();
					m_trackProfileUrl = _navTour.getAltitudeUrl();
					
					//handle ui
					isNavigating = true;
					m_headerDistanceFinish.setVisibility(View.VISIBLE);
					m_headerDistanceTrack.setVisibility(View.VISIBLE);
				
					//forces redisplay map tab
					m_current = 3;
					m_viewFlipper.setDisplayedChild(2);
					showHideMapButtons();
					
					m_mapView.postInvalidate();
					
				}
			}
		}
	}
	
	/**
	 * Navigates straight to one point: any running navigation is stopped first, GPS is switched on
	 * if needed, a finish marker becomes the only tour overlay, and the service gets that single
	 * point as target. Used for POI taps and long presses on the map.
	 */
	private void displayPointNavigation(GeoPoint _target){
		
		if(isNavigating){
			stopNavigation();
		}
		if(isGPSDisabledByUser){
			enableLocationUpdatesAndGps();
		}
		m_tourOverlays = new Vector<Overlay>();
		GeoPoint finishPoint = new GeoPoint(_target);	
		
		ArrayList<OverlayItem> itemsFinish = new ArrayList<OverlayItem>();
		OverlayItem endItem = new OverlayItem("Finish", "Finish", finishPoint);
		itemsFinish.add(endItem);
		
		ItemizedIconOverlay<OverlayItem> targetPointMarkerOverlay = new ItemizedIconOverlay<OverlayItem>(itemsFinish, getResources().getDrawable(R.drawable.marker_finish), null,  m_resourceProxy);
		
		m_mapView.getOverlayManager().add(targetPointMarkerOverlay);
		m_tourOverlays.add(targetPointMarkerOverlay);

		//enable the nav overlay line
		m_compassNeedle.setImageResource(R.drawable.compass_needle);
		m_fscompassNeedle.setImageResource(R.drawable.compass_needle);
		m_navLineOverlay.enable();
		
		//set target point
		m_navLineOverlay.setTargetPoint(_target.getLatitudeE6(), _target.getLongitudeE6());
		
		//add the navLineOverlay to the location updates, so it gets updated with current position for displaying the navline to target
		m_loctracService.addPathLLToLocationUpdates(m_navLineOverlay);
		m_loctracService.setNavigatingTrackListener(this);
		
		m_loctracService.setNavigationPoint(new TrackPoint(_target));
		m_loctracService.setNavigationListener(m_navLineOverlay, m_myUpmoveLocationOverlay);
		
		//handle ui
		m_headerDistanceTrack.setVisibility(View.VISIBLE);
		m_headerDistanceFinish.setVisibility(View.VISIBLE);
		isNavigating = true;
		m_mapView.postInvalidate();
		
	}
	
	/**
	 * Builds one marker per POI that has a location with both coordinates; POIs missing any of
	 * these are skipped, and a null or empty array gives an empty list.
	 */
	private ArrayList<OverlayItem> getPOIOverlays(PointOfInterest[] _poi){
		ArrayList<OverlayItem> poiOverlays = new ArrayList<OverlayItem>();
		
		if (_poi == null || _poi.length == 0)			
				return poiOverlays;
					
		PointOfInterest poi;
		for(int i= 0; i< _poi.length; i++){
			poi = _poi[i];
			if(poi != null){
				if(poi.getLocation() != null){
					Double lat = poi.getLocation().getLatitude();
					Double lon = poi.getLocation().getLongitude();
					
					if(lat != null && lon != null){
						GeoPoint gp = new GeoPoint( (double) lat, (double) lon);			
						poiOverlays.add(new OverlayItem(_poi[i].getName(), "desc", gp));
					}
				}
			}
		
		}
		return poiOverlays;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		menu.add(Menu.NONE, MENU_TRACK, Menu.NONE, "Touren");
		menu.add(Menu.NONE, MENU_LOGIN, Menu.FIRST, "Login");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem _menuItem) {
		// The tour list opens only for logged-in users; otherwise a login dialog is shown instead.
		if (_menuItem.getItemId() == MENU_TRACK) {

			if (UpmoveApiGateway.getInstance().isLoggedIn()) {
				Intent i = new Intent(this, TourAc.class);
				startActivity(i);
			}
			else{
				Toast.makeText(this, "Bitte zuerst einloggen!",
						Toast.LENGTH_LONG).show();
				
				LoginDialog ld = new LoginDialog(this);
				ld.show();
			}
		}
		else if(_menuItem.getItemId() == MENU_LOGIN){
			
			LoginDialog ld = new LoginDialog(this);
			ld.show();
		}
		return true;
	}
	
	
	/**
	 * Dispatches every click registered in setupUIListeners by comparing the view; clicks on views
	 * not handled here go to the base class.
	 */
	@Override
	public void onClick(View _v)

	{
		// A needle tap stops a running navigation and restores the GPS icons, or else offers to
		// restart the last navigated tour.
		if(_v == m_compassNeedle || _v== m_fscompassNeedle)
		{
			
			if(isNavigating){
				stopNavigation();
				if(isGPSDisabledByUser)
				{
					m_mainGpsBtn.setImageResource(R.drawable.ic_gps_off);
					m_compassNeedle.setImageResource(R.drawable.compass_gps_off);
					m_fscompassNeedle.setImageResource(R.drawable.compass_gps_off);
					
				}
				else
				{
					m_mainGpsBtn.setImageResource(R.drawable.ic_gps_on);
					m_compassNeedle.setImageResource(R.drawable.compass_gps_on);
					m_fscompassNeedle.setImageResource(R.drawable.compass_gps_on);
				}
				
			}
			else{
				NavTour nt = UpmoveApiGateway.getInstance().getLastNavigateTour(); 
				// A last tour with id 0 means no tour was navigated yet, so only an information
				// dialog is shown.
				if(nt.getTourId() == 0){
					AlertDialog.Builder adb = new AlertDialog.Builder(this);
					adb.setTitle("Navigation");
					adb.setMessage(R.string.main_nav_start_impossible);
					
					adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});	
					adb.show();
				}
				else{
					displayTourDialog(nt, false);
				}
			}
		
		}
		else if(_v == m_altitudeUpDownRoot)
		{
			toggleStatsAltitude();
		}
		else if(_v== m_speedtRoot)
		{
			toggleStatsSpeed();
		}
		else if(_v==m_distanceRoot)
		{
			toggleStatsDistance();
		}
		else if(_v == m_mapMaximizeBtn)
		{
			toggleMapViewFullscreen();
		}
		else if(_v == m_mapDownloadBtn){
			handleMapDownloadBtn();
		}
		else if(_v == m_mapInfoBtn)
		{
			toggleMapFSInfo();
		}
		else if(_v == m_mapAltBtn)
		{
			toggleMapAltitude();
		}
		else if(_v == m_mapSwipeBtn)
		{
			toggleSwipe();
		}
		else if(_v == m_mapCenterBtn)
		{
			handleMapCenterBtn();
		}
		else if(_v == m_mapProviderBtn)
		{
			useNextMapProvider();
		}
		else if(_v == m_mapOrientationBtn)
		{
			useNextMapOrientationMode();
		}
		else if(_v == m_mainStartBtn)
		{
			handleStartBtnClick();
		}
		else if(_v == m_mainPauseBtn)
		{
			// Pause only acts during recording or navigation, and it also switches GPS back on
			// when the user had turned it off.
			if(isRecording||isNavigating)
			{
				togglePause();
				if(isGPSDisabledByUser)
					enableLocationUpdatesAndGps();
			}
		}
		else if(_v == m_mainStopBtn)
		{
			// A paused recording is resumed before the save dialog, so choosing continue there
			// leaves a running recording.
			if(m_loctracService.isRecording())
			{				
				if(isPaused)
				{
					togglePause();
				}
				NameTourDialog ntd = new NameTourDialog(this);
				ntd.show();
			}
		}
		else if(_v == m_mainGpsBtn)
		{
			// Turning GPS off first pauses an active recording or navigation. It also hides the
			// startup progress view, which would otherwise wait for a fix that no longer comes.
			if(isGPSDisabledByUser)
			{
				checkIfGpsIsEnabled();
				enableLocationUpdatesAndGps();
			}
			else
			{
				if(isRecording || isNavigating || m_loctracService.isRecording() || m_loctracService.isNavigating()){
					pause();
				}
				disableLocationUpdatesAndGps();
				if(m_isMapProgressStartup){
					m_mapProgressView.setVisibility(View.GONE);
					m_isMapProgressStartup = false;
				}
				
			}
		}
		else if(_v == m_mainCycloBtn)
		{
			// The cyclometer opens only when that feature is unlocked; otherwise the purchase flow
			// starts with request code 10001.
			if(UpmoveApiGateway.getInstance().isCycloCompEnabled()){
				UpmoveApiGateway.getInstance().trackAction("event_action_open_activitylog");
				Intent i = new Intent(this, CyclometerAc.class);
				startActivityForResult(i, ACRC_ACTIVITYLOG);
			}
			else{
				mHelper.launchPurchaseFlow(this, "upmove.billing.cyclocomp", 10001,    
			            mPurchaseFinishedListener, "");  
			}
			
		}
		else if(_v == m_mainAntBtn)
		{
			handleHRMBtnClick();
		}
		else if(_v == m_menubutton){
			if(m_menu_main.getVisibility() == View.GONE){
				triggerHideMenuCountdown();
				isMenuVisible = true;
				m_menu_main.setVisibility(View.VISIBLE);
			}
		}
		else if(_v == m_menu_gps){
			
		}
		else if(_v == m_menu_tour){
			showFullScreenAd(true);
		}
		else if(_v == m_menu_community){
			Intent i = new Intent(this, CommunityAc.class);
			startActivity(i);
		}
		else if(_v == m_menu_upgrade){
			Intent i = new Intent(this, UpgradeAc.class);
			startActivity(i);	
		}
		else if(_v == m_menu_more){
			Intent i = new Intent(this, MoreAc.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
		}
		else if(_v == m_roadTypeMaximizeMapBtn || _v == m_roadTypeMaximizeTextBtn){
			m_current = 3;
			m_viewFlipper.setDisplayedChild(2);
			showHideMapButtons();
			
			m_isMapMaximizedFromRTView = true;
			toggleMapViewFullscreen();
		}
		else if(_v == m_roadMapAddBtn){
			RoadMapDialog rdd = new RoadMapDialog(this);
			rdd.show();
		}
		else if(_v == m_fsmapStats1Root){
			toggleStats1();			
		}
		else if(_v == m_fsmapStats2Root){
			toggleStats2();			
		}
		else if(_v == m_fsmapStats3Root){
			toggleStats3();			
		}
		else{
			super.onClick(_v);
		}
		
	}
	
	/**
	 * Request 1 comes back from the Bluetooth device list with the chosen address. Request 3
	 * reports whether Bluetooth was enabled, and a refusal closes the screen. Returning from the
	 * activity log re-checks the heart-rate monitor.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 1:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Attempt to connect to the device
				if (m_loctracService.startHeartRateMonitoring(
						Constants.HRM_BLUETOOTH, data
								.getExtras().getString(
										DeviceListActivity.EXTRA_DEVICE_ADDRESS),
						this)) {
					// The progress dialog is shown only if the service accepted the device. It is
					// the one whose cancel stops the monitor.
					m_hrmProgress.setTitle("Suche Bluetooth Gerät...");
					m_hrmProgress.show();
				}
			}
			break;
		case 3:
			// When the request to enable Bluetooth returns
			if (resultCode != Activity.RESULT_OK) {
				// User did not enable Bluetooth or an error occurred
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, "bluetooth still needs to be enabled",
						Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		case ACRC_ACTIVITYLOG:
			checkIfHRMisRunning();
			break;
		}
	}
	
	
	/**
	 * Only the center button has a long press, which toggles the coordinate display; any other
	 * view reports the event as not consumed.
	 */
	@Override
	public boolean onLongClick(View _v) {
		boolean isEventConsumed = true;
		
		if(_v == m_mapCenterBtn)
		{
			toggleGeoCoordinates();
		}
		else{
			isEventConsumed = false;
		}
		return isEventConsumed;
	}
	
	/**
	 * Starts a recording when none runs and resumes it when paused; a recording that is running
	 * and not paused is left alone. The recording path is cleared and this activity registered as
	 * listener before any start.
	 */
	private void handleStartBtnClick()
	{
		
		if(!isRecording)
		{
			if(isGPSDisabledByUser)
				enableLocationUpdatesAndGps();
			
			m_myRecordingOverlay.clearPath();
			m_loctracService.setRecordingTrackListener(this);
			
			// With autosave on, the user chooses between appending to the saved recording and a
			// new one. Appending passes category 0 and restores the lists, road types and
			// selection from the service, like onServiceConnected does.
			if(UpmoveApiGateway.getInstance().getShared().getBoolean("com.brisalor.autosave", false))
			{
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle("Aufzeichnung fortsetzen?");
				adb.setMessage("Aufzeichnung an aktuelle Tour anhängen oder neue Aufzeichnung starten?");
				adb.setCancelable(false);
				adb.setPositiveButton("Anhängen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	m_loctracService.startRecording(0, m_roadtypeAdapter.getSelectedRoadType(), true, true);
                    	
                    	Vector<RoadMap> roadMaps = m_loctracService.getCurrentRecordingRoadMaps();
						Vector<PointOfInterest> pois = m_loctracService.getCurrentRecordingPOIs();  
						RoadType roadType = m_loctracService.getCurrentRoadType();
						
						m_roadmapAdapter.setData(roadMaps);
						m_poiAdapter.setData(pois);
						m_roadtypeAdapter.setData( UpmoveApiGateway.getInstance().getCachedCategoryRoadTypes(getApplicationContext(), m_loctracService.getCurrentRecordingCategoryId()));
						m_roadtypeAdapter.setSelectedItemById(roadType.getType());
						
						isRecording = true;
						m_mainStartBtn.setImageResource(R.drawable.ic_start_active);
						m_mainStopBtn.setImageResource(R.drawable.ic_stop);
						m_mainPauseBtn.setImageResource(R.drawable.ic_pause);
					
						m_poiAddET.setVisibility(View.VISIBLE);
                    	
                    }
                });
				adb.setNegativeButton("Neu", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The ski flavour always records in category 2; the other flavour asks for
                        // a category first.
                        if(UpmoveApiGateway.getInstance().isSkiApp()){
                        	startRecording(2, true);
        				}
        				else{
        					ChooseCategoryDialog ccd = new ChooseCategoryDialog(MainAc.this, true);
        					ccd.show();					
        				}                        
                    }
                });
				adb.show();
			}
			else{
				if(UpmoveApiGateway.getInstance().isSkiApp()){
					startRecording(2, false);
				}
				else{
					ChooseCategoryDialog ccd = new ChooseCategoryDialog(this, false);
					ccd.show();					
				}
			}
		}		
		else if(isPaused)
		{
			if(isGPSDisabledByUser)
				enableLocationUpdatesAndGps();
			
			unpause();
		}
	}
	
	/**
	 * The road types of the category are loaded before starting, so getSelectedRoadType picks from
	 * the category's own list.
	 */
	private void startRecording(int category, boolean _hasAutosavedTrack){
		UpmoveApiGateway.getInstance().trackAction("event_action_start_recording");			

		m_roadtypeAdapter.setData( UpmoveApiGateway.getInstance().getCachedCategoryRoadTypes(getApplicationContext(), category));
		
		m_loctracService.startRecording(category, m_roadtypeAdapter.getSelectedRoadType(), _hasAutosavedTrack, false);
		isRecording = true;
		m_mainStartBtn.setImageResource(R.drawable.ic_start_active);
		m_mainStopBtn.setImageResource(R.drawable.ic_stop);
		m_mainPauseBtn.setImageResource(R.drawable.ic_pause);
	
		m_poiAddET.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Map download is refused during navigation or recording. When the download preference is off,
	 * the user must confirm before the dialog opens.
	 */
	private void handleMapDownloadBtn(){
		if(!m_loctracService.isNavigating() && !m_loctracService.isRecording()){
			if(UpmoveApiGateway.getInstance().getShared().getBoolean("com.brisalor.download", true) == false){
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle("Kartendownload deaktiviert");
				adb.setMessage("In den Einstellungen ist das Nachladen der Karte aktuell deaktiviert. Möchtest du den Kartenausschnitt trotzdem herunterladen?");
											
				adb.setPositiveButton("Herunterladen", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						openDownloadDialog();
						dialog.dismiss();
					}
				});
				
				adb.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {							
						dialog.dismiss();
					}
				});
				
				adb.create().show();
			}
			else{
				openDownloadDialog();
			}
		}
		else{
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle("Nicht verfügbar!");
			adb.setMessage("Während einer Navigation oder einer Aufzeichnung ist das Downloaden der Karte nicht möglich.");
			adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			adb.create().show();
		}
	}
	
	/**
	 * The cycle source is matched by name against osmdroid's built-in CYCLEMAP, which is the
	 * source then given to the download dialog. The other sources are downloaded from the array
	 * entry itself. Each path is gated by its own purchase, with the purchase flow as fallback.
	 */
	private void openDownloadDialog(){
		if(m_mapTileSource[m_currentTileSourceCounter].name().equalsIgnoreCase(TileSourceFactory.CYCLEMAP.name())){
			if(UpmoveApiGateway.getInstance().isOCMEnabled()){
				ITileSource tileSource = TileSourceFactory.CYCLEMAP;
				DownloadMapDialog dmd = new DownloadMapDialog(this, m_mapView.getZoomLevel(), m_mapView.getBoundingBox(), tileSource);
				dmd.show();
			}
			else{
				mHelper.launchPurchaseFlow(this, "upmove.billing.opencyclemap", 10001,    
			            mPurchaseFinishedListener, "");  
			}
		}
		else{
			if(UpmoveApiGateway.getInstance().isWanderkarteEnabled()){
				ITileSource tileSource = m_mapTileSource[m_currentTileSourceCounter];
				DownloadMapDialog dmd = new DownloadMapDialog(this, m_mapView.getZoomLevel(), m_mapView.getBoundingBox(), tileSource);
				dmd.show();
			}
			else{
				mHelper.launchPurchaseFlow(this, "upmove.billing.wanderkarte", 10001,    
			            mPurchaseFinishedListener, "");  
			}
		}
	}
	
	/**
	 * Recenters on the current position when the GPS expansion is unlocked and a position is
	 * known.
	 */
	private void handleMapCenterBtn(){
		if(UpmoveApiGateway.getInstance().isGPSExpansionEnabled()){
			GeoPoint gp = m_myUpmoveLocationOverlay.getMyLocation();
			if(gp != null){
				m_mapController.animateTo(gp);
			}
		}
		else{
			mHelper.launchPurchaseFlow(this, "upmove.billing.gpsexpansion", 10001,    
		            mPurchaseFinishedListener, "");  
		}
	}
	
	/**
	 * The map and list cleanup runs only while isNavigating is set, but the service is told to
	 * stop in every case, which also clears navigation this instance did not draw.
	 */
	private void stopNavigation(){
		if(isNavigating)
		{
			m_mapView.getOverlayManager().removeAll(m_tourOverlays);
			m_navLineOverlay.disable();
			m_mapView.invalidate();
			
			m_headerDistanceFinish.setVisibility(View.INVISIBLE);
			m_headerDistanceTrack.setVisibility(View.INVISIBLE);
			isNavigating = false;
			
			m_poiAdapter.clearNavData();
			m_roadmapAdapter.clearNavData();	
			
			m_myNavTrackOverlay.setInterrupted();
			
			m_tourDistance = 0;
			m_restDistance = 0;
			m_altRest = 0;
			
			m_trackId = 0;
			
			m_trackProfileData = null;
			m_trackProfileUrl = null;
			
			m_roadMapOverlay.setVisibility(View.GONE);
		}
		m_loctracService.stopNavigating();
	}
	/**
	 * Both methods keep the GPS button image, isGPSDisabledByUser and the service's location
	 * updates in step.
	 */
	private void enableLocationUpdatesAndGps(){
		m_mainGpsBtn.setImageResource(R.drawable.ic_gps_on);
		isGPSDisabledByUser = false;
		m_loctracService.startLocationUpdates(this, this, m_myUpmoveLocationOverlay);		
	}
	private void disableLocationUpdatesAndGps(){
		m_mainGpsBtn.setImageResource(R.drawable.ic_gps_off);
		isGPSDisabledByUser = true;
		m_loctracService.stopLocationUpdates();
	}

	/**
	 * A road-type tap selects it and, during a recording, changes the road type the service
	 * records from now on. A POI tap starts point navigation to it when it has coordinates.
	 */
	@Override
	public void onItemClick(AdapterView<?> _parent, View _v, int _position, long _id) {
		if(_parent == m_roadTypeList){
			m_roadtypeAdapter.setSelectedItem(_position);
			if(m_loctracService.isRecording()){
				CategorieRoadType crt = m_roadtypeAdapter.getItem(_position);
				m_loctracService.setRoadType(crt);
			}
		}
		else if(_parent == m_poiList)
		{
			GPSPosition gps = m_poiAdapter.getItem(_position).getLocation();
			if(gps != null){
				GeoPoint gp = new GeoPoint(gps.getLatitude(), gps.getLongitude());
				displayPointNavigation(gp);
			}
			else{
				Toast.makeText(this, "POI hat keine Koordinaten", Toast.LENGTH_LONG).show();
			}
		}
		
	}

	/**
	 * Long presses on POIs or road-map entries ask before deleting that entry.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> _parent, View _v, int _position,
			long _id) {
		if(_parent == m_poiList)
		{
			RemoveInfoItemsFromTrack delDialog = new RemoveInfoItemsFromTrack(this, _position, RemoveInfoItemsFromTrack.TYPE_POI);
			delDialog.show();
		}
		else if(_parent == m_roadMapList){
			RemoveInfoItemsFromTrack delDialog = new RemoveInfoItemsFromTrack(this, _position, RemoveInfoItemsFromTrack.TYPE_ROADMAP);
			delDialog.show();
		}
		
		// Consumed, so no item click (navigation to the POI) follows the long press.
		return true;
	}
	
	private void toggleSwipe()
	{
		if(m_isViewflipperEnabled)
		{
			disableSwipe();
		}
		else
		{
			enableSwipe();
		}
	}
	
	/**
	 * Map scrolling is turned off so horizontal drags reach the gesture detector and flip pages,
	 * and the map follows the position again.
	 */
	private void enableSwipe(){
		m_isViewflipperEnabled = true;
		m_mapView.disableScroll();
		m_mapSwipeBtn.setImageResource(R.drawable.ic_swipe);
		m_myUpmoveLocationOverlay.enableFollowLocation();
	}
	
	/**
	 * Scrolling the map is allowed and flings no longer flip pages; location following is not
	 * changed here.
	 */
	private void disableSwipe(){
		m_isViewflipperEnabled = false;
		m_mapView.enableScroll();
		m_mapSwipeBtn.setImageResource(R.drawable.ic_swipe_off);
	}
	
	private void togglePause(){
		if(isPaused)
		{
			unpause();
		}
		else
		{
			pause();
		}
	}
	
	/**
	 * The service is resumed in every case; the start icon changes only for recordings, because
	 * during navigation alone it shows no recording state.
	 */
	private void unpause(){
		isPaused = false;
		m_loctracService.unpauseRecording();
		m_mainPauseBtn.setImageResource(R.drawable.ic_pause);
		if(isRecording)
		{
			m_mainStartBtn.setImageResource(R.drawable.ic_start_active);
		}
	}
	
	/**
	 * Mirror of unpause; also used by auto-pause, the GPS switch-off and the GPS timeout dialog.
	 */
	private void pause(){
		isPaused = true;
		m_loctracService.pauseRecording();
		m_mainPauseBtn.setImageResource(R.drawable.ic_pause_active);
		if(isRecording){
			m_mainStartBtn.setImageResource(R.drawable.ic_start_active_pause);
		}
	}
	
	/**
	 * Map controls are visible only on page 3, and the download background there follows
	 * m_isMapDownloadEnabled. Each call also logs a page view for the current page number.
	 */
	private void showHideMapButtons(){
		if(m_current == 3){
			m_mapSwipeBtn.setVisibility(View.VISIBLE);
			m_mapMaximizeBtn.setVisibility(View.VISIBLE);
			m_mapProviderBtn.setVisibility(View.VISIBLE);
			m_mapProviderText.setVisibility(View.VISIBLE);
			m_mapProviderCopyright.setVisibility(View.VISIBLE);
			m_mapOrientationBtn.setVisibility(View.VISIBLE);
			m_mapOrientationText.setVisibility(View.VISIBLE);
			m_mapDownloadText.setVisibility(View.VISIBLE);
			m_mapCenterBtn.setVisibility(View.VISIBLE);
			if(m_isMapDownloadEnabled){
				m_mapDownloadBckgrnd.setVisibility(View.INVISIBLE);
			}
			else{
				m_mapDownloadBckgrnd.setVisibility(View.VISIBLE);
			}
		}
		else{
			m_mapSwipeBtn.setVisibility(View.GONE);
			m_mapMaximizeBtn.setVisibility(View.GONE);
			m_mapProviderBtn.setVisibility(View.GONE);
			m_mapProviderText.setVisibility(View.GONE);
			m_mapProviderCopyright.setVisibility(View.GONE);
			m_mapOrientationBtn.setVisibility(View.GONE);
			m_mapOrientationText.setVisibility(View.GONE);
			m_mapDownloadText.setVisibility(View.GONE);
			m_mapDownloadBckgrnd.setVisibility(View.GONE);
			m_mapCenterBtn.setVisibility(View.GONE);
		}
		
		//track page view of the shown tab
		switch(m_current){
		case 1:
			UpmoveApiGateway.getInstance().trackPageView("pageview_profilevc");
			break;
		case 2:
			UpmoveApiGateway.getInstance().trackPageView("pageview_poivc");
			break;
		case 3:
			UpmoveApiGateway.getInstance().trackPageView("pageview_mapvc");
			break;
		case 4:
			UpmoveApiGateway.getInstance().trackPageView("pageview_roadvc");
			break;
		case 5:
			UpmoveApiGateway.getInstance().trackPageView("pageview_roadbookvc");
			break;
		}		
	}
	
	/**
	 * When the stat panels come back it restores the small compass, re-enables swiping and hides
	 * the fullscreen controls. When the map is maximized it hides the panels and action bar,
	 * allows map scrolling, moves the compass to the fullscreen pair and restores the info level
	 * from m_mapFSInfoCounter.
	 */
	private void toggleMapViewFullscreen(){

		isMapFullscreen = !isMapFullscreen;
		
		if(isMapFullscreen)
		{
			m_altitudeCurrentRoot.setVisibility(View.VISIBLE);
			m_altitudeUpDownRoot.setVisibility(View.VISIBLE);
			m_speedtRoot.setVisibility(View.VISIBLE);
			m_distanceRoot.setVisibility(View.VISIBLE);
			
			m_compass.setVisibility(View.VISIBLE);
			m_compassNeedle.setVisibility(View.VISIBLE);
			
			m_actionBarRoot.setVisibility(View.VISIBLE);
			
			isMenuVisible = false;
			m_menu_main.setVisibility(View.GONE);
			
			enableSwipe();
			
			m_mapSwipeBtn.setVisibility(View.VISIBLE);
			
			m_mapDownloadBtn.setVisibility(View.GONE);
			m_mapInfoBtn.setVisibility(View.GONE);
			m_mapAltBtn.setVisibility(View.GONE);
			m_fsmapStats1Root.setVisibility(View.GONE);
			m_fsmapStats2Root.setVisibility(View.GONE);
			m_fsmapStats3Root.setVisibility(View.GONE);
			m_fscompass.setVisibility(View.GONE);
			m_fscompassNeedle.setVisibility(View.GONE);
			m_trackProfileImg.setVisibility(View.GONE);
			
			m_myUpmoveLocationOverlay.setCompass(m_compass);
			m_myUpmoveLocationOverlay.setCompassNeedle(m_compassNeedle);
			
			m_mapMaximizeBtn.setImageResource(R.drawable.ic_maximize);
			
			if(m_isMapMaximizedFromRTView){
				m_isMapMaximizedFromRTView = false;
				m_current = 4;
				m_viewFlipper.setDisplayedChild(3);
				showHideMapButtons();
			}
		}
		else
		{
			m_altitudeCurrentRoot.setVisibility(View.GONE);
			m_altitudeUpDownRoot.setVisibility(View.GONE);
			m_speedtRoot.setVisibility(View.GONE);
			m_distanceRoot.setVisibility(View.GONE);
			
			m_compass.setVisibility(View.GONE);
			m_compassNeedle.setVisibility(View.GONE);
			
			m_actionBarRoot.setVisibility(View.GONE);
			
			m_menu_main.setVisibility(View.GONE);
			
			disableSwipe();
			m_mapSwipeBtn.setVisibility(View.GONE);
			
			m_mapDownloadBtn.setVisibility(View.VISIBLE);
			m_mapInfoBtn.setVisibility(View.VISIBLE);
			m_mapAltBtn.setVisibility(View.VISIBLE);
			
			m_myUpmoveLocationOverlay.setCompass(m_fscompass);
			m_myUpmoveLocationOverlay.setCompassNeedle(m_fscompassNeedle);
			m_mapMaximizeBtn.setImageResource(R.drawable.ic_minimize);
			
			switch(m_mapFSInfoCounter){
			case 1:
				m_fsmapStats1Root.setVisibility(View.VISIBLE);
				m_fsmapStats2Root.setVisibility(View.VISIBLE);
				m_fsmapStats3Root.setVisibility(View.VISIBLE);
				break;
			case 2:
				m_fsmapStats1Root.setVisibility(View.VISIBLE);
				m_fsmapStats2Root.setVisibility(View.VISIBLE);
				m_fsmapStats3Root.setVisibility(View.VISIBLE);
				m_fscompass.setVisibility(View.VISIBLE);
				m_fscompassNeedle.setVisibility(View.VISIBLE);
				break;	
			}
		}
	}
	
	/**
	 * Shows the server-rendered altitude profile of the navigated tour and hides it again after 20
	 * s or on the next tap; nothing happens while no profile URL is known. Needs the GPS
	 * expansion.
	 */
	private void toggleMapAltitude(){
		if(UpmoveApiGateway.getInstance().isGPSExpansionEnabled()){
			
			if(m_trackProfileImg.getVisibility() == View.VISIBLE){
				m_trackProfileHandler.removeCallbacks(m_trackProfileRunnable);
				m_trackProfileImg.setVisibility(View.GONE);
			}
			else{
				if(m_trackProfileUrl != null){					
					
					DisplayMetrics metrics = getResources().getDisplayMetrics();
					int screenWidth = metrics.widthPixels; 
					float density = getResources().getDisplayMetrics().density;
					//image width
					int imgWidth = screenWidth;
					int imgHeight = Util.convertDPinPX(density, 90) + 70;
					
					int profileWidth = (int)(imgWidth / 1.23);
					int profileHeight = Util.convertDPinPX(density, 70);
				
					// The profile points are fetched in the background; LoadTrackProfileData
					// downloads only while m_trackProfileData is still null.
					new LoadTrackProfileData(profileWidth).execute();
						
					// Narrow screens of 320 px or less pull the image 60 px down with a negative
					// bottom margin.
					if(screenWidth <= 320){ 				
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins(0, 0, 0, -60);	 
						m_trackProfileImg.setLayoutParams(lp);
					}				
	
					// The size replacements only work while the URL still holds these default
					// values; once rewritten, the stored URL keeps the screen values and later
					// calls leave it as it is.
					m_trackProfileUrl = m_trackProfileUrl.replace("image_width=696", "image_width="+imgWidth);
					m_trackProfileUrl = m_trackProfileUrl.replace("image_height=230", "image_height="+imgHeight);
					m_trackProfileUrl = m_trackProfileUrl.replace("profil_width=640", "profil_width="+profileWidth);
					m_trackProfileUrl = m_trackProfileUrl.replace("profil_height=130", "profil_height="+profileHeight);
					Log.e("deleteme", m_trackProfileUrl);
					UpmoveApiGateway.getInstance().downloadImage(m_trackProfileUrl, m_trackProfileImg, R.drawable.ic_missing, null);
					
					m_trackProfileImg.setVisibility(View.VISIBLE);		
					m_trackProfileRunnable = new Runnable() {					
						@Override
						public void run() {
							m_trackProfileImg.setVisibility(View.GONE);					
						}
					};
					// The hide runnable is kept in a field so a manual hide can cancel it first.
					m_trackProfileHandler.postDelayed(m_trackProfileRunnable, 20000);
				}
			}
		}
		else{

			mHelper.launchPurchaseFlow(this, "upmove.billing.gpsexpansion", 10001,    
		            mPurchaseFinishedListener, "");  
		}	
	}
	
	/**
	 * Each tap moves one level: 0 shows the three stat boxes, 1 adds the compass, 2 hides
	 * everything including the coordinates and returns to 0.
	 */
	private void toggleMapFSInfo()
	{
		if(UpmoveApiGateway.getInstance().isGPSExpansionEnabled()){
			switch(m_mapFSInfoCounter){
			case 0:
				m_fsmapStats1Root.setVisibility(View.VISIBLE);
				m_fsmapStats2Root.setVisibility(View.VISIBLE);
				m_fsmapStats3Root.setVisibility(View.VISIBLE);
				m_mapFSInfoCounter++;
				break;
			case 1:
				m_fscompass.setVisibility(View.VISIBLE);
				m_fscompassNeedle.setVisibility(View.VISIBLE);
				m_mapFSInfoCounter++;
				break;
			case 2:
				m_fscompass.setVisibility(View.GONE);
				m_fscompassNeedle.setVisibility(View.GONE);
				
				m_fsmapStats1Root.setVisibility(View.GONE);
				m_fsmapStats2Root.setVisibility(View.GONE);
				m_fsmapStats3Root.setVisibility(View.GONE);
				m_fsmapGeoCoords.setVisibility(View.GONE);
				m_mapFSInfoCounter = 0;
				break;
			}
		}
		else{
			mHelper.launchPurchaseFlow(this, "upmove.billing.gpsexpansion", 10001,    
		            mPurchaseFinishedListener, "");  
		}
	}
	
	/**
	 * Cycles 0 up, 1 down, 2 remaining climb, and with heart rate running also 3 current, 4
	 * average, 5 minimum, 6 maximum heart rate. Past the last value it wraps to 0, so without
	 * heart rate 2 goes to 3, which is over 2, and becomes 0.
	 */
	private void toggleStatsAltitude()
	{
		m_statsAltitudeCounter++;
		
		if((m_isHeartRateRunning && m_statsAltitudeCounter > 6) || !m_isHeartRateRunning && m_statsAltitudeCounter > 2)
		{
			m_statsAltitudeCounter = 0;			
		}
		switch(m_statsAltitudeCounter)
		{
		case 0:
			m_altitudeUpDownTitle.setImageResource(R.drawable.stats_up);
			m_altitudeUpDownUnit.setImageResource(R.drawable.stats_alt);
			break;
		case 1:
			m_altitudeUpDownTitle.setImageResource(R.drawable.stats_down);
			m_altitudeUpDownUnit.setImageResource(R.drawable.stats_alt);
			break;
		case 2:
			m_altitudeUpDownTitle.setImageResource(R.drawable.txt_rest);
			m_altitudeUpDownUnit.setImageResource(R.drawable.stats_alt);
			break;
		case 3:
			//current heart rate, no title image
			m_altitudeUpDownTitle.setImageDrawable(null);
			m_altitudeUpDownUnit.setImageResource(R.drawable.stats_heart);
			break;
		case 4:
			m_altitudeUpDownTitle.setImageResource(R.drawable.stats_avg);
			m_altitudeUpDownUnit.setImageResource(R.drawable.stats_heart);
			break;
		case 5:
			m_altitudeUpDownTitle.setImageResource(R.drawable.txt_min);
			m_altitudeUpDownUnit.setImageResource(R.drawable.stats_heart);
			break;
		case 6:
			m_altitudeUpDownTitle.setImageResource(R.drawable.txt_max);
			m_altitudeUpDownUnit.setImageResource(R.drawable.stats_heart);
			break;
		}
		
		writeChangeableStats();
		
	}
	
	/**
	 * Cycles current, average and maximum speed, all in km/h.
	 */
	private void toggleStatsSpeed()
	{
		m_statsSpeedCounter++;
		
		if(m_statsSpeedCounter > 2)
			m_statsSpeedCounter = 0;
		switch(m_statsSpeedCounter)
		{
		case 0:
			m_speedImg.setImageDrawable(null);
			break;
		case 1:
			m_speedImg.setImageResource(R.drawable.stats_avg);
			break;
		case 2:
			m_speedImg.setImageResource(R.drawable.txt_max);
			break;
		}
		
		writeChangeableStats();
		
	}
	
	/**
	 * Outside navigation the counter is forced to 0, so only the recorded distance can be chosen;
	 * while navigating it cycles recorded, tour and remaining distance.
	 */
	private void toggleStatsDistance()
	{
		m_statsDistanceCounter++;
		
		if(!isNavigating)
			m_statsDistanceCounter = 0;
		if(m_statsDistanceCounter > 2)
			m_statsDistanceCounter = 0;
		switch(m_statsDistanceCounter)
		{
		case 0:
			m_distanceImg.setImageDrawable(null);
			break;
		case 1:
			m_distanceImg.setImageResource(R.drawable.txt_tour);
			break;
		case 2:
			m_distanceImg.setImageResource(R.drawable.txt_rest);
			break;
		}
		
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		
		writeChangeableStats();
	}
	
	/**
	 * Same cycling rule as toggleStatsAltitude, but for the fullscreen box, whose value 0 is
	 * current altitude, 1 climb and 2 descent.
	 */
	private void toggleStats1()
	{
		m_mapStats1Counter++;
		
		if((m_isHeartRateRunning && m_mapStats1Counter > 6) || (!m_isHeartRateRunning && m_mapStats1Counter > 2))
			m_mapStats1Counter = 0;
		switch(m_mapStats1Counter)
		{
		case 0:
			m_fsmapStats1Img.setImageDrawable(null);
			m_fsmapStats1ImgUnit.setImageResource(R.drawable.stats_alt);
			break;
		case 1:
			m_fsmapStats1Img.setImageResource(R.drawable.stats_up);
			m_fsmapStats1ImgUnit.setImageResource(R.drawable.stats_alt);
			break;
		case 2:
			m_fsmapStats1Img.setImageResource(R.drawable.stats_down);
			m_fsmapStats1ImgUnit.setImageResource(R.drawable.stats_alt);
			break;
		case 3:
			m_fsmapStats1Img.setImageDrawable(null);
			m_fsmapStats1ImgUnit.setImageResource(R.drawable.stats_heart);
			break;
		case 4:
			m_fsmapStats1Img.setImageResource(R.drawable.stats_avg);
			m_fsmapStats1ImgUnit.setImageResource(R.drawable.stats_heart);
			break;
		case 5:
			m_fsmapStats1Img.setImageResource(R.drawable.txt_min);
			m_fsmapStats1ImgUnit.setImageResource(R.drawable.stats_heart);
			break;
		case 6:
			m_fsmapStats1Img.setImageResource(R.drawable.txt_max);
			m_fsmapStats1ImgUnit.setImageResource(R.drawable.stats_heart);
			break;
		}
		
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		
		writeChangeableStats();
		
	}
	
	/**
	 * Cycles current, average, minimum and maximum speed for the second fullscreen box.
	 */
	private void toggleStats2()
	{
		m_mapStats2Counter++;
		if(m_mapStats2Counter > 3)
			m_mapStats2Counter = 0;
		switch(m_mapStats2Counter)
		{
		case 0:
			m_fsmapStats2Img.setImageDrawable(null);
			break;
		case 1:
			m_fsmapStats2Img.setImageResource(R.drawable.stats_avg);
			break;
		case 2:
			m_fsmapStats2Img.setImageResource(R.drawable.txt_min);
			break;
		case 3:
			m_fsmapStats2Img.setImageResource(R.drawable.txt_max);
			break;
		}
		
		writeChangeableStats();
		
	}
	
	/**
	 * Same rule as toggleStatsDistance for the third fullscreen box.
	 */
	private void toggleStats3()
	{
		m_mapStats3Counter++;
		
		if(!isNavigating)
			m_mapStats3Counter = 0;
		if(m_mapStats3Counter > 2)
			m_mapStats3Counter = 0;
		switch(m_mapStats3Counter)
		{
		case 0:
			m_fsmapStats3Img.setImageDrawable(null);
			break;
		case 1:
			m_fsmapStats3Img.setImageResource(R.drawable.txt_tour);
			break;
		case 2:
			m_fsmapStats3Img.setImageResource(R.drawable.txt_rest);
			break;
		}
		
		writeChangeableStats();
		
	}
	
	/**
	 * Shows the position in decimal degrees, dividing the microdegree values by 1E6, for 15 s, or
	 * a no-position text for 5 s. The timed hide only acts if the view is still visible.
	 */
	private void toggleGeoCoordinates(){
		if(UpmoveApiGateway.getInstance().isGPSExpansionEnabled()){
			if(m_fsmapGeoCoords.getVisibility() == View.VISIBLE){
				m_fsmapGeoCoords.setVisibility(View.GONE);
			}
			else{
				m_fsmapGeoCoords.setVisibility(View.VISIBLE);
				
				int timeDelay = 15000;
				if(m_myUpmoveLocationOverlay.getMyLocation() != null){
					double lat = m_myUpmoveLocationOverlay.getMyLocation().getLatitudeE6()/1E6;
					double lon = m_myUpmoveLocationOverlay.getMyLocation().getLongitudeE6()/1E6;
					
					m_fsmapGeoCoords.setText("Lat: "+lat + "\nLon: "+lon);
				}
				else{
					m_fsmapGeoCoords.setText(" keine Position verfügbar ");
					timeDelay = 5000;
				}				
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(m_fsmapGeoCoords.getVisibility() == View.VISIBLE){
							m_fsmapGeoCoords.setVisibility(View.GONE);
						}									
					}
				}, timeDelay);
			}
		}
		else{
			mHelper.launchPurchaseFlow(this, "upmove.billing.gpsexpansion", 10001,    
		            mPurchaseFinishedListener, "");  
		}
	}
	
	/**
	 * Advances 0 to 1 to 2 and back to 0, and passes the matching orientation mode to the location
	 * overlay.
	 */
	private void useNextMapOrientationMode()
	{
		if(m_currentMapOrientation > 1)
		{
			m_currentMapOrientation = 0;
		}
		else
		{
			m_currentMapOrientation++;
		}
		
		switch(m_currentMapOrientation)
		{
		case 0:
			m_mapOrientationText.setText("Norden");
			m_myUpmoveLocationOverlay.setMapOrientationMode(MyUpmoveLocationOverlay.MAP_ORIENTATION_NORTH);
			break;
		case 1:
			m_mapOrientationText.setText("Fahrt");
			m_myUpmoveLocationOverlay.setMapOrientationMode(MyUpmoveLocationOverlay.MAP_ORIENTATION_DIRECTION);
			break;
		case 2:
			m_mapOrientationText.setText("Route");
			m_myUpmoveLocationOverlay.setMapOrientationMode(MyUpmoveLocationOverlay.MAP_ORIENTATION_ROUTE);
			break;
		}
	}
	
	/**
	 * Moves to the next source, wrapping from 4 to 0. When index 3 is reached without the winter
	 * map unlocked, the method calls itself once more and lands on 4. The chosen index is
	 * persisted for the next onCreate.
	 */
	private void useNextMapProvider()
	{
				
		if(m_currentTileSourceCounter < m_mapTileSource.length-1)
		{
			m_currentTileSourceCounter++;
		}
		else
		{
			m_currentTileSourceCounter = 0;
		}
		
		if(m_currentTileSourceCounter == 3 && !UpmoveApiGateway.getInstance().isWinterMapEnabled()){
			useNextMapProvider();
		}
		else{
			OnlineTileSourceBase tileSource = m_mapTileSource[m_currentTileSourceCounter];
			m_mapView.setTileSource(tileSource);
			m_mapProviderText.setText(tileSource.name());
			
			showMapProviderInfo();
			
			SharedPreferences.Editor edit = UpmoveApiGateway.getInstance().getShared().edit();
			edit.putInt("com.brisalor.lastusedmapprovider", m_currentTileSourceCounter);
			edit.commit();
		}
	}
	
	/**
	 * Copyright and download button of the current provider.
	 */
	private void showMapProviderInfo(){
		switch(m_currentTileSourceCounter)
		{
		case 0:
			m_mapProviderCopyright.setText("© 2012 Google");
			m_mapDownloadBtn.setVisibility(View.GONE);
			break;
		case 1:
			m_mapProviderCopyright.setText("© 2012 Google");
			m_mapDownloadBtn.setVisibility(View.GONE);
			break;
		case 2:
			m_mapProviderCopyright.setText("outdooractive.com");
			m_mapDownloadBtn.setVisibility(View.VISIBLE);
			break;
		case 3:
			m_mapProviderCopyright.setText("outdooractive.com");
			m_mapDownloadBtn.setVisibility(View.VISIBLE);
			break;
		case 4: 
			m_mapProviderCopyright.setText("OpenCycleMap.org");
			m_mapDownloadBtn.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Called for every stats update from the service. It hides the startup progress on the first
	 * positive accuracy, stores values for writeChangeableStats, extends both altitude charts
	 * during recordings, tracks speed extremes, and runs auto-pause.
	 */
	@Override
	public void onStatsUpdate(Double _speed, Double _altitude, Double _altUp, Double _altDown, Double _speedAvg, Double _distance, Float _accuracy) {

		if(m_isMapProgressStartup && _accuracy > 0){
			m_mapProgressView.setVisibility(View.GONE);
			m_isMapProgressStartup = false;
		}
		
		m_alt = _altitude;
		m_overallDistance = _distance;
		m_overallSpeed = _speedAvg;
		
		if(isRecording){
			m_altUp = _altUp;
			m_altDown = _altDown;
			
			// A chart point is added after more than 5 m of new distance with a non-zero altitude;
			// smaller steps and zero altitudes are not charted.
			if(((_distance - m_distance) > 5) && _altitude != 0){
				
				m_distance = _distance;						
				if(_altitude > m_maxAltitude){
					m_maxAltitude = _altitude;
				}
				if(_altitude < m_minAltitude){
					m_minAltitude = _altitude;
				}				

				m_datasetDistance.getSeries()[0].add(m_distance / 1000f, _altitude);
				// the second chart shows the altitude over the minutes since the recording started
				double minutes = (System.currentTimeMillis() - m_loctracService.getStartTime()) / 60000d;
				m_datasetMinutes.getSeries()[0].add(minutes, _altitude);
				
				Log.e(TAG, "alt: "+_altitude+" dist: "+m_distance / 1000f);
				
				// The x axis reaches 20 % past the last point: at 1234 m the distance axis ends at
				// 1.234 × 1.2 = 1.4808 km. The y axis keeps 20 m above and below the altitude
				// extremes.
				double xaxis = m_distance / 1000f;
				xaxis = xaxis + 0.2 * xaxis;
				
				m_rendererDistance.setXAxisMax(xaxis);
				m_rendererDistance.setYAxisMin(m_minAltitude-20);
				m_rendererDistance.setYAxisMax(m_maxAltitude+20);
				m_rendererMinutes.setXAxisMax(minutes + 0.2 * minutes);
				m_rendererMinutes.setYAxisMin(m_minAltitude-20);
				m_rendererMinutes.setYAxisMax(m_maxAltitude+20);
				m_chartViewDistance.repaint();
				m_chartViewMinutes.repaint();
				
				Log.e(TAG, "setXAxisMax: "+xaxis+" setYAxisMin: "+(m_minAltitude-20)+" setYAxisMax: "+(m_maxAltitude+20));
			}
		}
		
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		
		// The service reports speed in m/s; 5 m/s becomes 18 km/h.
		double speedKmh = _speed * 3.6;
		m_currentSpeedKmh = speedKmh;
		if(m_currentSpeedKmh > m_maxSpeed){
			m_maxSpeed = m_currentSpeedKmh;
		}
		if(m_minSpeed < 0 || m_currentSpeedKmh < m_minSpeed){
			m_minSpeed = m_currentSpeedKmh;
		}
		
		nf.setMaximumFractionDigits(0);		
		m_currentAltitude.setText(nf.format(_altitude));
		
		writeChangeableStats();
		
		nf.setMaximumFractionDigits(0);
		double tmp = (_accuracy);
	
		m_headerGpsAccuracy.setText(nf.format((tmp))+" m");
		
		// During a recording with auto-pause on, a speed under 2 km/h pauses once more than 5 s
		// have passed since the last faster update. Since the last-ok time starts at 0, a slow
		// first update already exceeds that window. A faster update resumes only a pause made
		// here, never a manual one.
		if(m_isAutoPauseEnabled)
		{
			if(isRecording){
				if(speedKmh < 2)
				{
					if(!isPaused && System.currentTimeMillis() - m_lastTimeSpeedOk > 5000)
					{
						m_isAutoPause = true;
						pause();
					}
				}
				else
				{
					m_lastTimeSpeedOk = System.currentTimeMillis();
					if(m_isAutoPause)
					{
						m_isAutoPause = false;
						unpause();
					}
				}
			}
		}
		
	}
	
	/**
	 * Redraws all six changeable fields from their counters. Whole numbers are used for altitudes
	 * and one decimal for speeds and kilometres, in the default locale's format; 12345 m shows as
	 * 12.3 or 12,3.
	 */
	private void writeChangeableStats()
	{
		NumberFormat nf = NumberFormat.getInstance();
		switch(m_statsAltitudeCounter)
		{
		case 0:
			nf.setMaximumFractionDigits(0);
			m_altitudeUpDown.setText(nf.format(m_altUp));
			break;
		case 1:
			nf.setMaximumFractionDigits(0);
			m_altitudeUpDown.setText(nf.format(m_altDown));
			break;
		case 2:
			nf.setMaximumFractionDigits(0);
			m_altitudeUpDown.setText(nf.format(m_altRest));
			break;
		case 3:
			m_altitudeUpDown.setText(String.valueOf(m_hrCurrent));
			break;
		case 4:
			m_altitudeUpDown.setText(String.valueOf(m_hrAverage));
			break;
		case 5:
			m_altitudeUpDown.setText(String.valueOf(m_hrMin));
			break;
		case 6:
			m_altitudeUpDown.setText(String.valueOf(m_hrMax));
			break;
		}
		
		switch(m_statsSpeedCounter)
		{
		case 0:
			nf.setMaximumFractionDigits(1);
			m_speed.setText(nf.format(m_currentSpeedKmh));
			break;
		case 1:
			nf.setMaximumFractionDigits(1);
			m_speed.setText(nf.format(m_overallSpeed * 3.6));
			break;
		case 2:
			nf.setMaximumFractionDigits(1);
			m_speed.setText(nf.format(m_maxSpeed));
			break;
		}
		
		switch(m_statsDistanceCounter)
		{
		case 0:
			nf.setMaximumFractionDigits(1);
			m_currentDistance.setText(nf.format(m_overallDistance / 1000));
			break;
		case 1:
			nf.setMaximumFractionDigits(1);
			m_currentDistance.setText(nf.format(m_tourDistance / 1000));
			break;
		case 2:
			nf.setMaximumFractionDigits(1);
			m_currentDistance.setText(nf.format(m_restDistance / 1000));
			break;
		}
		
		// map fullscreen stats
		
		switch(m_mapStats1Counter)
		{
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
			m_fsmapStats1Text.setText(String.valueOf(m_hrCurrent));
			break;
		case 4:
			m_fsmapStats1Text.setText(String.valueOf(m_hrAverage));
			break;
		case 5:
			m_fsmapStats1Text.setText(String.valueOf(m_hrMin));
			break;
		case 6:
			m_fsmapStats1Text.setText(String.valueOf(m_hrMax));
			break;
		}
		
		switch(m_mapStats2Counter)
		{
		case 0:
			nf.setMaximumFractionDigits(1);
			m_fsmapStats2Text.setText(nf.format(m_currentSpeedKmh));
			break;
		case 1:
			nf.setMaximumFractionDigits(1);
			m_fsmapStats2Text.setText(nf.format(m_overallSpeed * 3.6));
			break;
		case 2:
			nf.setMaximumFractionDigits(1);
			// The minimum speed is -1 until the first update, so it is shown as 0 until then.
			m_fsmapStats2Text.setText(nf.format(Math.max(m_minSpeed, 0)));
			break;
		case 3:
			nf.setMaximumFractionDigits(1);
			m_fsmapStats2Text.setText(nf.format(m_maxSpeed));
			break;
		}
		
		switch(m_mapStats3Counter)
		{
		case 0:
			nf.setMaximumFractionDigits(1);
			m_fsmapStats3Text.setText(nf.format(m_overallDistance / 1000));
			break;
		case 1:
			nf.setMaximumFractionDigits(1);
			m_fsmapStats3Text.setText(nf.format(m_tourDistance / 1000));
			break;
		case 2:
			nf.setMaximumFractionDigits(1);
			m_fsmapStats3Text.setText(nf.format(m_restDistance / 1000));
			break;
		}
		
	}
	
	/**
	 * After the service connects or the activity log returns, an active monitor in the service is
	 * re-attached to this activity. If re-attaching fails, the monitor is stopped; if no monitor
	 * runs, the UI is set to stopped.
	 */
	private void checkIfHRMisRunning()
	{
		if(m_loctracService.isHRMRunning())
		{
			if(m_loctracService.resumeHeartRateMonitoring(this))
			{
				m_hrz = new HeartRateZone();
				startHRM();
			}
			else
			{
				Log.e(TAG, "service said hrm was running, but couldnt resume so had to stop it. this should not be possible!!");
				m_loctracService.stopHeartRateMonitoring();
			}
		}
		else
		{
			stopHRM();
		}
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * A fling flips pages only while swiping is on and the vertical drift stays within
	 * SWIPE_MAX_OFF_PATH. Moving left by more than SWIPE_MIN_DISTANCE at more than the velocity
	 * threshold shows the next page, moving right the previous one, within 1..child count.
	 * Consumed flings return true.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		if(m_isViewflipperEnabled)
		{
			if(e1 != null && e2 != null)
			{
				if (Math.abs(e1.getRawY() - e2.getRawY()) > SWIPE_MAX_OFF_PATH)
				{
					return false;
				}
				
				if(e1.getRawX() - e2.getRawX() >  SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
					if(m_current < m_viewFlipper.getChildCount())
					{
						m_current++;
						m_viewFlipper.showNext();
						
						showHideMapButtons();
						
						return true;
					}
					
				}
				else if(e2.getRawX() - e1.getRawX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
					if(m_current > 1)
					{
						m_current--;
						m_viewFlipper.showPrevious();
						
						showHideMapButtons();
						
						return true;
					}
				}
			}
		}
		return false;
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

	/**
	 * Touches on the flipper, lists and map overlay go to the shared gesture detector, whose
	 * result decides whether the view still handles them itself.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent _me) {
		
		return m_gestureDetector.onTouchEvent(_me);
	}

	@Override
	public boolean onTouchEvent(MotionEvent _me)
	{
		return m_gestureDetector.onTouchEvent(_me);
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}
	
	/**
	 * The menu key toggles the slide-in menu; back asks before stopping navigation and closing the
	 * screen. Other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int _keyCode, KeyEvent _event) {
		
		boolean isEventConsumed = true;
		
		if(_keyCode == KeyEvent.KEYCODE_MENU){
			if(m_menu_main.getVisibility() == View.GONE){
				triggerHideMenuCountdown();
				isMenuVisible = true;
				m_menu_main.setVisibility(View.VISIBLE);
			}
			else{
				m_menu_main.setVisibility(View.GONE);
				isMenuVisible = false;
			}
		}
		else if(_keyCode == KeyEvent.KEYCODE_BACK){
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle("App schließen?");
			adb.setMessage("Möchtest du die App wirklich verlassen?");
			adb.setCancelable(true);
			adb.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	UpmoveApiGateway.getInstance().logToSd(MainAc.class.getSimpleName(), System.currentTimeMillis(), "KeyEvent.KEYCODE_BACK - user confirms closing the app");
                	stopNavigation();
                	finish();
                }
            });
			adb.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
			adb.show();
		}
		else{
			isEventConsumed = super.onKeyDown(_keyCode, _event);
		}
		return isEventConsumed;
	}
	
	/**
	 * Removing the pending runnable first restarts the 10 s countdown instead of queueing a second
	 * hide.
	 */
	public void triggerHideMenuCountdown(){
		m_hideMenuHandler.removeCallbacks(m_hideMenuRunnable);
		m_hideMenuHandler.postDelayed(m_hideMenuRunnable, 10000);
	}
	
	/**
	 * On Done the typed text becomes a POI in the service; only a created POI is added to the list
	 * and clears the field. The event is not consumed, so the editor's default Done handling still
	 * runs.
	 */
	@Override
	public boolean onEditorAction(TextView _v, int _actionId, KeyEvent _event) {
		
		if(_v == m_poiAddET && _actionId == EditorInfo.IME_ACTION_DONE)
		{
			PointOfInterest poi = m_loctracService.setPOI(m_poiAddET.getText().toString());		
			if(poi != null)
			{	
				m_poiAdapter.recordPOI(poi);
				m_poiAddET.setText("");
			}
		}
		
		return false;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Only shown while the user has GPS on. During a recording it offers to pause and switch GPS
	 * off; otherwise it reports that GPS was switched off and offers to turn it on again.
	 */
	@Override
	public void onGPSTimeout() {
		if(!isGPSDisabledByUser)
		{
			if(isRecording){
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle("GPS ausschalten?");
				adb.setMessage("Deine Aufzeichnung ist seit mehreren Minuten pausiert. Soll das GPS ausgeschaltet werden?");
				adb.setCancelable(true);
				adb.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	pause();
	                	disableLocationUpdatesAndGps();
	                }
	            });
				adb.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	                }
	            });
				adb.show();
			}
			else{
			
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle("GPS");
				adb.setMessage("GPS wurde automatisch ausgeschalten.");
				adb.setCancelable(true);
				adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	                    disableLocationUpdatesAndGps();
	                }
	            });
				adb.setNegativeButton("Einschalten", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	enableLocationUpdatesAndGps();
	                }
	            });
				adb.show();
			}
		}
	}

	@Override
	public void onGPSStatusUpdate(boolean _isGPSEnabled) {
		checkIfGpsIsEnabled();		
	}

	/**
	 * This callback is posted to the UI thread before showing the dialog. Confirming the finish
	 * dialog stops navigation.
	 */
	@Override
	public void onNavigationStatusUpdate(int _navStatus) {
		// target reached
		if(_navStatus == Constants.NAV_STATUS_AT_FINISH){
			runOnUiThread(new Runnable() {
				public void run() {
					
					AlertDialog.Builder adb = new AlertDialog.Builder(MainAc.this);
					adb.setTitle("Ziel erreicht!");
					adb.setMessage("Sie haben das Ziel erreicht.");
					adb.setCancelable(true);
					adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                    stopNavigation();
		                }
		            });
					
					adb.show();
				}
			});
		}
	}

	/**
	 * Called with distances in metres. It advances list selections and the profile marker, keeps
	 * tour and remaining distance for the stat fields, and writes the header. m_altRest is stored
	 * before the UI work is posted.
	 */
	@Override
	public void onNavigationDistanceUpdate(final int _distanceToTrack, final int _distanceToFinish, final int _passedDistance, final double _remainingAltitude) {
		m_altRest = _remainingAltitude;
		
		runOnUiThread(new Runnable() {
			public void run() {
				calculateNextPoiRoadmap(_passedDistance);
				// The marker goes to the first profile point whose distance is at least the passed
				// distance; profiles with fewer than two points are ignored.
				if(m_trackProfileData != null){
					if(m_trackProfileData.length > 1){
						for(int i= 0; i< m_trackProfileData.length; i++){
							if(m_trackProfileData[i].getDistance() >= _passedDistance){
								
								m_trackProfileImg.setData(i, m_trackProfileData[i].getAltitude(), m_trackProfileData[i].getDistance());
								break;
							}
						}
					}
				}			
				
				m_tourDistance = _passedDistance + _distanceToFinish;
				m_restDistance = _distanceToFinish;
				
				// Above 1000 m the header shows kilometres rounded to one decimal, so 1234 m shows
				// 1.2km; exactly 1000 m still shows as 1000m.
				if(_distanceToTrack > 1000){
					float km = (float) _distanceToTrack/1000f;
					km = Util.round(km, 1);
					m_headerDistanceTrack.setText((""+km)+"km ");
				}
				else{
					m_headerDistanceTrack.setText((""+_distanceToTrack)+"m ");
				}
				if(_distanceToFinish > 1000){
					float km = (float) _distanceToFinish/1000f;
					km = Util.round(km, 1);
					m_headerDistanceFinish.setText("/ "+km+"km");
				}				
				else{
					m_headerDistanceFinish.setText("/ "+_distanceToFinish+"m");
				}
				
			}
		});
	}
	
	/**
	 * The next road-map entry is selected 75 m before its distance and its icon is shown until the
	 * passed distance reaches that entry's distance. Example: an entry at 1000 m shows from 925 m
	 * and hides at the first update at or past 1000 m. POIs are selected when their distance is
	 * reached, without a lead. Each target becomes -1 after the last entry.
	 */
	private void calculateNextPoiRoadmap(int _passedDistance){
		if(m_roadMapHideDistance != -1){
			if(_passedDistance >= m_roadMapHideDistance){
				m_roadMapOverlay.setVisibility(View.GONE);
				m_roadMapHideDistance = -1;
			}
		}
		
		if(m_distanceOfNextRoadmap != -1){
			if(_passedDistance >= m_distanceOfNextRoadmap-75){				
				
				m_currentSelectedRoadmap++;
				
				if(m_currentSelectedRoadmap < m_roadmapAdapter.getData().size()){
					RoadMap rm = m_roadmapAdapter.getItem(m_currentSelectedRoadmap);
					if(rm != null){
						int resourceId = UpmoveApiGateway.getInstance().getRoadMapResourceId(rm.getIconId());
						m_roadMapOverlay.setImageResource(resourceId);
						m_roadMapOverlay.setVisibility(View.VISIBLE);
						m_roadMapHideDistance = m_distanceOfNextRoadmap;
					}
					
					m_roadmapAdapter.setSelection(m_currentSelectedRoadmap);
					if(m_currentSelectedRoadmap < m_roadmapAdapter.getData().size()-1){
						m_distanceOfNextRoadmap = m_roadmapAdapter.getData().get(m_currentSelectedRoadmap+1).getDistance();
					}
				}
				else{
					m_distanceOfNextRoadmap = -1;
				}
				
			}
		}
		
		if(m_distanceOfNextPOI != -1){
			if(_passedDistance >= m_distanceOfNextPOI){
				m_currentSelectedPOI++;
				
				if(m_currentSelectedPOI < m_poiAdapter.getData().size()){
					m_poiAdapter.setSelection(m_currentSelectedPOI);
					if(m_currentSelectedPOI < m_poiAdapter.getData().size()-1){
						m_distanceOfNextPOI = m_poiAdapter.getData().get(m_currentSelectedPOI+1).getDistance();
					}
				}
				else{
					m_distanceOfNextPOI = -1;
				}
			}
		}
	}

	/**
	 * Adds each new point to the recording path and to the driven path of a navigation, depending
	 * on which modes are active.
	 */
	@Override
	public void onNewTrackPointUpate(GeoPoint _geoPoint) {
		if(m_myRecordingOverlay != null){
			if(isRecording){
				m_myRecordingOverlay.addPoint(_geoPoint);
			}
		}
		if(m_myNavTrackOverlay != null){
			if(isNavigating){
				m_myNavTrackOverlay.addPoint(_geoPoint);
			}
		}
	}
	
	/**
	 * Registered only for the road-map list, so both items act on a road-map entry.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu _menu, View _v,
			ContextMenu.ContextMenuInfo _menuInfo) {
		super.onCreateContextMenu(_menu, _v, _menuInfo);
		
			_menu.add(0, 1001,0,"Löschen");
			_menu.add(0, 1002,0,"Texteingabe");
			
	}
	
	/**
	 * The menu info gives the list position of the long-pressed entry; unknown items go to the
	 * base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem _item) {
		boolean isEventConsumed = true;
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) _item.getMenuInfo();
		
		switch(_item.getItemId()){
		case 1001:
			RemoveInfoItemsFromTrack delDialog = new RemoveInfoItemsFromTrack(this, info.position, RemoveInfoItemsFromTrack.TYPE_ROADMAP);
			delDialog.show();
			break;
		case 1002:
			EditInfoItemsFromTrack editDialog = new EditInfoItemsFromTrack(this, info.position, EditInfoItemsFromTrack.TYPE_ROADMAP);
			editDialog.show();
			break;
			
		default:
			isEventConsumed = super.onContextItemSelected(_item);
			break;
		}
		
		return isEventConsumed;
	}
	
	/**
	 * A long press on the map starts point navigation to that spot.
	 */
	@Override
	public void onMapLongPress(GeoPoint _geoPoint) {
		displayPointNavigation(_geoPoint);
	}

	/**
	 * Lists the cached categories and starts a recording in the tapped one, passing on whether to
	 * append to the autosaved track.
	 */
	class ChooseCategoryDialog extends AlertDialog implements AdapterView.OnItemClickListener
	{
		private Vector<Categories> categories;
		private ArrayAdapter<Categories> adapter;
		private boolean m_hasAutosavedTrack = false;
		
		protected ChooseCategoryDialog(Context context, boolean _hasAutosavedTrack) {
			super(context);
			
			m_hasAutosavedTrack = _hasAutosavedTrack;
			
			setTitle("Kategorie auswählen");
			
			categories = UpmoveApiGateway.getInstance().getCachedCategories(getApplicationContext());
			adapter = new ArrayAdapter<Categories>(MainAc.this, android.R.layout.simple_spinner_dropdown_item, categories);

			ListView lv = new ListView(MainAc.this);
			lv.setBackgroundColor(Color.WHITE);
			lv.setCacheColorHint(Color.WHITE);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(this);
			setView(lv);
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int _position, long id) {		

			startRecording(categories.get(_position).getId(), m_hasAutosavedTrack);
			dismiss();
		}
	}
	
	/**
	 * Confirms deletion of a POI or road-map entry. The adapter returns the entry's position in
	 * the recording, or -1 for entries that belong to the navigated tour, which cannot be deleted.
	 * Only a recorded position is passed to the service.
	 */
	class RemoveInfoItemsFromTrack extends Dialog implements View.OnClickListener
	{
		public static final int TYPE_ROADMAP = 11;
		public static final int TYPE_POI = 12;
		
		private int m_type = 0;
		private int m_position = 0;
		
		private TextView m_message = null;
		private Button m_okBtn;
		private Button m_cancleBtn = null;
		
		
		public RemoveInfoItemsFromTrack(Context _context, int _position, int _type) {
			super(_context);
			m_type = _type;
			m_position = _position;
			
			setContentView(R.layout.dia_delete_info_item);
			m_message = (TextView) findViewById(R.id.dia_delete_message);
			m_okBtn = (Button) findViewById(R.id.dia_delete_ok);
			m_cancleBtn = (Button) findViewById(R.id.dia_delete_cancel);
			m_okBtn.setOnClickListener(this);
			m_cancleBtn.setOnClickListener(this);
			
			switch(m_type)
			{
			case TYPE_ROADMAP:
				setTitle("Roadmap löschen?");
				m_message.setText("Möchtest du diese RoadMap wirklich löschen?");
				break;
			case TYPE_POI:
				setTitle("Point of Interest löschen?");
				m_message.setText("Möchtest du diesen Point of Interest wirklich löschen?");
				break;
			}
			
			setCancelable(true);
		}
		
		@Override
		public void onClick(View _v) {		
			if(_v == m_okBtn)
			{
				switch(m_type)
				{
				case TYPE_ROADMAP:
					int recPosition = m_roadmapAdapter.deleteRoadMap(m_position);
					if(recPosition != -1){
						m_loctracService.deleteRoadMap(recPosition);
					}
					else{
						Toast.makeText(MainAc.this, "Dieser Eintrag konnte nicht gelöscht werden, da es sich um einen Navigationseintrag handelt", Toast.LENGTH_LONG).show();
					}
					break;
				case TYPE_POI:
					int recPositionPOI = m_poiAdapter.deletePOI(m_position);
					if(recPositionPOI != -1){
						m_loctracService.deletePointOfInterest(recPositionPOI);
					}
					else{
						Toast.makeText(MainAc.this, "Dieser Eintrag konnte nicht gelöscht werden, da es sich um einen Navigationseintrag handelt", Toast.LENGTH_LONG).show();
					}
					break;
				}
				
				dismiss();
			}
			else if(_v == m_cancleBtn)
			{
				dismiss();
			}
		}
	}
	/**
	 * Edits the text of a road-map entry; as with deletion, the adapter maps the list position to
	 * the recording position or -1 for navigation entries.
	 */
	class EditInfoItemsFromTrack extends Dialog implements View.OnClickListener
	{
		public static final int TYPE_ROADMAP = 11;
		public static final int TYPE_POI = 12;
		
		private int m_type = 0;
		private int m_position = 0;
		
		private EditText m_edit = null;
		private Button m_okBtn;
		private Button m_cancleBtn = null;
		
		
		public EditInfoItemsFromTrack(Context _context, int _position, int _type) {
			super(_context);
			m_type = _type;
			m_position = _position;
			
			setContentView(R.layout.dia_edit_info_item);
			m_edit = (EditText) findViewById(R.id.dia_edit_edit);
			m_okBtn = (Button) findViewById(R.id.dia_edit_ok);
			m_cancleBtn = (Button) findViewById(R.id.dia_edit_cancel);
			m_okBtn.setOnClickListener(this);
			m_cancleBtn.setOnClickListener(this);
			
			setTitle("Texteingabe");
			
			setCancelable(true);
		}
		
		@Override
		public void onClick(View _v) {		
			if(_v == m_okBtn)
			{
				switch(m_type)
				{
				case TYPE_ROADMAP:
					int recPosition = m_roadmapAdapter.editRoadMap(m_position, m_edit.getText().toString());
					if(recPosition != -1){
						m_loctracService.editRoadMap(recPosition, m_edit.getText().toString());
					}
					else{
						Toast.makeText(MainAc.this, "Dieser Eintrag konnte nicht bearbeitet werden, da es sich um einen Navigationseintrag handelt", Toast.LENGTH_LONG).show();
					}
					break;
				case TYPE_POI:
					int recPositionPOI = m_poiAdapter.deletePOI(m_position);
					if(recPositionPOI != -1){
						m_loctracService.deletePointOfInterest(recPositionPOI);
					}
					else{
						Toast.makeText(MainAc.this, "Dieser Eintrag konnte nicht gelöscht werden, da es sich um einen Navigationseintrag handelt", Toast.LENGTH_LONG).show();
					}
					break;
				}
				
				dismiss();
			}
			else if(_v == m_cancleBtn)
			{
				dismiss();
			}
		}
	}
	
	/**
	 * Offers road-map icons in a grid. The tapped icon id goes to the service, and the returned
	 * entry, if not null, is added to the list.
	 */
	class RoadMapDialog extends Dialog implements AdapterView.OnItemClickListener
	{
		private GridView m_gridView = null;
		private AddRoadMapAdapter m_roadMapDialogAdapter = null;
		
		public RoadMapDialog(Context _context) 
		{
			super(_context);
			setContentView(R.layout.dia_roadmap);
			setTitle("RoadMap hinzufügen");
			setCancelable(true);
			
			m_gridView = (GridView) findViewById(R.id.roadmap_grid);
			DisplayMetrics m = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(m);
			m_roadMapDialogAdapter = new AddRoadMapAdapter(MainAc.this, m.density);
			m_gridView.setAdapter(m_roadMapDialogAdapter);
			m_gridView.setOnItemClickListener(this);
		}
		
		@Override
		public void onItemClick(AdapterView<?> _parent, View _v, int _position, long _id)
		{
			if(_parent == m_gridView)
			{
				int roadMapId = m_roadMapDialogAdapter.getItem(_position);
				
				RoadMap tmpRm = m_loctracService.setRoadMap(roadMapId);
				if(tmpRm != null){	
					m_roadmapAdapter.recordRoadMap(tmpRm);
				}
				dismiss();
			}
			
		}	
	}
	
	/**
	 * Shown by the stop button and not cancelable. Save needs a non-empty name; cancel discards
	 * after confirmation by passing null; continue only closes the dialog. The name field is
	 * prefilled with the current date and time.
	 */
	class NameTourDialog extends Dialog implements View.OnClickListener
	{
		private EditText m_tourNameField = null;
		private Button m_saveTourBtn;
		private Button m_cancelTourBtn;
		private Button m_continueBtn = null;
		
		public NameTourDialog(Context _context) {
			super(_context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dia_nametour);
			setCancelable(false);
			
			m_tourNameField = (EditText) findViewById(R.id.nametour_name);
			m_saveTourBtn = (Button) findViewById(R.id.nametour_ok_button);
			m_cancelTourBtn = (Button) findViewById(R.id.nametour_cancel_button);
			 
			m_continueBtn = (Button) findViewById(R.id.nametour_continue_button);
			m_saveTourBtn.setOnClickListener(this);
			m_cancelTourBtn.setOnClickListener(this);
			m_continueBtn.setOnClickListener(this);
			
			Date d = new Date();			
			DateFormat sdf = SimpleDateFormat.getDateTimeInstance();			
			d.getTime();
			
			m_tourNameField.setText("Aufzeichnung " + sdf.format(d));
			
			UpmoveApiGateway.getInstance().trackPageView("pageview_savetrackvc");
		}
		
		@Override
		public void onClick(View _v) {
			if(_v == m_saveTourBtn)
			{
				String tourName = m_tourNameField.getText().toString();
				if(!tourName.equals(""))
				{
					// A false result means no points were recorded, so nothing was stored; the UI
					// is reset in either case.
					if(!m_loctracService.stopRecording(tourName)){
						Toast.makeText(MainAc.this, "Tour wurde nicht gespeichert, da keine Punkte aufgezeichnet wurden.", Toast.LENGTH_LONG).show();
					}
					m_mainStopBtn.setImageResource(R.drawable.ic_stop_disabled);
					m_mainPauseBtn.setImageResource(R.drawable.ic_pause_disabled);
					
					m_myRecordingOverlay.clearPath();
					
					performStop();
					
				}
			}
			else if(_v == m_cancelTourBtn)
			{
				AlertDialog.Builder adb = new AlertDialog.Builder(MainAc.this);
				adb.setTitle("Tour verwerfen?");
				adb.setMessage("Möchtest du die Tour wirklich verwerfen?");
				adb.setCancelable(true);
				adb.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	m_loctracService.stopRecording(null);
                    	m_mainStopBtn.setImageResource(R.drawable.ic_stop_disabled);
    					m_mainPauseBtn.setImageResource(R.drawable.ic_pause_disabled);
                    	
                    	m_myRecordingOverlay.clearPath();
                    	
                    	performStop();
                    	
                    	dismiss();
                    }
                });
				adb.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
				adb.show();
			}
			else if(_v == m_continueBtn)
			{
				dismiss();
			}
			
		}
		
		/**
		 * Resets the recording UI: lists, road-type selection, flags and both charts, with the
		 * altitude extremes back at 0 and 9000. When navigation is still running, this activity is
		 * registered again as the navigating-track listener.
		 */
		void performStop(){
			m_mainStartBtn.setImageResource(R.drawable.ic_start);
			
			m_poiAddET.setVisibility(View.GONE);
			
			m_roadtypeAdapter.setSelectedItem(0);
			
			m_roadmapAdapter.clearData();
			m_poiAdapter.clearData();
			isRecording = false;
			m_isAutoPause = false;
			
			// the next recording starts new charts
			m_distance = 0;
			m_maxAltitude = 0;
			m_minAltitude = 9000;
			m_datasetDistance.getSeries()[0].clear();
			m_datasetMinutes.getSeries()[0].clear();
			m_chartViewDistance.repaint();
			m_chartViewMinutes.repaint();
			
			if(isNavigating)
			{
				m_loctracService.setNavigatingTrackListener(MainAc.this);
			}
			dismiss();
		}
		
	}
	
	/**
	 * Fetches the altitude profile of the navigated tour in the background and hands it to the UI
	 * thread in onPostExecute.
	 */
	class LoadTrackProfileData extends AsyncTask<Void, Void, Void> {
		
		private int m_profileWidth = 0;
		// the tour navigated when the load started, and its profile
		private int m_tourId = m_trackId;
		private TrackProfileData[] m_data = null;
		
		public LoadTrackProfileData(int _profileWidth){
			m_profileWidth = _profileWidth;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// The profile is downloaded once per navigated tour. A failed download stores an empty
			// array, so it is not retried until stopNavigation resets the field to null. The field
			// that onNavigationDistanceUpdate reads is written on the UI thread in onPostExecute.
			if(m_trackProfileData == null){
				DownloadTrackProfileDataParameter dtpdp = new DownloadTrackProfileDataParameter(m_tourId, m_profileWidth);		
				m_data = UpmoveApiGateway.getInstance().downloadTrackProfile(dtpdp);
				if(m_data == null){
					Log.e(TAG, "couldn't get the track profile data - setting to empty array");
					m_data = new TrackProfileData[0];
				}
			}
	
			return null;
		}
		
		@Override
		protected void onPostExecute(Void _result) {
			// a profile of a tour no longer navigated (stopped or switched meanwhile) is dropped
			if(m_data != null && m_tourId == m_trackId){
				m_trackProfileData = m_data;
			}
		}
		
	}
	
	/**
	 * On connect it starts location updates, restores a running recording into the buttons and
	 * lists, redraws a running navigation, re-attaches a heart-rate monitor and opens a pending
	 * tour, in that order; only then is the startup flag cleared.
	 */
	ServiceConnection m_connection = new ServiceConnection() 
	{
        public void onServiceConnected(ComponentName _className, IBinder _service) 
        {
        	UpmoveApiGateway.getInstance().logToSd(MainAc.class.getSimpleName(), System.currentTimeMillis(), "onServiceConnected");
        	
            Log.i(TAG, "onServiceConnected start stream.");
           
            m_loctracService = (ILocationAndTrackService) _service;
    		m_loctracService.startLocationUpdates(MainAc.this, MainAc.this, m_myUpmoveLocationOverlay);	
			
			if(m_loctracService.isRecording())
			{
				UpmoveApiGateway.getInstance().logToSd(MainAc.class.getSimpleName(), System.currentTimeMillis(), "onServiceConnected - m_loctracService.isRecording()");

				m_mainStartBtn.setImageResource(R.drawable.ic_start_active);
				m_mainStopBtn.setImageResource(R.drawable.ic_stop);
				m_mainPauseBtn.setImageResource(R.drawable.ic_pause);
				
				// the running recording goes on in this activity
				isRecording = true;
				m_loctracService.setRecordingTrackListener(MainAc.this);
				
				// restore the running recording into the ui
				if(isNewActivityStartup){
					m_poiAddET.setVisibility(View.VISIBLE);
					
					Vector<RoadMap> roadMaps = m_loctracService.getCurrentRecordingRoadMaps();
					Vector<PointOfInterest> pois = m_loctracService.getCurrentRecordingPOIs();  
					RoadType roadType = m_loctracService.getCurrentRoadType();
					
					m_roadmapAdapter.setData(roadMaps);
					m_poiAdapter.setData(pois);
					m_roadtypeAdapter.setData( UpmoveApiGateway.getInstance().getCachedCategoryRoadTypes(getApplicationContext(), m_loctracService.getCurrentRecordingCategoryId()));
					m_roadtypeAdapter.setSelectedItemById(roadType.getType());
				}
			}
			else{
				UpmoveApiGateway.getInstance().logToSd(MainAc.class.getSimpleName(), System.currentTimeMillis(), "onServiceConnected - !m_loctracService.isRecording()");
				m_mainStartBtn.setImageResource(R.drawable.ic_start);
				m_mainStopBtn.setImageResource(R.drawable.ic_stop_disabled);
				m_mainPauseBtn.setImageResource(R.drawable.ic_pause_disabled);
			}
			if(m_loctracService.isNavigating())
			{
				// The service's running navigation is redrawn with its own direction and zooms to
				// the tour.
				displayTour(m_loctracService.getNavigatingTour(), m_loctracService.isReverseDirection(), true);
			}
			
			checkIfHRMisRunning();
			
			openPendingTour();
			
			isNewActivityStartup = false;
        }

        public void onServiceDisconnected(ComponentName arg0) 
        {
        	Log.i(TAG, "onServiceDisconnected.");
            m_loctracService = null;
        	
        }
    };
    
    /**
     * The launch intent is handled and then cleared, so the next onStart does not import it again.
     */
    @Override
    protected void onStart() {
    	super.onStart();

    	handleImportIntent(getIntent());
    	setIntent(null);
    }
    
    @Override
    protected void onNewIntent(Intent _intent) {
    	handleImportIntent(_intent);
    }
    
    /**
     * An intent with a data URI is forwarded with its MIME type to TourAc, together with the
     * import extra; intents without data are ignored.
     */
    private void handleImportIntent(Intent _intent) {
       	    	
    	if(_intent != null) {
    		if(_intent.getData() != null) {
    			
    			Log.e(TAG, "data url: "+_intent.getDataString());
    			    
    			String type = _intent.getType();
    			
    			Intent i = new Intent(this, TourAc.class);
    			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			i.putExtra("com.brisalor.tour.import", true);
    			
    			i.setDataAndType(_intent.getData(), type);
    			startActivity(i);
    		}
    	}
    }
	/**
	 * Toggles heart-rate monitoring when the GPS expansion is unlocked. Starting resets the stats
	 * and zone, then uses the chosen technology or, without ANT support, goes straight to the
	 * Bluetooth device list.
	 */
	private void handleHRMBtnClick()
	{
		if(UpmoveApiGateway.getInstance().isGPSExpansionEnabled()){
			UpmoveApiGateway.getInstance().trackAction("event_action_start_heartrate_trackingview");
			if(m_loctracService.isHRMRunning())
			{
				stopHRM();
			}
			else
			{
				m_hrz = new HeartRateZone();
				resetHRMStats();
				
				if(AntInterface.hasAntSupport(this))
				{
					AlertDialog.Builder d = new AlertDialog.Builder(this);
					d.setTitle("Technologie wählen");
					d.setMessage("Bitte wähle aus, ob der Brustgurt mit Ant+ oder Bluetooth betrieben wird");
		
					d.setPositiveButton("Ant+", new DialogInterface.OnClickListener() {
		
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The progress dialog shown next is dismissed by onHRMStatusChange on
							// connection or failure.
							m_loctracService.startHeartRateMonitoring(Constants.HRM_ANTPLUS, null, MainAc.this);
							m_hrmProgress.setTitle("Suche Ant+ Gerät...");
							m_hrmProgress.show();
						}
					});
					d.setNegativeButton("Bluetooth", new DialogInterface.OnClickListener() {
		
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent serverIntent = new Intent(MainAc.this, DeviceListActivity.class);
							startActivityForResult(serverIntent, 1);
						}
					});
					d.create().show();
				}
				else
				{
					Intent serverIntent = new Intent(this, DeviceListActivity.class);
					startActivityForResult(serverIntent, 1);	
				}
			}
		}
		else{
		
			mHelper.launchPurchaseFlow(this, "upmove.billing.gpsexpansion", 10001,    
		            mPurchaseFinishedListener, ""); 
		}
	}
	
	/**
	 * Stops the monitor, then moves any field showing a heart-rate value back to 0. With the flag
	 * already false, toggling from 4 gives 5, which is over 2 and wraps to 0.
	 */
	private void stopHRM()
	{
		m_loctracService.stopHeartRateMonitoring();
		m_isHeartRateRunning = false;
		m_mainAntBtn.setImageResource(R.drawable.ic_ant);
		
		if(m_statsAltitudeCounter >= 2)
		{
			toggleStatsAltitude();
		}
		
		if(m_mapStats1Counter >= 3)
		{
			toggleStats1();
		}
	}
	
	/**
	 * Connected switches the UI to heart-rate mode; failed shows the message and stops monitoring.
	 * Both close the search dialog.
	 */
	@Override
	public void onHRMStatusChange(int _status, String _message) {
		
		switch(_status)
		{
		case Constants.HRM_STATUS_CONNECTED:
			// connected
			m_hrmProgress.dismiss();
			
			startHRM();
			break;
		case Constants.HRM_STATUS_FAILED:
			// warning
			m_hrmProgress.dismiss();
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle("Problem");
			ab.setMessage(_message);
			ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			ab.create().show();
			
			stopHRM();
			break;
		}
	}
	
	/**
	 * Jumps the altitude field straight to the current heart rate and extends the cycling range of
	 * the stat counters.
	 */
	private void startHRM()
	{
		m_mainAntBtn.setImageResource(R.drawable.ic_antplus_active);
		
		m_statsAltitudeCounter = 3;
		m_altitudeUpDownTitle.setImageDrawable(null);
		m_altitudeUpDownUnit.setImageResource(R.drawable.stats_heart);
		
		m_isHeartRateRunning = true;
	}
	
	/**
	 * The values are stored at once and drawn on the UI thread. The zone is computed from the
	 * current rate and shown on the heart-rate button when a zone object exists.
	 */
	@Override
	public void onHRMStatsUpdate(final int _currentHR, final int _averageHR,
			final int _minimumHR, final int _maximumHR) {
		
		m_hrCurrent = _currentHR;
		m_hrAverage = _averageHR;
		m_hrMin = _minimumHR;
		m_hrMax = _maximumHR;

		runOnUiThread(new Runnable() {
			public void run() {
				writeChangeableStats();

			}
		});

		if (m_hrz != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					m_hrz.calculateAndDisplayHRZ(_currentHR, null, m_mainAntBtn);

				}
			});
		}
	}
	
	public void resetHRMStats()
	{
		m_hrCurrent = 0;
		m_hrAverage = 0;
		m_hrMin = 0;
		m_hrMax = 0;
	}
	
	/**
	 * Hook of the base class: closes the menu and starts the logo animation where one was built.
	 */
	@Override
	protected void hideMenuStartLogoAnimation() {
		m_menu_main.setVisibility(View.GONE);
		
		if(m_logoAnimation != null)
		m_logoAnimation.start();
		
	}
	
}
