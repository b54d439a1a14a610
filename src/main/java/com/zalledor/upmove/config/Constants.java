package com.zalledor.upmove.config;

import com.zalledor.upmove.data.api.CategorieRoadType;
import com.zalledor.upmove.data.api.Categories;

import java.util.HashMap;
import java.util.Vector;

/**
 * This class holds all relevant constants for this application. Please add all global constants
 * within this class!
 * 
 */
public abstract class Constants {

	// does not need to be visible to outside
	private Constants() {
		fillOnTourCategories();
	}

	/**
	 * Name of the shared preferences entry for storing the map download
	 * information
	 */
	public static final String SHARED_PREFERENCES = "com.zalledor.upmove";

	/** Tag for the download setting */
	public static final String CONFIG_DOWNLOAD = "com.brisalor.download";

	/** Tag for the current active barometer setting */
	public static final String CONFIG_BAROMETER = "com.brisalor.barometer";

	/** Tag for the last configured reference altitude for the barometer */
	public static final String BAROMETER_REFERENCE_ALTITUDE = "com.brisalor.barometer.def.alitutde";

	/** Tag for the last configured reference difference (in pressure) */
	public static final String BAROMETER_REFERENCE_PRESSURE = "com.brisalor.barometer.def.pressure";

	/** Tag for the settings for the automatic barometer usage */
	public static final String CONFIG_BAROMETER_AUTOMATIC = "com.brisalor.barometer.automatic";

	/** Tag for the gps timeout setting */
	public static final String CONFIG_GPSTIMEOUT = "com.brisalor.configgpstimeout";

	/** Tag for the gps warning setting */
	public static final String CONFIG_GPSWARNING = "com.brisalor.configgpswarning";

	/** Tag for the automatic pause setting */
	public static final String CONFIG_AUTOMATICPAUSE = "com.brisalor.configautomaticpause";

	/** Tag for the time intervall of the autosave */
	public static final String CONFIG_INTERVALL = "com.brisalor.configintervall";

	/** Tag for the minimum movement distance */
	public static final String CONFIG_DISTANCE = "com.brisalor.configdistance";
	
	/** Tag for the energy saving setting */
	public static final String CONFIG_ENERGY = "com.brisalor.saveenergy";

	/** Tag for the banner display setting */
	public static final String CONFIG_BANNER = "com.brisalor.banner";
	
	/** Tag for storing username */
	public static final String SP_USERNAME = "com.brisalor.username";
	
	/** Tag for storing password */
	public static final String SP_PASSWORD = "com.brisalor.password";
	
	/** Tag for storing max heart rate */
	public static final String HRM_MAXHEARTRATE = "com.brisalor.maxheartrate";
	
	/** Tag for the last used map provider within the SharedPreferences (is always
	 * saved within the "shared_preferences" key value
	 */
	public static final String LAST_USED_MAPPROVIDER = "com.brisalor.lastusedmapprovider";

	/** Tag for storing last navigation url */
	public static final String LAST_NAVIGATION_ALTITUDEURL = "com.brisalor.lastnavaltitudeurl";
	
	/** Tag for storing last navigation distance */
	public static final String LAST_NAVIGATION_DISTANCE = "com.brisalor.lastnavdistance";
	
	/** Tag for storing if last navigation was calculated on server or local on device */
	public static final String LAST_NAVIGATION_ISOWN = "com.brisalor.lastnavisown";
	
	/** Tag for storing id of last route navigation */
	public static final String LAST_NAVIGATION_ID = "com.brisalor.lastnavid";
	
	/** Tag for the export of autosave */
	public static final String AUTOSAVE = "com.brisalor.autosave";

	/**
	 * Defines if this version is the full version or not
	 */
	public static final boolean FULLVERSION = false;


	/** Defines some main setting constants */
	public static final int ELEVATION_SMOOTHING_FACTOR = 25;

	/**
	 * This is not the length of the RoadMapC arrays, which hold 70 entries each. 164 equals the
	 * largest id in them that is below 100000.
	 */
	public static final int ROADMAP_COUNT = 164;

	/** Defines some main setting constants */
	public static final int SPEED_SMOOTHING_FACTOR = 25;
	/** Defines some main setting constants */
	public static final int DISTANCE_SMOOTHING_FACTOR = 25;
	/** Defines some main setting constants */
	public static final int GRADE_SMOOTHING_FACTOR = 5;
	/** Defines maximum values to be saved when calculating the recording */
	public static final int MAX_COORDINATES = 500;
	/** Defines maximum (false) acceleration allowed */
	public static final double MAX_ACCELERATION = 0.02;

	/**
	 * Keep this threshold in the same unit as the speed values it is compared with. No unit is
	 * stated here.
	 */
	public static final double MAX_NO_MOVEMENT_SPEED = 0.224;

	/**
	 * Keep this distance in the same unit as the recorded distances. It sits apart from
	 * DEFAULT_MIN_RECORDING_DISTANCE, which is 5.
	 */
	public static final double MAX_NO_MOVEMENT_DISTANCE = 2.0;


	/** Tag for the tmp id count */
	public static final String TMP_ID_COUNT = "com.brisalor.tmpidcount";

	/**
	 * The constants for the default minimum time interval between GPS recording
	 * logs
	 */
	public final static int DEFAULT_MIN_RECORDING_INTERVAL = 0;

	/**
	 * The constants for the default minimum distance between GPS recording logs
	 */
	public final static int DEFAULT_MIN_RECORDING_DISTANCE = 5;

	/**
	 * The constants for the default minimum required accuracy of GPS recording logs
	 */
	public final static int DEFAULT_MIN_REQUIRED_ACCURACY = 70;

	/** The default category for the main recording screen */
	public final static Categories DEFAULT_CATEGORY = new Categories(1, "MTB", 10, "Schwierigkeit Uphill", "Schwierigkeit Downhill", "Erforderliche Fitness", "Erforderliche Fahrtechnik"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * The default category covering all categories.
	 */
	public final static Categories DEFAULT_CATEGORY_ALL = new Categories(0, "Alle", 0, "", "", "", ""); //$NON-NLS-1$ //$NON-NLS-2$

	/** The default road types */
	public static Vector<CategorieRoadType> DEFAULT_ROAD_TYPES = new Vector<CategorieRoadType>();

	/** The uri to the hessian api server service */
	public static final String API_URL = "http://api.example/extern/IUpmoveApi/hessian_test_server_v2.php"; //$NON-NLS-1$

	/** One second in milliseconds */
	public static final long TIME_SECOND = 1000l;

	/** One minute in milliseconds */
	public static final long TIME_MINUTE = TIME_SECOND * 60;

	/** One hour in milliseconds */
	public static final long TIME_HOUR = TIME_MINUTE * 60;

	/** One day in milliseconds */
	public static final long TIME_DAY = TIME_HOUR * 24;

	/** One week in milliseconds */
	public static final long TIME_WEEK = TIME_DAY * 7;

	/** Defines the sorting type 'name' for the track list */
	public static final int SORT_BY_NAME = 1;
	/** Defines the sorting type 'distance' for the track list */
	public static final int SORT_BY_DISTANCE = 5;

	public static final int DELTA_GEOID_WSG84 = 47;

	/**
	 * Intent keys for GCM messages
	 */
	public final static String GCM_INTENT_MSG = "com.brisalor.gcmmsg"; //$NON-NLS-1$
	
	/**
	 * Intent extra key. The sender and the receiver of the intent must use this exact string.
	 */
	public final static String GCM_INTENT_TITLE = "com.brisalor.gcmtitle"; //$NON-NLS-1$
	
	/**
	 * Intent extra key. It must stay distinct from GCM_INTENT_MSG and GCM_INTENT_TITLE, or one
	 * extra overwrites another in the same intent.
	 */
	public final static String GCM_INTENT_INFO = "com.brisalor.gcminfo"; //$NON-NLS-1$
	
	public final static String GCM_SENDERID = "YOUR_GCM_SENDER_ID"; //$NON-NLS-1$
		
	/** Interval after which the autosave will be performed */
	public final static int AUTOSAVE_TIMER = 30000;
	
	/** Is this a debug version? */
	public final static boolean DEBUG = false;
	
	/** Is hessian connection in debug mode? */
	public final static boolean DEBUG_HESSIAN = false;
	
	/** Definition of the navigation state */
	public final static int NAV_STATUS_POINT_NAV = 1000;
	/** Definition of the navigation state */
	public final static int NAV_STATUS_BEFORE_START = 1001;
	/** Definition of the navigation state */
	public final static int NAV_STATUS_AT_START = 1002;
	/** Definition of the navigation state */
	public final static int NAV_STATUS_AT_TRACK = 1003;
	/** Definition of the navigation state */
	public final static int NAV_STATUS_AT_FINISH = 1004;
	/** Definition of the navigation state */
	public final static int NAV_STATUS_AFTER_FINISH = 1005;
	
	/** Definition of the navigation state */
	public final static int NAV_STATUS_OUTSIDE_TRACK = 1013;

	/**
	 * This on-track tolerance of 100 is wider than the finish tolerance of 30 and narrower than
	 * the start tolerance of 500.
	 */
	public final static int NAV_ON_TRACK_TOLERANCE = 100;
	
	/**
	 * This is the widest navigation tolerance: 500, against 150 for a shared start/finish point
	 * and 30 for the finish alone.
	 */
	public final static int NAV_START_TOLERANCE = 500;
	
	/** Tolerance value for when the end point is reached */
	public final static int NAV_FINISH_TOLERANCE = 30;
	
	/**
	 * It lies between NAV_FINISH_TOLERANCE (30) and NAV_START_TOLERANCE (500). Keep that order if
	 * any of the three is changed.
	 */
	public final static int NAV_START_FINISH_TOLERANCE = 150;

	
	/** Tag for storing the number of values which are used to calculate an kalman value */
	public static final String ALTALGO_NUMBER_VALUES_CALIBRATON = "upmove.altalgo.numbercalibration";
	/** Tag for storing the timeframe which is used to calculate an kalman value */
	public static final String ALTALGO_TIME_FOR_CALIBRATION = "upmove.altalgo.timecalibration";
	/** Tag for storing the boolean value if kalman parameter are set automatically */
	public static final String ALTALGO_CONFIG_ISAUTOSET = "upmove.altalgo.isautoset";
	/** Tag for storing the outlier param for uphill */
	public static final String ALTALGO_OUTLIER_GRAD_UP = "upmove.altalgo.outliergradup";
	/** Tag for storing the outlier param for down */
	public static final String ALTALGO_OUTLIER_GRAD_DOWN = "upmove.altalgo.outliergraddown";
	/** Tag for storing the tendency param for uphill */
	public static final String ALTALGO_TENDENCY_UP_INEQUALITY = "upmove.altalgo.tendencyup";
	/** Tag for storing the tendency param for down */
	public static final String ALTALGO_TENDENCY_DOWN_INEQUALITY = "upmove.altalgo.tendencydown";
	/** Tag for storing the tendency compare value */
	public static final String ALTALGO_TENDENCY_CHECK_VALUE = "upmove.altalgo.tendencycheck";
	/** Tag for storing the maximum of gps elevation values used for calibration */
	public static final String ALTALGO_MAXELEVATIONVALUES = "upmove.altalgo.maxelevation";
	/** Tag for storing the unique id of the current config */
	public static final String ALTALGO_CONFIG_ID = "upmove.altalgo.id";
	/** Tag for storing the boolean value if kalman parameter only are used before the pressure calibration */
	public static final String ALTALGO_CONFIG_BEFOREBARO = "upmove.altalgo.beforebaro";
	/** Tag for storing the timestamp of the last download of KalMan config **/
	public static final String ALTALGO_CONFIG_REFRESH_TIMESTAMP = "upmove.altalgo.refreshtimestamp";
	
	/** Tag for storing the total values for google cyclo */
	public static final String CYCLO_TOTAL_TIME_NETTO = "upmove.cyclo.total.nettotime";
	/**
	 * These keys share the "upmove.cyclo.total." prefix and must stay unique. Renaming one loses
	 * the value already stored under the old name.
	 */
	public static final String CYCLO_TOTAL_TIME_BRUTTO = "upmove.cyclo.total.bruttotime";
	public static final String CYCLO_TOTAL_DISTANCE = "upmove.cyclo.total.distance";
	public static final String CYCLO_TOTAL_ALTITUDE_UP = "upmove.cyclo.total.altitudeup";
	public static final String CYCLO_TOTAL_ALTITUDE_DOWN = "upmove.cyclo.total.altitudedown";
	public static final String CYCLO_TOTAL_ALTITUDE_MAX = "upmove.cyclo.total.altitudemax";
	public static final String CYCLO_TOTAL_ALTITUDE_MIN = "upmove.cyclo.total.altitudemin";
	public static final String CYCLO_TOTAL_SPEED_MAX = "upmove.cyclo.total.speedmax";
	public static final String CYCLO_TOTAL_SPEED_MIN = "upmove.cyclo.total.speedmin";
	/**
	 * The average-speed key has no suffix; only the extremes carry "max" or "min".
	 */
	public static final String CYCLO_TOTAL_SPEED = "upmove.cyclo.total.speed";
	public static final String CYCLO_TOTAL_INCLINE = "upmove.cyclo.total.incline";
	public static final String CYCLO_TOTAL_INCLINE_MAX = "upmove.cyclo.total.inclinemax";
	public static final String CYCLO_TOTAL_DECLINE = "upmove.cyclo.total.decline";
	public static final String CYCLO_TOTAL_DECLINE_MAX = "upmove.cyclo.total.declinemax";

	/**
	 * This threshold is an int, so 1 is the smallest non-zero value it can hold.
	 */
	public static final int STATS_ALTITUDE_THRESHOLD = 1;
	
	public final static float PATHOVERLAY_STROKE_SIZE = 3.5f;

	/** Bluetooth HRM */
	public final static int HRM_BLUETOOTH = 101;
	/** ANT+ HRM */
	public final static int HRM_ANTPLUS = 102;
	
	/**
	 * The five zone factors step by 0.10 from 0.50 to 0.90. As fractions of a max heart rate of
	 * 190 they give 95 (very light), 114, 133, 152 and 171 (very hard).
	 */
	public final static float HRM_LIGHT_FACTOR = 0.60f;
	public final static float HRM_MODERATE_FACTOR = 0.70f;
	public final static float HRM_HARD_FACTOR = 0.80f;
	public final static float HRM_VERYHARD_FACTOR = 0.90f;
	/**
	 * This is the lowest factor even though it is declared last. Keep the five factors ascending
	 * from very light to very hard.
	 */
	public final static float HRM_VERYLIGHT_FACTOR = 0.50f;
	
	/**
	 * These status codes sit in the 400 range and stay distinct from the HRM type ids 101 and 102
	 * and the navigation states from 1000.
	 */
	public final static int HRM_STATUS_CONNECTED = 401;
	public final static int HRM_STATUS_SEARCHING = 402;
	public final static int HRM_STATUS_FAILED = 403;
	
	/** HashMap on tour categories (static used) */
	private static HashMap<Integer, String> ON_TOUR_CATEGORIES = new HashMap<Integer, String>();
	
	/**
	 * Uses put, which replaces existing keys, so a repeated call leaves the same 17 entries and
	 * does not duplicate any.
	 */
	private static void fillOnTourCategories()
	{
		// Ids are not contiguous and fall into separate runs (128-150, 353-391, 434-437). Any id
		// outside this list reads back as "" through getOnTourCategory.
		ON_TOUR_CATEGORIES.put(128, "Ferienhäuser und -wohnungen");
		ON_TOUR_CATEGORIES.put(129, "Hotel");
		ON_TOUR_CATEGORIES.put(130, "Jugendherbergen");
		ON_TOUR_CATEGORIES.put(147, "Gasthof ohne Zimmer");
		ON_TOUR_CATEGORIES.put(148, "Gasthof");
		ON_TOUR_CATEGORIES.put(149, "Hotel Garni");
		ON_TOUR_CATEGORIES.put(150, "Jausenstation");
		ON_TOUR_CATEGORIES.put(353, "Almhütte bewirtschaftet");
		ON_TOUR_CATEGORIES.put(354, "Almhütte nicht bewirtschaftet");
		ON_TOUR_CATEGORIES.put(376, "Bike Stores");
		ON_TOUR_CATEGORIES.put(385, "Pension");
		ON_TOUR_CATEGORIES.put(386, "Appartment");
		ON_TOUR_CATEGORIES.put(391, "Sonstiges");
		ON_TOUR_CATEGORIES.put(434, "Sportmedizin");
		ON_TOUR_CATEGORIES.put(435, "Ausbildung");
		ON_TOUR_CATEGORIES.put(436, "Infrastruktur");
		ON_TOUR_CATEGORIES.put(437, "Urlaub");
	}
	
	/**
	 * Return text of on tour category
	 * @param _categoryID category id
	 * @return on tour category text
	 */
	public static String getOnTourCategory(Integer _categoryID)
	{
		// ON_TOUR_CATEGORIES is static and starts empty, so the first lookup fills it here.
		if(ON_TOUR_CATEGORIES.isEmpty())
		{
			fillOnTourCategories();
		}
		
		// Boxed key lookup; an id not among the 17 entries, or a null id, yields null from the
		// map.
		String categoryName = ON_TOUR_CATEGORIES.get(_categoryID);
		
		// Callers always receive a non-null string; unknown ids map to the empty string rather
		// than null.
		if(categoryName == null)
		{
			categoryName = "";
		}
		
		return categoryName;
	}
	
	/**
	 * Tag for saving if wintermap, opencyclemap, ocm and wanderkarte map purchase have been restored or not.
	 */
	public final static String BILL_RESTORETRANSACTIONS = "upmove.billing.restoreonstartup";
		
	/** Tag for the Product ID of Upmove unlock for ocm. */
	public static final String BILL_ID_OCM = "upmove.billing.ocm";
	
	/** Tag for the Product ID of Upmove download subscription. */
	public static final String BILL_ID_DOWNLOADSUB = "upmove.billing.downloadsub";
	
	/** Tag for the Product ID of Upmove Cyclo Computer extension. */
	public static final String BILL_ID_CYCLOCOMP = "upmove.billing.cyclocomp";

	/** Tag for the Product ID of Upmove OpenCycleMap extension. */
	public final static String BILL_ID_OPENCYCLEMAP = "upmove.billing.opencyclemap";
	
	/** Tag for the Product ID of Upmove wanderkarte extension. */
	public final static String BILL_ID_WANDERKARTE = "upmove.billing.wanderkarte";

	/** Tag for the Product ID of Upmove wintermap extension. */
	public final static String BILL_ID_WINTERMAP = "upmove.billing.wintermap";

	/** Tag for handling the id of downloadsubscription purchase within the shared preferences. */
	public static final String BILLING_DOWNLOADSUB = "com.brisalor.billing.downloadsub";
	
	/** Tag for handling the id of OpenCycleMap purchase within the shared preferences. */
	public static final String BILLING_OPENCYCLEMAP = "com.brisalor.billing.opencyclemap";
	
	/** Tag for handling the id of wanderkarte purchase within the shared preferences. */
	public static final String BILLING_WANDERKARTE = "com.brisalor.billing.wanderkarte";

	/** Tag for handling the id of wintermap purchase within the shared preferences. */
	public static final String BILLING_WINTERMAP = "com.brisalor.billing.wintermap";
	
	/** Tag for handling the id of ocm purchase within the shared preferences. */
	public static final String BILLING_OCM = "com.brisalor.billing.ocm";
	
	/**
	 * Preference keys use the "com.brisalor.billing." prefix, while the matching product ids such as
	 * BILL_ID_SHAREEMAIL use "upmove.billing.". The prefix keeps the two apart, so the pair must
	 * not be merged.
	 */
	public static final String BILLING_SHAREEMAIL = "com.brisalor.billing.shareemail";
	
	/** Tag for handling the id of CycloComp purchase within the shared preferences. */
	public static final String BILLING_CYCLOCOMP = "com.brisalor.billing.cyclocomp";
	
	/** Tag for handling the id of GPS Expansion purchase within the shared preferences. */
	public static final String BILLING_GPSEXPANSION = "com.brisalor.billing.gpsexpansion";
	
	/** Tag for handling the id of Report Heart Rate purchase within the shared preferences. */
	public static final String BILLING_HEARTRATE = "com.brisalor.billing.heartrate";
	
	/** Tag for the Product ID of Upmove no banner option extension. */
	public final static String BILL_ID_NOBANNER = "upmove.billing.nobanner";
	
	/** Tag for handling the id of no banner option purchase within the shared preferences. */
	public static final String BILLING_NOBANNER = "com.brisalor.billing.nobanner";
	
	/** Tag for the Product ID of Email Share option extension. */
	public final static String BILL_ID_SHAREEMAIL = "upmove.billing.shareemail";
	
	/** Tag for the Product ID of Upmove GPS Expansion extension. */
	public static final String BILL_ID_GPSEXPANSION = "upmove.billing.gpsexpansion";
	
	/** Tag for the Product ID of Upmove Report Heart Rate extension. */
	public static final String BILL_ID_HEARTRATE = "upmove.billing.heartrate";

	/** Tag for handling the id of ocm AD purchase within the shared preferences. */
	public static final String AD_ONE_TIME_IDS = "com.brisalor.ads.onetimestring";
}
