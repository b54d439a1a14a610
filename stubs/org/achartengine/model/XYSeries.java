/*
 * Stands in for achartengine's XYSeries (achartengine is served by no registry): a titled list of
 * x/y points in the order they were added.
 */
package org.achartengine.model;

import java.util.ArrayList;

public class XYSeries
{
	private final String m_title;
	private final ArrayList<double[]> m_points = new ArrayList<double[]>();

	public XYSeries(String _title)
	{
		m_title = _title;
	}

	public String getTitle()
	{
		return m_title;
	}

	public synchronized void add(double _x, double _y)
	{
		m_points.add(new double[] { _x, _y });
	}

	public synchronized int getItemCount()
	{
		return m_points.size();
	}

	public synchronized double getX(int _index)
	{
		return m_points.get(_index)[0];
	}

	public synchronized double getY(int _index)
	{
		return m_points.get(_index)[1];
	}

	public synchronized void clear()
	{
		m_points.clear();
	}
}
