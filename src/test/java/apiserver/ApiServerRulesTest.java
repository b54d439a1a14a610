/*
 * Checks, against the replacement server started by TestHost, the answer codes and list contents
 * that the app relies on, driving everything through UpmoveApiGateway. Each test starts the server
 * and prepares the application first. A random tag in every name and email keeps runs apart even
 * when the server keeps data from earlier runs.
 */
package apiserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Application;

import com.zalledor.upmove.TestHost;
import com.zalledor.upmove.data.api.GPSPosition;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.api.TrackData;
import com.zalledor.upmove.data.parameter.FindTracksParameter;
import com.zalledor.upmove.data.parameter.RegisterParameter;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

/** The server's rules that registration, login and the track lists rest on, through the app's gateway. */
@RunWith(RobolectricTestRunner.class)
public class ApiServerRulesTest
{
	private Application m_app;
	private UpmoveApiGateway m_gw;
	/**
	 * The first eight characters of a random UUID. names() strips it again, so expected lists read
	 * plainly.
	 */
	private final String m_tag = UUID.randomUUID().toString().substring(0, 8);

	@Before
	public void setUp()
	{
		TestHost.startServer();
		m_app = TestHost.prepare();
		m_gw = TestHost.gateway();
	}

	private int register(String _nick, String _email)
	{
		return m_gw.registerUser(m_app, new RegisterParameter(_email, 0, false, _nick, "geheim", null, 1));
	}

	@Test
	public void registrationAnswersItsCodesAndLetsOnlyTheRightPasswordIn()
	{
		// Codes as asserted here: 3 for an address without @, 0 for success, 2 for an email
		// already taken that differs only in case, and 1 for a nickname already taken. After a 0
		// the gateway is logged in, with the email as username.
		assertEquals(3, register("a" + m_tag, "keine-adresse"));
		assertEquals(0, register("a" + m_tag, m_tag + "@example.org"));
		assertTrue(m_gw.isLoggedIn());
		assertEquals(m_tag + "@example.org", m_gw.getUsername());
		assertEquals(2, register("b" + m_tag, m_tag.toUpperCase() + "@example.org"));
		assertEquals(1, register("a" + m_tag, "b" + m_tag + "@example.org"));

		// A wrong password and an unknown email are both refused; only the pair registered above
		// logs in.
		assertFalse(m_gw.changeUserLogin(m_app, m_tag + "@example.org", "falsch"));
		assertFalse(m_gw.changeUserLogin(m_app, "b" + m_tag + "@example.org", "geheim"));
		assertTrue(m_gw.changeUserLogin(m_app, m_tag + "@example.org", "geheim"));
	}

	private void upload(String _name, int _category, double _lat, double _lon)
	{
		Track t = new Track();
		// The same temporary id serves as track id, data id and the data's track id, which links
		// the two objects.
		t.setId(m_gw.getNewTempId());
		t.setName(_name + " " + m_tag);
		t.setCategoryId(_category);
		t.setLength(1000);
		t.setDuration(30);
		t.setIsOwn(true);
		TrackData d = new TrackData();
		d.setId(t.getId());
		d.setTrackId(t.getId());
		d.setFormat(1);
		// One GPX string as the only data piece: two points 0.01 degrees of latitude apart, at
		// elevations of 700 and 900 m.
		d.setData(new String[] { "<gpx><trk><trkseg><trkpt lat=\"" + _lat + "\" lon=\"" + _lon + "\"><ele>700</ele></trkpt>"
				+ "<trkpt lat=\"" + (_lat + 0.01) + "\" lon=\"" + _lon + "\"><ele>900</ele></trkpt></trkseg></trk></gpx>" });
		assertTrue(m_gw.uploadTrack(t, d, m_app));
	}

	private List<String> names(Vector<Track> _tracks)
	{
		List<String> names = new ArrayList<>();
		for (Track t : _tracks) {
			// A '*' marks a track the server reports as belonging to the logged-in user.
			names.add(t.getName().replace(" " + m_tag, "") + (t.getIsOwn() ? "*" : ""));
		}
		return names;
	}

	@Test
	public void findTracksFiltersSortsAndKeepsOwnTracksToTheirOwner()
	{
		assertEquals(0, register("o" + m_tag, "o" + m_tag + "@example.org"));
		upload("Zugspitze", 1, 47.42, 10.98);
		upload("Alpspitze", 1, 47.56, 11.05);
		upload("Hochkönig", 2, 47.42, 13.06);
		GPSPosition garmisch = new GPSPosition(47.49, 11.09);

		// The fifth argument 1 gives alphabetical order, and 5 gives nearest first.
		assertEquals(List.of("Alpspitze*", "Hochkönig*", "Zugspitze*"), names(m_gw.findTracks(new FindTracksParameter(m_tag, garmisch, false, false, 1, 0))));
		Vector<Track> near = m_gw.findTracks(new FindTracksParameter(m_tag, garmisch, false, false, 5, 0));
		assertEquals(List.of("Alpspitze*", "Zugspitze*", "Hochkönig*"), names(near));
		// Alpspitze at (47.56, 11.05) lies closer to (47.49, 11.09) than Zugspitze at (47.42,
		// 10.98). Hochkönig, about two degrees further east, comes last.
		assertTrue(near.get(0).getDistanceToCurrentPosition() < near.get(1).getDistanceToCurrentPosition());
		FindTracksParameter ski = new FindTracksParameter(m_tag, garmisch, false, false, 1, 0);
		ski.setCategoryId(2);
		assertEquals(List.of("Hochkönig*"), names(m_gw.findTracks(ski)));
		// With no position, the lowercase word plus tag still finds only this track, so the text
		// match ignores case.
		assertEquals(List.of("Zugspitze*"), names(m_gw.findTracks(new FindTracksParameter("zugspitze " + m_tag, null, false, false, 1, 0))));

		// With the fourth argument true, the uploader sees all three tracks. Once p is logged in,
		// the same query returns none, and the ordinary search lists the tracks without '*'.
		assertEquals(3, m_gw.findTracks(new FindTracksParameter(null, null, false, true, 1, 0)).size());
		assertEquals(0, register("p" + m_tag, "p" + m_tag + "@example.org"));
		assertEquals(0, m_gw.findTracks(new FindTracksParameter(null, null, false, true, 1, 0)).size());
		assertEquals(List.of("Alpspitze", "Hochkönig", "Zugspitze"), names(m_gw.findTracks(new FindTracksParameter(m_tag, null, false, false, 1, 0))));
	}
}
