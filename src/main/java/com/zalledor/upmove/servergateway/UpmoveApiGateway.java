/*
 * Connects the app screens to a Hessian remote API, local JSON files and SharedPreferences through
 * one process-wide instance. initConfig and then init must run first: init opens preferences and
 * the CycloDB database, builds the Gson used for every file, fills the road tables and creates the
 * API proxy. Server wrappers catch exceptions and return null, false or empty arrays. Tours are
 * stored as paired .uptrack/.uptrackdata files under the external base folder and mirrored in
 * caches that resetTourCache invalidates. Activities wait as JSON files in cyclotemp until an
 * upload updates the database and deletes them.
 */
package com.zalledor.upmove.servergateway;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.caucho.hessian.client.HessianConnectionException;
import com.caucho.hessian.client.HessianProxyFactory;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.zalledor.upmove.AltitudeConfig;
import com.zalledor.upmove.asynctask.AsyncTaskProgressListener;
import com.zalledor.upmove.cache.ImageLoader;
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.config.IConfig;
import com.zalledor.upmove.data.BannerAd;
import com.zalledor.upmove.data.CategoriesContainer;
import com.zalledor.upmove.data.CycloDB;
import com.zalledor.upmove.data.NavTour;
import com.zalledor.upmove.data.UpmoveTrackContainer;
import com.zalledor.upmove.data.api.AccountData;
import com.zalledor.upmove.data.api.Activity;
import com.zalledor.upmove.data.api.CategorieRoadType;
import com.zalledor.upmove.data.api.Categories;
import com.zalledor.upmove.data.api.CommunityMessage;
import com.zalledor.upmove.data.api.ConfigurationParamContainer;
import com.zalledor.upmove.data.api.Coordinates;
import com.zalledor.upmove.data.api.Country;
import com.zalledor.upmove.data.api.Event;
import com.zalledor.upmove.data.api.ForumAnswer;
import com.zalledor.upmove.data.api.ForumArea;
import com.zalledor.upmove.data.api.ForumCategory;
import com.zalledor.upmove.data.api.ForumTopic;
import com.zalledor.upmove.data.api.GPSPosition;
import com.zalledor.upmove.data.api.GetActivityDataParameter;
import com.zalledor.upmove.data.api.Lap;
import com.zalledor.upmove.data.api.MyMessage;
import com.zalledor.upmove.data.api.OnTour;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.api.TrackData;
import com.zalledor.upmove.data.api.TrackProfileData;
import com.zalledor.upmove.data.api.User;
import com.zalledor.upmove.data.parameter.AddPurchaseParameter;
import com.zalledor.upmove.data.parameter.CreateForumEntryParameter;
import com.zalledor.upmove.data.parameter.DeleteTrackParameter;
import com.zalledor.upmove.data.parameter.DownloadTrackDataParameter;
import com.zalledor.upmove.data.parameter.DownloadTrackProfileDataParameter;
import com.zalledor.upmove.data.parameter.FindEventsParameter;
import com.zalledor.upmove.data.parameter.FindOnTourParameter;
import com.zalledor.upmove.data.parameter.FindTracksParameter;
import com.zalledor.upmove.data.parameter.FindUserParameter;
import com.zalledor.upmove.data.parameter.GetBannerAdsParameter;
import com.zalledor.upmove.data.parameter.GetCategorieRoadTypesParameter;
import com.zalledor.upmove.data.parameter.GetCommunityMessagesParameter;
import com.zalledor.upmove.data.parameter.GetConfigurationParamAndroidParameter;
import com.zalledor.upmove.data.parameter.GetForumCategoriesParameter;
import com.zalledor.upmove.data.parameter.GetForumTopicsParameter;
import com.zalledor.upmove.data.parameter.GetMessagesParameter;
import com.zalledor.upmove.data.parameter.MarkAsDownloadedParameter;
import com.zalledor.upmove.data.parameter.RegisterParameter;
import com.zalledor.upmove.data.parameter.SendBlogEntryParameter;
import com.zalledor.upmove.data.parameter.SendMessageParameter;
import com.zalledor.upmove.data.parameter.SendPushTokenParameter;
import com.zalledor.upmove.data.parameter.UpdateShowBannerAdsParameter;
import com.zalledor.upmove.data.parameter.UpdateTrackParameter;
import com.zalledor.upmove.data.parameter.UploadActivityParameter;
import com.zalledor.upmove.data.parameter.UploadLapCoordinatesParameter;
import com.zalledor.upmove.data.parameter.UploadTrackParameter;
import com.zalledor.upmove.data.parameter.ViewForumTopicParameter;
import com.zalledor.upmove.data.parameter.ViewMessageParameter;
import com.zalledor.upmove.data.response.MarkAsDownloadedResponse;
import com.zalledor.upmove.utilities.GPXUtilities;
import com.zalledor.upmove.utilities.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.osmdroid.util.GeoPoint;

/**
 * Lazy singleton: only getInstance is synchronized, and every field below is read and written
 * without locking, so all callers share the same caches, preferences editor and proxy.
 */
public class UpmoveApiGateway {

	private static final String TAG = UpmoveApiGateway.class.getSimpleName();

	/**
	 * Begins with TRACK_EXTENSION, so a data file's name also contains the track extension; the
	 * folder scans therefore test for this suffix to keep data files out of the track lists.
	 */
	private static final String TRACKDATA_EXTENSION = ".uptrackdata";
	private static final String TRACK_EXTENSION = ".uptrack";

	private static UpmoveApiGateway m_instance = null;

	private IConfig m_config = null;
	private SharedPreferences m_shared = null;
	private SharedPreferences.Editor m_editor = null;
	private CycloDB m_db = null;
	/**
	 * Proxy for every server call; init creates it, and registerUser and changeUserLogin replace
	 * it, so its credentials are whatever the last of these set.
	 */
	private UpmoveApi m_api = null;
	private Gson m_gson = null;
	private ClassLoader m_cl = null;
	/**
	 * Static, unlike the other caches; destroy sets it to null, after which the image download
	 * methods do nothing.
	 */
	private static ImageLoader m_imgCache;

	/**
	 * True only when init found a stored username and password, or when changeUserLogin succeeded.
	 */
	private boolean m_isLoggedIn = false;

	/**
	 * Null until loadAccountData runs; the membership checks treat null as a lite user.
	 */
	private AccountData m_accountData = null;

	private AltitudeConfig m_altitudeConfig = new AltitudeConfig();

	// categories #########################
	private Vector<Categories> m_categoryCache = null;
	/**
	 * Category id to its road types; loadSavedCategories and loadCategoryRoadTypesIntoCache
	 * rebuild it together with m_roadTypeCache.
	 */
	private Hashtable<Integer, Vector<CategorieRoadType>> m_categoryRoadTypeCache = null;
	/**
	 * Road-type id to road type across all categories, used by the title, color and dotted
	 * lookups, which fall back to defaults while it is null.
	 */
	private Hashtable<Integer, CategorieRoadType> m_roadTypeCache = null;
	// categories end #####################

	private String m_oneTimeAdIdsString = null;
	/**
	 * Ids of banners already clicked, parsed at init from the colon-joined preference string and
	 * extended by markOnClickBanner; getBanners drops ads with these ids.
	 */
	private Vector<Integer> m_oneTimeAdIds = new Vector<Integer>();

	/**
	 * Set by resetTourCache and consumed once by tourCacheShouldReload.
	 */
	private boolean isCacheTimedOut = false;

	/**
	 * Track id to track; filled by the SD loaders, addTrackToCache and uploadTrack and never
	 * cleared as a whole, so entries outlive resetTourCache.
	 */
	private Hashtable<Integer, Track> m_trackTable = new Hashtable<Integer, Track>();
	/**
	 * Holds true only for tracks found in the notuploaded folder; uploadTrack removes the entry.
	 */
	private Hashtable<Integer, Boolean> m_trackNotUploaded = new Hashtable<Integer, Boolean>();
	/**
	 * Null means not loaded yet: getOwnTracks and getAlienTracks rescan the SD card when they see
	 * null, and resetTourCache sets both back to null.
	 */
	private Vector<Track> m_ownTracks = null;
	private Vector<Track> m_alienTracks = null;
	/**
	 * Road-map id to drawable resource id, built in init from resources named roadmap_ followed by
	 * the id.
	 */
	private Hashtable<Integer, Integer> m_roadMapImgResourceIds = null;

	/**
	 * One-shot handoff set by setNavigateTour and cleared by getNavigateTour.
	 */
	private NavTour m_navigateTour = null;
	/**
	 * Last tour handed out; getLastNavigateTour rebuilds it from preferences when it is null.
	 */
	private NavTour m_lastNavigateTour = null;

	/**
	 * Set in init from the package info, or to n/a; sent with imported tours, purchases and push
	 * tokens.
	 */
	public String m_versionNumber = "";

	/**
	 * Starts true when the barometer preference was stored as true; afterwards only the setter
	 * changes it.
	 */
	private boolean m_isAutomaticBaroemterCalibrationNeeded = false;

	private UpmoveApiGateway() {
		super();
	}

	/**
	 * Creates the instance on the first call; it still needs initConfig and init before most
	 * methods work.
	 */
	public static synchronized UpmoveApiGateway getInstance() {

		if (m_instance == null) {
			m_instance = new UpmoveApiGateway();
		}

		return m_instance;
	}

	/**
	 * Must be called before any method that reads m_config, which includes every folder path and
	 * the private-file helpers.
	 */
	public void initConfig(IConfig _config) {
		m_config = _config;
	}

	/**
	 * Returns true only if the API proxy was created; preferences, database, Gson, caches and road
	 * tables are set up before that point, so they exist even when it returns false.
	 */
	public boolean init(Context _ctx) {

		// These private preferences hold the login, clicked ad ids, temp id counter, navigation
		// state and purchase flags used throughout this class.
		m_shared = _ctx.getSharedPreferences("com.zalledor.upmove",
				Context.MODE_PRIVATE);
		m_editor = m_shared.edit();

		m_cl = _ctx.getClassLoader();
		m_db = new CycloDB(_ctx);

		EasyTracker.getInstance().setContext(_ctx.getApplicationContext());

		// Date reader registered with Gson for every file and server type: the patterns are tried
		// in order with Locale.US, and the first that parses wins.
		JsonDeserializer<Date> deser = new JsonDeserializer<Date>() {
			@Override
			public Date deserialize(JsonElement _json, Type _typeOfT,
					JsonDeserializationContext _context)
					throws JsonParseException {

				// a date that no pattern reads stays unknown
				Date date = null;

				if (_json != null) {

					String dateString = _json.getAsString();
					String[] pattern = { "MMM d, yyyy hh:mm:ss a",
							"MMM d, yyyy, hh:mm:ss a", "yyyy-MM-dd HH:mm:ss Z" };

					// Each pattern gets a fresh SimpleDateFormat; if all three throw
					// ParseException, null is returned for that field.
					for (int i = 0; i < pattern.length; i++) {
						SimpleDateFormat sdf = new SimpleDateFormat(pattern[i], Locale.US);
						try {
							date = sdf.parse(dateString);
							break;
						} catch (ParseException e) {
							// try the next pattern
						}
					}
				}
				return date;
			}
		};

		// Special float values let NaN or infinite numbers in tracks and activities serialize
		// instead of making Gson throw.
		m_gson = new GsonBuilder()
				.registerTypeAdapter(Date.class, deser)
				// for NaN error
				.serializeSpecialFloatingPointValues().create();

		m_imgCache = new ImageLoader(_ctx, false);

		// load altitude configuration
		m_altitudeConfig.updateAltitudeAlgorithmConfigParameter();

		// get parameter info
		m_oneTimeAdIdsString = m_shared.getString("com.brisalor.ads.onetimestring",
				null);
		// The string holds colon-joined banner ids, e.g. "12:40" splits into 12 and 40; a
		// non-numeric part would make Integer.valueOf throw out of init.
		if (m_oneTimeAdIdsString != null) {
			String[] ids = m_oneTimeAdIdsString.split(":");

			if (ids.length > 0) {
				for (int i = 0; i < ids.length; i++) {
					m_oneTimeAdIds.add(Integer.valueOf(ids[i]));
				}
			}
		}

		/************** initialize default_roadTypes ****************/
		Constants.DEFAULT_ROAD_TYPES.clear();
		// The default road types are rebuilt on every init, and the clear above keeps repeated
		// init calls from adding duplicates; getCachedCategoryRoadTypes returns this list when no
		// saved categories exist.
		Constants.DEFAULT_ROAD_TYPES.add(new CategorieRoadType(1,
				"Asphalt Hauptstraße", "#FF00FF", false, 1));
		Constants.DEFAULT_ROAD_TYPES.add(new CategorieRoadType(5,
				"Asphalt Nebenstraße/Radweg", "#8B008B", false, 1));
		Constants.DEFAULT_ROAD_TYPES.add(new CategorieRoadType(2, "Schotter",
				"#008000", false, 1));
		Constants.DEFAULT_ROAD_TYPES.add(new CategorieRoadType(3, "Trail",
				"#E00000", false, 1));
		Constants.DEFAULT_ROAD_TYPES.add(new CategorieRoadType(6,
				"Single Trail", "#00008B", false, 1));
		Constants.DEFAULT_ROAD_TYPES.add(new CategorieRoadType(4,
				"Tragen/Schieben", "#000000", false, 1));
		Constants.DEFAULT_ROAD_TYPES.add(new CategorieRoadType(7,
				"Aufstiegshilfe", "#FF6600", true, 1));

		/************ initialize roadMapImgResource Cache ****************/
		m_roadMapImgResourceIds = new Hashtable<Integer, Integer>();

		Resources res = _ctx.getResources();
		String packageName = _ctx.getPackageName();

		// Only roadmap_1 up to roadmap_ROADMAP_COUNT that resolve to a nonzero id are stored, so a
		// missing drawable leaves no entry.
		for (int i = 1; i <= Constants.ROADMAP_COUNT; i++) {

			String tmpImgName = "roadmap_" + i;
			int tmpImgResourceID = res.getIdentifier(tmpImgName, "drawable",
					packageName);

			if (tmpImgResourceID != 0) {
				m_roadMapImgResourceIds.put(i, tmpImgResourceID);
			}
		}

		// The higher ids below are stored unconditionally, so a missing drawable maps to 0 here
		// instead of being left out.
		String tmpImgName = "roadmap_100003";
		int tmpImgResourceID = res.getIdentifier(tmpImgName, "drawable",
				packageName);

		m_roadMapImgResourceIds.put(100003, tmpImgResourceID);

		tmpImgName = "roadmap_100005";
		tmpImgResourceID = res.getIdentifier(tmpImgName, "drawable",
				packageName);

		m_roadMapImgResourceIds.put(100005, tmpImgResourceID);

		tmpImgName = "roadmap_100009";
		tmpImgResourceID = res.getIdentifier(tmpImgName, "drawable",
				packageName);

		m_roadMapImgResourceIds.put(100009, tmpImgResourceID);

		tmpImgName = "roadmap_100010";
		tmpImgResourceID = res.getIdentifier(tmpImgName, "drawable",
				packageName);

		m_roadMapImgResourceIds.put(100010, tmpImgResourceID);

		tmpImgName = "roadmap_100004";
		tmpImgResourceID = res.getIdentifier(tmpImgName, "drawable",
				packageName);

		m_roadMapImgResourceIds.put(100004, tmpImgResourceID);

		tmpImgName = "roadmap_100012";
		tmpImgResourceID = res.getIdentifier(tmpImgName, "drawable",
				packageName);

		m_roadMapImgResourceIds.put(100012, tmpImgResourceID);

		tmpImgName = "roadmap_100011";
		tmpImgResourceID = res.getIdentifier(tmpImgName, "drawable",
				packageName);

		m_roadMapImgResourceIds.put(100011, tmpImgResourceID);

		// end caching

		if (m_shared.getBoolean("com.brisalor.barometer", false)) {
			m_isAutomaticBaroemterCalibrationNeeded = true;
		}

		String username = m_shared.getString("com.brisalor.username", null);
		String password = m_shared.getString("com.brisalor.password", null);

		// Stored credentials make the session count as logged in; otherwise the proxy
		// authenticates with the built-in account and isLoggedIn stays false.
		if (username != null && password != null) {
			m_isLoggedIn = true;
		} else {
			username = "<API_USER>";
			password = "<API_PASSWORD>";
			m_isLoggedIn = false;
		}

		try {
			m_versionNumber = _ctx.getPackageManager().getPackageInfo(
					_ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			m_versionNumber = "n/a";
			e.printStackTrace();
		}

		// The API URL can be overridden through this preference; registerUser and changeUserLogin
		// read the same key with the same default.
		String url = m_shared.getString("com.brisalor.apiurl", "https://api.tourgateway.example/extern/api/hessian_server.php");
		HessianProxyFactory pf = new HessianProxyFactory();
		pf.setDebug(false);
		pf.setUser(username);
		pf.setPassword(password);
		// HessianProxyFactory.create only builds a proxy and sends no request, so a true result
		// does not mean the server accepted the credentials.
		try {
			m_api = (UpmoveApi) pf.create(UpmoveApi.class, url, m_cl);

			return true;
		} catch (MalformedURLException _e) {
			Log.e(TAG,
					"couldn't initialize the API Connection, because we have a malformedUrlException: ",
					_e);
		}

		return false;
	}

	/**
	 * Returns instance of cyclodb
	 * 
	 * @return Database
	 */
	public CycloDB getCycloDB() {
		return m_db;
	}

	public AltitudeConfig getAltitudeConfig() {
		return m_altitudeConfig;
	}

	/**
	 * Never returns null: a thrown exception and a null server answer both become an empty array.
	 */
	public Country[] getCountryList() {

		Country[] countries = null;
		try {
			countries = m_api.GetCountryList();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (countries == null)
			countries = new Country[0];

		return countries;
	}

	// ##################################################################################################
	// ################################### categories
	// ###############################################
	// ##################################################################################################

	public String getTitleForRoadType(int _id) {

		// Returned when the cache is not loaded or the id is unknown.
		String returnVal = "nicht verfügbar";

		if (m_roadTypeCache != null) {
			CategorieRoadType crt = m_roadTypeCache.get(_id);
			if (crt != null)
				returnVal = crt.getTitle();
		}

		return returnVal;
	}

	public int getColorForRoadType(int _id) {

		int returnVal = Color.BLACK;

		if (m_roadTypeCache != null) {
			CategorieRoadType crt = m_roadTypeCache.get(_id);
			if (crt != null) {

				try {
					// The stored color is expected without a leading '#', which is prepended here;
					// a value that fails to parse is printed and the result stays black.
					returnVal = Color.parseColor("#" + crt.getColor());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return returnVal;
	}

	/**
	 * The dotted flag comes from the road type's rising-aid field; unknown ids and an unloaded
	 * cache give false.
	 */
	public boolean isRoadTypeDotted(int _id) {

		boolean returnVal = false;

		if (m_roadTypeCache != null) {
			CategorieRoadType crt = m_roadTypeCache.get(_id);
			if (crt != null)
				returnVal = crt.getRising_aid();
		}

		return returnVal;
	}

	/**
	 * Writes both arrays as one CategoriesContainer JSON file named categories in the app's
	 * private directory, which loadCategoriesFromSD reads back; nothing is written when either
	 * array is null or empty.
	 */
	public boolean saveCategoriesToSD(Context _ctx,
			Categories[] _categories, CategorieRoadType[] _categoryRoadTypes) {

		if (_categories != null && _categories.length > 0
				&& _categoryRoadTypes != null && _categoryRoadTypes.length > 0) {

			CategoriesContainer cc = new CategoriesContainer(_categories,
					_categoryRoadTypes);

			if (cc != null) {

				File upmoveInternalDir = _ctx.getDir(
						m_config.getInternalFolderName(),
						Context.MODE_PRIVATE);
				File categoriesFile = new File(upmoveInternalDir, "categories");

				try {
					JsonWriter writer = new JsonWriter(new FileWriter(
							categoriesFile));
					m_gson.toJson(cc, CategoriesContainer.class, writer);
					writer.flush();
					writer.close();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		return false;
	}

	/**
	 * Returns null when the file is missing, cannot be opened or is not valid JSON for the
	 * container.
	 */
	private CategoriesContainer loadCategoriesFromSD(Context _ctx) {

		CategoriesContainer categoriesSaved = null;
		File upmoveInternalDir = _ctx.getDir(m_config.getInternalFolderName(),
				Context.MODE_PRIVATE);
		File categoriesFile = new File(upmoveInternalDir, "categories");

		if (categoriesFile.exists()) {

			try {
				JsonReader reader = new JsonReader(new FileReader(
						categoriesFile));

				try {

					categoriesSaved = m_gson.fromJson(
							reader, CategoriesContainer.class);

				} catch (JsonIOException e) {
					e.printStackTrace();
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return categoriesSaved;
	}

	/**
	 * Rebuilds all three category caches from the saved file; returns false and leaves the caches
	 * untouched unless both saved arrays are non-empty.
	 */
	private boolean loadSavedCategories(Context _ctx) {

		CategoriesContainer cc = null;

		cc = loadCategoriesFromSD(_ctx);

		if (cc != null && cc.getCategories() != null
				&& cc.getCategoryRoadTypes() != null
				&& cc.getCategories().length > 0
				&& cc.getCategoryRoadTypes().length > 0) {

			m_categoryCache = new Vector<Categories>(Arrays.asList(cc
					.getCategories()));
			m_categoryRoadTypeCache = new Hashtable<Integer, Vector<CategorieRoadType>>();
			m_roadTypeCache = new Hashtable<Integer, CategorieRoadType>();
			Vector<CategorieRoadType> resCRT = null;
			Vector<CategorieRoadType> tmpCRT = new Vector<CategorieRoadType>(
					Arrays.asList(cc.getCategoryRoadTypes()));
			int tmpId = 0;

			CategorieRoadType tmpRT = null;

			// Groups road types per category by a nested scan; a road type whose category id
			// matches no saved category ends up in neither map. With 3 categories and 20 road
			// types this makes 60 comparisons.
			for (int i = 0; i < m_categoryCache.size(); i++) {
				resCRT = new Vector<CategorieRoadType>();
				tmpId = m_categoryCache.get(i).getId();

				for (int j = 0; j < tmpCRT.size(); j++) {

					if (tmpCRT.get(j).getCategoryId() == tmpId) {

						tmpRT = tmpCRT.get(j);
						m_roadTypeCache.put(tmpRT.getId(), tmpRT);
						resCRT.add(tmpRT);
					}
				}

				// Every category gets an entry, possibly an empty vector, so a lookup by a known
				// category id never returns null.
				m_categoryRoadTypeCache.put(tmpId, resCRT);
			}

			return true;
		}

		return false;
	}

	/**
	 * Returns the cached "sportarten", loading the saved ones or the default
	 * category if the cache is empty.
	 * 
	 * @return CategoryCache Vector
	 */
	public Vector<Categories> getCachedCategories(Context _ctx) {

		// The saved file is tried first; if it gives nothing, the cache becomes a one-element list
		// holding the default category, which also makes later calls skip the file.
		if (m_categoryCache == null || m_categoryCache.isEmpty()) {
			if (!loadSavedCategories(_ctx)) {
				m_categoryCache = new Vector<Categories>();
				m_categoryCache.add(Constants.DEFAULT_CATEGORY);
			}
		}

		return m_categoryCache;
	}

	/**
	 * Returns the cached road types of a category
	 * 
	 * @return
	 */
	public Vector<CategorieRoadType> getCachedCategoryRoadTypes(Context _ctx,
			int _categoryId) {

		Vector<CategorieRoadType> returnRoadTypes = null;

		// The file is read only while the map is empty; if that fails, only the default category's
		// road types exist and they are returned whatever _categoryId was requested.
		if (m_categoryRoadTypeCache == null || m_categoryRoadTypeCache.isEmpty()) {

			if (!loadSavedCategories(_ctx)) {
				m_categoryRoadTypeCache = new Hashtable<Integer, Vector<CategorieRoadType>>();
				m_categoryRoadTypeCache.put(Constants.DEFAULT_CATEGORY.getId(),
						Constants.DEFAULT_ROAD_TYPES);
				returnRoadTypes = m_categoryRoadTypeCache.get(Constants.DEFAULT_CATEGORY
						.getId());
			} else if (m_categoryRoadTypeCache != null) {
				returnRoadTypes = m_categoryRoadTypeCache.get(_categoryId);
			}
		} else {

			// An unknown category id returns null.
			if (m_categoryRoadTypeCache != null) {
				returnRoadTypes = m_categoryRoadTypeCache.get(_categoryId);
			}
		}

		return returnRoadTypes;
	}

	/**
	 * Load sports categories from server and save it in the category cache
	 * Vector.
	 */
	public Categories[] loadCategoriesIntoCache() {
		// An empty or failed server answer leaves the current cache as it was; the raw result,
		// possibly null, is still returned.
		Categories[] categories = getCategoriesAPI();
		if (categories != null && categories.length > 0)
			m_categoryCache = new Vector<Categories>(Arrays.asList(categories));

		return categories;
	}

	/**
	 * Returns null on any failure; a good result is persisted with saveAltitudeConfiguration.
	 */
	public ConfigurationParamContainer[] loadAltitudeConfigurationParams() {

		ConfigurationParamContainer[] configParams = null;

		try {

			GetConfigurationParamAndroidParameter gcpap = new GetConfigurationParamAndroidParameter();
			gcpap.setClientId(m_config.getClientID());

			configParams = m_api.GetConfigurationParamAndroid(gcpap);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return configParams;
	}

	/**
	 * Reads the file written by saveAltitudeConfiguration; returns null if it is missing, cannot
	 * be opened or does not parse.
	 */
	public ConfigurationParamContainer[] getAltitudeConfigurationParams(
			Context _ctx) {

		File upmoveInternalDir = _ctx.getDir(m_config.getInternalFolderName(),
				Context.MODE_PRIVATE);
		File configFile = new File(upmoveInternalDir, "altitudeConfig");

		if (configFile.exists()) {

			try {
				JsonReader reader = new JsonReader(new FileReader(configFile));

				return m_gson.fromJson(reader,
						ConfigurationParamContainer[].class);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (JsonIOException e) {
				e.printStackTrace();
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		} else {
			Log.e(TAG,
					"AltitudeConfiguration File doesn't exist in internal Storage!");
		}

		return null;
	}

	public boolean saveAltitudeConfiguration(Context _ctx,
			ConfigurationParamContainer[] _configurationParams) {

		if (_configurationParams != null && _configurationParams.length > 0) {

			File upmoveInternalDir = _ctx.getDir(
					m_config.getInternalFolderName(), Context.MODE_PRIVATE);
			File configFile = new File(upmoveInternalDir, "altitudeConfig");

			try {
				JsonWriter writer = new JsonWriter(new FileWriter(configFile));
				m_gson.toJson(_configurationParams,
						ConfigurationParamContainer[].class, writer);
				writer.flush();
				writer.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The refresh timestamp is stored after the try block, so it is recorded even when
			// writing the file threw.
			m_editor.putLong("upmove.altalgo.refreshtimestamp",
					System.currentTimeMillis());
			m_editor.commit();
		}

		return false;
	}

	/**
	 * Must run after loadCategoriesIntoCache: road types are grouped only against a non-empty
	 * category cache, otherwise they are returned without being cached.
	 */
	public CategorieRoadType[] loadCategoryRoadTypesIntoCache() {
		CategorieRoadType[] crt = getCategoriesCategorieRoadTypesAPI();
		if (crt != null && crt.length > 0) {
			if (m_categoryCache != null && !m_categoryCache.isEmpty()) {

				m_categoryRoadTypeCache = new Hashtable<Integer, Vector<CategorieRoadType>>();
				m_roadTypeCache = new Hashtable<Integer, CategorieRoadType>();
				Vector<CategorieRoadType> resCRT = null;
				Vector<CategorieRoadType> tmpCRT = new Vector<CategorieRoadType>(
						Arrays.asList(crt));
				int tmpId = 0;

				CategorieRoadType tmpRT = null;

				for (int i = 0; i < m_categoryCache.size(); i++) {
					resCRT = new Vector<CategorieRoadType>();
					tmpId = m_categoryCache.get(i).getId();

					for (int j = 0; j < tmpCRT.size(); j++) {

						if (tmpCRT.get(j).getCategoryId() == tmpId) {

							tmpRT = tmpCRT.get(j);
							m_roadTypeCache.put(tmpRT.getId(), tmpRT);
							resCRT.add(tmpRT);
						}
					}

					m_categoryRoadTypeCache.put(tmpId, resCRT);
				}
			}
		}

		return crt;
	}

	/**
	 * Returns all available "sportarten" from the webserver.
	 * 
	 * @return Categories array (native)
	 */
	private Categories[] getCategoriesAPI() {

		Categories[] categories = null;
		try {
			categories = m_api.GetCategories();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return categories;
	}

	/**
	 * Returns all available road types
	 * 
	 * @return CategorieRoadType array (native)
	 */
	private CategorieRoadType[] getCategoriesCategorieRoadTypesAPI() {

		CategorieRoadType[] categorieRoadTypes = null;
		try {
			GetCategorieRoadTypesParameter parameter = new GetCategorieRoadTypesParameter(
					0);
			categorieRoadTypes = m_api.GetCategorieRoadTypes(parameter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return categorieRoadTypes;
	}

	/**
	 * Registers a new user
	 * 
	 * @param _ctx
	 *            current context
	 * @param _parameter
	 *            parameterclass with values
	 * @return registration result
	 */
	public int registerUser(Context _ctx, RegisterParameter _parameter) {
		// Server result code; -1 remains when the call throws, and only 0 triggers the login
		// switch below.
		int returnVal = -1;

		try {
			String url = m_shared.getString("com.brisalor.apiurl", "https://api.tourgateway.example/extern/api/hessian_server.php");
			HessianProxyFactory pf = new HessianProxyFactory();
			pf.setUser("<API_USER>");
			pf.setPassword("<API_PASSWORD>");

			// The shared proxy is replaced by one using the built-in account before registering,
			// and it stays that way if registration fails.
			m_api = (UpmoveApi) pf.create(UpmoveApi.class, url, m_cl);

			returnVal = m_api.Register(_parameter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// if registration was successfull we save the username and password
		if (returnVal == 0) {
			// Logging in with the new account moves the stored credentials and the shared proxy to
			// it.
			changeUserLogin(_ctx, _parameter.getEmail(), _parameter.getPassword());
		}

		return returnVal;
	}

	/**
	 * Change the user login information
	 * 
	 * @param _ctx
	 *            current application context
	 * @param _username
	 *            new username
	 * @param _password
	 *            new password
	 * @return true if login was successfull
	 */
	public boolean changeUserLogin(Context _ctx, String _username,
			String _password) {

		// A separate proxy with the new credentials is tested first; only if test succeeds are the
		// proxy, stored credentials and login flag switched, so a wrong password leaves the
		// previous login in place and returns false.
		String url = m_shared.getString("com.brisalor.apiurl", "https://api.tourgateway.example/extern/api/hessian_server.php");
		HessianProxyFactory pf = new HessianProxyFactory();
		pf.setUser(_username);
		pf.setPassword(_password);
		try {
			boolean isNewUsername = true;

			UpmoveApi api = (UpmoveApi) pf.create(UpmoveApi.class, url, m_cl);
			// The first real remote call; bad credentials typically surface here as the
			// HessianConnectionException caught below.
			api.test();

			if (_username == m_shared.getString("com.brisalor.username", null)) {
				isNewUsername = false;
			}

			String password = m_shared.getString("com.brisalor.password", null);
			m_api = api;

			m_editor.putString("com.brisalor.username", _username);
			m_editor.putString("com.brisalor.password", _password);
			m_editor.commit();
			m_isLoggedIn = true;

			// first save new username and password and then reload some
			// accountdata
			saveAccountDataToSD(_ctx, new AccountData());
			// The empty AccountData written just before replaces the previous account's saved
			// file; loadAccountData then fetches the new account's data.
			loadAccountData(_ctx);

			// and finally load tours again
			resetTourCache();

			return true;
		} catch (MalformedURLException _e) {
			Log.e(TAG,
					"couldn't initialize the API Connection, because we have a malformedUrlException: ",
					_e);
		} catch (HessianConnectionException _e) {
			Log.e(TAG, "username or password wrong (probably)", _e);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public Hashtable<Integer, Integer> getRoadMapTable() {
		return m_roadMapImgResourceIds;
	}

	public int getRoadMapResourceId(int _roadMapId) {

		// Auto-unboxing: an id with no entry throws NullPointerException, so callers should pass
		// ids present in getRoadMapTable.
		return m_roadMapImgResourceIds.get(_roadMapId);
	}

	public boolean isLoggedIn() {
		return m_isLoggedIn;
	}

	/**
	 * Wrapper to connect to the UpmoveAPI. Fetches results according to the
	 * filter information in the parameterclass.
	 * 
	 * @param _parameter
	 *            parameterclass with filter information
	 * @return Vector of results as deserialized Tracks
	 */
	public Vector<Track> findTracks(FindTracksParameter _parameter) {

		// A null parameter and a failed or null server answer both return null; an empty result
		// array gives an empty vector.
		if (_parameter == null) {
			Log.e(TAG, "FindTracksParameter were null");
		} else {

			Track[] tracks = null;
			try {
				tracks = m_api.FindTracks(_parameter);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (tracks != null)
				return new Vector<Track>(Arrays.asList(tracks));

			return null;
		}
		return null;
	}
	
	/**
	 * Wrapper to connect to the UpmoveAPI. Fetches all available advertisement from the server.
	 * 
	 * @return Vector of results as deserialized BannerAds
	 */
	public Vector<BannerAd> getBanners(GetBannerAdsParameter _parameter) {

		// Both branches download and filter the same way; ads whose id is in m_oneTimeAdIds are
		// removed.
		if (_parameter.getIsFullscreen()) {

			BannerAd[] fsAds = downloadAds(_parameter);

			if (fsAds != null && fsAds.length > 0) {

				Vector<BannerAd> tmpFsAdd = new Vector<BannerAd>(Arrays
						.asList(fsAds));

				// Removing from the end keeps the indices of the elements not yet visited valid.
				for (int i = tmpFsAdd.size() - 1; i >= 0; i--) {

					if (m_oneTimeAdIds.contains(tmpFsAdd.get(i).id)) {
						tmpFsAdd.remove(i);
					}
				}

				return tmpFsAdd;
			}
		} else {
			BannerAd[] ads = downloadAds(_parameter);

			if (ads != null && ads.length > 0) {

				Vector<BannerAd> banners = new Vector<BannerAd>(
						Arrays.asList(ads));

				for (int i = banners.size() - 1; i >= 0; i--) {

					if (m_oneTimeAdIds.contains(banners.get(i).id)) {
						banners.remove(i);
					}
				}

				return banners;
			}
		}
		// Never null: no ads or a failed download give an empty vector.
		return new Vector<BannerAd>();
	}
	
	/**
	 * Wrapper to connect to the UpmoveApi. Fetches all available advertisement from the server.
	 * 
	 * @return array of deserialized BannerAds, empty on failure
	 */
	private BannerAd[] downloadAds(GetBannerAdsParameter _parameter) {

		BannerAd[] banners = null;

		try {
			banners = m_api.GetBannerAds(_parameter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A null server answer is mapped to an empty array as well.
		if (banners == null)
			banners = new BannerAd[0];

		return banners;
	}

	/**
	 * Downloads the altitudeProfile for an Track
	 * 
	 * @param _parameter
	 *            parameterclass with entityId for track
	 * @return deserialized TrackProfileData
	 */
	public TrackProfileData[] downloadTrackProfile(
			DownloadTrackProfileDataParameter _parameter) {

		TrackProfileData[] data = null;
		try {
			data = m_api.DownloadTrackProfileData(_parameter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Never null; failures give an empty array.
		if (data == null)
			data = new TrackProfileData[0];

		return data;
	}

	/**
	 * Downloads the trackdata of a Track - this datafield include gpx and
	 * kml-data
	 * 
	 * @param _parameter
	 *            DownloadTrackDataParamter with entityId for the track
	 * @return deserialized TrackData
	 */
	public TrackData downloadTrackData(DownloadTrackDataParameter _parameter) {
		// Null when the parameter is null or the call throws.
		TrackData data = null;

		if (_parameter == null) {
			Log.e(TAG, "DownloadTrackDataParameter were null");
		} else {

			try {
				data = m_api.DownloadTrackData(_parameter);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return data;
	}

	/**
	 * Deletes a track on the server (it is not recoverable)
	 * 
	 * @param _parameter
	 *            DeleteTrackParameter class with id for the track
	 * @return true if deletion was successfull
	 */
	public boolean deleteTour(DeleteTrackParameter _parameter) {

		// False when the server says so or the call throws.
		boolean response = false;
		try {
			response = m_api.DeleteTrack(_parameter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Update a track on the server
	 * 
	 * @param _parameter
	 *            UpdateTrackParameter class with data
	 */
	public void updateTrack(UpdateTrackParameter _parameter) {

		// Failures are only printed; the caller gets no signal.
		try {
			m_api.UpdateTrack(_parameter);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Informs the servicer, that the user has downloaded a track
	 * 
	 * @param _markParameter
	 *            MarkAsDownloadedParameter only with an trackId
	 * @return MarkAsDownloadedResponse - information if marking was successful
	 */
	public MarkAsDownloadedResponse markAsDownloaded(
			MarkAsDownloadedParameter _markParameter) {
		// Null when the call throws.
		MarkAsDownloadedResponse response = null;
		try {
			response = m_api.MarkAsDownloaded(_markParameter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Save a track and trackData in the upmove folder
	 * 
	 * @param _track
	 *            native track class
	 * @param _trackData
	 *            native trackdata class
	 * @return saving was successfull
	 */
	public boolean saveTourToSd(Track _track, TrackData _trackData,
			boolean _isNotUploaded, Context _ctx) {

		// Files are named by track id: the id plus .uptrack holds the Track JSON and the id plus
		// .uptrackdata the TrackData JSON, the names the folder scans and
		// getTrackFile/getTrackDataFile look for.
		if (_track != null && _trackData != null) {
			String tourFileName = _track.getId().toString();

			// External storage must be mounted writable; otherwise nothing is written and false is
			// returned.
			if (checkForExternalStorage()) {

				String basepath = Environment.getExternalStorageDirectory()
						.toString() + m_config.getBaseFolder();
				File baseFolder = new File(basepath);

				// mkdir creates only the last level, so the base folder has to exist before the
				// images and tour subfolders are made.
				if (!baseFolder.exists()) {
					baseFolder.mkdir();
				}

				File tmpImageFolder = new File(basepath + "images/");

				if (!tmpImageFolder.exists()) {
					tmpImageFolder.mkdir();
				}

				// Not-uploaded tours go to notuploaded even if they are alien; own uploaded tours
				// stay directly in the base folder.
				if (_isNotUploaded) {

					basepath += "notuploaded/";

					File tempFolder = new File(basepath);
					if (!tempFolder.exists()) {
						tempFolder.mkdir();
					}
				} else if (!_track.getIsOwn()) {

					basepath += "alien/";

					File tempFolder = new File(basepath);
					if (!tempFolder.exists()) {
						tempFolder.mkdir();
					}

				}

				File tmpFile = null;

				try {

					// tmpFile is kept outside the writer so the catch blocks can check free space
					// on the same volume.
					tmpFile = new File(basepath + tourFileName + TRACK_EXTENSION);
					JsonWriter writer = new JsonWriter(new FileWriter(tmpFile));

					m_gson.toJson(_track, Track.class, writer);
					writer.flush();
					writer.close();

					writer = new JsonWriter(new FileWriter(new File(basepath
							+ tourFileName + TRACKDATA_EXTENSION)));
					m_gson.toJson(_trackData, TrackData.class, writer);
					writer.flush();
					writer.close();

					return true;

				} catch (FileNotFoundException e) {

					e.printStackTrace();
				} catch (IOException e) {

					// Under 5 MB free and with a context, a toast is shown; otherwise the error is
					// only logged. Both failure paths end in false.
					if (tmpFile != null
							&& Util.megabytesAvailable(tmpFile) < 5.0f
							&& _ctx != null) {

						Toast.makeText(_ctx, "SD card is full.",
								Toast.LENGTH_LONG).show();

					} else {

						// maybe sdcard is full or disconnected
						Log.w(TAG, "saveTourToSd - IOE: ", e);
					}

				} catch (Exception e) {

					if (tmpFile != null
							&& Util.megabytesAvailable(tmpFile) < 5.0f
							&& _ctx != null) {

						Toast.makeText(_ctx, "SD card is full.",
								Toast.LENGTH_LONG).show();

					} else {

						// maybe sdcard is full or disconnected
						Log.w(TAG, "saveTourToSd - E: ", e);
					}

				}
			}
		}

		return false;
	}

	/**
	 * Deletes an activity
	 * 
	 * @param _activity
	 *            activity to delete
	 * @param _isInNotUp
	 *            true -> activity file is in the notup folder
	 * @return
	 */
	public boolean deleteActivity(Activity _activity, boolean _isInNotUp) {

		// Looks for the date plus tmp.activity in cyclotemp, or in cyclotemp/notup when _isInNotUp
		// is set; returns true only if that file was deleted.
		if (_activity != null) {

			String activityFileName = _activity.getDate() + "tmp.activity";

			if (checkForExternalStorage()) {
				String basepath = Environment.getExternalStorageDirectory()
						.toString() + m_config.getBaseFolder();

				basepath += "cyclotemp/";

				if (_isInNotUp) {

					basepath += "notup/";
				}

				File filetoDelete = new File(basepath + activityFileName);

				if (filetoDelete.delete()) {

					return true;
				}

			}
		}

		return false;
	}

	/**
	 * Saves an activity to the cyclotemp folder on the external storage
	 * 
	 * @param _activity
	 *            activity to save
	 * @return always false
	 */
	public boolean saveActivityToSd(Activity _activity) {

		// The file name is the activity's date followed by tmp.activity, the name deleteActivity
		// rebuilds; a second save with the same date overwrites the first.
		if (_activity != null) {
			String activityFileName = _activity.getDate() + "tmp.activity";

			if (checkForExternalStorage()) {

				String basepath = Environment.getExternalStorageDirectory()
						.toString() + m_config.getBaseFolder();
				File baseFolder = new File(basepath);

				// save in base folder
				if (!baseFolder.exists()) {

					baseFolder.mkdir();
				}

				basepath += "cyclotemp/";

				File tempFolder = new File(basepath);
				if (!tempFolder.exists()) {

					tempFolder.mkdir();
				}

				try {
					JsonWriter writer = new JsonWriter(new FileWriter(
							new File(basepath + activityFileName)));

					m_gson.toJson(_activity, Activity.class, writer);
					writer.flush();
					writer.close();
				} catch (FileNotFoundException e) {

					e.printStackTrace();
				} catch (IOException e) {

					e.printStackTrace();
				}

				return false;
			}
		}
		return false;
	}

	/**
	 * Deletes a track (cached and saved version) from the local drive.
	 * 
	 * @param _id
	 *            id of the track to delete
	 * @param _isNotUploaded
	 *            true -> tour can be found in notuploaded folder
	 * @param _isOwn
	 *            true -> in the user folder
	 * @return deletion was successfull
	 */
	public boolean deleteTrackAndDataFromSD(int _id, boolean _isNotUploaded,
			boolean _isOwn) {

		// The tour lists are invalidated first so the next getOwnTracks or getAlienTracks rescans
		// the folders.
		resetTourCache();

		boolean success = false;
		String tourFileName = Integer.toString(_id);

		if (checkForExternalStorage()) {

			String tmpExtPath = Environment.getExternalStorageDirectory()
					.toString();

			String basepath = tmpExtPath + m_config.getBaseFolder();

			// Same folder choice as saveTourToSd: notuploaded takes precedence over alien.
			if (_isNotUploaded) {

				basepath += "notuploaded/";
			} else if (!_isOwn) {
				basepath += "alien/";
			}

			File fileToDelete = new File(basepath + tourFileName
					+ TRACK_EXTENSION);
			File fileToDelete2 = new File(basepath + tourFileName
					+ TRACKDATA_EXTENSION);

			// The data file is deleted only if the track file was deleted, because && stops at the
			// first false.
			if (fileToDelete.delete() && fileToDelete2.delete()) {
				success = true;
			}
		}

		return success;
	}

	/**
	 * Deletes all files saved directly in the external upmove folder, but keeps
	 * the subfolders.
	 */
	public void deleteUpmoveFolderKeepUploaded() {
		// Only regular files in the base folder, where own uploaded tours live, are removed; the
		// alien, notuploaded, images and cyclotemp folders survive.
		String basepath = Environment.getExternalStorageDirectory().toString()
				+ m_config.getBaseFolder();
		File path = new File(basepath);

		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (!files[i].isDirectory()) {
					files[i].delete();
				}
			}
		}
	}

	/**
	 * Deletes all files saved directly in the external cyclo temp folder, but
	 * keeps the subfolders.
	 */
	public void deleteAllCycloDataKeepNotUploaded() {
		// Removes staged activity files in cyclotemp but keeps the notup subfolder.
		String basepath = Environment.getExternalStorageDirectory().toString()
				+ m_config.getBaseFolder() + "cyclotemp/";
		File path = new File(basepath);

		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (!files[i].isDirectory()) {
					files[i].delete();
				}
			}
		}
	}

	/**
	 * A negative id marks a tour not uploaded yet, as handed out by getNewTempId, so it maps to
	 * notuploaded regardless of _isOwn.
	 */
	private String getBasePath(int _id, boolean _isOwn) {

		String basepath = Environment.getExternalStorageDirectory().toString()
				+ m_config.getBaseFolder();
		if (_id < 0) {

			basepath += "notuploaded/";

		} else if (!_isOwn) {
			basepath += "alien/";
		}
		return basepath;
	}

	/**
	 * Returns the trackdata file (for example gpx) of a track on the sd
	 * 
	 * @param _id
	 *            id of the track
	 * @param _isOwn
	 *            is track an user-tour
	 * @return trackdata file or null if not found
	 */
	public File getTrackDataFile(int _id, boolean _isOwn) {

		String basepath = getBasePath(_id, _isOwn);

		File baseFolder = new File(basepath);
		File[] fileList = baseFolder.listFiles();
		File tmp = null;

		// The folder is scanned instead of building the path so the name can match
		// case-insensitively; null is returned when listFiles gives null for a missing folder or
		// no name matches.
		for (int i = 0; fileList != null && i < fileList.length; i++) {

			if (fileList[i].getName().equalsIgnoreCase(Integer.toString(_id) + TRACKDATA_EXTENSION)) {

				tmp = fileList[i];
				break;
			}
		}

		return tmp;
	}

	/**
	 * Returns the track file of a track on the sd
	 * 
	 * @param _id
	 *            id of the track
	 * @param _isOwn
	 *            is track an user-tour
	 * @return track file or null if not found
	 */
	public File getTrackFile(int _id, boolean _isOwn) {

		// Same case-insensitive scan as getTrackDataFile, for the .uptrack name.
		String basepath = getBasePath(_id, _isOwn);

		File baseFolder = new File(basepath);
		File[] fileList = baseFolder.listFiles();
		File tmp = null;

		for (int i = 0; fileList != null && i < fileList.length; i++) {

			if (fileList[i].getName().equalsIgnoreCase(
					Integer.toString(_id) + TRACK_EXTENSION)) {

				tmp = fileList[i];
				break;
			}
		}

		return tmp;
	}

	/**
	 * Load the trackdata (for example gpx) of a track from sd
	 * 
	 * @param _id
	 *            id of the track
	 * @param _isOwn
	 *            is track an user-tour
	 * @return TrackData native trackdata
	 */
	public TrackData loadTrackdataFromSd(int _id, boolean _isOwn) {

		// A missing file yields null through readTrackDataFromFile's null check.
		File tmp = getTrackDataFile(_id, _isOwn);

		return readTrackDataFromFile(tmp);
	}

	/**
	 * Load the track-file of a track from sd
	 * 
	 * @param _id
	 *            id of the track
	 * @param _isOwn
	 *            is track an user-tour
	 * @return Track native track
	 */
	public Track loadTrackFromSd(int _id, boolean _isOwn) {

		File tmp = getTrackFile(_id, _isOwn);

		return readTrackFromFile(tmp);
	}

	/**
	 * Save a trackdata in the special mail folder
	 * 
	 * @param _trackData
	 */
	public File createEmailGpxFile(TrackData _trackData) {

		// Writes the raw data strings back to back, without separators, as the track id plus .gpx
		// in emailtmp, and returns the File even if writing failed.
		String basepath = Environment.getExternalStorageDirectory().toString()
				+ m_config.getBaseFolder() + "emailtmp/";
		File baseFolder = new File(basepath);

		if (!baseFolder.exists()) {
			baseFolder.mkdir();
		}

		File f = new File(basepath + _trackData.getTrackId() + ".gpx");

		try {
			FileWriter fw = new FileWriter(f);

			for (int i = 0; i < _trackData.getData().length; i++) {
				fw.write(_trackData.getData()[i]);
			}

			fw.flush();
			fw.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return f;
	}

	/**
	 * Save a track and trackData in the special mail folder
	 * 
	 * @param _track
	 * @param _trackData
	 */
	public File createEmailUpmoveFile(Track _track, TrackData _trackData) {

		// The JSON container written here is the format importUpmoveContainer reads back.
		UpmoveTrackContainer utc = new UpmoveTrackContainer(_track, _trackData);

		String basepath = Environment.getExternalStorageDirectory().toString()
				+ m_config.getBaseFolder() + "emailtmp/";

		File baseFolder = new File(basepath);
		if (!baseFolder.exists()) {
			baseFolder.mkdir();
		}

		File f = new File(basepath + _trackData.getTrackId() + ".upmove");

		try {
			JsonWriter writer = new JsonWriter(new FileWriter(f));
			m_gson.toJson(utc, UpmoveTrackContainer.class, writer);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return f;
	}

	/**
	 * Load a track from our trackLocalCache
	 * 
	 * @param _id
	 *            id of the track
	 * @return Track
	 */
	public Track loadTrackFromCache(int _id) {

		// Reads only the in-memory table; no disk access.
		return m_trackTable.get(_id);
	}

	/**
	 * Load a track from our trackLocalCache or if it doesn't exist from sd
	 * 
	 * @param _id
	 *            id of the track
	 * @param _isOwn
	 *            is track an user-tour
	 * @return Track
	 */
	public Track loadTrackFromCacheOrSd(int _id, boolean _isOwn) {

		Track t = m_trackTable.get(_id);

		// A track read from disk here is not added to m_trackTable.
		if (t == null) {
			t = loadTrackFromSd(_id, _isOwn);
		}

		return t;
	}

	/**
	 * Rebuilds both lists from scratch: track files in the base folder are own tracks, those in
	 * notuploaded are own and flagged not uploaded, those in alien are alien. Every track found is
	 * also put in m_trackTable.
	 */
	private void loadTracksFromSd() {

		m_ownTracks = new Vector<Track>();
		m_alienTracks = new Vector<Track>();

		if (checkForExternalStorage()) {
			String basepath = Environment.getExternalStorageDirectory()
					.toString() + m_config.getBaseFolder();
			File baseFolder = new File(basepath);

			if (baseFolder.exists()) {

				File[] fileList = baseFolder.listFiles();
				Track tmpTrack = null;
				File tmp = null;

				for (int i = 0; i < fileList.length; i++) {

					tmp = fileList[i];

					// Folders are matched by substring, so any folder whose name contains
					// notuploaded or alien is scanned; others such as images and cyclotemp are
					// skipped.
					if (tmp.isDirectory()) {

						if (tmp.getName().contains("notuploaded")) {

							loadTracksFromNotUploadedDirectory(tmp);

						} else if (tmp.getName().contains("alien")) {

							loadTracksFromAlienDirectory(tmp);
						}

						continue;
					}

					// The second test is needed because .uptrackdata contains .uptrack; without it
					// data files would be parsed as tracks.
					if (tmp.getName().contains(TRACK_EXTENSION)
							&& !tmp.getName().contains(TRACKDATA_EXTENSION)) {

						tmpTrack = readTrackFromFile(tmp);

						if (tmpTrack != null) {
							m_ownTracks.add(tmpTrack);
							m_trackTable.put(tmpTrack.getId(), tmpTrack);
						}
					}
				}
			}
		}
	}

	/**
	 * Only files directly inside the folder are read; nested folders are ignored.
	 */
	private void loadTracksFromAlienDirectory(File tmp) {
		Track tmpTrack;
		File[] alienFileList = tmp.listFiles();
		for (int j = 0; j < alienFileList.length; j++) {

			File tmpAlien = alienFileList[j];

			if (!tmpAlien.isDirectory() && tmpAlien.getName().contains(TRACK_EXTENSION)
					&& !tmpAlien.getName().contains(TRACKDATA_EXTENSION)) {

				tmpTrack = readTrackFromFile(tmpAlien);

				if (tmpTrack != null) {
					m_alienTracks.add(tmpTrack);
					m_trackTable.put(tmpTrack.getId(), tmpTrack);
				}
			}
		}
	}

	private void loadTracksFromNotUploadedDirectory(File tmp) {

		Track tmpTrack;
		File[] notUploadedList = tmp.listFiles();

		for (int j = 0; j < notUploadedList.length; j++) {

			File tmpNU = notUploadedList[j];

			if (!tmpNU.isDirectory() && tmpNU.getName().contains(TRACK_EXTENSION)
					&& !tmpNU.getName().contains(TRACKDATA_EXTENSION)) {

				tmpTrack = readTrackFromFile(tmpNU);

				if (tmpTrack != null) {

					m_ownTracks.add(tmpTrack);
					m_trackTable.put(tmpTrack.getId(), tmpTrack);
					// This flag is what isTrackNotUploaded reports.
					m_trackNotUploaded.put(tmpTrack.getId(), true);
				}
			}
		}
	}

	/**
	 * Loads from SD only when the list is null, so a cached, possibly empty, list is returned
	 * until resetTourCache clears it.
	 */
	public Vector<Track> getOwnTracks() {

		if (m_ownTracks != null) {
			return m_ownTracks;
		} else {
			loadTracksFromSd();
			return m_ownTracks;
		}
	}

	/**
	 * Shares the single scan with getOwnTracks; loading either list fills both.
	 */
	public Vector<Track> getAlienTracks() {

		if (m_alienTracks != null) {
			return m_alienTracks;
		} else {
			loadTracksFromSd();
			return m_alienTracks;
		}
	}

	/**
	 * Null for a null file; only IOException is caught here, so a Gson parse exception from
	 * malformed JSON reaches the caller.
	 */
	private Track readTrackFromFile(File _tmp) {

		Track track = null;

		if (_tmp == null) {
			return null;
		}

		try (FileReader fr = new FileReader(_tmp)) {
			track = m_gson.fromJson(fr, Track.class);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return track;
	}

	/**
	 * Unlike readTrackFromFile, malformed JSON is also caught here and turns into null.
	 */
	private TrackData readTrackDataFromFile(File _tmp) {

		TrackData data = null;

		if (_tmp == null) {
			return null;
		}

		try (FileReader fr = new FileReader(_tmp)) {
			data = m_gson.fromJson(fr, TrackData.class);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * True only for MEDIA_MOUNTED; a read-only mount counts as unavailable.
	 */
	private boolean checkForExternalStorage() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {

			return true;
		}

		return false;
	}

	/**
	 * Generates a temporary id for tracks and activities, which are not
	 * uploaded yet.
	 * 
	 * @return
	 */
	public Integer getNewTempId() {

		// Counts down from -2: the first call returns -2 and stores -3, the next returns -3. The
		// negative ids route tours to the notuploaded folder in getBasePath.
		Integer tmpId = m_shared.getInt("com.brisalor.tmpidcount", -2);
		m_editor.putInt("com.brisalor.tmpidcount", tmpId - 1);
		m_editor.commit();

		return tmpId;
	}

	/**
	 * Returns the stored application SharedPreferences field.
	 * 
	 * @return SharedPreferences.
	 */
	public final SharedPreferences getShared() {

		return m_shared;
	}

	/**
	 * Synchron download of an image
	 * 
	 * @param _url
	 *            imageurl
	 * @return downloaded image as bitmap
	 */
	public Bitmap downloadImageSync(String _url) {

		// Null when the loader was never created by init or was dropped by destroy.
		return m_imgCache != null ? m_imgCache.loadBitmapSync(_url) : null;
	}

	/**
	 * Asynchron download of an image, without placeholderimage
	 * 
	 * @param _url
	 *            imageurl
	 * @param _imageView
	 *            target imageview
	 */
	public void downloadImageWOdefault(String _url, ImageView _imageView) {

		// Does nothing when the image loader is absent; the same holds for downloadImage below.
		if (m_imgCache != null) {
			m_imgCache.displayImageWOdefault(_url, _imageView);
		}
	}

	/**
	 * Asynchron download of an image
	 * 
	 * @param _url
	 *            imageurl
	 * @param _imageView
	 *            target imageview
	 * @param _defaultPic
	 *            placeholder resource id
	 * @param _scaleType
	 *            scaletype for target imageview
	 */
	public void downloadImage(String _url, ImageView _imageView,
			int _defaultPic, ImageView.ScaleType _scaleType) {

		if (m_imgCache != null) {
			m_imgCache.displayImage(_url, _imageView, _defaultPic, _scaleType);
		}
	}

	/**
	 * Save tour, which is navigated at the moment or was last navigated.
	 * 
	 * @param _navTour
	 *            tour which is navigated
	 */
	public void setNavigateTour(NavTour _navTour) {

		m_navigateTour = _navTour;
	}

	/**
	 * Returns the tour to navigate, stores it as the last navigated tour and
	 * clears it.
	 * 
	 * @return tour which is navigated
	 */
	public NavTour getNavigateTour() {

		// Consuming the pending tour persists its id, distance, ownership and altitude URL so
		// getLastNavigateTour can rebuild it after a restart.
		if (m_navigateTour != null) {

			m_editor.putInt("com.brisalor.lastnavid", m_navigateTour.getTourId());
			m_editor.putInt("com.brisalor.lastnavdistance", m_navigateTour.getTourDistance());
			m_editor.putBoolean("com.brisalor.lastnavisown", m_navigateTour.isOwn());
			m_editor.putString("com.brisalor.lastnavaltitudeurl", m_navigateTour.getAltitudeUrl());
			m_editor.commit();
		}

		// The pending tour moves into the last tour even when it is null, so a second call returns
		// null and clears the last tour too; getLastNavigateTour then rebuilds it from
		// preferences.
		m_lastNavigateTour = m_navigateTour;
		m_navigateTour = null;

		return m_lastNavigateTour;
	}

	/**
	 * Returns the last navigated tour.
	 * 
	 * @return tour which was last navigated
	 */
	public NavTour getLastNavigateTour() {

		// With nothing stored, the rebuilt tour has id 0, distance 0, is not own and has a null
		// URL.
		if (m_lastNavigateTour == null) {

			// fetch only from store.
			m_lastNavigateTour = new NavTour(m_shared.getInt("com.brisalor.lastnavid", 0),
					m_shared.getInt("com.brisalor.lastnavdistance", 0), m_shared.getBoolean("com.brisalor.lastnavisown",
							false), m_shared.getString("com.brisalor.lastnavaltitudeurl", null));
		}

		return m_lastNavigateTour;
	}

	/**
	 * Save a track in the local track hashtable
	 * 
	 * @param _track
	 *            track to save
	 */
	public void addTrackToCache(Track _track) {

		// A track with an id already in the table replaces the cached one.
		m_trackTable.put(_track.getId(), _track);
	}

	/**
	 * Returns true, if the track has to be uploaded to the server
	 * 
	 * @param _tourId
	 *            id of the track which is checked
	 * @return true if the track is not uploaded yet
	 */
	public boolean isTrackNotUploaded(int _tourId) {

		// Tracks never seen in the notuploaded folder count as uploaded.
		Boolean isNotUploaded = m_trackNotUploaded.get(_tourId);

		return isNotUploaded != null ? isNotUploaded.booleanValue() : false;
	}

	/**
	 * Upload an activity via an hessian api or chunked to the webserver
	 * 
	 * @param _act
	 *            native activity which is to upload
	 * @return activity was uploaded successfully or not
	 */
	public boolean uploadActivity(Activity _act) {

		// The activity is converted once here; both upload paths send the converted form.
		Activity originalActivity = _act;
		originalActivity.convertDataForTransport();

		// Activities with a lap to split go through the chunked path, which uploads the activity
		// first and its lap coordinates in separate calls.
		if (originalActivity.hasLapToSplit()) {

			return uploadActivityChunked(originalActivity);

		} else {

			UploadActivityParameter uap = new UploadActivityParameter(
					originalActivity, false);
			boolean sync = false;

			try {
				Activity act = m_api.UploadActivity(uap);

				// Success needs both a non-null server activity and a successful database update;
				// only then is the staged file in cyclotemp deleted.
				if (act != null) {
					sync = m_db.updateActivity(act);
					if (sync) {
						deleteActivity(originalActivity, false);
						return sync;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Sync Activity Upload Problem: ", e);
				e.printStackTrace();
			}
		}

		return false;
	}

	private boolean uploadActivityChunked(Activity originalActivity) {

		boolean synced;
		// Lap coordinates are taken out and keyed by lap start date; the activity is uploaded
		// without them, flagged true, and the server's laps are matched back by the same start
		// date.
		Hashtable<Integer, Coordinates[]> coordinatesTable = originalActivity
				.removeLapCoordiantes();

		UploadActivityParameter uap = new UploadActivityParameter(
				originalActivity, true);
		try {
			Activity uploadedActivity = m_api.UploadActivity(uap);

			boolean uploadError = false;

			if (uploadedActivity != null) {

				Lap[] uploadedLaps = uploadedActivity.getLaps();

				for (int i = 0; i < uploadedLaps.length; i++) {

					Integer tmpLapId = uploadedLaps[i].getId();
					// Laps without a positive server id get no coordinates uploaded.
					if (tmpLapId != null && tmpLapId.intValue() > 0) {

						Coordinates[] tmpCoords = coordinatesTable
								.get(uploadedLaps[i].getStartDate());

						if (tmpCoords != null && tmpCoords.length > 0) {

							// More than 500 points go up in 500-point slices; up to 500 go in a
							// single call marked as last.
							if (tmpCoords.length > 500) {

								// The call stands first in the || so it always runs, and an error
								// from an earlier lap is kept.
								uploadError = uploadInChunks(tmpCoords,
										tmpLapId) || uploadError;

							} else {

								UploadLapCoordinatesParameter ulcp = new UploadLapCoordinatesParameter(
										tmpLapId, tmpCoords, true);
								uploadError = tryUploadLapCoords(uploadError,
										ulcp);

							}
						}
					}
				}

				// Any lap failure skips the database update and the file deletion, so the activity
				// stays staged and false is returned.
				if (!uploadError) {
					synced = m_db.updateActivity(uploadedActivity);
					if (synced) {
						deleteActivity(originalActivity, false);
						return synced;
					}
				}

			}

		} catch (Exception e) {

			Log.e(TAG, "Sync Activity Upload Problem: ", e);
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Sends the points in order in slices of 500, the last flagged as such. For 1200 points
	 * partCount is 2: slices 0–499 and 500–999 reuse one buffer, and at j=2 the remaining 200 are
	 * copied into a new array and sent as last.
	 */
	private boolean uploadInChunks(Coordinates[] tmpCoords, int _lapId) {

		Log.v(TAG, "uploadInChunks");

		boolean uploadError = false;
		Coordinates[] coordsUploadPart;
		int partCount = tmpCoords.length / 500;
		int pos = 0;
		int copyLength = 500;
		boolean lastUpload = false;

		// The 500-slot buffer is reused for full slices; each is sent before the next copy
		// overwrites it.
		coordsUploadPart = new Coordinates[500];

		// The loop can end early through lastUpload: for exactly 1000 points the second slice
		// already reaches the end and is sent as last, so j=2 never runs.
		for (int j = 0; j <= partCount; j++) {

			Log.v(TAG, "uploadInChunks " + j + "/" + partCount);
			if (tmpCoords.length <= (pos + copyLength)) {

				copyLength = (tmpCoords.length - pos);
				coordsUploadPart = new Coordinates[copyLength];
				lastUpload = true;
				System.arraycopy(tmpCoords, pos, coordsUploadPart, 0,
						copyLength);

			} else {

				System.arraycopy(tmpCoords, pos, coordsUploadPart, 0, 500);
			}

			pos += 500;

			UploadLapCoordinatesParameter ulcp = new UploadLapCoordinatesParameter(
					_lapId, coordsUploadPart, lastUpload);
			uploadError = tryUploadLapCoords(uploadError, ulcp);

			if (lastUpload) {

				break;
			}
		}
		return uploadError;
	}

	/**
	 * Retries a failed call once and returns true if the second try also throws; an incoming true
	 * is never reset, so errors accumulate across slices.
	 */
	private boolean tryUploadLapCoords(boolean uploadError,
			UploadLapCoordinatesParameter ulcp) {
		try {

			m_api.UploadLapCoordinates(ulcp);

		} catch (Exception e) {

			Log.e(TAG, "UploadLapCoordinates Failure: ", e);

			try {
				m_api.UploadLapCoordinates(ulcp);
			} catch (Exception e1) {

				Log.e(TAG, "UploadLapCoordinates Failure: ", e1);
				uploadError = true;
			}
		}
		return uploadError;
	}

	/**
	 * Load all activities of the user from the webserver
	 * 
	 * @return native Activity array
	 */
	public Activity[] loadActivities() {
		// Null on failure, which syncAllActivitiesData treats as nothing to sync.
		Activity[] activities = null;

		try {
			activities = m_api.GetActivities();
		} catch (Exception e) {
			Log.e(TAG, "Sync Activity (loadActivities) Problem: ", e);
			e.printStackTrace();
		}

		return activities;
	}

	/**
	 * Load an activity from sd with one GPS point
	 * 
	 * @param _timestamp
	 *            timestamp of one point of the activity
	 * @return requested activity
	 */
	public Activity getActivityFromSD(long _timestamp) {

		Vector<Activity> activities;
		Activity tmpActivity;

		GregorianCalendar startTimestamp = new GregorianCalendar();
		startTimestamp.setTimeInMillis(_timestamp);

		// Builds midnight of the timestamp's local day and of the next day; an activity matches
		// when its date falls strictly between the two.
		GregorianCalendar today = new GregorianCalendar(
				startTimestamp.get(GregorianCalendar.YEAR),
				startTimestamp.get(GregorianCalendar.MONTH),
				startTimestamp.get(GregorianCalendar.DATE));
		GregorianCalendar tomorrow = (GregorianCalendar) today.clone();

		tomorrow.add(GregorianCalendar.DAY_OF_YEAR, 1);

		// All staged activities are scanned, uploaded or not, and the first match in folder order
		// wins.
		activities = loadActivitiesFromTmpDirectory(false);

		if (activities != null && !activities.isEmpty()) {

			for (int i = 0; i < activities.size(); i++) {

				tmpActivity = activities.get(i);
				// Activity dates are kept in seconds, hence the conversion to milliseconds; an
				// activity stamped exactly at midnight does not match.
				long actTime = tmpActivity.getDate() * 1000l;

				if (today.getTimeInMillis() < actTime
						&& actTime < tomorrow.getTimeInMillis()) {

					tmpActivity = activities.get(i);

					return tmpActivity;
				}
			}
		}
		return null;
	}

	/**
	 * Load activities from the tmp activity folder.
	 * 
	 * @param _onlyNotUploaded
	 *            true -> return only activities, which were not uploaded to the
	 *            server
	 * @return all saved activities on the local sdcard
	 */
	public Vector<Activity> loadActivitiesFromTmpDirectory(
			boolean _onlyNotUploaded) {

		// Never null: an unmounted card or a missing folder gives an empty vector.
		Vector<Activity> activities = new Vector<Activity>();

		if (checkForExternalStorage()) {

			String basepath = Environment.getExternalStorageDirectory()
					.toString() + m_config.getBaseFolder() + "cyclotemp/";
			File baseFolder = new File(basepath);

			if (baseFolder.exists()) {

				File[] fileList = baseFolder.listFiles();
				Activity tmpActivity = null;
				File tmp = null;

				for (int i = 0; i < fileList.length; i++) {
					tmp = fileList[i];
					// Every entry is tried, including the notup folder; opening a folder fails,
					// readActivityFromFile returns null and the entry is skipped.
					tmpActivity = readActivityFromFile(tmp);
					if (tmpActivity != null) {

						if (!_onlyNotUploaded) {
							activities.add(tmpActivity);
						} else if (_onlyNotUploaded && !tmpActivity.isUploaded()) {
							activities.add(tmpActivity);
						}
					}
				}
			}
		}
		return activities;
	}

	private Activity readActivityFromFile(File _tmp) {

		Activity tmpActivity = null;

		// try-with-resources closes the reader; I/O errors and malformed JSON both give null.
		try (JsonReader reader = new JsonReader(new FileReader(_tmp))) {
			tmpActivity = m_gson.fromJson(reader, Activity.class);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			Log.w(TAG, "readActivityFromFile - JsonSyntaxException : ", e);
		}

		return tmpActivity;
	}

	/**
	 * Upload a track to the webserver for sharing
	 * 
	 * @param _track
	 * @param _trackData
	 * @return uploadSuccessfull
	 */
	public boolean uploadTrack(Track _track, TrackData _trackData, Context _ctx) {

		Track tmpTrack = _track;
		TrackData tmpTrackData = _trackData;

		// The optional thumbnail is read and compressed before the upload; null bytes mean no
		// image is sent.
		byte[] bitmapdata = loadTrackImage(_ctx, tmpTrack);

		// Line breaks are stripped and all chunks joined into one string, which
		// Util.splitStringToArray splits again before sending.
		String tmp = "";
		String[] data = tmpTrackData.getData();
		for (int i = 0; i < data.length; i++) {
			data[i] = data[i].replace("\n", "");
			data[i] = data[i].replace("\r", "");
			tmp += data[i];
		}
		String[] data2 = Util.splitStringToArray(tmp);
		tmpTrackData.setData(data2);

		UploadTrackParameter up = new UploadTrackParameter(tmpTrack,
				tmpTrackData, bitmapdata);

		try {
			// Any exception from here on returns false, including after the server has accepted
			// the track.
			Track uploadedTrack = m_api.UploadTrack(up);
			DownloadTrackDataParameter dp = new DownloadTrackDataParameter(
					uploadedTrack.getId());
			// The server's stored data is fetched back so the local copy matches what was
			// uploaded.
			TrackData uploadedTrackData = m_api.DownloadTrackData(dp);

			// The temp copy in notuploaded is removed and the uploaded version saved under the
			// server id in the own or alien folder.
			deleteTrackAndDataFromSD(tmpTrack.getId(), true,
					uploadedTrack.getIsOwn());
			saveTourToSd(uploadedTrack, uploadedTrackData, false, _ctx);

			// Caches move from the temp id to the server id; resetTourCache makes the next list
			// request rescan the disk.
			m_trackNotUploaded.remove(tmpTrack.getId());
			m_trackTable.remove(tmpTrack.getId());
			resetTourCache();
			m_trackTable.put(uploadedTrack.getId(), uploadedTrack);

			// delete image on sdcard
			if (_track.getThumbnailUrl() != null) {

				// Deletes the thumbnail image named after the temp id; this must happen before
				// setId below changes the id used in the path.
				File f = new File(Environment.getExternalStorageDirectory()
						+ m_config.getBaseFolder() + "images/"
						+ _track.getId() + ".jpg");
				f.delete();
			}
			// The caller's track object now carries the server id.
			_track.setId(uploadedTrack.getId());

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	private byte[] loadTrackImage(Context _ctx, Track tmpTrack) {

		byte[] bs = null;

		if (tmpTrack.getThumbnailUrl() != null) {

			// The thumbnail URL is treated as a content Uri and resolved to a file path through
			// the MediaStore DATA column; if that yields nothing, the URL itself is used as the
			// path.
			Uri selectedImage = Uri.parse(tmpTrack.getThumbnailUrl());
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = _ctx.getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);

			String filePath = null;

			if (cursor != null) {

				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				filePath = cursor.getString(columnIndex);

				cursor.close();
			}

			if (filePath == null) {
				filePath = tmpTrack.getThumbnailUrl();
			}

			BitmapFactory.Options opt = new BitmapFactory.Options();
			// inSampleSize 4 decodes at a quarter of each side, e.g. a 4000×3000 image becomes
			// 1000×750, sixteen times fewer pixels; it is then JPEG-compressed at quality 50.
			opt.inSampleSize = 4;
			System.gc();

			Bitmap yourSelectedImage = BitmapFactory.decodeFile(filePath, opt);

			// save image in wrapper
			if (yourSelectedImage != null) {

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				yourSelectedImage.compress(Bitmap.CompressFormat.JPEG, 50, bos);

				bs = bos.toByteArray();
			}
		}

		return bs;
	}

	/**
	 * Returns true, if the tour cache should be reloaded
	 * 
	 * @return boolean
	 */
	public boolean tourCacheShouldReload() {

		// Returns true once after each resetTourCache and clears the flag, so only the first
		// caller sees it.
		if (isCacheTimedOut) {

			isCacheTimedOut = false;
			return true;
		}
		return false;
	}

	/**
	 * Only the lists are dropped; m_trackTable and the not-uploaded flags stay.
	 */
	public void resetTourCache() {
		m_ownTracks = null;
		m_alienTracks = null;
		isCacheTimedOut = true;
	}

	/**
	 * Returns username for the current user
	 * 
	 * @return String username
	 */
	public String getUsername() {

		return m_shared.getString("com.brisalor.username", null);
	}

	/**
	 * Returns password for the current user
	 * 
	 * @return String password
	 */
	public String getPassword() {

		return m_shared.getString("com.brisalor.password", null);
	}

	/**
	 * Releases the image cache and closes the database
	 */
	public void destroy() {
		// Afterwards the image methods do nothing and the database is closed.
		m_imgCache = null;
		m_db.close();
		System.gc();
	}

	/**
	 * Returns the state of the Caches and checks, if some track's loaded at all
	 * 
	 * @return isMapCacheEmpty
	 */
	public boolean isMapCacheEmpty() {

		boolean returnVal = true;

		// True when either list is still unloaded or both are empty.
		if (m_ownTracks != null && m_alienTracks != null
				&& (!m_ownTracks.isEmpty() || !m_alienTracks.isEmpty())) {
			returnVal = false;
		}

		return returnVal;
	}

	/**
	 * Duplicates are not filtered; clicking 12 then 40 stores "12:40", the format init splits back
	 * into ids.
	 */
	public void markOnClickBanner(Integer _id) {
		m_oneTimeAdIds.add(_id);

		if (m_oneTimeAdIdsString == null) {
			m_oneTimeAdIdsString = "" + _id;
		} else {
			m_oneTimeAdIdsString = m_oneTimeAdIdsString + ":" + _id;
		}
		m_editor.putString("com.brisalor.ads.onetimestring", m_oneTimeAdIdsString);
		m_editor.commit();
	}

	/**
	 * Can be used to avoid the display of one time banners in banner ad list
	 * etc.
	 * 
	 * @param _id
	 *            banner id
	 * @return true if the banner was already displayed once
	 */
	public boolean alreadyDisplayedOneTimeBanner(Integer _id) {

		return m_oneTimeAdIds.contains(_id);
	}

	/**
	 * Sends the banner display setting to the server
	 * 
	 * @param _parameter
	 */
	public void updateShowBannerAds(UpdateShowBannerAdsParameter _parameter) {

		try {
			m_api.UpdateShowBannerAds(_parameter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	public void logToSd(String _class, long _timestamp, String _msg) {
	}

	// #########################################
	// ############# CONFIG STUFF ###############
	// #########################################
	public String getBase64EncodedPublicKey() {

		return m_config.getBase64EncodedPublicKey();
	}

	public boolean isSkiApp() {
		return m_config.isSkiApp();
	}

	public boolean isActivityLogStandalone() {
		return m_config.isActivityLogStandalone();
	}

	public boolean isDreiApp() {
		return m_config.isDreiVersion();
	}

	/**
	 * Auto-pause defaults to on except in the ski app.
	 */
	public boolean getAutoPauseDefaultValue() {
		return !m_config.isSkiApp();
	}

	public boolean isGPSExpansionEnabled() {

		// The purchase flags default to false, also before init when the preferences are not
		// opened yet.
		return m_shared != null ? m_shared.getBoolean("com.brisalor.billing.gpsexpansion", false) : false;
	}

	public boolean isShareEmailEnabled() {

		return m_shared != null ? m_shared.getBoolean("com.brisalor.billing.shareemail", false) : false;
	}

	public boolean isWanderkarteEnabled() {

		return m_shared != null ? m_shared.getBoolean("com.brisalor.billing.wanderkarte", false) : false;
	}

	public boolean isOCMEnabled() {

		return m_shared != null ? m_shared.getBoolean("com.brisalor.billing.opencyclemap", false) : false;
	}

	public boolean isWinterMapEnabled() {

		boolean z = false;

		// The ski app gets the winter map without a purchase.
		if (m_config != null && m_config.isSkiApp()) {

			z = true;

		} else if (m_shared != null) {

			z = m_shared.getBoolean("com.brisalor.billing.wintermap", false);
		}

		return z;
	}

	public boolean isCycloCompEnabled() {

		return m_shared != null ? m_shared.getBoolean("com.brisalor.billing.cyclocomp", false) : false;
	}

	public boolean isNoBannerEnabled() {

		return m_shared != null ? m_shared.getBoolean("com.brisalor.billing.nobanner", false) : false;
	}

	public boolean isALOCMEnabled() {

		return m_shared != null ? m_shared.getBoolean("com.brisalor.billing.ocm", false) : false;
	}

	public boolean isHeartRateEnabled() {

		return m_shared != null ? m_shared.getBoolean("com.brisalor.billing.heartrate", false) : false;
	}

	// #########################################
	// ############# CONFIG STUFF END ############
	// #########################################

	public boolean isLiteUser() {

		// Member type 0 or missing account data counts as lite; types 1, 2 or 3, and 4 map to the
		// checks below.
		return (m_accountData == null || m_accountData.getMembertypeid() == 0);
	}

	public boolean isAppMover() {

		return (m_accountData != null && m_accountData.getMembertypeid() == 1);
	}

	public boolean isUpMover() {

		return (m_accountData != null && (m_accountData.getMembertypeid() == 2 || m_accountData
				.getMembertypeid() == 3));
	}

	public boolean isLiteUserWithSubscription() {

		return (m_accountData != null && m_accountData.getMembertypeid() == 4);
	}

	public boolean isRestoredTransactions() {

		return m_shared != null ? m_shared.getBoolean("upmove.billing.restoreonstartup", false) : false;
	}

	public void setRestoreTransactions(boolean _restoreTransactionsOK) {

		m_editor.putBoolean("upmove.billing.restoreonstartup", _restoreTransactionsOK);
		m_editor.commit();
	}

	public CommunityMessage[] getCommunityMessages(Long lastSynced) {

		// Like the community and forum wrappers below: an exception yields an empty array, while a
		// null server answer is passed through unchanged.
		GetCommunityMessagesParameter parameter = new GetCommunityMessagesParameter(
				lastSynced);
		CommunityMessage[] messages;
		try {
			messages = m_api.GetCommunityMessages(parameter);
		} catch (Exception e) {
			e.printStackTrace();
			messages = new CommunityMessage[] {};
		}
		return messages;
	}

	public ForumArea[] GetForumAreas() {
		ForumArea[] areas;
		try {
			areas = m_api.GetForumAreas();
		} catch (Exception e) {
			e.printStackTrace();
			areas = new ForumArea[] {};
		}
		return areas;
	}

	public ForumCategory[] GetForumCategories(Integer _areaId) {
		GetForumCategoriesParameter parameter = new GetForumCategoriesParameter(
				_areaId);
		ForumCategory[] categorys;
		try {
			categorys = m_api.GetForumCategories(parameter);
		} catch (Exception e) {
			e.printStackTrace();
			categorys = new ForumCategory[] {};
		}
		return categorys;
	}

	public ForumTopic[] getForumTopics(Integer _categoryId) {
		GetForumTopicsParameter parameter = new GetForumTopicsParameter(
				_categoryId);
		ForumTopic[] topics;
		try {
			topics = m_api.GetForumTopics(parameter);
		} catch (Exception e) {
			e.printStackTrace();
			topics = new ForumTopic[] {};
		}
		return topics;
	}

	public boolean createForumEntry(String _subject, String _message,
			Integer _topicID, Integer _categoryID) {
		// True means only that the remote call did not throw; sendMessage and createBlog work the
		// same way.
		CreateForumEntryParameter parameter = new CreateForumEntryParameter(
				_subject, _message, _topicID, _categoryID);
		boolean created;
		try {
			m_api.CreateForumEntry(parameter);
			created = true;
		} catch (Exception e) {
			e.printStackTrace();
			created = false;
		}
		return created;
	}

	public ForumAnswer[] getTopicAnswers(Integer _topicID) {
		ViewForumTopicParameter parameter = new ViewForumTopicParameter(
				_topicID);
		ForumAnswer[] answers;
		try {
			answers = m_api.ViewForumTopic(parameter);
		} catch (Exception e) {
			e.printStackTrace();
			answers = new ForumAnswer[] {};
		}
		return answers;
	}

	public Event[] getEvents(String _searchText, GPSPosition _gps,
			Integer _sort, Integer _categoryId) {
		FindEventsParameter parameter = new FindEventsParameter(_searchText,
				_gps, _sort, _categoryId);
		Event[] events;
		try {
			events = m_api.FindEvents(parameter);
		} catch (Exception e) {
			e.printStackTrace();
			events = new Event[] {};
		}
		return events;
	}

	/**
	 * Same as the overload above, with a parameter the caller built.
	 */
	public Event[] getEvents(FindEventsParameter _parameter) {
		Event[] events;
		try {
			events = m_api.FindEvents(_parameter);
		} catch (Exception e) {
			e.printStackTrace();
			events = new Event[] {};
		}
		return events;
	}

	public OnTour[] getOnTour(FindOnTourParameter _parameter) {
		OnTour[] tours;
		try {
			tours = m_api.FindOnTour(_parameter);
		} catch (Exception e) {
			e.printStackTrace();
			tours = new OnTour[] {};
		}
		return tours;
	}

	public MyMessage[] getMyMessages(Boolean _onlyNew, Date _lastSync) {

		GetMessagesParameter parameter = new GetMessagesParameter(_onlyNew,
				_lastSync);

		MyMessage[] messages;
		try {
			messages = m_api.GetMessages(parameter);
		} catch (Exception e) {
			e.printStackTrace();
			messages = new MyMessage[] {};
		}
		return messages;
	}

	public Categories getCategoryById(Context _ctx, Integer _categoryID) {

		Vector<Categories> categories = getCachedCategories(_ctx);

		int i = 0;
		// Linear search through the cached categories, loading them if needed; equals is used, so
		// a null id never matches, and null is returned when nothing matches.
		for (; i < categories.size(); i++) {

			if (categories.get(i).getId().equals(_categoryID)) {
				break;
			}
		}

		return (i < categories.size() ? categories.get(i) : null);
	}

	public User[] getFriends() {
		User[] users;
		try {
			users = m_api.GetFriends();
		} catch (Exception e) {
			e.printStackTrace();
			users = new User[] {};
		}
		return users;
	}

	public User[] findUsers(String _criteria, Integer _sort) {

		FindUserParameter parameter = new FindUserParameter(_criteria, _sort);
		User[] users;
		try {
			users = m_api.FindUser(parameter);
		} catch (Exception e) {
			e.printStackTrace();
			users = new User[] {};
		}
		return users;
	}

	public boolean sendMessage(Integer[] _toUserIds, MyMessage _myMessage) {

		SendMessageParameter parameter = new SendMessageParameter(_toUserIds,
				_myMessage);
		boolean sent;
		try {
			m_api.SendMessage(parameter);
			sent = true;
		} catch (Exception e) {
			e.printStackTrace();
			sent = false;
		}
		return sent;
	}

	public boolean createBlog(String _blogText) {

		SendBlogEntryParameter parameter = new SendBlogEntryParameter(_blogText);
		boolean created;
		try {
			m_api.SendBlogEntry(parameter);
			created = true;
		} catch (Exception e) {
			e.printStackTrace();
			created = false;
		}
		return created;
	}

	public void viewMessage(Integer _msgID) {
		try {
			ViewMessageParameter parameter = new ViewMessageParameter(_msgID);
			m_api.ViewMessage(parameter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Download all activities of the user from the server into the local
	 * database.
	 * 
	 * @param _astpl
	 *            progress listener
	 */
	public int syncAllActivitiesData(AsyncTaskProgressListener _astpl) {

		Log.d(TAG, "syncAllActivitiesData");

		// A null list means the load failed; the database is left untouched and 0 is returned.
		Activity[] tmpActivities = getInstance().loadActivities();

		if (tmpActivities != null) {

			_astpl.onProgressStart(tmpActivities.length);
			// The local database is wiped before any detail is fetched; an exception inside the
			// loop is not caught here, so the database then holds only the activities inserted
			// before it.
			m_db.deleteAll();
			// One parameter object is reused, with only the activity id changed each round.
			GetActivityDataParameter gadp = new GetActivityDataParameter();
			Activity resultActivity = new Activity();

			Log.d(TAG, "syncAllActivitiesData tmpActivities.length ["
					+ tmpActivities.length + "]");

			int i = 0;
			for (; i < tmpActivities.length; i++) {

				Log.d(TAG, "syncAllActivitiesData tmpActivities at[" + i + "]");

				gadp.setActivityId(tmpActivities[i].getId());
				// Each activity's full data is fetched with one call; progress reports i + 1, so
				// the last update equals the total announced by onProgressStart.
				resultActivity = m_api.GetActivityData(gadp);
				resultActivity.convertBack();
				m_db.insertActivityData(resultActivity);

				_astpl.onProgressUpdate(i + 1);
			}

			return i;
		}
		return 0;
	}

	/**
	 * Import a gpx file or an upmove container into the local folder
	 * 
	 * @param uri
	 *            incoming uri
	 * @param _ctx
	 *            current context
	 */
	public boolean importTour(Uri uri, Context _ctx, int _category,
			boolean _isGPX) {

		if (_isGPX) {

			return importGPX(uri, _ctx, _category);

		} else {

			return importUpmoveContainer(uri, _ctx);
		}

	}

	private boolean importUpmoveContainer(Uri uri, Context _ctx) {

		UpmoveTrackContainer utc = null;
		boolean imported = false;

		InputStream in;
		try {
			in = _ctx.getContentResolver().openInputStream(uri);
			// Expects the JSON written by createEmailUpmoveFile; any read or parse error leaves
			// utc null and the import returns false.
			JsonReader reader = new JsonReader(new InputStreamReader(in));

			utc = m_gson.fromJson(reader, UpmoveTrackContainer.class);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (utc != null && utc.getTrack() != null
				&& utc.getTrackData() != null) {
			Track t = utc.getTrack();
			TrackData td = utc.getTrackData();

			// An imported tour is treated as own and gets a fresh negative temp id, so it lands in
			// notuploaded and can be uploaded later.
			t.setIsOwn(true);
			t.setId(getNewTempId());

			// the ski app only imports tours of category 2
			if (getInstance().isSkiApp() && (t.getCategoryId() != 2)) {
				imported = false;
			} else {
				imported = saveTourToSd(t, td, true, _ctx);
			}
		}
		return imported;
	}

	/**
	 * Only the first track and its first segment are used; a track without segments throws on
	 * get(0), which the outer catch turns into false.
	 */
	private boolean importGPX(Uri uri, Context _ctx, int _category) {

		boolean imported = false;

		try {

			InputStream in = _ctx.getContentResolver().openInputStream(uri);

			GPXUtilities.GPXFile gpx = GPXUtilities.loadGPXFile(in, false);

			// gpx file parsing
			long duration = 0;
			double elevationUp = 0;
			double lastEle;
			double distance = 0;

			GPXUtilities.Track gpxtrack = new GPXUtilities.Track();

			// Bounds start at 0 and Double.MAX_VALUE and are replaced by the first point only when
			// there are more than two points; otherwise these seeds are written into the GPX
			// bounds.
			double maxlat = 0;
			double minlat = Double.MAX_VALUE;
			double maxlong = 0;
			double minlong = Double.MAX_VALUE;

			if (gpx.tracks.size() >= 1) {

				gpxtrack = gpx.tracks.get(0);

				GPXUtilities.TrkSegment trkSeg = gpxtrack.segments.get(0);
				List<GPXUtilities.WptPt> points = trkSeg.points;

				// Fewer than three points skip all statistics: duration, distance and climb stay
				// 0, but the tour is still saved.
				if (points != null && !points.isEmpty() && points.size() > 2) {

					double wptLat;
					double wptLon;
					GeoPoint lastGp;
					GeoPoint gp;

					GPXUtilities.WptPt wptPt = points.get(0);

					// Duration is the last time minus the first, treated below as milliseconds.
					duration = (points.get(points.size() - 1).time - wptPt.time);
					lastEle = wptPt.ele;
					wptLat = wptPt.lat;
					wptLon = wptPt.lon;

					lastGp = new GeoPoint(wptLat, wptLon);
					// first set starting max and min values
					maxlat = wptLat;
					minlat = wptLat;
					maxlong = wptPt.lon;
					minlong = wptPt.lon;

					for (int i = 1; i < points.size(); i++) {

						wptPt = points.get(i);

						// else-if suffices because both extremes start at the first point, so one
						// value cannot raise the max and lower the min at once.
						if (wptPt.lat > maxlat) {
							maxlat = wptPt.lat;
						} else if (wptPt.lat < minlat) {
							minlat = wptPt.lat;
						}

						if (wptPt.lon > maxlong) {
							maxlong = wptPt.lon;
						} else if (wptPt.lon < minlong) {
							minlong = wptPt.lon;
						}

						// Only climbs are summed: elevations 100, 120, 110, 130 give 20 + 20 = 40.
						if (wptPt.ele > lastEle) {
							elevationUp += wptPt.ele - lastEle;
						}
						lastEle = wptPt.ele;

						gp = new GeoPoint(wptPt.lat, wptPt.lon);
						// Distance is the sum of straight-line GeoPoint distances between
						// consecutive points.
						distance += gp.distanceTo(lastGp);
						lastGp = gp;
					}
				}

				// gpx file parsing ENDE

				Track trk = new Track();
				TrackData trkData = new TrackData();

				// A fresh negative temp id sends the tour to notuploaded when it is saved.
				trk.setId(getInstance().getNewTempId());
				trk.setCategoryId(_category);
				trk.setIsOwn(true);
				// A missing or empty GPX name becomes Imported Tour plus the temp id, e.g.
				// Imported Tour -5.
				if (gpxtrack.name != null && !gpxtrack.name.equalsIgnoreCase("")) {

					trk.setName(gpxtrack.name);

				} else {

					trk.setName("Imported Tour " + trk.getId());
				}

				trk.setDescription("");
				trk.setElevationDifference((int) elevationUp);
				trk.setLength((int) distance);

				long time = duration;
				// Milliseconds to whole minutes by integer division: 5,400,000 gives 90, and
				// 119,999 gives 1.
				time = time / 1000 / 60;
				trk.setDuration((int) time);
				trk.setUphill(((float) 0));
				trk.setDownhill(((float) 0));
				trk.setFitness(((float) 0));
				trk.setTechnique(((float) 0));
				trk.setVersionApp("" + getInstance().m_versionNumber);
				trk.setVersionIOS("" + android.os.Build.VERSION.RELEASE);
				trk.setVersionIPhone(android.os.Build.MANUFACTURER + " "
						+ android.os.Build.MODEL);

				gpx.author = "www.tourgateway.example";

				// The bounds computed above replace the file's own bounds before the GPX is
				// serialized again.
				gpx.bounds.maxlat = maxlat;
				gpx.bounds.maxlong = maxlong;
				gpx.bounds.minlat = minlat;
				gpx.bounds.minlong = minlong;

				// The rewritten GPX text is split into the string array TrackData stores; its id
				// and track id both equal the temp id.
				String[] gpxStrings = Util.splitStringToArray(GPXUtilities
						.writeGpxToString(gpx));

				trkData.setId(trk.getId());
				trkData.setTrackId(trk.getId());
				trkData.setData(gpxStrings);
				trkData.setFormat(1);

				// the ski app only imports tours of category 2
				if (getInstance().isSkiApp() && (trk.getCategoryId() != 2)) {
					imported = false;
				} else {
					imported = saveTourToSd(trk, trkData, true, _ctx);
				}

			} else {
				Log.w(TAG, "Import failed - couldn't find the track inside the gpx!");
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return imported;
	}

	/**
	 * stores a purchase timestamp on the server.
	 * 
	 * @param _purchaseIdentifier
	 * @param _price
	 * @param _timestamp
	 * @return
	 */
	public boolean addPurchase(String _purchaseIdentifier, String _price,
			Integer _timestamp) {

		// Sends device and app details with the purchase; true means only that the call did not
		// throw.
		AddPurchaseParameter app = new AddPurchaseParameter(
				_purchaseIdentifier, "" + android.os.Build.VERSION.RELEASE,
				"" + m_versionNumber, android.os.Build.MANUFACTURER + " "
						+ android.os.Build.MODEL, m_config.getClientID(), 2,
				_price, _timestamp);

		boolean z;
		try {
			m_api.AddPurchase(app);
			z = true;
		} catch (Exception e) {
			e.printStackTrace();
			z = false;
		}

		return z;
	}

	/**
	 * Load the AccountData from the server, or from the internal storage if the
	 * server doesn't respond.
	 */
	public void loadAccountData(Context _ctx) {

		// If the server call throws, m_accountData keeps its previous value, and the file is read
		// only when that is null.
		try {
			m_accountData = m_api.GetAccountData();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// if we don't get an successful API response, try to load the file from
		// the internal storage.
		if (m_accountData == null) {

			m_accountData = loadAccountDataFromSD(_ctx);

		} else {

			// save accountData in our internal storage for offline usage.
			saveAccountDataToSD(_ctx, m_accountData);
		}
	}

	public void saveAccountDataToSD(Context _ctx, AccountData _accountData) {

		// Null is ignored; otherwise the file in the private app directory is overwritten.
		if (_accountData != null) {

			File upmoveInternalDir = _ctx.getDir(
					m_config.getInternalFolderName(), Context.MODE_PRIVATE);
			File accountDataFile = new File(upmoveInternalDir, "accountdata");

			try {
				JsonWriter writer = new JsonWriter(new FileWriter(
						accountDataFile));
				m_gson.toJson(_accountData, AccountData.class, writer);
				writer.flush();
				writer.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public AccountData loadAccountDataFromSD(Context _ctx) {

		AccountData accountData = null;
		File upmoveInternalDir = _ctx.getDir(m_config.getInternalFolderName(),
				Context.MODE_PRIVATE);
		File accountDataFile = new File(upmoveInternalDir, "accountdata");

		// Null when the file is missing, cannot be opened or does not parse.
		if (accountDataFile.exists()) {

			try {
				JsonReader reader = new JsonReader(new FileReader(
						accountDataFile));

				try {

					accountData = m_gson.fromJson(reader,
							AccountData.class);

				} catch (JsonIOException e) {
					e.printStackTrace();
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return accountData;
	}

	/**
	 * Send a push token to the webserver.
	 * 
	 * @param _pushToken
	 *            token to send to the webserver.
	 */
	public void sendPushToken(String _deviceIdentifier, String _pushToken) {

		// Failures, including building the parameter, are only printed.
		try {
			SendPushTokenParameter sdtp = new SendPushTokenParameter(
					"" + android.os.Build.VERSION.RELEASE,
					"" + m_versionNumber, android.os.Build.MANUFACTURER + " "
							+ android.os.Build.MODEL, m_config.getClientID(),
					_deviceIdentifier, _pushToken);

			Log.i(TAG, "### PUSH REGISTRIERUNG SENDPUSHTOKENPARAMETER: " + android.os.Build.VERSION.RELEASE + " || " + m_versionNumber + " || " + android.os.Build.MANUFACTURER + " "
					+ android.os.Build.MODEL + " || " + m_config.getClientID() + " || _deviceIdentifier: " + _deviceIdentifier);

			m_api.SendPushToken(sdtp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Track view in google analytics.
	 * 
	 * @param _pageView
	 */
	public void trackPageView(String _pageView) {
		// Views are sent with a leading slash, e.g. settings becomes /settings.
		EasyTracker.getTracker().sendView("/" + _pageView);
	}

	/**
	 * Track action in google analytics.
	 * 
	 * @param _action
	 */
	public void trackAction(String _action) {

		// Every action goes under one fixed category and label; only the action name varies.
		EasyTracker.getTracker().sendEvent("event_category_uiaction", _action,
				"button_pressed", null);
	}

	public boolean isAutomaticBarometerCalibrationNeeded() {

		return m_isAutomaticBaroemterCalibrationNeeded;
	}

	/**
	 * The only way to change the flag after init.
	 */
	public void setAutomaticBarometerCalibrationNeeded(
			boolean m_shouldUpdateBarometerReference) {

		m_isAutomaticBaroemterCalibrationNeeded = m_shouldUpdateBarometerReference;
	}
}
