package com.zalledor.upmove.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.zalledor.upmove.R;
import com.zalledor.upmove.TestHost;
import com.zalledor.upmove.data.NavTour;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.service.ILocationAndTrackService;

import billing.IabHelper;

/** The tracking screen, driven past the finish this build makes in onCreate, with the host's service and server. */
@RunWith(RobolectricTestRunner.class)
public class MainAcTest
{
	private static final double STEP = 0.00045; // about 50 m north
	private Application m_app;
	private ILocationAndTrackService m_svc;
	private long m_time = 1000000;

	@Before
	public void setUp()
	{
		m_app = TestHost.prepare();
		TestHost.startServer();
		m_svc = TestHost.startService();
		UpmoveApiGateway.getInstance().init(m_app);
	}

	@After
	public void tearDown()
	{
		IabHelper.setSelling(false);
	}

	/** Creates MainAc (it finishes itself at the end of onCreate, as meant) and runs it on. */
	private ActivityController<MainAc> controller()
	{
		ActivityController<MainAc> c = Robolectric.buildActivity(MainAc.class).create();
		assertTrue(c.get().isFinishing());
		c.start().postCreate(null).resume().visible();
		idle();
		return c;
	}

	private MainAc start()
	{
		return controller().get();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void ride(double _fromLat, float _speed, double... _alts)
	{
		for (int i = 0; i < _alts.length; i++) {
			m_time += 6000;
			TestHost.fix(_fromLat + i * STEP, 14.0, _alts[i], _speed, m_time);
		}
	}

	private static String text(MainAc _ac, int _id)
	{
		return ((TextView) _ac.findViewById(_id)).getText().toString();
	}

	private static void click(MainAc _ac, int _id)
	{
		_ac.onClick(_ac.findViewById(_id));
		idle();
	}

	private static AlertDialog alert()
	{
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog _d, int _which)
	{
		_d.getButton(_which).performClick();
		idle();
	}

	/** Start, choose the first category in the dialog. */
	private void startRecording(MainAc _ac)
	{
		click(_ac, R.id.main_start_btn);
		AlertDialog d = alert();
		ListView lv = (ListView) shadowOf(d).getView();
		shadowOf(lv).performItemClick(0);
		idle();
	}

	@Test
	public void recordingGrowsPathAndChartsPausesAndIsSavedAsNotUploadedTour()
	{
		MainAc ac = start();
		startRecording(ac);
		assertTrue(m_svc.isRecording());
		assertEquals(View.VISIBLE, ac.findViewById(R.id.main_poiinput).getVisibility());

		ride(48.0, 5f, 500, 510, 520, 530, 540);
		assertEquals("5 m", text(ac, R.id.main_header_accuracy));
		assertEquals(ac.m_datasetDistance.getSeries()[0].getY(3), Double.parseDouble(text(ac, R.id.main_altitude_current)), 1);
		assertEquals(4, ac.m_datasetDistance.getSeries()[0].getItemCount());
		assertEquals(4, ac.m_datasetMinutes.getSeries()[0].getItemCount());
		// the axes span the altitudes, 20 m either side
		assertEquals(ac.m_datasetDistance.getSeries()[0].getY(0) - 20, ac.m_rendererDistance.getYAxisMin(), 0.1);
		assertEquals(ac.m_datasetDistance.getSeries()[0].getY(3) + 20, ac.m_rendererDistance.getYAxisMax(), 0.1);
		assertEquals("18", text(ac, R.id.main_speed_current));
		click(ac, R.id.main_speed_current_root); // toggles to the average
		click(ac, R.id.main_speed_current_root); // and the maximum
		assertEquals("18", text(ac, R.id.main_speed_current));

		click(ac, R.id.main_pause_btn);
		ride(49.0, 5f, 700, 700);
		click(ac, R.id.main_start_btn); // a paused recording resumes
		ride(48.0 + 5 * STEP, 5f, 540, 540);

		click(ac, R.id.main_stop_btn);
		Dialog nd = ShadowDialog.getLatestDialog();
		((EditText) nd.findViewById(R.id.nametour_name)).setText("Hausrunde");
		nd.findViewById(R.id.nametour_ok_button).performClick();
		idle();
		assertFalse(m_svc.isRecording());
		UpmoveApiGateway gw = UpmoveApiGateway.getInstance();
		gw.resetTourCache();
		Track t = gw.getOwnTracks().get(0);
		assertEquals("Hausrunde", t.getName());
		assertTrue(gw.isTrackNotUploaded(t.getId()));
		assertEquals(0, ac.m_datasetDistance.getSeries()[0].getItemCount()); // the next one starts anew

		startRecording(ac); // a second recording puts points on the chart from its start
		ride(48.0, 5f, 500, 510, 520);
		assertEquals(2, ac.m_datasetDistance.getSeries()[0].getItemCount());
	}
}
