/*
 * Stands in for achartengine's XYMultipleSeriesRenderer (achartengine is served by no registry):
 * titles, axis ranges, labels, grid and colours of a chart, and one renderer a series. A range
 * left unset (NaN) follows the data. This chart view neither pans nor zooms, so the pan, zoom,
 * zoom-button and scroll settings are kept only as asked.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;

public class XYMultipleSeriesRenderer
{
	private final ArrayList<XYSeriesRenderer> m_renderers = new ArrayList<XYSeriesRenderer>();
	private String m_chartTitle = "";
	private String m_xTitle = "";
	private String m_yTitle = "";
	private double m_xMin = Double.NaN;
	private double m_xMax = Double.NaN;
	private double m_yMin = Double.NaN;
	private double m_yMax = Double.NaN;
	private int m_axesColor = Color.LTGRAY;
	private int m_labelsColor = Color.LTGRAY;
	private int m_xLabels = 5;
	private int m_yLabels = 5;
	private boolean m_showGrid = false;
	private Paint.Align m_xLabelsAlign = Paint.Align.CENTER;
	private Paint.Align m_yLabelsAlign = Paint.Align.CENTER;
	private boolean m_applyBackgroundColor = false;
	private int m_backgroundColor = Color.BLACK;
	private int m_marginsColor = Color.TRANSPARENT;
	private boolean m_showLegend = true;
	private boolean m_zoomButtonsVisible = false;
	private boolean m_inScroll = false;
	private boolean m_panEnabled = false;
	private boolean m_zoomEnabled = false;

	public void addSeriesRenderer(XYSeriesRenderer _renderer)
	{
		m_renderers.add(_renderer);
	}

	public int getSeriesRendererCount()
	{
		return m_renderers.size();
	}

	public XYSeriesRenderer getSeriesRendererAt(int _index)
	{
		return m_renderers.get(_index);
	}

	public void setChartTitle(String _title) { m_chartTitle = _title; }
	public String getChartTitle() { return m_chartTitle; }
	public void setXTitle(String _title) { m_xTitle = _title; }
	public String getXTitle() { return m_xTitle; }
	public void setYTitle(String _title) { m_yTitle = _title; }
	public String getYTitle() { return m_yTitle; }
	public void setXAxisMin(double _min) { m_xMin = _min; }
	public double getXAxisMin() { return m_xMin; }
	public void setXAxisMax(double _max) { m_xMax = _max; }
	public double getXAxisMax() { return m_xMax; }
	public void setYAxisMin(double _min) { m_yMin = _min; }
	public double getYAxisMin() { return m_yMin; }
	public void setYAxisMax(double _max) { m_yMax = _max; }
	public double getYAxisMax() { return m_yMax; }
	public void setAxesColor(int _color) { m_axesColor = _color; }
	public int getAxesColor() { return m_axesColor; }
	public void setLabelsColor(int _color) { m_labelsColor = _color; }
	public int getLabelsColor() { return m_labelsColor; }
	/**
	 * Here the x axis gets exactly this many intervals, count + 1 evenly spaced labels, while the
	 * library treats the count as approximate and picks rounded values.
	 */
	public void setXLabels(int _count) { m_xLabels = _count; }
	public int getXLabels() { return m_xLabels; }
	/**
	 * The y axis likewise gets exactly this many intervals, not an approximate count.
	 */
	public void setYLabels(int _count) { m_yLabels = _count; }
	public int getYLabels() { return m_yLabels; }
	public void setShowGrid(boolean _show) { m_showGrid = _show; }
	public boolean isShowGrid() { return m_showGrid; }
	public void setXLabelsAlign(Paint.Align _align) { m_xLabelsAlign = _align; }
	public Paint.Align getXLabelsAlign() { return m_xLabelsAlign; }
	public void setYLabelsAlign(Paint.Align _align) { m_yLabelsAlign = _align; }
	public Paint.Align getYLabelsAlign() { return m_yLabelsAlign; }
	public void setApplyBackgroundColor(boolean _apply) { m_applyBackgroundColor = _apply; }
	public boolean isApplyBackgroundColor() { return m_applyBackgroundColor; }
	public void setBackgroundColor(int _color) { m_backgroundColor = _color; }
	public int getBackgroundColor() { return m_backgroundColor; }
	public void setMarginsColor(int _color) { m_marginsColor = _color; }
	public int getMarginsColor() { return m_marginsColor; }
	public void setShowLegend(boolean _show) { m_showLegend = _show; }
	public boolean isShowLegend() { return m_showLegend; }
	public void setZoomButtonsVisible(boolean _visible) { m_zoomButtonsVisible = _visible; }
	public void setInScroll(boolean _inScroll) { m_inScroll = _inScroll; }
	public void setPanEnabled(boolean _enabled) { m_panEnabled = _enabled; }
	public void setZoomEnabled(boolean _enabled) { m_zoomEnabled = _enabled; }
}
