/*
 * Draws a map line made of separate pieces: addPoint extends the last piece, setInterrupted opens
 * a new one, and draw renders each piece alone so gaps stay open. All pieces share the one Paint
 * set up in the constructor, whose clearPath call creates the first empty piece.
 */
package com.zalledor.upmove.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;

/**
 * A path on the map in one colour and width, solid or dotted. setInterrupted ends the current piece:
 * the next point starts a new piece that is not joined to the last one.
 */
public class UpmovePathOverlay extends Overlay {

	/** The pieces of the path, the last one growing; never empty. */
	final ArrayList<Piece> m_pieces = new ArrayList<Piece>();
	private final Paint m_paint = new Paint();

	/**
	 * @param _color ARGB colour of the line
	 * @param _density screen density; the width is given in dp
	 * @param _strokeWidth line width in dp
	 * @param _dotted draw the line dotted
	 */
	public UpmovePathOverlay(int _color, Context _ctx, float _density, float _strokeWidth, boolean _dotted) {
		super(_ctx);
		m_paint.setColor(_color);
		m_paint.setAntiAlias(true);
		m_paint.setStyle(Paint.Style.STROKE);
		// Converts dp to pixels, e.g. 3 dp at density 2 gives a 6 px line.
		m_paint.setStrokeWidth(_strokeWidth * _density);
		if (_dotted) {
			// The dash is on for one line width and off for two; at a 6 px width that is a 6 px
			// dash and a 12 px gap.
			m_paint.setPathEffect(new DashPathEffect(new float[] { _strokeWidth * _density, 2 * _strokeWidth * _density }, 0));
		}
		clearPath();
	}

	public void addPoint(GeoPoint _point) {
		m_pieces.get(m_pieces.size() - 1).addPoint(_point);
	}

	/** The next point starts a new piece. */
	public void setInterrupted() {
		// An empty last piece is reused, so repeated interrupts add no empty pieces.
		if (m_pieces.get(m_pieces.size() - 1).getNumberOfPoints() > 0) {
			m_pieces.add(new Piece(m_paint));
		}
	}

	public void clearPath() {
		m_pieces.clear();
		m_pieces.add(new Piece(m_paint));
	}

	@Override
	protected void draw(Canvas _canvas, MapView _mapView, boolean _shadow) {
		for (Piece piece : m_pieces) {
			piece.draw(_canvas, _mapView, _shadow);
		}
	}

	/**
	 * One unbroken piece with the shared paint. It projects its points at the map's current zoom:
	 * osmdroid's PathOverlay projects at zoom 22, which overflows with 512-px tiles.
	 */
	static class Piece {
		private final ArrayList<GeoPoint> m_points = new ArrayList<GeoPoint>();
		private final Path m_path = new Path();
		private final Point m_point = new Point();
		private final Paint m_paint;

		Piece(Paint _paint) {
			m_paint = _paint;
		}

		void addPoint(GeoPoint _point) {
			m_points.add(_point);
		}

		int getNumberOfPoints() {
			return m_points.size();
		}

		Paint getPaint() {
			return m_paint;
		}

		void draw(Canvas _canvas, MapView _mapView, boolean _shadow) {
			// The shadow pass draws nothing, and a piece needs two points to form a segment.
			if (_shadow || m_points.size() < 2) {
				return;
			}
			final MapView.Projection pj = _mapView.getProjection();
			// The path is rebuilt on every draw from fresh projections so it follows zoom and
			// scroll; rewind reuses its memory.
			m_path.rewind();
			for (int i = 0; i < m_points.size(); i++) {
				// Writes into the reused m_point instead of allocating a Point for each point.
				pj.toMapPixels(m_points.get(i), m_point);
				if (i == 0) {
					m_path.moveTo(m_point.x, m_point.y);
				} else {
					m_path.lineTo(m_point.x, m_point.y);
				}
			}
			_canvas.drawPath(m_path, m_paint);
		}
	}
}
