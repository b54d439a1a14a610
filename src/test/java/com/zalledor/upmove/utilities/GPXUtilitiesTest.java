package com.zalledor.upmove.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPXUtilitiesTest
{
	@Test
	public void writtenGpxReadsBackWithPointsNamesAndBounds()
	{
		GPXUtilities.GPXFile gpx = new GPXUtilities.GPXFile();
		gpx.author = "tester";
		gpx.bounds.minlat = 47.1;
		gpx.bounds.maxlat = 47.3;
		gpx.bounds.minlong = 11.2;
		gpx.bounds.maxlong = 11.4;
		GPXUtilities.Track trk = new GPXUtilities.Track();
		trk.name = "Runde & Gipfel";
		GPXUtilities.TrkSegment seg = new GPXUtilities.TrkSegment();
		for (int i = 0; i < 3; i++) {
			GPXUtilities.WptPt p = new GPXUtilities.WptPt();
			p.lat = 47.1 + i * 0.1;
			p.lon = 11.2 + i * 0.1;
			p.ele = 600 + i * 50.5;
			p.time = 1700000000000L + i * 60000L;
			seg.points.add(p);
		}
		trk.segments.add(seg);
		gpx.tracks.add(trk);

		GPXUtilities.GPXFile back = GPXUtilities.loadGPXfromString(
				new StringReader(GPXUtilities.writeGpxToString(gpx)), false);

		assertEquals("tester", back.author);
		assertEquals(47.1, back.bounds.minlat, 1e-9);
		assertEquals(11.4, back.bounds.maxlong, 1e-9);
		assertEquals("Runde & Gipfel", back.tracks.get(0).name);
		GPXUtilities.WptPt last = back.tracks.get(0).segments.get(0).points.get(2);
		assertEquals(3, back.tracks.get(0).segments.get(0).points.size());
		assertEquals(47.3, last.lat, 1e-9);
		assertEquals(701.0, last.ele, 1e-9);
		assertEquals(1700000120000L, last.time);
	}

	@Test
	public void textThatIsNotGpxGivesNull()
	{
		assertNull(GPXUtilities.loadGPXfromString(new StringReader("<kml><Document/></kml>"), false));
		assertNull(GPXUtilities.loadGPXfromString(new StringReader("no xml at all"), false));
	}
}
