/*
 * Builds tour data for the activity tests against the server that TestHost starts; the constructor
 * starts it and fills the gateway's category and road-type caches, which the tour helpers use.
 * gpx() and data() produce the GPX text and road-type list. tour() saves a new own tour on the
 * device, stored() saves it again under a server-style id, and upload() sends a tour to the server
 * and reads it back through find(). The dialog and touch helpers drive screens and run the main
 * looper, so their handlers have fired before a test checks the result.
 */
package com.zalledor.upmove.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.UUID;

import org.robolectric.shadows.ShadowAlertDialog;

import com.zalledor.upmove.TestHost;
import com.zalledor.upmove.data.api.RoadType;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.api.TrackData;
import com.zalledor.upmove.data.parameter.FindTracksParameter;
import com.zalledor.upmove.data.parameter.RegisterParameter;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

/** The tours' test fixture: the server and gateway, users, GPX tours and a finger that swipes. */
class Tours
{
	/**
	 * KM is one kilometre in degrees of latitude, since a degree of latitude spans about 111.2 km;
	 * gpx() steps north by it.
	 */
	static final double LAT = 48.3, LON = 14.3, KM = 1 / 111.2;
	final Application app;
	final UpmoveApiGateway gw;
	/**
	 * A "t" plus seven hex digits of a random UUID, appended to every nickname, so that each
	 * instance registers users with names of its own.
	 */
	final String tag = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 7);

	Tours()
	{
		TestHost.startServer();
		app = TestHost.prepare();
		gw = TestHost.gateway();
		gw.loadCategoriesIntoCache();
		gw.loadCategoryRoadTypesIntoCache();
	}

	/** Registers (and so logs in) a new lite user. */
	void register(String _nick)
	{
		String nick = _nick + tag;
		// registerUser must return 0; the mail address and the nickname both carry the tag.
		assertEquals(0, gw.registerUser(app, new RegisterParameter(nick + "@example.org", 0, false, nick, "geheim", null, 1)));
	}

	/** A GPX track of _n points 1 km apart going north from _lat, climbing 50 m a point. */
	static String gpx(String _name, double _lat, int _n)
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\" creator=\"t\"><trk><name>" + _name + "</name><trkseg>");
		for (int i = 0; i < _n; i++) {
			// Elevation climbs 50 m a point from 500 m, so for _n = 3 the points sit at 500, 550
			// and 600 m, one minute apart.
			sb.append("<trkpt lat=\"" + (_lat + i * KM) + "\" lon=\"" + LON + "\"><ele>" + (500 + 50 * i) + "</ele><time>2013-05-01T10:0" + i + ":00Z</time></trkpt>");
		}
		return sb.append("</trkseg></trk></gpx>").toString();
	}

	/** A tour of _n points at _lat with road types _types (type, from metres, ...). */
	Track tour(String _name, int _category, double _lat, int _n, int... _types)
	{
		Track t = new Track();
		t.setId(gw.getNewTempId());
		t.setName(_name);
		t.setCategoryId(_category);
		t.setIsOwn(true);
		t.setDuration(125);
		// Length and elevation difference match the points: for _n = 6 that is 5000 m and 250 m.
		t.setLength(1000 * (_n - 1));
		t.setElevationDifference(50 * (_n - 1));
		t.setUphill(3.5f);
		t.setDescription("Über die Alm " + _name);
		TrackData d = data(t, _lat, _n, _types);
		assertTrue(gw.saveTourToSd(t, d, true, app));
		return t;
	}

	/** A tour stored as downloaded (own and uploaded, or another user's) under a new server-like id. */
	Track stored(String _name, boolean _own, int... _types)
	{
		Track t = tour(_name, 3, LAT, 6, _types);
		// The copy under the temporary id is removed first, so only the copy saved again stays on
		// the device.
		gw.deleteTrackAndDataFromSD(t.getId(), true, true);
		// The new id lies between 2000000 and 2000000 + 2^24 - 1, away from the temporary id just
		// deleted.
		t.setId(2000000 + new java.util.Random().nextInt(1 << 24));
		t.setIsOwn(_own);
		assertTrue(gw.saveTourToSd(t, data(t, LAT, 6, _types), false, app));
		return t;
	}

	TrackData data(Track _t, double _lat, int _n, int... _types)
	{
		TrackData d = new TrackData();
		d.setId(_t.getId());
		d.setTrackId(_t.getId());
		d.setData(new String[] { gpx(_t.getName(), _lat, _n) });
		d.setFormat(1);
		// Road types come in pairs of type and starting distance: {1, 0, 2, 3000} gives type 1
		// from 0 m and type 2 from 3000 m. With no values the data keeps no road types, and an odd
		// last value is dropped because the array size rounds down.
		if (_types.length > 0) {
			RoadType[] rts = new RoadType[_types.length / 2];
			for (int i = 0; i < rts.length; i++) {
				rts[i] = new RoadType();
				rts[i].setType(_types[2 * i]);
				rts[i].setDistance(_types[2 * i + 1]);
			}
			d.setRoadTypes(rts);
		}
		return d;
	}

	/** Uploads a tour for the logged-in user and takes it off the device again; returns the server's copy. */
	Track upload(String _name, int _category, double _lat, int _n, int... _types)
	{
		Track t = tour(_name, _category, _lat, _n, _types);
		assertTrue(gw.uploadTrack(t, gw.loadTrackdataFromSd(t.getId(), true), app));
		// The device copy is removed, so the returned track is the one the server lists, or null
		// if the search misses it.
		gw.deleteTrackAndDataFromSD(t.getId(), false, true);
		return find(_name);
	}

	/** The server's tour of that name, or null. */
	Track find(String _name)
	{
		for (Track t : gw.findTracks(new FindTracksParameter(_name, null, false, false, 1, 0))) {
			// The search can return other tours as well, so only an exact name match counts.
			if (t.getName().equals(_name)) {
				return t;
			}
		}
		return null;
	}

	static void await(java.util.function.BooleanSupplier _done)
	{
		// Fails the test with "timed out" when TestHost.waitUntil gives up.
		assertTrue("timed out", TestHost.waitUntil(_done));
	}

	static AlertDialog alert()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps an entry of the list that the latest alert dialog shows. */
	static void pick(int _position)
	{
		shadowOf((ListView) shadowOf(alert()).getView()).performItemClick(_position);
		// Running the main looper lets the click's posted work finish before the test looks at the
		// result.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** A finger swiping 300 px across _v, to the left for _left. */
	static void swipe(View _v, boolean _left)
	{
		long t = SystemClock.uptimeMillis();
		// Left swipes run from x 400 to 100 and right swipes from 100 to 400, all at y 300. The
		// move lands halfway, 20 ms after the down and 20 ms before the up.
		float x = _left ? 400 : 100, dx = _left ? -300 : 300;
		_v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
		_v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, 300, 0));
		_v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, 300, 0));
	}
}
