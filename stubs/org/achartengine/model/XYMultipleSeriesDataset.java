/*
 * Stands in for achartengine's XYMultipleSeriesDataset (achartengine is served by no registry):
 * the series one chart draws.
 */
package org.achartengine.model;

import java.util.ArrayList;

public class XYMultipleSeriesDataset
{
	private final ArrayList<XYSeries> m_series = new ArrayList<XYSeries>();

	public synchronized void addSeries(XYSeries _series)
	{
		m_series.add(_series);
	}

	public synchronized XYSeries[] getSeries()
	{
		return m_series.toArray(new XYSeries[m_series.size()]);
	}
}
