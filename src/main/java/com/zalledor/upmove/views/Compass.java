/*
 * Shows the compass image rotated about the view's center, against the given heading. setDirection
 * stores the negated angle as whole degrees and redraws, and onDraw rotates the canvas before the
 * image is drawn.
 */
package com.zalledor.upmove.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalledor.upmove.R;

public class Compass extends ImageView
{
	int m_direction = 0;
	
	public Compass(Context _context)
	{
		super(_context);
		setImageResource(R.drawable.compass);
	}

	public Compass(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		setImageResource(R.drawable.compass);
	}
	
	public Compass(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		setImageResource(R.drawable.compass);
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		int height = this.getHeight();
		int width = this.getWidth(); 
		// The rotation has to come before super.onDraw so the image itself is drawn turned.
		canvas.rotate(m_direction, width / 2, height / 2);
		
		super.onDraw(canvas);
	}
	
	public void setDirection(float _direction)
	{
		// The cast truncates toward zero, so 45.7 becomes -45.
		m_direction = (int)-_direction;
		invalidate();
	}
}
