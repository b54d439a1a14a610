/*
 * Draws a marker over an altitude-profile image: a blue vertical line at a caller-set pixel
 * position, plus a blue box with a white label giving distance and altitude. setData stores the
 * position, builds the label text and requests a redraw. On each redraw, onDraw records the line
 * and label into a Picture and then draws that picture over the image. All sizes are converted
 * from dp to pixels once, at construction.
 */
package com.zalledor.upmove.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalledor.upmove.utilities.Util;

import java.text.NumberFormat;

public class AltitudeProfileImageView extends ImageView
{
	private float density;
	private float xdpi, ydpi;
	private int screenWidth;
	
	protected final Picture m_altTextPicture = new Picture();
	
	private double m_altitude = 0;
	private double m_distance = 0;
	private int m_currentPixelLocation = 0;
	
	private Paint m_textPaint;
	private String m_text = "0.0km  0hm";
	private int textSize = 12;
	private int textOffsetX;
	private int textOffsetY;
	private int lineOffset = 0;
	private int lineSize = 0;
	private int lineLength = 0;
	
	public AltitudeProfileImageView(Context _context) 
	{
		super(_context);
		init(_context);
	}

	public AltitudeProfileImageView(Context _context, AttributeSet attrs) 
	{
		super(_context, attrs);
		init(_context);
	}
	
	public AltitudeProfileImageView(Context _context, AttributeSet attrs, int defStyle) 
	{
		super(_context, attrs, defStyle);
		init(_context);
	}
	
	private void init(Context _context)
	{
		density = _context.getResources().getDisplayMetrics().density;
		xdpi = _context.getResources().getDisplayMetrics().xdpi;
		ydpi = _context.getResources().getDisplayMetrics().ydpi;

		screenWidth = _context.getResources().getDisplayMetrics().widthPixels;
		
		// The line sits 30 dp right of the marker position, but the label box has no such offset
		// and starts at the position itself.
		lineOffset = Util.convertDPinPX(density, 30);
		lineSize = Util.convertDPinPX(density, 1);
		// Kept at least one pixel so the marker line never ends up zero pixels wide.
		if(lineSize < 1)
			lineSize = 1;
		
		lineLength = Util.convertDPinPX(density, 100);
		
		textSize = Util.convertDPinPX(density, 12);
		textOffsetX = Util.convertDPinPX(density, 5);
		textOffsetY = Util.convertDPinPX(density, 5);
		
		m_textPaint = new Paint();
		m_textPaint.setColor(Color.WHITE);
		m_textPaint.setAntiAlias(true);
		m_textPaint.setStyle(Paint.Style.FILL);
        m_textPaint.setAlpha(255);
        m_textPaint.setTextSize(textSize);
	}
	
	@Override
	public void onDraw(Canvas _canvas)
	{
		super.onDraw(_canvas);
		
		// The picture's bounds hold what it draws: as wide as the screen, which the label is kept
		// inside, and ydpi high.
		Canvas canvas = m_altTextPicture.beginRecording(screenWidth, (int)ydpi);
		
		// draw the line
		Rect rect = new Rect(m_currentPixelLocation + lineOffset, 0, m_currentPixelLocation + lineOffset + lineSize, lineLength);
		// The same blue paint fills both the marker line and the label background.
		Paint p = new Paint();
		p.setColor(Color.parseColor("#0E9BD3"));
		p.setStyle(Paint.Style.FILL);
		
		canvas.drawRect(rect, p);
		
		Rect xTextRect = new Rect();
		m_textPaint.getTextBounds(m_text, 0, m_text.length(), xTextRect);
		
		// keep the text background inside the screen width
		int bckgrnOffsetX = m_currentPixelLocation;
		// Example: screenWidth 1080, text width 200, textOffsetX 10, position 900. Then 200 + 900
		// + 20 = 1120 >= 1080, so the box moves to start at 1080 - 220 = 860 and ends exactly at
		// the screen edge.
		if(xTextRect.width() + bckgrnOffsetX + textOffsetX * 2 >= screenWidth)
			bckgrnOffsetX = screenWidth - (xTextRect.width() + (textOffsetX * 2));
		
		Rect textBackground = new Rect(bckgrnOffsetX, 0, xTextRect.width() + bckgrnOffsetX + textOffsetX * 2, xTextRect.height() + textOffsetY * 2);
		canvas.drawRect(textBackground, p);
		// The baseline is the text height plus the top padding, so the glyphs sit inside the box's
		// vertical padding.
		canvas.drawText(m_text, bckgrnOffsetX + textOffsetX, xTextRect.height() + textOffsetY, m_textPaint);
		
		m_altTextPicture.endRecording(); 
		
		final Rect t = new Rect( 0, 0, m_altTextPicture.getWidth(), m_altTextPicture.getHeight()); 
		_canvas.drawPicture(m_altTextPicture, t); 
	}
	
	public void setData(int _pixelPosition, double _altitude, double _distance)
	{
		// An unchanged position skips the whole update, so a new altitude or distance at the same
		// pixel leaves the label as it was.
		if(_pixelPosition != m_currentPixelLocation)
		{
			m_currentPixelLocation = _pixelPosition;
			m_altitude = _altitude;
			// The distance is divided by 1000 for the km label. For example, 12345 becomes 12.345,
			// which the one-fraction-digit format shows as 12.3 in the default locale's style.
			m_distance = _distance / 1000;
			
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(1);
			
			m_text = nf.format(m_distance) + "km " + nf.format(m_altitude) + "hm";
			
			invalidate();
		}
	}
}
