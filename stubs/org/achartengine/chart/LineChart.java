/*
 * Stands in for achartengine's LineChart (achartengine is served by no registry): draws each
 * series as a line through its points in its renderer's colour, with a dot on each point when the
 * renderer fills points.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class LineChart extends XYChart
{
	public LineChart(XYMultipleSeriesDataset _dataset, XYMultipleSeriesRenderer _renderer)
	{
		super(_dataset, _renderer);
	}

	@Override
	protected void drawSeries(Canvas _canvas, Rect _plot, double[] _range, Paint _paint)
	{
		final XYSeries[] series = m_dataset.getSeries();
		for (int s = 0; s < series.length && s < m_renderer.getSeriesRendererCount(); s++) {
			final XYSeriesRenderer sr = m_renderer.getSeriesRendererAt(s);
			final Path path = new Path();
			_paint.setColor(sr.getColor());
			// The stroke is always 2 pixels here, while the library takes each series renderer's
			// line width.
			_paint.setStrokeWidth(2);
			for (int i = 0; i < series[s].getItemCount(); i++) {
				final float px = toPixel(series[s].getX(i), _range[0], _range[1], _plot.left, _plot.right);
				final float py = toPixel(series[s].getY(i), _range[2], _range[3], _plot.bottom, _plot.top);
				if (i == 0) {
					path.moveTo(px, py);
				} else {
					path.lineTo(px, py);
				}
				if (sr.isFillPoints() && sr.getPointStyle() == PointStyle.POINT) {
					_paint.setStyle(Paint.Style.FILL);
					// Dots have a fixed 1.5 pixel radius here, not the library's renderer-set
					// point size.
					_canvas.drawCircle(px, py, 1.5f, _paint);
				}
			}
			_paint.setStyle(Paint.Style.STROKE);
			_canvas.drawPath(path, _paint);
		}
	}
}
