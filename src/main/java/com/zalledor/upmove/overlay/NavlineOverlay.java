/*
 * Draws a straight line on the map from the latest received location to the current navigation
 * target. The two listener callbacks store each end as a GeoPoint and as an E6 latitude/longitude
 * pair in a Point. draw projects the pairs to map pixels and strokes one path segment between
 * them. The line stays hidden until enable is called, while either end is missing, and while the
 * two ends lie under 50 metres apart.
 */
package com.zalledor.upmove.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;

import com.zalledor.upmove.listener.NavigationListener;
import com.zalledor.upmove.listener.UpmoveLocationListener;
import com.zalledor.upmove.utilities.Util;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class NavlineOverlay extends Overlay implements UpmoveLocationListener, NavigationListener {
	// ===========================================================
	// Fields
	// ===========================================================
	
	private boolean isDisabled = true;
	
	/** Paint settings. **/
	protected Paint mPaint = new Paint();
	/**
	 * Reused for every draw instead of allocating a new path each frame.
	 */
	private final Path mPath = new Path();
	/**
	 * Holds latitude E6 in x and longitude E6 in y, not pixels; it is null until the first
	 * location update.
	 */
	private Point mMyLocation = null;
	private Point mTargetLocation = new Point();
	/**
	 * Projection output buffers, reused across draws; unlike the E6 pairs, these hold map pixels.
	 */
	private Point mTmpMyLocation = new Point();
	private Point mTmpTargetLocation = new Point();
	
	/**
	 * The GeoPoint forms feed the null checks and the distance test in draw.
	 */
	private GeoPoint m_myLocationGP = null;
	private GeoPoint m_targetLocationGP = null;
	
	// ===========================================================
	// Constructors
	// ===========================================================

	public NavlineOverlay(final int color, final Context ctx, float _density) {
		this(color, new DefaultResourceProxyImpl(ctx), _density);
	}

	public NavlineOverlay(final int color,
            final ResourceProxy pResourceProxy, float _density) {
	    
		super(pResourceProxy);
		this.mPaint.setColor(color);
		
		// The 2 dp line width is converted to pixels with the density passed in.
		float strokeWidth = Util.convertDPinPX(_density, 2);
		
		
		this.mPaint.setStrokeWidth(strokeWidth);
		this.mPaint.setStyle(Paint.Style.STROKE);
		// Starts with no location and no target, so nothing is drawn until both callbacks have
		// run.
		clearPath();
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	/**
	 * Hide current navigation target line.
	 */
	public void disable() {
		isDisabled = true;
	}
	/**
	 * Show current navigation target line.
	 */
	public void enable() {
		isDisabled = false;
	}
	
	/**
	 * Set color of navigation line.
	 */
	public void setColor(int color) {
		mPaint.setColor(color);
	}
	
	/**
	 * Set alpha value.
	 */
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}
	
	
	/**
	 * Get the current {@link Paint} used to draw the navigation line
	 */
	public Paint getPaint() {
		return mPaint;
	}

	/**
	 * Set the {@link Paint} used to draw the navigation line
	 */
	public void setPaint(final Paint pPaint) {
		if (pPaint == null) {
			// draw paints with mPaint without a null check, so a null paint is refused here.
			throw new IllegalArgumentException("pPaint argument cannot be null");
		}
		this.mPaint = pPaint;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	public void setTargetPoint(final int _lat, final int _lon) {
		// Only stores the E6 pair; draw still returns early unless onTargetUpdate has set the
		// target GeoPoint.
		this.mTargetLocation = new Point(_lat, _lon);
	}

	public void clearPath() {
		this.mMyLocation = null;
		// Without a target no line is drawn, also after the next location update.
		this.mTargetLocation = new Point();
		this.m_targetLocationGP = null;
	}

	@Override
	protected void draw(final Canvas canvas, final MapView mapView,
			final boolean shadow) {
		// Example: with location and target 30 m apart nothing is drawn; at 80 m apart the line
		// appears.
		if (shadow ||
				isDisabled || 
				mMyLocation == null ||
				m_myLocationGP == null || 
				m_targetLocationGP == null
				|| m_myLocationGP.distanceTo(m_targetLocationGP) < 50 )
			return;

		final MapView.Projection pj = mapView.getProjection();

		// E6 coordinates are projected at the map's current zoom (a projection at zoom 22
		// overflows with 512-px tiles).
		pj.toMapPixels(new GeoPoint(this.mMyLocation.x, this.mMyLocation.y), this.mTmpMyLocation);
		pj.toMapPixels(new GeoPoint(this.mTargetLocation.x, this.mTargetLocation.y), this.mTmpTargetLocation);

		// Rewinding drops the previous segment so only the current location-to-target line is
		// stroked.
		this.mPath.rewind();
		this.mPath.moveTo(this.mTmpMyLocation.x, this.mTmpMyLocation.y);
		this.mPath.lineTo(this.mTmpTargetLocation.x, this.mTmpTargetLocation.y);

		canvas.drawPath(mPath, mPaint);
	}

	// ===========================================================
	// Listener callbacks
	// ===========================================================

	@Override
	public void onLocationUpdate(Location _location) {
		// Example: a latitude of 48.123456 becomes 48123456 in x. This callback only stores values
		// and does not request a redraw.
		this.m_myLocationGP = new GeoPoint(_location);
		this.mMyLocation = new Point(m_myLocationGP.getLatitudeE6(), m_myLocationGP.getLongitudeE6());
	}

	@Override
	public void onTargetUpdate(GeoPoint _geoPoint) {
		// The target must not be null, since its E6 values are read right after it is stored.
		m_targetLocationGP = _geoPoint;
		setTargetPoint(_geoPoint.getLatitudeE6(), _geoPoint.getLongitudeE6());
	}
}
