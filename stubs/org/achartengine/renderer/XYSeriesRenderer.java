/*
 * Stands in for achartengine's XYSeriesRenderer (achartengine is served by no registry): the
 * colour and point marks of one series.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer
{
	private int m_color = Color.BLUE;
	/**
	 * Null by default here, unlike the library's POINT, so a series shows no dots until a style is
	 * set.
	 */
	private PointStyle m_pointStyle = null;
	private boolean m_fillPoints = false;

	public void setColor(int _color)
	{
		m_color = _color;
	}

	public int getColor()
	{
		return m_color;
	}

	public void setPointStyle(PointStyle _style)
	{
		m_pointStyle = _style;
	}

	public PointStyle getPointStyle()
	{
		return m_pointStyle;
	}

	/** Filled points are drawn as dots on the line; unfilled ones are left out. */
	public void setFillPoints(boolean _fill)
	{
		m_fillPoints = _fill;
	}

	public boolean isFillPoints()
	{
		return m_fillPoints;
	}
}
