/*
 * Shows one tour: a map with the tour drawn as coloured path segments, a statistics table, an
 * altitude profile and a description, on ViewFlipper pages that the user swipes between. onCreate
 * sets up views and tile sources, then LoadTour fetches the Track and its TrackData in the
 * background, and its onPostExecute calls setHeaderButtons and setTourDetailData.
 * setTourDetailData calls displayTour before building the charts, because displayTour parses the
 * GPX and fills the shared altitude, distance and min/max fields that the charts read. Header
 * buttons and dialogs start AsyncTasks that download, upload, rename and delete the tour through
 * the UpmoveApiGateway singleton. Camera and gallery results come back through onActivityResult
 * and are saved as the tour's thumbnail.
 */
package com.zalledor.upmove.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zalledor.upmove.R;
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.data.NavTour;
import com.zalledor.upmove.data.api.RoadType;
import com.zalledor.upmove.data.api.RoadTypePercentage;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.api.TrackData;
import com.zalledor.upmove.data.parameter.DeleteTrackParameter;
import com.zalledor.upmove.data.parameter.DownloadTrackDataParameter;
import com.zalledor.upmove.data.parameter.MarkAsDownloadedParameter;
import com.zalledor.upmove.data.parameter.UpdateTrackParameter;
import com.zalledor.upmove.data.response.MarkAsDownloadedResponse;
import com.zalledor.upmove.dialog.DownloadMapDialog;
import com.zalledor.upmove.dialog.FullScreenImageDialog;
import com.zalledor.upmove.overlay.UpmovePathOverlay;
import com.zalledor.upmove.overlay.UpmoveScaleBarOverlay;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.tilesources.AlpsteinTileSource;
import com.zalledor.upmove.tilesources.AlpsteinWinterTileSource;
import com.zalledor.upmove.tilesources.GoogleMapTileSource;
import com.zalledor.upmove.tilesources.GoogleSatelliteTileSource;
import com.zalledor.upmove.utilities.ChartUtils;
import com.zalledor.upmove.utilities.GPXUtilities;
import com.zalledor.upmove.utilities.Util;
import com.zalledor.upmove.views.UpmoveMapView;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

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
import org.osmdroid.views.overlay.OverlayItem;

/**
 * The activity itself is the click, touch, gesture and double-tap listener, so each of its
 * callbacks checks which view or page is active before acting.
 */
public class TourDetailActivity extends BillingActivity implements
		View.OnTouchListener, GestureDetector.OnGestureListener, View.OnClickListener,
		GestureDetector.OnDoubleTapListener {

	private static final String TAG = TourDetailActivity.class.getSimpleName();
	/**
	 * Request codes passed to startActivityForResult by TakePictureDialog and matched in
	 * onActivityResult.
	 */
	static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1001;
	static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 1002;
	/**
	 * Swipe limits in pixels and pixels per second, checked by onFling.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * Map bounds of the GPX track, set in displayTour and read later by the delayed zoom runnable.
	 */
	private BoundingBoxE6 bb;
	private RelativeLayout m_menu_gps;
	private RelativeLayout m_menu_tour;
	private boolean isMapFullscreen = false;
	private LinearLayout m_headerRoot;
	private Button m_startNavBtn;
	private Button m_uploadBtn;
	private ScrollView m_statsScroll;
	/**
	 * Tour id from the launching intent; -1 means none was passed. setTourDetailData treats a
	 * negative id as a local track and a positive one as a server track. After a successful upload
	 * it is replaced with the server's id.
	 */
	private int m_tourId = 0;
	/**
	 * True when the tour is stored locally. It decides where LoadTour reads from and what the
	 * start button does, and SaveTrackToSD sets it once a download is saved.
	 */
	private boolean m_isDownloaded = false;
	private Track m_track = null;
	private TrackData m_trackData = null;
	private RelativeLayout m_menu_more = null;
	private ImageView m_mapSwipeBtn;
	private GestureDetector m_gestureDetector = null;
	private ViewFlipper m_viewFlipper = null;
	private TableLayout m_table = null;
	private ImageView m_mapDownloadBtn = null;
	private UpmoveMapView m_mapView = null;
	private ImageView m_tourImage = null;
	private ImageView m_tourAltitudeImg = null;
	private RelativeLayout m_tourAltitudeContainerRoot = null;
	private RelativeLayout m_tourAltitudeContainer = null;
	private LinearLayout m_tourAltitudeContainer2 = null;
	private TextView m_tourTitle = null;
	private ImageView m_tourAltitudeImg2 = null;
	private TextView m_descriptionText = null;
	private RelativeLayout m_navContainer = null;
	private ImageView m_mapFullScreenBtn;
	private ScrollView m_hmScroll = null;
	private Button m_editBtn = null;
	private LinearLayout m_btnLine = null;
	private MapController m_mapController = null;
	/**
	 * Five tile sources. The map starts on index 2, and useNextMapProvider cycles through them.
	 */
	private OnlineTileSourceBase m_mapTileSource[] = null;
	/**
	 * One-based index of the ViewFlipper page on screen. Page 1 holds the map, so touch and tap
	 * handlers test for it.
	 */
	private int m_current = 1;
	/**
	 * True while horizontal gestures page the ViewFlipper and the map cannot scroll; false while
	 * the map takes drags instead.
	 */
	private boolean m_isViewflipperEnabled = true;
	private float m_density = 0;
	private ImageView m_mapProviderBtn = null;
	private TextView m_mapProviderText = null;
	/**
	 * Starts at 2 to match the tile source set in onCreate, and must be changed together with it.
	 */
	private int m_currentTileSourceCounter = 2;
	/**
	 * Starting values for the elevation scan in displayTour: any elevation above 0 raises the
	 * maximum, and any below 9000 lowers the minimum.
	 */
	private double m_maxAlt = 0;
	private double m_minAlt = 9000;
	/**
	 * Parallel per-waypoint arrays (elevation in metres, cumulative distance in km) filled by
	 * displayTour and plotted by createChart.
	 */
	private double[] m_altitudes = null;
	private double[] m_distances = null;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		Log.v(TAG, "onCreate");

		super.onCreate(_savedInstanceState);
		setContentView(R.layout.ac_tourdetail);

		this.m_menu_gps = (RelativeLayout) findViewById(R.id.menu_gps);
		this.m_menu_tour = (RelativeLayout) findViewById(R.id.menu_tour);
		this.m_menu_more = (RelativeLayout) findViewById(R.id.menu_more);
		this.m_menu_gps.setOnClickListener(this);
		this.m_menu_tour.setOnClickListener(this);
		this.m_menu_more.setOnClickListener(this);

		// High-density screens (xhdpi and above) request 512-pixel tiles, all others 256.
		int tileSize = (getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH) ? 512
				: 256;
		m_mapTileSource = new OnlineTileSourceBase[5];
		// Both branches fill the same five slots. They differ only in swapping indexes 2 and 3, so
		// the ski app starts on the winter tile source and other builds start on its neighbour.
		if (UpmoveApiGateway.getInstance().isSkiApp()) {
			m_mapTileSource[0] = new GoogleMapTileSource(tileSize);
			m_mapTileSource[1] = new GoogleSatelliteTileSource(tileSize);
			m_mapTileSource[2] = new AlpsteinWinterTileSource(tileSize);
			m_mapTileSource[3] = new AlpsteinTileSource(tileSize);
			// The cycle map covers zoom levels 0 to 17 and has three base URLs. Its name is
			// compared with TileSourceFactory.CYCLEMAP in openDownloadDialog.
			m_mapTileSource[4] = new XYTileSource("CycleMap",
					ResourceProxy.string.cyclemap, 0, 17, tileSize, ".png",
					"http://a.tile.opencyclemap.org/cycle/",
					"http://b.tile.opencyclemap.org/cycle/",
					"http://c.tile.opencyclemap.org/cycle/");
		} else {
			m_mapTileSource[0] = new GoogleMapTileSource(tileSize);
			m_mapTileSource[1] = new GoogleSatelliteTileSource(tileSize);
			m_mapTileSource[2] = new AlpsteinTileSource(tileSize);
			m_mapTileSource[3] = new AlpsteinWinterTileSource(tileSize);
			m_mapTileSource[4] = new XYTileSource("CycleMap",
					ResourceProxy.string.cyclemap, 0, 17, tileSize, ".png",
					"http://a.tile.opencyclemap.org/cycle/",
					"http://b.tile.opencyclemap.org/cycle/",
					"http://c.tile.opencyclemap.org/cycle/");
		}

		this.m_headerRoot = (LinearLayout) findViewById(R.id.tourdetail_header_root);
		this.m_startNavBtn = (Button) findViewById(R.id.tourdetail_header_start_btn);
		this.m_uploadBtn = (Button) findViewById(R.id.tourdetail_header_upload_btn);
		this.m_btnLine = (LinearLayout) findViewById(R.id.tourdetail_header_line2);
		this.m_editBtn = (Button) findViewById(R.id.tourdetail_header_edit_btn);
		this.m_viewFlipper = (ViewFlipper) findViewById(R.id.tourdetail_viewflipper);
		this.m_mapView = (UpmoveMapView) findViewById(R.id.tourdetail_mapview);
		this.m_mapSwipeBtn = (ImageView) findViewById(R.id.tourdetail_swipe_btn);
		this.m_mapFullScreenBtn = (ImageView) findViewById(R.id.tourdetail_maximize_btn);
		this.m_mapDownloadBtn = (ImageView) findViewById(R.id.tourdetail_download_btn);
		this.m_tourImage = (ImageView) findViewById(R.id.tourdetail_img);
		this.m_tourTitle = (TextView) findViewById(R.id.tourdetail_title);
		this.m_tourAltitudeImg = (ImageView) findViewById(R.id.tourdetail_graph_img);
		this.m_tourAltitudeContainerRoot = (RelativeLayout) findViewById(R.id.tourdetail_graph_container_root);
		this.m_tourAltitudeContainer = (RelativeLayout) findViewById(R.id.tourdetail_graph_container);
		this.m_tourAltitudeContainer2 = (LinearLayout) findViewById(R.id.tourdetail_graph2_root);
		this.m_tourAltitudeImg2 = (ImageView) findViewById(R.id.tourdetail_graph_img2);
		this.m_descriptionText = (TextView) findViewById(R.id.tourdetail_description);
		this.m_navContainer = (RelativeLayout) findViewById(R.id.tourdetail_nav_container);
		this.m_table = (TableLayout) findViewById(R.id.tourdetail_stats_table);
		this.m_mapProviderBtn = (ImageView) findViewById(R.id.tourdetail_provider_btn);
		this.m_mapProviderText = (TextView) findViewById(R.id.tourdetail_provider_text);
		this.m_statsScroll = (ScrollView) findViewById(R.id.tourdetail_vf_stats_scrollview);
		this.m_hmScroll = (ScrollView) findViewById(R.id.tourdetail_vf_hm_scrollview);

		// The stats and altitude pages scroll, so their touches are also passed to onTouch, which
		// lets flings over them still turn pages.
		this.m_statsScroll.setOnTouchListener(this);
		this.m_hmScroll.setOnTouchListener(this);
		this.m_startNavBtn.setOnClickListener(this);
		this.m_uploadBtn.setOnClickListener(this);
		this.m_editBtn.setOnClickListener(this);
		this.m_tourAltitudeImg.setOnClickListener(this);
		this.m_tourAltitudeImg2.setOnClickListener(this);
		this.m_mapProviderBtn.setOnClickListener(this);
		this.m_mapSwipeBtn.setOnClickListener(this);
		this.m_mapFullScreenBtn.setOnClickListener(this);
		this.m_mapDownloadBtn.setOnClickListener(this);

		// The activity serves as the gesture listener. The double-tap listener must be set
		// separately so that onDoubleTap and onSingleTapConfirmed are called.
		this.m_gestureDetector = new GestureDetector(this);
		this.m_gestureDetector.setOnDoubleTapListener(this);
		this.m_viewFlipper.setOnTouchListener(this);

		this.m_mapView.setTileSource(m_mapTileSource[2]);
		this.m_mapView.setMultiTouchControls(true);
		// Reads the shared preference that allows loading map tiles over the network (default
		// true). handleMapDownloadBtn reads the same key.
		this.m_mapView.setUseDataConnection(UpmoveApiGateway.getInstance().getShared().getBoolean("com.brisalor.download", true));
		this.m_mapProviderText.setText(m_mapView.getTileProvider()
				.getTileSource().name());

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Screen density kept for converting dp padding in addRow.
		m_density = metrics.density;

		m_mapController = m_mapView.getController();
		// Fixed starting zoom and centre, in integer microdegrees, shown until displayTour zooms
		// to the track's bounds.
		m_mapController.setZoom(15);
		GeoPoint geoPoint = new GeoPoint(48303436, 14300637);
		m_mapController.setCenter(geoPoint);

		UpmoveScaleBarOverlay sbo = new UpmoveScaleBarOverlay(this,
				new ResourceProxyImpl(this));
		this.m_mapView.getOverlayManager().add(sbo);

		Intent callingIntent = this.getIntent();
		// -1 is the default when the extra is missing, and leads to the error toast and finish
		// below.
		this.m_tourId = callingIntent.getIntExtra("upmove.tourdetail.id", -1);
		this.m_isDownloaded = callingIntent.getBooleanExtra(
				"upmove.tourdetail.isdown", false);

		if (this.m_tourId != -1) {
			new LoadTour().execute();
		} else {
			Toast.makeText(this, "Tourdetail konnte nicht geladen werden!",
					Toast.LENGTH_LONG).show();
			this.finish();
		}
	}

	/**
	 * Builds a one-series line chart of _yvalues over _xvalules, with the x axis fixed from 0 to
	 * _distance and the y axis fixed from _minAlt to _maxAlt. Pan, zoom and in-scroll handling are
	 * turned off so the chart does not take touches from the ScrollView around it. _legend and
	 * "hm" are passed to setChartSettings as the axis titles.
	 */
	private XYChart createChart(String _legend, double _minAlt,
			double _maxAlt, double _distance, double[] _xvalules,
			double[] _yvalues) {
		String[] titles = new String[] { "hm" };

		List<double[]> xValues = new ArrayList<double[]>();
		xValues.add(_xvalules);

		List<double[]> yValues = new ArrayList<double[]>();
		yValues.add(_yvalues);

		XYMultipleSeriesDataset dataset = ChartUtils.buildDataset(titles,
				xValues, yValues);

		int[] colors = new int[] { Color.BLUE, Color.GREEN };
		PointStyle[] styles = new PointStyle[] { PointStyle.POINT,
				PointStyle.POINT };
		XYMultipleSeriesRenderer renderer = ChartUtils.buildRenderer(colors,
				styles);

		// Turns on filled points for every series renderer that buildRenderer produced.
		int length = renderer.getSeriesRendererCount();
		for (int i = 0; i < length; i++) {
			((XYSeriesRenderer) renderer.getSeriesRendererAt(i))
					.setFillPoints(true);
		}

		ChartUtils.setChartSettings(renderer, "", _legend, "hm", 0d, _distance,
				_minAlt, _maxAlt, Color.LTGRAY, Color.LTGRAY);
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
	 * Sets the header to one of three states. When the tour is not downloaded, only the start
	 * button shows, labelled for download. When it is downloaded but not uploaded, every button
	 * shows. When it is downloaded and uploaded, the upload button is hidden. onClick decides what
	 * the start button does from m_isDownloaded, so the label and the action stay in step.
	 */
	void setHeaderButtons() {

		if (!this.m_isDownloaded) {
			this.m_startNavBtn.setText("Downloaden");
			this.m_uploadBtn.setVisibility(View.INVISIBLE);
			this.m_btnLine.setVisibility(View.INVISIBLE);
			this.m_editBtn.setVisibility(View.INVISIBLE);
		} else {
			// check whether the track has not been uploaded yet
			if (UpmoveApiGateway.getInstance().isTrackNotUploaded(
					this.m_tourId)) {

				this.m_startNavBtn.setText("Nav starten");
				this.m_startNavBtn.setVisibility(View.VISIBLE);
				this.m_uploadBtn.setVisibility(View.VISIBLE);
				this.m_btnLine.setVisibility(View.VISIBLE);
				this.m_editBtn.setVisibility(View.VISIBLE);
			} else {

				this.m_startNavBtn.setText("Nav starten");
				this.m_startNavBtn.setVisibility(View.VISIBLE);
				this.m_uploadBtn.setVisibility(View.INVISIBLE);
				this.m_btnLine.setVisibility(View.VISIBLE);
				this.m_editBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Fills every page once LoadTour has set m_track and m_trackData. The steps go in this order:
	 * title, image, first altitude view, stats rows, second altitude view, description.
	 * displayTour must run before either chart is built, because it fills m_altitudes, m_distances
	 * and the min/max values.
	 */
	void setTourDetailData() {

		if (this.m_track == null || this.m_trackData == null) {
			Toast.makeText(this,
					"Fehler beim laden der Detailinformationen",
					Toast.LENGTH_LONG).show();
			this.finish();
		}
		// set title
		m_tourTitle.setText(this.m_track.getName());

		// load and show image
		if (this.m_track.getThumbnailUrl() != null && this.m_tourId > 0) {
			UpmoveApiGateway.getInstance().downloadImage(
					this.m_track.getThumbnailUrl(), this.m_tourImage,
					R.drawable.ic_missing, null);
		} else if (this.m_tourId < 0) {

			if (this.m_track.getThumbnailUrl() != null) {

				// Thumbnails containing "http:" or "https:" are downloaded. Anything else is treated
				// as a local URI or path saved after a camera capture or gallery pick.
				if (this.m_track.getThumbnailUrl().contains("http:")
						|| this.m_track.getThumbnailUrl().contains("https:")) {

					UpmoveApiGateway.getInstance().downloadImage(
							this.m_track.getThumbnailUrl(), this.m_tourImage,
							R.drawable.ic_missing, null);
				} else {

					Bitmap yourSelectedImage = loadBitmapFromMediaStore(Uri
							.parse(m_track.getThumbnailUrl()));
					this.m_tourImage.setImageBitmap(yourSelectedImage);
					// The image becomes clickable only for local tracks, where a click opens
					// TakePictureDialog to replace it.
					this.m_tourImage.setOnClickListener(this);
				}
			} else if (this.m_track.getIsOwn()) {

				this.m_tourImage
						.setImageResource(R.drawable.ic_missing_banner_camera);
				this.m_tourImage.setOnClickListener(this);
			}
		}

		// load and display graph image
		if (this.m_track.getTrackProfileImageUrl() != null) {
			UpmoveApiGateway.getInstance().downloadImage(
					this.m_track.getTrackProfileImageUrl(),
					this.m_tourAltitudeImg, R.drawable.ic_missing, null);
		}
		displayTour();

		if (this.m_track.getTrackProfileImageUrl() == null) {
			if (m_distances != null && m_distances.length > 0
					&& m_altitudes != null && m_altitudes.length > 0) {
				// Without a length the chart ends at the track's last distance.
				XYChart graph = createChart("km", m_minAlt, m_maxAlt, this.m_track.getLength() != null
						? this.m_track.getLength().intValue() / 1000.0 : m_distances[m_distances.length - 1], m_distances, m_altitudes);
				GraphicalView chartView1 = new GraphicalView(this, graph);
				
				this.m_tourAltitudeContainer.addView(chartView1);
				m_tourAltitudeContainer.setVisibility(View.VISIBLE);
			} else {
				Log.e(TAG,
						"couldn't create chart because values are missing.");
			}
		}

		// set tour stats
		if (this.m_track.getLength() != null) {
			// Length in metres becomes km with one decimal; 12345 m is 12.345 before Util.round.
			float km = this.m_track.getLength() / 1000f;

			km = Util.round(km, 1);
			this.addRow("Länge: ", "" + km, false);
		} else {
			this.addRow("Länge: ", "-", false);
		}

		if (this.m_track.getElevationDifference() != null) {
			this.addRow("Höhendifferenz: ",
					Integer.toString(this.m_track.getElevationDifference()),
					false);
		} else {
			this.addRow("Höhendifferenz: ", "-", false);
		}

		if (this.m_track.getElevationDifferenceDown() != null) {
			this.addRow("Höhendifferenz abwärts: ",
					Integer.toString(this.m_track.getElevationDifferenceDown()),
					false);
		} else {
			this.addRow("Höhendifferenz abwärts: ", "-", false);
		}

		if (m_track.getDuration() != null) {
			// The duration is stored in minutes and shown as hours and minutes; 135 gives hours 2
			// and minutes 15. The row ends a group, so it gets the bottom padding.
			int durationMinutes = m_track.getDuration();
			int minutes = durationMinutes % 60;
			int hours = durationMinutes / 60;
			String hmin = Util.formatIntWithLeadingZeros(1, hours) + ":"
					+ Util.formatIntWithLeadingZeros(2, minutes);
			this.addRow("Dauer: ", hmin, true);
		} else {
			this.addRow("Dauer: ", "-", true);
		}

		// These values are passed to whichever addRow overload matches the getter's declared type.
		// A Float value shows as a star row.
		if (this.m_track.getUphill() != null) {
			this.addRow("Schwierigkeit Uphill: ", this.m_track.getUphill(),
					false);
		}

		if (this.m_track.getDownhill() != null) {
			this.addRow("Schwierigkeit Downhill: ",
					this.m_track.getDownhill(), false);
		}

		if (this.m_track.getFitness() != null) {
			this.addRow("Schwierigkeit: Fitness ", this.m_track.getFitness(),
					false);
		}

		if (this.m_track.getTechnique() != null) {
			this.addRow("Schwierigkeit: Fahrtechnik",
					this.m_track.getTechnique(), true);
		}

		RoadTypePercentage[] roadTypesPercentages = m_track
				.getRoadTypesPercentage();

		// Adds one row per road type with its share, and pads the last row to end the group. Null
		// entries are skipped, so a null last entry leaves no padding.
		if (roadTypesPercentages != null) {
			for (int i = 0; i < roadTypesPercentages.length; i++) {
				RoadTypePercentage rtp = roadTypesPercentages[i];
				if (rtp != null) {

					String txt = UpmoveApiGateway.getInstance()
							.getTitleForRoadType(rtp.getType());
					if (i == roadTypesPercentages.length - 1) {
						addRow(txt, Integer.toString(rtp.getPercentage())
								+ "%", true);
					} else {
						addRow(txt, Integer.toString(rtp.getPercentage())
								+ "%", false);
					}
				}
			}
		}

		// The same profile image or chart is placed a second time in the other altitude container.
		// The chart branch hides the second image view.
		if (this.m_track.getTrackProfileImageUrl() != null) {
			UpmoveApiGateway.getInstance().downloadImage(
					this.m_track.getTrackProfileImageUrl(),
					this.m_tourAltitudeImg2, R.drawable.ic_missing, null);
		}

		if (this.m_track.getTrackProfileImageUrl() == null) {
			if (m_distances != null && m_distances.length > 0
					&& m_altitudes != null && m_altitudes.length > 0) {
				// Without a length the chart ends at the track's last distance.
				XYChart graph = createChart("km", m_minAlt, m_maxAlt, this.m_track.getLength() != null
						? this.m_track.getLength().intValue() / 1000.0 : m_distances[m_distances.length - 1], m_distances, m_altitudes);
				GraphicalView chartView1 = new GraphicalView(this, graph);
				
				this.m_tourAltitudeImg2.setVisibility(View.GONE);
				this.m_tourAltitudeContainer2.addView(chartView1);
			} else {
				Log.e(TAG,
						"couldn't create chart because values are missing.");
			}
		}

		// A null or empty description shows a fixed fallback text.
		if (this.m_track.getDescription() != null
				&& !this.m_track.getDescription().equals("")) {
			this.m_descriptionText.setText(this.m_track.getDescription());
		} else {
			this.m_descriptionText
					.setText("Leider keine Beschreibung verfügbar.");
		}
	}

	/**
	 * Adds a two-column row: the title in the accent colour, the value in black. _isLineBreak adds
	 * 20 dp below the title to separate one group of rows from the next.
	 */
	private void addRow(String _title, String _value, boolean _isLineBreak) {
		final TableRow tr = new TableRow(this);
		final TableRow.LayoutParams layout = new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		tr.setLayoutParams(layout);
		final TextView tv = new TextView(this);
		tv.setText(_title);
		tv.setTextColor(Color.parseColor("#2AA6D8"));
		if (_isLineBreak) {
			tv.setPadding(0, 0, 0, Util.convertDPinPX(m_density, 20));
		}
		tr.addView(tv);
		final TextView tv2 = new TextView(this);
		tv2.setText(_value);
		tv2.setTextColor(Color.BLACK);
		tr.addView(tv2);
		this.m_table.addView(tr);
	}

	/**
	 * Shows _value as up to five stars from the stub_stars layout. The floor gives the number of
	 * full stars, and an exact .5 remainder adds a half star after them: 3.5 fills stars 1 to 3
	 * and makes star 4 half. Any other remainder is dropped (3.7 shows three full stars). Values
	 * from 0 to 5 in steps of a half fit the five star views. A null value leaves the stub as
	 * inflated.
	 */
	private void addRow(String _title, Float _value, boolean _isLineBreak) {
		Float stars = _value;

		final TableRow tr = new TableRow(this);
		final TableRow.LayoutParams layout1 = new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		tr.setLayoutParams(layout1);
		final TextView tv = new TextView(this);
		tv.setText(_title);
		tv.setTextColor(Color.parseColor("#2AA6D8"));
		if (_isLineBreak) {
			tv.setPadding(0, 0, 0, Util.convertDPinPX(m_density, 20));
		}
		tr.addView(tv);

		LinearLayout lin = (LinearLayout) getLayoutInflater().inflate(
				R.layout.stub_stars, null);

		if (stars != null) {

			ImageView[] imageViews = {
					(ImageView) lin.findViewById(R.id.star1),
					(ImageView) lin.findViewById(R.id.star2),
					(ImageView) lin.findViewById(R.id.star3),
					(ImageView) lin.findViewById(R.id.star4),
					(ImageView) lin.findViewById(R.id.star5) };

			int countFullstars = (int) Math.floor(stars);
			// set full stars
			for (int i = 0; i < countFullstars; i++) {
				imageViews[i].setImageResource(R.drawable.star_full);
			}
			// set half star
			if (stars - countFullstars == 0.5f) {
				imageViews[countFullstars]
						.setImageResource(R.drawable.star_half);
			}
		}

		tr.addView(lin);
		this.m_table.addView(tr);
	}

	/**
	 * Joins the stored GPX text chunks, parses them, and draws the first segment of the first
	 * track as path overlays coloured by road type, with start and finish markers. In the same
	 * loop it records cumulative distance and elevation per waypoint for the charts. At the end it
	 * zooms the map to the GPX bounds. With fewer than two points, or a failed parse, nothing is
	 * drawn and the chart arrays stay null.
	 */
	public void displayTour() {

		String[] gpxData = m_trackData.getData();
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < gpxData.length; i++) {
				sb.append(gpxData[i]);
			}
		} catch (OutOfMemoryError e) {
			Toast.makeText(this, "Problem beim Laden der Tour (zu wenig Speicher)", Toast.LENGTH_LONG).show();
			return;
		}
		GPXUtilities.GPXFile gpx = GPXUtilities.loadGPXfromString(new StringReader(sb.toString()),
				false);

		if (gpx != null) {

			RoadType[] roadTypes = this.m_trackData.getRoadTypes();

			// Without road-type data, one type 0 starting at distance 0 is used, so the whole
			// track is still drawn.
			if (roadTypes == null) {
				RoadType rt = new RoadType();
				rt.setDistance(0);
				rt.setType(0);
				roadTypes = new RoadType[] { rt };
			}

			// Only the first segment of the first track is used. Later tracks and segments are
			// ignored.
			List<GPXUtilities.WptPt> wpts = gpx.tracks.get(0).segments.get(0).points;

			if (wpts != null && !wpts.isEmpty() && wpts.size() >= 2) {

				int overallDistance = 0;
				int j = 1;
				GeoPoint lgp = null;
				GeoPoint gp = null;

				RoadType nextRoadType = new RoadType();
				if (roadTypes.length > 0) {

					nextRoadType = roadTypes[0];
				} else {

					nextRoadType.setDistance(0);
					nextRoadType.setType(0);

				}

				GeoPoint g1 = new GeoPoint(wpts.get(0).lat, wpts.get(0).lon);
				ArrayList<OverlayItem> items1 = new ArrayList<OverlayItem>();
				items1.add(new OverlayItem("Start", "Start", g1));

				ItemizedIconOverlay<OverlayItem> startOverlay = new ItemizedIconOverlay<OverlayItem>(
						items1, getResources().getDrawable(
								R.drawable.marker_start), null,
						new ResourceProxyImpl(this));

				GeoPoint g2 = new GeoPoint(wpts.get(wpts.size() - 1).lat,
						wpts.get(wpts.size() - 1).lon);
				ArrayList<OverlayItem> items2 = new ArrayList<OverlayItem>();
				items2.add(new OverlayItem("Finish", "Finish", g2));
				ItemizedIconOverlay<OverlayItem> finishOverlay = new ItemizedIconOverlay<OverlayItem>(
						items2, getResources().getDrawable(
								R.drawable.marker_finish), null,
						new ResourceProxyImpl(this));

				float density = getResources().getDisplayMetrics().density;
				// The first path takes the colour and dash style of roadTypes[0]. nextRoadType is
				// then moved to roadTypes[1], whose start distance ends this path.
				UpmovePathOverlay path = new UpmovePathOverlay(
						UpmoveApiGateway.getInstance().getColorForRoadType(
								nextRoadType.getType()), this, density, Constants.PATHOVERLAY_STROKE_SIZE,
						UpmoveApiGateway.getInstance().isRoadTypeDotted(
								nextRoadType.getType()));

				if (roadTypes.length > 1) {

					nextRoadType = roadTypes[j];
				}

				m_altitudes = new double[wpts.size()];
				m_distances = new double[wpts.size()];
				for (int i = 0; i < wpts.size(); i++) {
					GPXUtilities.WptPt wpt = wpts.get(i);

					double lat = wpt.lat;
					double lon = wpt.lon;

					lgp = gp;
					// lgp keeps the previous point, so the distance from it to gp can be added and
					// a new path can start from it.
					gp = new GeoPoint(lat, lon);

					if (nextRoadType != null) {

						if (lgp != null) {
							// distanceTo returns whole metres, so overallDistance is an int
							// running sum in metres.
							overallDistance = overallDistance
									+ lgp.distanceTo(gp);
						}

						// Elevations and distances are collected only when a chart will be drawn,
						// that is, when there is no profile image URL.
						if (m_track.getTrackProfileImageUrl() == null) {
							if (wpt.ele > m_maxAlt) {
								m_maxAlt = wpt.ele;
							}
							if (wpt.ele < m_minAlt) {
								m_minAlt = wpt.ele;
							}
							m_altitudes[i] = wpt.ele;
							// Converts the metre sum to km for the x axis; 2350 m is stored as
							// 2.35.
							m_distances[i] = (double) overallDistance / 1000;
						}

						// start a new path segment when the next road type begins
						if (overallDistance >= nextRoadType
								.getDistance()) {

							this.m_mapView.getOverlayManager().add(path);

							path = new UpmovePathOverlay(
									UpmoveApiGateway.getInstance()
											.getColorForRoadType(
													nextRoadType.getType()),
									this, density, Constants.PATHOVERLAY_STROKE_SIZE, UpmoveApiGateway
											.getInstance().isRoadTypeDotted(
													nextRoadType.getType()));

							if (lgp != null) {
								path.addPoint(lgp);
							}
							j++;

							if (j < roadTypes.length) {
								nextRoadType = roadTypes[j];
							}
						}
					}

					path.addPoint(gp);

				}
				// The last open path is added after the loop, so the end of the track is drawn.
				this.m_mapView.getOverlayManager().add(path);
				// Widens the elevation range by 2 m on each side, so the line does not lie on the
				// chart's edge.
				m_minAlt = m_minAlt - 2;
				m_maxAlt = m_maxAlt + 2;

				// Markers are added after the paths, so they draw on top of them.
				this.m_mapView.getOverlayManager().add(startOverlay);
				this.m_mapView.getOverlayManager().add(finishOverlay);

				double maxlat = gpx.bounds.maxlat;
				double minlat = gpx.bounds.minlat;
				double maxlong = gpx.bounds.maxlong;
				double minlong = gpx.bounds.minlong;

				// BoundingBoxE6 takes north, east, south, west in that order.
				bb = new BoundingBoxE6(maxlat, maxlong, minlat, minlong);

				// The zoom to the track's bounds runs 200 ms later on the UI thread. It reads the
				// bb field set just above.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						
						m_mapController.zoomToSpan(bb);
						m_mapController.animateTo(bb.getCenter());
					}
				}, 200);

				this.m_mapView.invalidate();
			}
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
	 * In swipe mode the map does not scroll, so horizontal drags reach the gesture detector and
	 * turn pages.
	 */
	private void enableSwipe() {
		m_isViewflipperEnabled = true;
		m_mapView.disableScroll();
		m_mapSwipeBtn.setImageResource(R.drawable.ic_swipe);
	}

	/**
	 * Hands drags to the map so it can pan; onFling, onDoubleTap and onSingleTapConfirmed do
	 * nothing while this mode is on.
	 */
	private void disableSwipe() {
		m_isViewflipperEnabled = false;
		m_mapView.enableScroll();
		m_mapSwipeBtn.setImageResource(R.drawable.ic_swipe_off);
	}

	private void toggleMapViewFullscreen() {
		// The flag flips before the branch. Leaving full screen restores the header, images and
		// swipe; entering it hides them, shows the map download button and hands gestures to the
		// map.
		isMapFullscreen = !isMapFullscreen;
		if (!isMapFullscreen) {
			this.m_mapSwipeBtn.setVisibility(View.VISIBLE);
			this.m_headerRoot.setVisibility(View.VISIBLE);
			this.m_navContainer.setVisibility(View.VISIBLE);
			this.m_tourAltitudeImg.setVisibility(View.VISIBLE);
			this.m_tourAltitudeContainerRoot.setVisibility(View.VISIBLE);
			this.m_tourAltitudeContainer.setVisibility(View.VISIBLE);
			this.m_tourImage.setVisibility(View.VISIBLE);
			this.m_tourTitle.setVisibility(View.VISIBLE);
			this.m_mapDownloadBtn.setVisibility(View.GONE);
			enableSwipe();
		} else {
			this.m_mapSwipeBtn.setVisibility(View.GONE);
			this.m_headerRoot.setVisibility(View.GONE);
			this.m_navContainer.setVisibility(View.GONE);
			this.m_tourAltitudeImg.setVisibility(View.GONE);
			this.m_tourAltitudeContainerRoot.setVisibility(View.GONE);
			this.m_tourAltitudeContainer.setVisibility(View.GONE);
			this.m_tourImage.setVisibility(View.GONE);
			this.m_tourTitle.setVisibility(View.GONE);
			this.m_mapDownloadBtn.setVisibility(View.VISIBLE);
			disableSwipe();
		}
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent _me) {

		if (m_current == 1) {
			// no swipes while the map page is shown
			return false;
		}
		// On the other pages the gesture detector decides, and a recognised fling consumes the
		// touch.
		return this.m_gestureDetector.onTouchEvent(_me);
	}

	@Override
	public boolean onTouchEvent(MotionEvent _me) {

		// Touches that no child view consumed also go to the gesture detector.
		return this.m_gestureDetector.onTouchEvent(_me);
	}

	/**
	 * Turns pages on a mostly horizontal fling. More than 250 px of vertical drift cancels it. A
	 * leftward move of over 120 px at over 200 px/s goes to the next page while one is left. The
	 * same move rightward goes to the previous page, or finishes the activity on page 1. Example:
	 * x from 400 to 200 at 300 px/s is a leftward fling.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean result = false;

		if (m_isViewflipperEnabled) {
			if (e1 != null && e2 != null) {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					// m_current is one-based, so it can grow only while it is below the number of
					// children.
					if (m_current < m_viewFlipper.getChildCount()) {

						m_current++;
						m_viewFlipper.showNext();
						result = true;
					}
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					if (m_current > 1) {

						m_current--;
						m_viewFlipper.showPrevious();
						result = true;

					} else {
						finish();
						result = true;
					}
				}

			}
		}
		return result;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {

	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	@Override
	public void onClick(View _v) {

		// Dispatches by the clicked view. Each branch matches one view that onCreate,
		// setTourDetailData or a dialog registered.
		if (_v == this.m_mapProviderBtn) {
			useNextMapProvider();

		} else if (_v == this.m_startNavBtn) {
			// A downloaded tour is given to the gateway as the tour to navigate, and MainAc is
			// opened in place of this activity. Otherwise the tour must first be downloaded, which
			// needs a login and an accepted notice.
			if (this.m_isDownloaded) {

				NavTour nt = new NavTour(m_track.getId(), m_track.getLength(),
						m_track.getIsOwn(), m_track.getTrackProfileImageUrl());
				UpmoveApiGateway.getInstance().setNavigateTour(nt);

				Intent i = new Intent(this, MainAc.class);
				startActivity(i);
				finish();
			} else {

				if (!UpmoveApiGateway.getInstance().isLoggedIn()) {

					Intent it = new Intent(this, WelcomeAc.class);
					startActivity(it);

				} else {

					AlertDialog.Builder ab = new AlertDialog.Builder(this)
							.setTitle("Tour Download")
							.setMessage(
									"Die Autoren weisen besonders darauf hin, dass sämtliche Touren "
											+ "auf manchen Teilen einem Fahrverbot unterliegen können. "
											+ "Auf diesen Teilen ist das Rad bzw. Mountainbike zu schieben. "
											+ "Jegliche Haftung für den Autor als auch upmove ist ausgeschlossen. "
											+ "Siehe hierzu auch Online AGB’S upmove.")
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// OK starts the download: the server records it first,
											// then the tour is saved to storage.
											new SaveTrackToSD().execute();
										}
									})
							.setNegativeButton("Abbrechen",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									});
					ab.show();
				}
			}

		} else if (_v == this.m_uploadBtn) {

			if (!UpmoveApiGateway.getInstance().isLoggedIn()) {

				Intent it = new Intent(this, WelcomeAc.class);
				startActivity(it);

			} else {
				// Uploading also needs a login. UploadTour refreshes the header buttons when it
				// finishes.
				new UploadTour().execute();
			}
		} else if (_v == this.m_editBtn) {
			new EditDialog(TourDetailActivity.this).show();
		} else if (_v == this.m_mapSwipeBtn) {
			toggleSwipe();
		} else if (_v == this.m_mapFullScreenBtn) {
			toggleMapViewFullscreen();
		} else if (_v == this.m_mapDownloadBtn) {
			handleMapDownloadBtn();
		} else if (_v == this.m_menu_gps) {
			Intent i = new Intent(this, MainAc.class);
			startActivity(i);

		} else if (_v == this.m_menu_tour) {
			// do nothing, it's the current view

		} else if (_v == this.m_menu_more) {

			Intent i = new Intent(this, MoreAc.class);
			startActivity(i);

		} else if (_v == this.m_tourImage) {
			TakePictureDialog dia = new TakePictureDialog(TourDetailActivity.this);
			dia.show();
		} else if ((_v == this.m_tourAltitudeImg
				|| _v == this.m_tourAltitudeImg2) && m_track != null
				&& m_track.getTrackProfileImageUrl() != null) {

			FullScreenImageDialog fsid = new FullScreenImageDialog(
					TourDetailActivity.this, this.m_track
							.getTrackProfileImageUrl());
			fsid.show();
		}
	}

	/**
	 * When the tile download preference is off, the user is asked once before the dialog opens.
	 * Otherwise the download dialog opens directly.
	 */
	private void handleMapDownloadBtn() {
		boolean isDownAllowed = UpmoveApiGateway.getInstance().getShared().getBoolean("com.brisalor.download", true);
		if (!isDownAllowed) {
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
		} else {
			openDownloadDialog();
		}
	}

	/**
	 * Finds the current tile source by name. The cycle map downloads through
	 * TileSourceFactory.CYCLEMAP once its purchase is unlocked. Every other source, the first two
	 * included, needs the isWanderkarteEnabled unlock. Without the unlock, the BillingActivity
	 * purchase flow starts with request code 10001. The dialog gets the map's current zoom and
	 * visible bounds.
	 */
	private void openDownloadDialog() {
		if (m_mapTileSource[m_currentTileSourceCounter].name().equalsIgnoreCase(TileSourceFactory.CYCLEMAP.name())) {
			if (UpmoveApiGateway.getInstance().isOCMEnabled()) {
				ITileSource itls = TileSourceFactory.CYCLEMAP;
				new DownloadMapDialog(TourDetailActivity.this,
						m_mapView.getZoomLevel(), m_mapView.getBoundingBox(), itls)
						.show();
			} else {
				this.mHelper.launchPurchaseFlow(this,
						"upmove.billing.opencyclemap", 10001,
						mPurchaseFinishedListener, "");
			}
		} else {
			if (UpmoveApiGateway.getInstance().isWanderkarteEnabled()) {
				ITileSource itls = m_mapTileSource[m_currentTileSourceCounter];
				new DownloadMapDialog(TourDetailActivity.this,
						m_mapView.getZoomLevel(), m_mapView.getBoundingBox(), itls)
						.show();
			} else {
				this.mHelper.launchPurchaseFlow(this,
						"upmove.billing.wanderkarte", 10001,
						mPurchaseFinishedListener, "");
			}
		}
	}

	/**
	 * Moves to the next tile source, wrapping from 4 back to 0. Index 3 is skipped by recursion
	 * unless the winter map is unlocked: from 2 it goes to 4 in that case. Only one index is
	 * skipped, so the recursion ends after one extra step.
	 */
	private void useNextMapProvider() {

		if (m_currentTileSourceCounter < m_mapTileSource.length - 1) {
			m_currentTileSourceCounter++;
		} else {
			m_currentTileSourceCounter = 0;
		}

		if (m_currentTileSourceCounter == 3
				&& !UpmoveApiGateway.getInstance().isWinterMapEnabled()) {
			useNextMapProvider();
		} else {
			OnlineTileSourceBase tileSource = m_mapTileSource[m_currentTileSourceCounter];
			this.m_mapView.setTileSource(tileSource);
			this.m_mapProviderText.setText(tileSource.name());
		}
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		boolean result = false;
		// Only on the map page in swipe mode, where the map does not handle taps itself, and only
		// for taps inside the flipper's vertical extent.
		if (m_isViewflipperEnabled && m_current == 1 && e.getY() > m_viewFlipper.getTop()
				&& e.getY() < m_viewFlipper.getBottom()) {
			// Converts the tap to flipper-local pixels. This assumes the map starts at the
			// flipper's top-left corner.
			int tmpX = (int) e.getX();
			tmpX -= m_viewFlipper.getLeft();
			int tmpY = (int) e.getY();
			tmpY -= m_viewFlipper.getTop();
			// Moves the point so it is relative to the map's centre, turns it back by the map's
			// rotation, then shifts it back. The projection then gets unrotated pixels. Example: a
			// 400x600 map with no rotation maps local (300, 300) to (100, 0) and back to (300,
			// 300).
			float[] temp = new float[] { tmpX
					- (m_mapView.getWidth() / 2.0f), tmpY
					- (m_mapView.getHeight() / 2.0f) };
			Matrix reverse = new Matrix();
			reverse.setRotate(-m_mapView.getMapOrientation());
			reverse.mapPoints(temp);
			GeoPoint g = (GeoPoint) m_mapView.getProjection().fromPixels(
					temp[0] + (m_mapView.getWidth() / 2.0f),
					temp[1] + (m_mapView.getHeight() / 2.0f));
			// Zooms in one level, keeping the tapped location under the finger.
			result = this.m_mapController.zoomInFixing(g);
		}
		return result;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		boolean result = false;
		// Same checks and coordinate conversion as onDoubleTap, but a confirmed single tap zooms
		// out around the tapped point.
		if (m_isViewflipperEnabled && m_current == 1 && e.getY() > m_viewFlipper.getTop()
				&& e.getY() < m_viewFlipper.getBottom()) {
			int tmpX = (int) e.getX();
			tmpX -= m_viewFlipper.getLeft();
			int tmpY = (int) e.getY();
			tmpY -= m_viewFlipper.getTop();
			float[] temp = new float[] { tmpX
					- (m_mapView.getWidth() / 2.0f), tmpY
					- (m_mapView.getHeight() / 2.0f) };
			Matrix reverse = new Matrix();
			reverse.setRotate(-m_mapView.getMapOrientation());
			reverse.mapPoints(temp);
			GeoPoint g = (GeoPoint) m_mapView.getProjection().fromPixels(
					temp[0] + (m_mapView.getWidth() / 2.0f),
					temp[1] + (m_mapView.getHeight() / 2.0f));
			result = this.m_mapController.zoomOutFixing(g);
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		switch (requestCode) {
		// The camera wrote to the file path given in TakePictureDialog, so the same path built
		// from the track id is read here.
		case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				File f = new File(
						Environment.getExternalStorageDirectory() + "/upmove/images/" + this.m_track.getId() + ".jpg");
				
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// inSampleSize 4 decodes a quarter of the width and height, a sixteenth of the
				// pixels.
				opt.inSampleSize = 4;
				Bitmap yourSelectedImage = BitmapFactory.decodeFile(f.getAbsolutePath(), opt);
				this.m_tourImage.setImageBitmap(yourSelectedImage);
				// The absolute path becomes the thumbnail. It contains no http scheme, so
				// setTourDetailData later loads it locally. The tour is saved again with true for
				// the flag that EditDialog fills from isTrackNotUploaded.
				this.m_track.setThumbnailUrl(f.getAbsolutePath());
				UpmoveApiGateway.getInstance().saveTourToSd(m_track, m_trackData, true, getApplicationContext());
			}
			break;
		case PICK_IMAGE_ACTIVITY_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// The gallery returns a content Uri. Its string becomes the thumbnail and is
				// resolved again through loadBitmapFromMediaStore.
				Uri selectedImage = imageReturnedIntent.getData();
				Bitmap yourSelectedImage = loadBitmapFromMediaStore(selectedImage);
				this.m_tourImage.setImageBitmap(yourSelectedImage);
				this.m_track.setThumbnailUrl(selectedImage.toString());
				UpmoveApiGateway.getInstance().saveTourToSd(m_track, m_trackData, true, getApplicationContext());
			}
			break;
		}
	}

	/**
	 * Finds a file path for the Uri through the media store's DATA column. If no cursor or no path
	 * comes back, it uses the Uri's own path. It then decodes at one quarter of the size, like the
	 * camera branch.
	 */
	private Bitmap loadBitmapFromMediaStore(Uri _selectedImage) {
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(_selectedImage,
				filePathColumn, null, null, null);
		String filePath = null;
		if (cursor != null) {
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			filePath = cursor.getString(columnIndex);
			cursor.close();
		}
		if (filePath == null) {
			filePath = _selectedImage.getPath();
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = 4;
		return BitmapFactory.decodeFile(filePath, opt);
	}

	/**
	 * Runs the server delete off the UI thread. The delete confirmation removes the local copy
	 * before starting it.
	 */
	class DeleteTour extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			DeleteTrackParameter dtp = new DeleteTrackParameter(
					m_tourId);
			return UpmoveApiGateway.getInstance().deleteTour(dtp);
		}
	}

	/**
	 * Dialog for renaming, sending by email and deleting the current tour. It reads and updates
	 * the activity's m_track and m_trackData directly.
	 */
	class EditDialog extends Dialog implements android.view.View.OnClickListener {

		private EditText m_tourNameTv = null;
		private View m_editDivider = null;
		private View m_editBtn;
		private View m_sendEmailUpmoveData;
		private View m_sendEmailGPXData;
		private View m_deleteBtn;
		private View m_cancleBtn;
		private View m_sendDivider;

		public EditDialog(Context _context) {
			super(_context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dia_tour_edit);
			setCancelable(true);

			m_editBtn = findViewById(R.id.tour_edit_btn);
			m_sendEmailUpmoveData = findViewById(R.id.tour_sendupmove_btn);
			m_sendEmailGPXData = findViewById(R.id.tour_sendgpx_btn);
			m_deleteBtn = findViewById(R.id.tour_delete_btn);
			m_cancleBtn = findViewById(R.id.tour_cancle_btn);
			m_tourNameTv = (EditText) findViewById(R.id.tour_edit_tv);
			m_editDivider = findViewById(R.id.tour_edit_divider);
			m_sendDivider = findViewById(R.id.tour_send_divider);

			m_editBtn.setOnClickListener(this);
			m_sendEmailUpmoveData.setOnClickListener(this);
			m_sendEmailGPXData.setOnClickListener(this);
			m_deleteBtn.setOnClickListener(this);
			m_cancleBtn.setOnClickListener(this);

			// The name field and the send options are shown only for the user's own tracks.
			if (!m_track.getIsOwn()) {
				m_tourNameTv.setVisibility(View.GONE);
				m_editBtn.setVisibility(View.GONE);
				m_editDivider.setVisibility(View.GONE);
			}

			if (!m_track.getIsOwn()) {
				m_sendEmailUpmoveData.setVisibility(View.GONE);
				m_sendEmailGPXData.setVisibility(View.GONE);
				m_editDivider.setVisibility(View.GONE);
				m_sendDivider.setVisibility(View.GONE);
			}
		}

		@Override
		public void onClick(View _v) {
			if (_v == m_editBtn) {
				
				// Read before renaming, because it decides both the local save flag and whether
				// the server must be updated.
				boolean isNotUploaded = UpmoveApiGateway.getInstance().isTrackNotUploaded(m_tourId);
				String newTourName = m_tourNameTv.getText().toString();
				newTourName = newTourName.trim();
				// The trimmed name must not be empty and must differ from the current name. Then
				// the title, the local copy and, for an uploaded tour only, the server are all
				// updated.
				if (newTourName != null && !newTourName.equalsIgnoreCase("")) {
					if (!newTourName.equals(m_track.getName())) {
						m_track.setName(newTourName);
						m_tourTitle.setText(m_track.getName());
						UpmoveApiGateway.getInstance().saveTourToSd(
								m_track, 
								m_trackData, 
								isNotUploaded, 
								getApplicationContext());
						
						if (!isNotUploaded) {
							new EditTour(newTourName).execute();
						}
						dismiss();
					} else {
						Toast.makeText(TourDetailActivity.this,
								"Die Tour trägt schon diesen Namen.",
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(TourDetailActivity.this,
							"Du musst einen korrekten Tournamen angeben!",
							Toast.LENGTH_LONG).show();
				}
			} else if (_v == m_sendEmailUpmoveData) {
				// Sharing is a paid feature. When it is unlocked, a send intent with the tour file
				// attached opens a chooser. If the file cannot be created, a toast shows and the
				// chooser still opens, without an attachment.
				if (UpmoveApiGateway.getInstance().isShareEmailEnabled()) {
					Intent emailIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(
							android.content.Intent.EXTRA_SUBJECT,
							"Upmove Tour: " + m_track.getName());
					emailIntent.putExtra(
							android.content.Intent.EXTRA_TEXT,
							"Upmove Tour: " + m_track.getName());

					emailIntent.setType("application/upmove");
					
					File attachment = UpmoveApiGateway.getInstance().createEmailUpmoveFile(m_track, m_trackData);
					if (attachment != null) {
						emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));				
					} else {
						Toast.makeText(TourDetailActivity.this, "Konnte Tour nicht laden!", Toast.LENGTH_LONG).show();
					}
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
					dismiss();
				} else {
					// When sharing is locked, the wait screen shows and the purchase flow starts
					// with request code 10001.
					setWaitScreen(true);
					TourDetailActivity.this.mHelper.launchPurchaseFlow(
							TourDetailActivity.this,
							"upmove.billing.shareemail", 10001,
							mPurchaseFinishedListener, "");
				}
			} else if (_v == m_sendEmailGPXData) {
				if (UpmoveApiGateway.getInstance().isShareEmailEnabled()) {
					Intent emailIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(
							android.content.Intent.EXTRA_SUBJECT,
							"Upmove Tour: " + m_track.getName());
					emailIntent.putExtra(
							android.content.Intent.EXTRA_TEXT,
							"Upmove Tour: " + m_track.getName());

					// Same as the branch above, but attaches a GPX file built from the track data
					// alone.
					emailIntent.setType("application/gpx");

					File attachment = UpmoveApiGateway.getInstance().createEmailGpxFile(m_trackData);
					if (attachment != null) {
						emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));				
					} else {
						Toast.makeText(TourDetailActivity.this, "Konnte Tour nicht laden!", Toast.LENGTH_LONG).show();
					}
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
					dismiss();
				} else {
					setWaitScreen(true);
					TourDetailActivity.this.mHelper.launchPurchaseFlow(
							TourDetailActivity.this,
							"upmove.billing.shareemail", 10001,
							mPurchaseFinishedListener, "");
				}
			} else if (_v == m_deleteBtn) {

				AlertDialog.Builder alert = new AlertDialog.Builder(TourDetailActivity.this);
				alert.setMessage("Willst du diese Tour tatsächlich löschen? "
								+ "Mit dem Löschvorgang wird die Tour "
								+ "auf der upmove GPS App und am upmove Portal gelöscht!");
				alert.setPositiveButton("JA", new DialogInterface.OnClickListener() {
					// On confirmation the local files are removed first, then the server delete
					// runs in the background.
					public void onClick(DialogInterface dialog, int which) {
						
						boolean isNotUploaded = UpmoveApiGateway.getInstance().isTrackNotUploaded(m_tourId);
						UpmoveApiGateway.getInstance().deleteTrackAndDataFromSD(m_tourId, isNotUploaded, m_track.getIsOwn());
						new DeleteTour().execute();
					}
				});

				alert.setNegativeButton("NEIN", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				});
				alert.create().show();

				// The edit dialog closes as soon as the confirmation shows; the alert stays open
				// on its own.
				dismiss();
			} else if (_v == m_cancleBtn) {
				dismiss();
			}
		}
	}

	/**
	 * Renames the track on the server by its id, off the UI thread. The local rename and save have
	 * already happened.
	 */
	class EditTour extends AsyncTask<Void, Void, Void> {

		private String m_newTourName = "";

		public EditTour(String _newTourName) {
			m_newTourName = _newTourName;
		}

		@Override
		protected Void doInBackground(Void... params) {

			UpdateTrackParameter etp = new UpdateTrackParameter(
					m_track.getId(), m_newTourName);
			UpmoveApiGateway.getInstance().updateTrack(etp);

			return null;
		}
	}

	/**
	 * Loads the tour behind a progress dialog, then fills the screen on the UI thread.
	 */
	class LoadTour extends AsyncTask<Void, Void, Void> {

		private ProgressDialog m_progress = null;

		@Override
		protected void onPreExecute() {

			m_progress = new ProgressDialog(TourDetailActivity.this);
			m_progress.setTitle("Lade Tour");
			m_progress.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// A downloaded tour loads track and data from local storage (the tour lists, read from
			// storage, fill the cache). Otherwise the track comes from the cache and its data from
			// the server.
			if (m_isDownloaded) {

				UpmoveApiGateway.getInstance().getOwnTracks();
				m_track = UpmoveApiGateway.getInstance().loadTrackFromCache(
						m_tourId);
				// A track missing from the cache leaves the data null, which onPostExecute treats
				// as a failure.
				m_trackData = m_track == null ? null : UpmoveApiGateway.getInstance()
						.loadTrackdataFromSd(m_tourId, m_track.getIsOwn());
			} else {

				m_track = UpmoveApiGateway.getInstance().loadTrackFromCache(
						m_tourId);
				DownloadTrackDataParameter dp = new DownloadTrackDataParameter(
						m_tourId);
				m_trackData = UpmoveApiGateway.getInstance().downloadTrackData(
						dp);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void parameter) {
			Log.v(TAG, "onPostExecute");

			// Both objects are needed. If either is missing, the activity closes with a toast.
			if (m_track != null && m_trackData != null) {

				setHeaderButtons();
				setTourDetailData();
			} else {
				Toast.makeText(TourDetailActivity.this,
						"Leider trat ein Fehler beim laden der Tourdetails auf.",
						Toast.LENGTH_LONG).show();
				finish();
			}
			m_progress.dismiss();
		}
	}

	/**
	 * Downloads a tour. The server first records the download for this device. The cache is reset
	 * and the tour written to storage only when that call allows it. Afterwards the header
	 * switches to the downloaded state, and any server message is shown in a dialog.
	 */
	class SaveTrackToSD extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog m_progress = null;
		private boolean m_isDownloadOk = false;
		private String m_responseMessage = null;

		@Override
		protected void onPreExecute() {

			m_progress = new ProgressDialog(TourDetailActivity.this);
			m_progress.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// If the server refuses, success stays false, nothing is saved, and only the server
			// message is shown.
			m_isDownloadOk = markAsDownloaded();
			boolean success = false;
			if (m_isDownloadOk) {
				UpmoveApiGateway.getInstance().resetTourCache();
				success = UpmoveApiGateway.getInstance().saveTourToSd(m_track,
						m_trackData, false, getApplicationContext());
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean _success) {
			
			if (m_isDownloadOk) {
				if (_success) {
					// Marking the tour as downloaded lets setHeaderButtons show the navigation and
					// edit buttons.
					m_isDownloaded = true;
					setHeaderButtons();
				} else {
					Toast.makeText(TourDetailActivity.this,
							"Tour konnte nicht gespeichert werden.",
							Toast.LENGTH_LONG).show();
				}
			}
			m_progress.dismiss();
			if (m_responseMessage != null) {
				new AlertDialog.Builder(TourDetailActivity.this)
						.setTitle("Tour Download")
						.setMessage(m_responseMessage)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();
			}
		}

		/**
		 * Sends the track id, the device id and the network operator number to the server. It
		 * returns true when the download may proceed, and sets m_responseMessage for the dialog. A
		 * null response, an unauthorized device or a negative number of downloads left each return
		 * false. A positive or zero count, or an unlimited account, returns true.
		 */
		private boolean markAsDownloaded() {
			boolean z = false;
			TelephonyManager tm = (TelephonyManager) getBaseContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
			String udid = tm.getDeviceId();
			int mnc = 0;
			// The whole operator string (country code followed by network code) is parsed as one
			// integer; "12345" gives 12345. If parsing fails it stays 0.
			String networkOperator = tm.getNetworkOperator();
			if (networkOperator != null) {
				try {
					mnc = Integer.valueOf(networkOperator);
				} catch (NumberFormatException e) {
					Log.e(TAG, "couldnt parse mcc+mnc");
				}
			}
			MarkAsDownloadedParameter markPara = new MarkAsDownloadedParameter(
					m_track.getId(), udid, mnc);

			MarkAsDownloadedResponse response = UpmoveApiGateway.getInstance()
					.markAsDownloaded(markPara);

			if (response == null) {
				m_responseMessage = "Problem beim download.";
			} else if (response.isDownloadsLimited()) {
				if (response.isDeviceUnauthorized()) {
					m_responseMessage = "Dieser upmove Benutzer ist schon mit anderen Geräten verbunden und kann mit diesem Gerät nichtmehr verwendet werden. Für weiter Fragen wende dich an www.touren-portal.example.";
				} else if (response.getDownloadsLeft() > 0) {
					m_responseMessage = "Die Tour wurde erfolgreich heruntergeladen. "
							+ "Du darfst noch "
							+ response.getDownloadsLeft()
							+ " weitere Touren herunterladen. "
							+ "Werde upmover um Zugriff auf alle Touren zu erhalten. "
							+ "Auf www.touren-portal.example findest du alle weiteren Details dazu. ("+mnc+")";
					z = true;
				} else if (response.getDownloadsLeft() == 0) {
					m_responseMessage = "Die Tour wurde erfolgreich heruntergeladen. "
							+ "Du darfst jedoch keine weitere Touren mehr herunterladen. "
							+ "Werde upmover um Zugriff auf alle Touren zu erhalten. "
							+ "Auf www.touren-portal.example findest du alle weiteren Details dazu. ("+mnc+")";
					z = true;
				} else {
					m_responseMessage = "Du darfst keine weiteren Touren mehr herunterladen. "
							+ "Werde upmover um Zugriff auf alle Touren zu erhalten. "
							+ "Auf www.touren-portal.example findest du alle weiteren Details dazu. ("+mnc+")";
				}
			} else {
				
				// Unlimited accounts get a message only for these two operator numbers. Otherwise
				// m_responseMessage stays null and no dialog appears.
				if (mnc == 23205 || mnc == 23210) {
					m_responseMessage = "Die Tour wurde erfolgreich heruntergeladen. Als Drei Kunde steht dir der Tourendownload uneingeschränkt zur Verfügung!";
				}			
				z = true;
			}
			return z;
		}
	}

	/**
	 * Lets the user replace the tour image with a camera photo or a gallery pick. Both results
	 * come back to onActivityResult.
	 */
	class TakePictureDialog extends Dialog implements
			android.view.View.OnClickListener {

		private Button m_camera;
		private Button m_gallery;
		private Button m_cancel = null;

		public TakePictureDialog(Context _context) {
			super(_context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dia_takepicture);
			setCancelable(true);
			m_camera = (Button) findViewById(R.id.takepicture_camera_button);
			m_gallery = (Button) findViewById(R.id.takepicture_gallery_button);
			m_cancel = (Button) findViewById(R.id.takepicture_cancel_button);

			m_camera.setOnClickListener(this);
			m_gallery.setOnClickListener(this);
			m_cancel.setOnClickListener(this);
		}

		@Override
		public void onClick(View _v) {
			if (_v == m_camera) {

				// The camera writes to a file named after the track id in the app's external
				// images folder. onActivityResult reads the same path.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(
						MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(Environment
								.getExternalStorageDirectory()
								+ "/upmove/images/" + m_track.getId() + ".jpg")));
				startActivityForResult(intent,
						CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
				dismiss();
			} else if (_v == m_gallery) {

				Intent i = new Intent(
						Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, PICK_IMAGE_ACTIVITY_REQUEST_CODE);
				dismiss();
			} else if (_v == m_cancel) {
				dismiss();
			}
		}
	}

	/**
	 * Uploads the track and its data behind a progress dialog.
	 */
	class UploadTour extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog m_progress = null;

		@Override
		protected void onPreExecute() {

			m_progress = new ProgressDialog(TourDetailActivity.this);
			m_progress.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			if (m_track.getThumbnailUrl() != null) {
				return UpmoveApiGateway.getInstance().uploadTrack(m_track,
						m_trackData, getApplicationContext());
			} else {

				return UpmoveApiGateway.getInstance().uploadTrack(m_track,
						m_trackData, getApplicationContext());
			}
		}

		@Override
		protected void onPostExecute(Boolean _success) {

			if (_success) {
				// The gateway gave the track the server's id.
				m_tourId = m_track.getId();
				// With the new id, setHeaderButtons checks the upload state again and can hide the
				// upload button.
				setHeaderButtons();
				Toast.makeText(TourDetailActivity.this,
						"Tour wurde erfolgreich upgeloadet.", Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(TourDetailActivity.this,
						"Tour konnte nicht gespeichert werden.",
						Toast.LENGTH_LONG).show();
			}

			m_progress.dismiss();
		}
	}
}
