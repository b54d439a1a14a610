/*
 * Shows the needle image rotated about the view's center. setDirection keeps the given angle plus
 * a half turn as whole degrees and redraws, and onDraw rotates the canvas before drawing the
 * image.
 */
package com.zalledor.upmove.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalledor.upmove.R;

public class CompassNeedle extends ImageView
{
	int m_direction = 0;
	
	public CompassNeedle(Context _context)
	{
		super(_context);
		setImageResource(R.drawable.compass_needle);
	}

	public CompassNeedle(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		setImageResource(R.drawable.compass_needle);
	}
	
	public CompassNeedle(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		setImageResource(R.drawable.compass_needle);
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		int height = this.getHeight();
		int width = this.getWidth(); 
		canvas.rotate(m_direction, width / 2, height / 2);
		
		super.onDraw(canvas);
	}
	
	public void setDirection(float _direction)
	{
		// The cast happens before 180 is added, so 90.9 gives 270. The value is not wrapped into 0
		// to 359, and the canvas rotate call treats 540 the same as 180.
		m_direction = (int)_direction + 180;
		invalidate();
	}
}
