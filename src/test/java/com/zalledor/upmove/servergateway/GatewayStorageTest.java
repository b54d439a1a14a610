/*
 * Exercises the gateway's on-phone tour storage and the transport scaling of Coordinates. Tours
 * are saved with their data, the tour cache is reset so later reads come from storage rather than
 * memory, and the tours are loaded back along with their not-uploaded state. GPX import is checked
 * for the values it derives and for refusing a file that is not GPX. Each test gets a fresh
 * gateway from TestHost in setUp.
 */
package com.zalledor.upmove.servergateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.net.Uri;

import com.zalledor.upmove.TestHost;
import com.zalledor.upmove.data.api.Coordinates;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.api.TrackData;

@RunWith(RobolectricTestRunner.class)
public class GatewayStorageTest
{
	private UpmoveApiGateway m_gw;

	@Before
	public void setUp()
	{
		m_gw = TestHost.gateway();
	}

	private static Track track(int _id, String _name)
	{
		Track t = new Track();
		t.setId(_id);
		t.setName(_name);
		// Marking the tour as own is what makes getOwnTracks list it.
		t.setIsOwn(true);
		return t;
	}

	private static TrackData data(int _id, String _gpx)
	{
		TrackData d = new TrackData();
		d.setId(_id);
		// The data record carries the same id as its tour, one format value, and the GPX text as a
		// single-element array.
		d.setTrackId(_id);
		d.setFormat(1);
		d.setData(new String[] { _gpx });
		return d;
	}

	@Test
	public void savedToursAndTheirDataLoadBack()
	{
		// Saved with false, tour 77 later counts as uploaded.
		assertTrue(m_gw.saveTourToSd(track(77, "Hochalm"), data(77, "<gpx/>"), false, null));
		// Saved with true and a negative id, this tour is reported as not uploaded.
		assertTrue(m_gw.saveTourToSd(track(-5, "Neue Runde"), data(-5, "<gpx a='1'/>"), true, null));
		// Without the reset, the reads below could be answered from the cache filled by the saves.
		m_gw.resetTourCache();

		assertEquals(2, m_gw.getOwnTracks().size());
		assertTrue(m_gw.isTrackNotUploaded(-5));
		assertFalse(m_gw.isTrackNotUploaded(77));
		assertEquals("Hochalm", m_gw.loadTrackFromSd(77, true).getName());
		assertEquals("Neue Runde", m_gw.loadTrackFromSd(-5, true).getName());
		assertEquals("<gpx a='1'/>", m_gw.loadTrackdataFromSd(-5, true).getData()[0]);
	}

	@Test
	public void tourNotOnThePhoneLoadsAsNothing()
	{
		assertTrue(m_gw.saveTourToSd(track(77, "Hochalm"), data(77, "<gpx/>"), false, null));

		// Ids 7 and 9 were never saved, so both loaders return null whether the flag is true or
		// false.
		assertNull(m_gw.loadTrackdataFromSd(7, true));
		assertNull(m_gw.loadTrackFromSd(9, false));
		assertNull(m_gw.loadTrackdataFromSd(9, false));
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void savedTourKeepsItsDateOnAGermanPhone()
	{
		Track t = track(78, "Seealm");
		t.setCreated(new Date(1700000000000L));
		assertTrue(m_gw.saveTourToSd(t, data(78, "<gpx/>"), false, null));

		assertEquals(t.getCreated(), m_gw.loadTrackFromSd(78, true).getCreated());
	}

	@Test
	public void pointSouthAndWestIsScaledForTransportOnce()
	{
		Coordinates c = new Coordinates(-33.5, -70.25, 500, 0, 0, 0, 0);
		c.convertDataForTransport();
		// The second call must leave the values as they are: -33.5 becomes -33500000 once and is
		// not scaled again.
		c.convertDataForTransport();

		assertEquals(-33500000, c.getLatitude(), 1);
		assertEquals(-70250000, c.getLongitude(), 1);
	}

	private File file(String _name, String _text) throws IOException
	{
		// The files go into the app's cache directory so that Uri.fromFile gives a file URI that
		// importTour can read.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), _name);
		FileWriter w = new FileWriter(f);
		w.write(_text);
		w.close();
		return f;
	}

	@Test
	public void importedGpxIsStoredAsNotUploadedTourWithLengthAndClimb() throws IOException
	{
		String gpx = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
				+ "<trk><name>Seerunde</name><trkseg>"
				+ "<trkpt lat=\"47.0\" lon=\"11.0\"><ele>500</ele><time>2024-05-01T10:00:00Z</time></trkpt>"
				+ "<trkpt lat=\"47.01\" lon=\"11.0\"><ele>560</ele><time>2024-05-01T10:10:00Z</time></trkpt>"
				+ "<trkpt lat=\"47.02\" lon=\"11.0\"><ele>540</ele><time>2024-05-01T10:20:00Z</time></trkpt>"
				+ "<trkpt lat=\"47.03\" lon=\"11.0\"><ele>580</ele><time>2024-05-01T10:30:00Z</time></trkpt>"
				+ "</trkseg></trk></gpx>";

		assertTrue(m_gw.importTour(Uri.fromFile(file("see.gpx", gpx)), RuntimeEnvironment.getApplication(), 3, true));
		m_gw.resetTourCache();

		Track t = m_gw.getOwnTracks().get(0);
		assertEquals("Seerunde", t.getName());
		assertTrue(m_gw.isTrackNotUploaded(t.getId()));
		// Only the rises count: 500 to 560 adds 60 and 540 to 580 adds 40, giving 100; the fall
		// from 560 to 540 is left out.
		assertEquals(100, t.getElevationDifference().intValue());
		// Three steps of 0.01 degree of latitude at about 1112 m each give about 3336 m, with 5 m
		// of tolerance.
		assertEquals(3336, t.getLength().intValue(), 5);
		// The first and last points are 30 minutes apart, so the duration is counted in minutes.
		assertEquals(30, t.getDuration().intValue());
		assertNotNull(m_gw.loadTrackdataFromSd(t.getId(), true));
	}

	@Test
	public void fileThatIsNotGpxIsRefused() throws IOException
	{
		File f = file("notes.gpx", "just some text, no track");

		assertFalse(m_gw.importTour(Uri.fromFile(f), RuntimeEnvironment.getApplication(), 3, true));
		m_gw.resetTourCache();
		// The refused import stores nothing: the own list is empty even after the cache is reset.
		assertEquals(0, m_gw.getOwnTracks().size());
	}
}
