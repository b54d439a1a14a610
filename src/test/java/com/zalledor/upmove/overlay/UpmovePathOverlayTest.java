/*
 * Exercises UpmovePathOverlay through its package-visible piece list. Points go into the current
 * piece, setInterrupted makes the next point start a new piece, and clearPath leaves a single
 * empty piece. The paint of a piece is built from the constructor arguments: the colour is passed
 * through, and the last flag decides whether the paint has a path effect.
 */
package com.zalledor.upmove.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpmovePathOverlayTest
{
	/** An interruption starts a new piece (once, however often it is called); clearing leaves one empty piece. */
	@Test
	public void interruptionsSplitThePathIntoPieces()
	{
		UpmovePathOverlay path = new UpmovePathOverlay(0xff00ff00,
				RuntimeEnvironment.getApplication(), 2f, 3.5f, true);
		path.addPoint(new GeoPoint(48.30, 14.30));
		path.addPoint(new GeoPoint(48.31, 14.31));
		path.setInterrupted();
		// A second call before the next point adds no further piece, so there are still 2 pieces.
		path.setInterrupted();
		path.addPoint(new GeoPoint(48.40, 14.40));
		path.addPoint(new GeoPoint(48.41, 14.41));
		path.addPoint(new GeoPoint(48.42, 14.42));

		assertEquals(2, path.m_pieces.size());
		assertEquals(2, path.m_pieces.get(0).getNumberOfPoints());
		assertEquals(3, path.m_pieces.get(1).getNumberOfPoints());
		Paint paint = path.m_pieces.get(1).getPaint();
		assertEquals(0xff00ff00, paint.getColor());
		assertEquals(7f, paint.getStrokeWidth(), 1e-6);
		assertNotNull(paint.getPathEffect());
		assertNull(new UpmovePathOverlay(0xff000000, RuntimeEnvironment.getApplication(), 2f, 3.5f, false)
				.m_pieces.get(0).getPaint().getPathEffect());

		path.clearPath();
		assertEquals(1, path.m_pieces.size());
		assertEquals(0, path.m_pieces.get(0).getNumberOfPoints());
	}
}
