package com.zalledor.upmove.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.MotionEvent;

import com.zalledor.upmove.listener.NavigationListener;
import com.zalledor.upmove.listener.OnMapLongPressListener;
import com.zalledor.upmove.listener.StatsListener;
import com.zalledor.upmove.listener.UpmoveLocationListener;
import com.zalledor.upmove.views.Compass;
import com.zalledor.upmove.views.CompassNeedle;

import java.util.LinkedList;

import org.osmdroid.ResourceProxy;
import org.osmdroid.SensorEventListenerProxy;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * A class representing the user's own location on the map. It also allows the
 * user to control the map via gestures like scrolling, tapping or using long
 * press to trigger actions.
 */
public class MyUpmoveLocationOverlay extends 
											Overlay 
											implements 
												SensorEventListener, 
												Overlay.Snappable, 
												UpmoveLocationListener, 
												NavigationListener {
	
	
	/**
	 * Constants
	 */
	/**
	 * Fixed MapView- compass only rotates direction arrow/ but stays with north to top
	 */
	public final static int MAP_ORIENTATION_NORTH = 1001;
	/**
	 * Fixed MapView - compass always points to top (target change dep. rotation of the map)
	 */
	public final static int MAP_ORIENTATION_DIRECTION = 1002;
	/**
	 * Fixed MapView - compass / direction arrow always point to target (change dep. of rotation of map and target)
	 */
	public final static int MAP_ORIENTATION_ROUTE = 1003;
	
	
	/**
	 * A change above 30 degrees is taken as is; smaller changes are halved by smoothFactorCompass.
	 */
	private static final float smoothThreshold = 30F;
	private static final float smoothMinThreshold = 1.5F;
	private static final float smoothFactorCompass = 0.5F;
	
	
	/**
	 * getSafeMenuId hands out a new id per call, so the two menu ids differ.
	 */
	public static final int MENU_MY_LOCATION = getSafeMenuId();
	public static final int MENU_COMPASS = getSafeMenuId();

	
	private Location mLocation;
	protected final Paint mPaint = new Paint();
	protected final Paint mCirclePaint = new Paint();
	private final SensorManager mSensorManager;
	public SensorEventListenerProxy mSensorListener = null;
	private final LinkedList<Runnable> mRunOnFirstFix = new LinkedList<Runnable>();
	private final Point mMapCoords = new Point(); // reusable point for projections
	private long mLocationUpdateMinTime = 0;
	private float mLocationUpdateMinDistance = 0;
	protected final MapView mMapView;
	protected boolean mFollow = false; // follow location updates
	protected boolean mDrawAccuracyEnabled = true; // show accuracy circle
	
	private final MapController mMapController;
	
	
	protected final Bitmap DIRECTION_ARROW;
	protected final float DIRECTION_ARROW_CENTER_X;
	protected final float DIRECTION_ARROW_CENTER_Y;
	protected final float COMPASS_FRAME_CENTER_X;
	protected final float COMPASS_FRAME_CENTER_Y;
	protected final float COMPASS_ROSE_CENTER_X;
	protected final float COMPASS_ROSE_CENTER_Y;
	
	
	private final Matrix directionRotater = new Matrix();
	protected final Picture mCompassFrame = new Picture();
	protected final Picture mCompassRose = new Picture();
	
	private final Matrix mCompassMatrix = new Matrix();
	
	private Compass m_compass = null;
	private CompassNeedle m_compassNeedle = null;
	
	private GeoPoint m_targetPoint = null;
	
	private int mOrientationMode = MAP_ORIENTATION_NORTH;
	// -------------------------------------------------------------------------
	// compass position
	private float mAzimuth = Float.NaN;
	private float mLastAzimuth = Float.NaN;
	private float mTargetBearing = Float.NaN;
	private float mCompassCenterX = 35;
	private float mCompassCenterY = 35;

	// -------------------------------------------------------------------------
	private final float[] mMatrixValues = new float[9];

	/**
	 * Holds the position from the last draw that had a fix; it stays (0,0) until then.
	 */
	private final GeoPoint mMyLocation = new GeoPoint(0, 0); // reused for projecting the current location
	
	private final Matrix mMatrix = new Matrix();
	
	private long m_lastShowCurrentLocation = 0;
	

	private OnMapLongPressListener m_onMapLongPressListener = null;
	
	// detect map long press
	private long 	downTimeStamp = 0;
	private boolean isDown = false;
	private boolean hasMovedToFar = false;
	private float histX = 0;
	private float histY = 0;

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Constructor
	 * <p>
	 * Warning: mapView parameter must not be null.
	 * 
	 * @param ctx
	 * @param mapView
	 * @param pResourceProxy
	 * @param _statsListener
	 */
	public MyUpmoveLocationOverlay(final Context ctx, final MapView mapView,
			final ResourceProxy pResourceProxy, final StatsListener _statsListener) {
		super(pResourceProxy);

		mMapView = mapView;
		mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		mMapController = mapView.getController();

		// Alpha 0 here is overwritten with 50 or 150 before every accuracy circle is drawn.
		mCirclePaint.setARGB(0, 100, 100, 255);
		mCirclePaint.setAntiAlias(true);

		DIRECTION_ARROW = mResourceProxy.getBitmap(ResourceProxy.bitmap.direction_arrow);
		// Pixel centre of the arrow; integer division first, e.g. width 48 or 49 gives 23.5.
		DIRECTION_ARROW_CENTER_X = DIRECTION_ARROW.getWidth() / 2 - 0.5f;
		DIRECTION_ARROW_CENTER_Y = DIRECTION_ARROW.getHeight() / 2 - 0.5f;
		// Fixed at construction from the pictures' size at that moment.
		COMPASS_FRAME_CENTER_X = mCompassFrame.getWidth() / 2 - 0.5f;
		COMPASS_FRAME_CENTER_Y = mCompassFrame.getHeight() / 2 - 0.5f;

		COMPASS_ROSE_CENTER_X = mCompassRose.getWidth() / 2 - 0.5f;
		COMPASS_ROSE_CENTER_Y = mCompassRose.getHeight() / 2 - 0.5f;
	}

	public boolean isMyLocationEnabled() {
		return true;
	}
	
	public long getLocationUpdateMinTime() {
		return mLocationUpdateMinTime;
	}

	public void setLocationUpdateMinTime(long milliSeconds) {
		mLocationUpdateMinTime = milliSeconds;
	}
	
	public float getLocationUpdateMinDistance() {
		return mLocationUpdateMinDistance;
	}
	
	public void setLocationUpdateMinDistance(float meters) {
		mLocationUpdateMinDistance = meters;
	}
	
	public void setCompassCenter(float x, float y) {
		mCompassCenterX = x;
		mCompassCenterY = y;
	}

	public void setDrawAccuracyEnabled(boolean drawAccuracyEnabled) {
		mDrawAccuracyEnabled = drawAccuracyEnabled;
	}

	public boolean isDrawAccuracyEnabled() {
		return mDrawAccuracyEnabled;
	}

	protected void drawMyLocation(final Canvas canvas, final MapView mapView,
			final Location lastFix) {
		
		final MapView.Projection pj = mapView.getProjection();
		pj.toMapPixels(mMyLocation, mMapCoords);

		if (mDrawAccuracyEnabled) {
			
			// Accuracy in metres converted to a pixel radius at the current zoom.
			final float radius = pj.metersToEquatorPixels(lastFix.getAccuracy());

			// The same paint draws a faint fill (alpha 50) and then a stronger outline (alpha
			// 150), so both settings are reset on every draw.
			mCirclePaint.setAlpha(50);
			mCirclePaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(mMapCoords.x, mMapCoords.y, radius, mCirclePaint);
			mCirclePaint.setAlpha(150);
			mCirclePaint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(mMapCoords.x, mMapCoords.y, radius, mCirclePaint);
		}

		// The canvas matrix is read to find the current scale, which north mode undoes below.
		canvas.getMatrix(mMatrix);
		mMatrix.getValues(mMatrixValues);

		// Draw the bitmap rotated to the current orientation (unturned while the compass has no
		// reading); in north mode it is also scaled against the current zoom.
		final float azimuth = Float.isNaN(mAzimuth) ? 0 : mAzimuth;

		if (mOrientationMode == MAP_ORIENTATION_NORTH) {
			directionRotater.setRotate(azimuth, DIRECTION_ARROW_CENTER_X,
					DIRECTION_ARROW_CENTER_Y);

			directionRotater.postTranslate(-DIRECTION_ARROW_CENTER_X,
					-DIRECTION_ARROW_CENTER_Y);
			// Dividing by the canvas scale keeps the arrow the same size on screen while the map
			// is scaled. This must come after centring on the origin and before moving to the
			// location.
			directionRotater.postScale(1 / mMatrixValues[Matrix.MSCALE_X],
					1 / mMatrixValues[Matrix.MSCALE_Y]);
			directionRotater.postTranslate(mMapCoords.x, mMapCoords.y);

			canvas.drawBitmap(DIRECTION_ARROW, directionRotater, mPaint);
		}else{
			directionRotater.setRotate(azimuth, DIRECTION_ARROW_CENTER_X,
					DIRECTION_ARROW_CENTER_Y);

			directionRotater.postTranslate(-DIRECTION_ARROW_CENTER_X,
					-DIRECTION_ARROW_CENTER_Y);
			directionRotater.postTranslate(mMapCoords.x, mMapCoords.y);

			canvas.drawBitmap(DIRECTION_ARROW, directionRotater, mPaint);
		}	
	}

	protected void drawCompass(final Canvas canvas, float bearing) {
		final float centerX = mCompassCenterX * mScale;
		// Adds any extra canvas height over the map view, so the compass y is measured from the
		// map view.
		final float centerY = mCompassCenterY * mScale + (canvas.getHeight() - mMapView.getHeight());

		// draw compass frame
		mCompassMatrix.setTranslate(-COMPASS_FRAME_CENTER_X, -COMPASS_FRAME_CENTER_Y);
		mCompassMatrix.postTranslate(centerX, centerY);
		// setMatrix replaces the map transform; restore brings it back for later overlays.
		canvas.save();
		canvas.setMatrix(mCompassMatrix);
		canvas.drawPicture(mCompassFrame);

		// draw compass rose
		mCompassMatrix.setRotate(-bearing, COMPASS_ROSE_CENTER_X, COMPASS_ROSE_CENTER_Y);
		mCompassMatrix.postTranslate(-COMPASS_ROSE_CENTER_X, -COMPASS_ROSE_CENTER_Y);
		mCompassMatrix.postTranslate(centerX, centerY);
		canvas.setMatrix(mCompassMatrix);
		canvas.drawPicture(mCompassRose);

		canvas.restore();
	}

	// ===========================================================
	// Methods from SuperClass Overlay
	// ===========================================================

	@Override
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
		// Nothing is drawn in the shadow pass.
		if (shadow) {
			return;
		}

		if (mLocation != null) {
			// Degrees to E6 integers, e.g. 48.2 becomes 48200000; the cast truncates.
			mMyLocation.setCoordsE6((int) (mLocation.getLatitude() * 1E6),
					(int) (mLocation.getLongitude() * 1E6));
			drawMyLocation(canvas, mapView, mLocation);
		}

		// The map is rotated while the compass listens and has a reading; a compass view, where
		// there is one, shows the heading.
		if (isCompassEnabled() && !Float.isNaN(mAzimuth)) {
			if (m_compass != null)
				m_compass.setDirection(mAzimuth);
			
			if(mOrientationMode == MAP_ORIENTATION_DIRECTION)
				mMapView.setMapOrientation((int)-mAzimuth);
			else
				mMapView.setMapOrientation(0);	
		}
		
		if(!Float.isNaN(mTargetBearing) && m_compassNeedle != null ){
			// Target direction relative to the heading, e.g. bearing 90 and azimuth 30 gives 60.
			m_compassNeedle.setDirection(-mAzimuth + mTargetBearing);	
			
			if(mOrientationMode == MAP_ORIENTATION_ROUTE)
				mMapView.setMapOrientation((int)-mTargetBearing+180);
		}
	}

	@Override
	public boolean onSnapToItem(final int x, final int y, final Point snapPoint, final IMapView mapView) {
		boolean snapped = false;
		if (mLocation != null) {
			final MapView.Projection pj = ((MapView) mapView).getProjection();
			pj.toMapPixels(new GeoPoint(mLocation), mMapCoords);
			snapPoint.x = mMapCoords.x;
			snapPoint.y = mMapCoords.y;
			final double xDiff = x - mMapCoords.x;
			final double yDiff = y - mMapCoords.y;
			// Snaps within 8 px of the location (8 squared = 64).
			if (xDiff * xDiff + yDiff * yDiff < 64) {
				snapped = true;
			}
		}

		return snapped;
	}

	@Override
	public boolean onScroll(MotionEvent pEvent1, MotionEvent pEvent2,
			float pDistanceX, float pDistanceY, MapView pMapView) {
		
		// Any user gesture restarts the 20 s pause after which onLocationUpdate turns follow back
		// on.
		m_lastShowCurrentLocation = System.currentTimeMillis();
		if (isFollowLocationEnabled()){
			disableFollowLocation();
		}
		
		// false lets the map perform the scroll itself.
		return false;
	}
	

	@Override
	public boolean onDoubleTap(final MotionEvent e, final MapView mapView) {
		
		m_lastShowCurrentLocation = System.currentTimeMillis();
		
		if (isFollowLocationEnabled() && mLocation != null) {
			// Zoom keeps the location fixed only while following; otherwise the map handles the
			// tap.
			mMapController.zoomInFixing(new GeoPoint(mLocation));
			return true;
		}
		
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
		
		m_lastShowCurrentLocation = System.currentTimeMillis();
		
		if (isFollowLocationEnabled() && mLocation != null) {
			mMapController.zoomOutFixing(new GeoPoint(mLocation));
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onLongPress(final MotionEvent e, final MapView mapView) {
		// Long presses are detected in onTouchEvent instead, with a 2 s threshold.
		return false;
		
	}
	
	/**
	 * Detects a long press (held for more than 2 seconds without moving far)
	 * and reports it to the long press listener.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			isDown = true;
			downTimeStamp = System.currentTimeMillis();
			histX = event.getX();
			histY = event.getY();
		}else if(event.getAction() == MotionEvent.ACTION_MOVE){
			
			// moved more than 32 px from the down position
			if(Math.abs(histX - event.getX()) > 32 || Math.abs(histY - event.getY()) > 32)
				hasMovedToFar = true;
			
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			
			
			long timedelta = System.currentTimeMillis() - downTimeStamp;
			
			// use as trigger
			if(isDown && timedelta > 2000 && hasMovedToFar == false){
				GeoPoint targetPoint = (GeoPoint) mapView.getProjection()
	                                        .fromPixels(event.getX(), event.getY());
				
				if(m_onMapLongPressListener != null){
					m_onMapLongPressListener.onMapLongPress(targetPoint);
					// The up event is consumed only if a listener exists.
					return true;
				}
				
			}
			// Gesture state is cleared on every other release, ready for the next ACTION_DOWN.
			isDown = false;
			hasMovedToFar = false;
		} 
		
		return false;
	}
	
	public void setOnMapLongPressListener(OnMapLongPressListener _listener){
		m_onMapLongPressListener = _listener;
	}
	

	// ===========================================================
	// Methods from SensorListener
	// ===========================================================

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
	}

	@Override
	public void onSensorChanged(final SensorEvent event) {
		// For TYPE_ORIENTATION, values[0] is the azimuth in degrees, 0 to 360.
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION
				&& event.values != null) {

			// The first reading has nothing to smooth against, so it is used directly.
			if(Float.isNaN(mAzimuth)){
				mAzimuth = event.values[0];
			}else{	
				smoothCompass(event.values[0]);
			}
			
			// trigger redraw of MapView
			mMapView.postInvalidate();
		}
	}
	
	/**
	 * Moves mAzimuth halfway toward the new reading along the shorter arc, wrapping at 360.
	 * Examples: 90 to 100 gives 95; 350 to 10 gives 0; 10 to 350 gives 0; a change over 30 degrees
	 * jumps directly.
	 */
	private void smoothCompass(float _newValue){
		
		float deltaAzimuth = Math.abs(_newValue - mAzimuth);
		
		if(deltaAzimuth < 180){
			if(deltaAzimuth > smoothThreshold) mAzimuth =  _newValue;
				
			else
				mAzimuth += (_newValue - mAzimuth) * smoothFactorCompass;
		}else{
			if((360D - (double) deltaAzimuth) > smoothThreshold) mAzimuth =  _newValue;
			else{
				
				if(mAzimuth > _newValue) {
					mAzimuth += ((360 + _newValue - mAzimuth) % 360 ) * smoothFactorCompass;
					mAzimuth = (mAzimuth + 360) % 360;
				}else{
					mAzimuth -= ((360 - _newValue + mAzimuth) % 360 ) * smoothFactorCompass;
					mAzimuth = (mAzimuth + 360) % 360;
				}
			}
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================

	/**
	 * Moves the map to the current location if "follow" mode is enabled and
	 * triggers a redraw of the map.
	 * 
	 * @return true.
	 */
	public boolean enableMyLocation() {
		if (isFollowLocationEnabled() && mLocation != null)
			mMapController.animateTo(new GeoPoint(mLocation));

		if (mMapView != null)
			mMapView.postInvalidate();

		return true;
	}

	public void disableMyLocation() {
		if (mMapView != null)
			mMapView.postInvalidate();
	}

	/**
	 * Enable "follow" mode. The map view will always follow/scroll to the
	 * current location, if an update of the location is received through the
	 * location listener.
	 */
	public void enableFollowLocation() {
		mFollow = true;
		if (mLocation != null)
			mMapController.animateTo(new GeoPoint(mLocation));

		if (mMapView != null)
			mMapView.postInvalidate();
	}

	/**
	 * Stop/disable "follow" mode. With that setting the map view will not
	 * scroll to update an updated location anymore.
	 */
	public void disableFollowLocation() {
		mFollow = false;
	}

	/**
	 * Check if the "follow" mode is enabled.
	 * 
	 * @return true if the "follow" mode is enabled, false otherwise.
	 */
	public boolean isFollowLocationEnabled() {
		return mFollow;
	}

	/**
	 * Call this method to turn on the compass by listening to the
	 * orientation sensor.
	 */
	public boolean enableCompass() {
		boolean result = true;
		// The listener is created only once, so repeated calls only redraw.
		if (mSensorListener == null) {
			mSensorListener = new SensorEventListenerProxy(mSensorManager);
			
			result = mSensorListener.startListening(this, Sensor.TYPE_ORIENTATION,
					SensorManager.SENSOR_DELAY_UI);
		}

		if (mMapView != null)
			mMapView.postInvalidate();

		return result;
	}

	/**
	 * Moves the map to the current location once, without enabling
	 * "follow" mode.
	 */
	public void showCurrentLocation() {
		if (isMyLocationEnabled() && mLocation != null)
			mMapController.animateTo(new GeoPoint(mLocation));

		if (mMapView != null)
			mMapView.postInvalidate();
	}	
	
	/**
	 * Call this method to turn off the compass. enableCompass needs to be
	 * called.
	 */
	public void disableCompass() {
		if (mSensorListener != null) {
			mSensorListener.stopListening();
		}
		mSensorListener = null;
		// NaN hides the compass until the next reading, which is then used unsmoothed.
		mAzimuth = Float.NaN;

		if (mMapView != null) {
			mMapView.postInvalidate();
		}
	}

	/**
	 * Gets the current location as a GeoPoint.
	 * 
	 * @return The current location as a GeoPoint.
	 */
	public GeoPoint getMyLocation() {
		// A new GeoPoint is created on each call; null means no fix yet.
		return mLocation == null ? null : new GeoPoint(mLocation);
	}

	public boolean isCompassEnabled() {
		return mSensorListener != null;
	}

	public float getOrientation() {
		return mAzimuth;
	}

	public boolean runOnFirstFix(final Runnable runnable) {
		if (mLocation != null) {
			// With a fix, the runnable starts at once on a new thread; without one, it is queued.
			new Thread(runnable).start();
			return true;
		} else {
			mRunOnFirstFix.addLast(runnable);
			return false;
		}
	}
	
	public void setCompass(Compass _compass){
		m_compass = _compass;
	}

	public void setCompassNeedle(CompassNeedle _compassNeedle) {
		m_compassNeedle = _compassNeedle;
	}

	@Override
	public void onLocationUpdate(Location _location) {
		
		mLocation  = _location;
		
		if(mFollow){
			// setCenter jumps without animation on every fix while following.
			mMapController.setCenter(new GeoPoint(_location));
		}else{
			
			// Follow resumes once 20000 ms have passed since the last gesture. Because the
			// timestamp starts at 0, the first fix enables follow.
			if (System.currentTimeMillis() - m_lastShowCurrentLocation > 20000) {
				enableFollowLocation();
				m_lastShowCurrentLocation = System.currentTimeMillis();
			}else{
				mMapView.postInvalidate();
			}
			
		}
	}

	@Override
	public void onTargetUpdate(GeoPoint _geoPoint) {
		m_targetPoint = _geoPoint;
		// Bearing from the target to the position last used for drawing.
		mTargetBearing = (float)m_targetPoint.bearingTo(mMyLocation);
	}

	public void setMapOrientationMode(int _orientationMode) {
		// Read on every draw; only the three MAP_ORIENTATION_* constants are matched.
		mOrientationMode = _orientationMode;
	}

	
	
}
