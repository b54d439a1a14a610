/*
 * Stands in for achartengine's GraphicalView (achartengine is served by no registry): a View that
 * draws its chart over its whole area.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.XYChart;

public class GraphicalView extends View
{
	private final XYChart m_chart;
	private final Paint m_paint = new Paint();

	public GraphicalView(Context _context, XYChart _chart)
	{
		super(_context);
		m_chart = _chart;
	}

	@Override
	protected void onDraw(Canvas _canvas)
	{
		super.onDraw(_canvas);
		// Only the chart is drawn here; the library's view also draws zoom buttons and handles
		// touch.
		m_chart.draw(_canvas, 0, 0, getWidth(), getHeight(), m_paint);
	}

	/** Draws the chart again, from any thread. */
	public void repaint()
	{
		postInvalidate();
	}
}
