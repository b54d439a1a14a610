package com.zalledor.upmove.servergateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.net.Uri;

import com.zalledor.upmove.TestHost;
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
		t.setIsOwn(true);
		return t;
	}

	private static TrackData data(int _id, String _gpx)
	{
		TrackData d = new TrackData();
		d.setId(_id);
		d.setTrackId(_id);
		d.setFormat(1);
		d.setData(new String[] { _gpx });
		return d;
	}

	@Test
	public void savedToursAndTheirDataLoadBack()
	{
		assertTrue(m_gw.saveTourToSd(track(77, "Hochalm"), data(77, "<gpx/>"), false, null));
		assertTrue(m_gw.saveTourToSd(track(-5, "Neue Runde"), data(-5, "<gpx a='1'/>"), true, null));
		m_gw.resetTourCache();

		assertEquals(2, m_gw.getOwnTracks().size());
		assertTrue(m_gw.isTrackNotUploaded(-5));
		assertFalse(m_gw.isTrackNotUploaded(77));
		assertEquals("Hochalm", m_gw.loadTrackFromSd(77, true).getName());
		assertEquals("Neue Runde", m_gw.loadTrackFromSd(-5, true).getName());
		assertEquals("<gpx a='1'/>", m_gw.loadTrackdataFromSd(-5, true).getData()[0]);
	}

	private File file(String _name, String _text) throws IOException
	{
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
		assertEquals(100, t.getElevationDifference().intValue());
		assertEquals(3336, t.getLength().intValue(), 5);
		assertEquals(30, t.getDuration().intValue());
		assertNotNull(m_gw.loadTrackdataFromSd(t.getId(), true));
	}

	@Test
	public void fileThatIsNotGpxIsRefused() throws IOException
	{
		File f = file("notes.gpx", "just some text, no track");

		assertFalse(m_gw.importTour(Uri.fromFile(f), RuntimeEnvironment.getApplication(), 3, true));
		m_gw.resetTourCache();
		assertEquals(0, m_gw.getOwnTracks().size());
	}
}
