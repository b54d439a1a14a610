/*
 * Stands in for achartengine's XYChart (achartengine is served by no registry): draws the frame of
 * an x/y chart (background, margins, grid, axes, labels and titles) into a rectangle of a Canvas
 * and leaves the series to the subclass.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.text.NumberFormat;

public abstract class XYChart
{
	/**
	 * All text is drawn at this fixed size here, whereas the library takes the label, title and
	 * legend sizes from the renderer.
	 */
	private static final float TEXT_SIZE = 12f;

	protected final XYMultipleSeriesDataset m_dataset;
	protected final XYMultipleSeriesRenderer m_renderer;

	public XYChart(XYMultipleSeriesDataset _dataset, XYMultipleSeriesRenderer _renderer)
	{
		m_dataset = _dataset;
		m_renderer = _renderer;
	}

	public XYMultipleSeriesDataset getDataset()
	{
		return m_dataset;
	}

	public XYMultipleSeriesRenderer getRenderer()
	{
		return m_renderer;
	}

	/** Draws the chart into the rectangle (_x, _y, _width, _height) of the canvas. */
	public void draw(Canvas _canvas, int _x, int _y, int _width, int _height, Paint _paint)
	{
		final XYMultipleSeriesRenderer r = m_renderer;
		_paint.setAntiAlias(true);
		_paint.setTextSize(TEXT_SIZE);
		// The margins are fixed multiples of the text size here, not the renderer's margins as in
		// the library.
		final int left = _x + (int) (TEXT_SIZE * 4);
		final int top = _y + (int) (TEXT_SIZE * (r.getChartTitle().length() > 0 ? 2 : 1));
		final int right = _x + _width - (int) TEXT_SIZE;
		final int bottom = _y + _height - (int) (TEXT_SIZE * 3);
		if (right <= left || bottom <= top) {
			return;
		}
		final Rect plot = new Rect(left, top, right, bottom);
		if (r.isApplyBackgroundColor()) {
			_paint.setStyle(Paint.Style.FILL);
			_paint.setColor(r.getMarginsColor());
			_canvas.drawRect(_x, _y, _x + _width, _y + _height, _paint);
			_paint.setColor(r.getBackgroundColor());
			_canvas.drawRect(plot, _paint);
		}

		// The ranges the renderer leaves unset follow the data.
		double[] range = new double[] { r.getXAxisMin(), r.getXAxisMax(), r.getYAxisMin(), r.getYAxisMax() };
		for (XYSeries s : m_dataset.getSeries()) {
			for (int i = 0; i < s.getItemCount(); i++) {
				widen(range, 0, s.getX(i));
				widen(range, 2, s.getY(i));
			}
		}
		for (int k = 0; k < 4; k += 2) {
			if (Double.isNaN(range[k])) {
				range[k] = 0;
				range[k + 1] = 1;
			} else if (range[k + 1] <= range[k]) {
				range[k + 1] = range[k] + 1;
			}
		}

		final NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(1);
		// Labels fall at exactly getXLabels() even steps of the range, not at the rounded values
		// the library chooses.
		for (int i = 0; i <= r.getXLabels(); i++) {
			final float px = left + (right - left) * i / (float) Math.max(1, r.getXLabels());
			if (r.isShowGrid()) {
				_paint.setColor(r.getAxesColor());
				_canvas.drawLine(px, top, px, bottom, _paint);
			}
			_paint.setColor(r.getLabelsColor());
			_paint.setTextAlign(r.getXLabelsAlign());
			_canvas.drawText(nf.format(range[0] + (range[1] - range[0]) * i / Math.max(1, r.getXLabels())),
					px, bottom + TEXT_SIZE, _paint);
		}
		for (int i = 0; i <= r.getYLabels(); i++) {
			final float py = bottom - (bottom - top) * i / (float) Math.max(1, r.getYLabels());
			if (r.isShowGrid()) {
				_paint.setColor(r.getAxesColor());
				_canvas.drawLine(left, py, right, py, _paint);
			}
			_paint.setColor(r.getLabelsColor());
			_paint.setTextAlign(r.getYLabelsAlign());
			_canvas.drawText(nf.format(range[2] + (range[3] - range[2]) * i / Math.max(1, r.getYLabels())),
					left - 2, py + TEXT_SIZE / 3, _paint);
		}
		_paint.setColor(r.getAxesColor());
		_canvas.drawLine(left, bottom, right, bottom, _paint);
		_canvas.drawLine(left, top, left, bottom, _paint);

		_paint.setStyle(Paint.Style.FILL);
		_paint.setColor(r.getLabelsColor());
		_paint.setTextAlign(Paint.Align.CENTER);
		_canvas.drawText(r.getXTitle(), (left + right) / 2f, bottom + TEXT_SIZE * 2.5f, _paint);
		_canvas.drawText(r.getChartTitle(), (left + right) / 2f, _y + TEXT_SIZE, _paint);
		_paint.setTextAlign(Paint.Align.LEFT);
		_canvas.drawText(r.getYTitle(), _x, top - 2, _paint);
		if (r.isShowLegend()) {
			float lx = left;
			for (int i = 0; i < m_dataset.getSeries().length && i < r.getSeriesRendererCount(); i++) {
				_paint.setColor(r.getSeriesRendererAt(i).getColor());
				_canvas.drawText(m_dataset.getSeries()[i].getTitle(), lx, _y + _height - 2, _paint);
				lx += _paint.measureText(m_dataset.getSeries()[i].getTitle()) + TEXT_SIZE;
			}
		}

		_canvas.save();
		_canvas.clipRect(plot);
		drawSeries(_canvas, plot, range, _paint);
		_canvas.restore();
	}

	private static void widen(double[] _range, int _k, double _v)
	{
		if (Double.isNaN(_range[_k]) || _v < _range[_k]) {
			_range[_k] = _v;
		}
		if (Double.isNaN(_range[_k + 1]) || _v > _range[_k + 1]) {
			_range[_k + 1] = _v;
		}
	}

	/** Maps a value of the range (min, max) onto the pixels (from, to). */
	protected static float toPixel(double _v, double _min, double _max, int _from, int _to)
	{
		return (float) (_from + (_to - _from) * (_v - _min) / (_max - _min));
	}

	/** Draws the series into the plot area; range holds xMin, xMax, yMin, yMax. */
	protected abstract void drawSeries(Canvas _canvas, Rect _plot, double[] _range, Paint _paint);
}
