/*
 * Turns parallel arrays into the dataset and renderer objects of the charting library. Callers
 * build both with matching indices, then apply titles, axis ranges and colours with
 * setChartSettings.
 */
package com.zalledor.upmove.utilities;

import java.util.List;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Builds the datasets and renderers of the altitude charts.
 */
public class ChartUtils
{
	private ChartUtils()
	{
	}

	/** One series a title, its points taken pairwise from the x and y arrays at the same index. */
	public static XYMultipleSeriesDataset buildDataset(String[] _titles, List<double[]> _xValues,
			List<double[]> _yValues)
	{
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		// The titles decide the series count. Both lists need at least that many arrays, or get()
		// throws.
		for (int i = 0; i < _titles.length; i++) {
			XYSeries series = new XYSeries(_titles[i]);
			double[] x = _xValues.get(i);
			double[] y = _yValues.get(i);
			// Each y array must be at least as long as its x array; extra y values are ignored.
			for (int k = 0; k < x.length; k++) {
				series.add(x[k], y[k]);
			}
			dataset.addSeries(series);
		}
		return dataset;
	}

	/** One series renderer a colour, with the point style at the same index. */
	public static XYMultipleSeriesRenderer buildRenderer(int[] _colors, PointStyle[] _styles)
	{
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		// The colours decide the count; a styles array shorter than that throws. Renderer i styles
		// series i of the dataset built from the same index.
		for (int i = 0; i < _colors.length; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(_colors[i]);
			r.setPointStyle(_styles[i]);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}

	/**
	 * Fixes the axis ranges explicitly, so the chart shows exactly _xMin to _xMax and _yMin to
	 * _yMax rather than a range fitted to the data.
	 */
	public static void setChartSettings(XYMultipleSeriesRenderer _renderer, String _title,
			String _xTitle, String _yTitle, double _xMin, double _xMax, double _yMin, double _yMax,
			int _axesColor, int _labelsColor)
	{
		_renderer.setChartTitle(_title);
		_renderer.setXTitle(_xTitle);
		_renderer.setYTitle(_yTitle);
		_renderer.setXAxisMin(_xMin);
		_renderer.setXAxisMax(_xMax);
		_renderer.setYAxisMin(_yMin);
		_renderer.setYAxisMax(_yMax);
		_renderer.setAxesColor(_axesColor);
		_renderer.setLabelsColor(_labelsColor);
	}
}
