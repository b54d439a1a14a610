/*
 * Stands in for the phone and its surroundings in Robolectric tests. The setup helpers gateway(),
 * startServer(), startService() and deliverPushIntents() all call prepare() first, so each can be
 * called on its own. Call order matters in two places: startServer() must come before gateway(),
 * because the gateway's init reads the address that startServer() stores, and sensors must be
 * added before startService() creates the tracking service. Fixes, sensor readings and belt bytes
 * are pushed in through Robolectric's shadows. waitUntil() and passTime() drive the main looper so
 * that posted callbacks and AsyncTask results reach the app.
 */
package com.zalledor.upmove;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.service.ILocationAndTrackService;
import com.zalledor.upmove.service.LocationAndTrackService;

import apiserver.ApiServer;

/**
 * The host's part that a phone would do and Robolectric does not: mounted external storage, the
 * granted permissions and the phone's ANDROID_ID; shared by the tests and the start command. The
 * phone reports no mobile or wifi network, so osmdroid fetches no map tiles from the internet (this
 * machine has none); the API server and the test tile server are reached on loopback all the same.
 */
public class TestHost
{
	/**
	 * Written into Settings.Secure by prepare(); the push-token test looks up the server's stored
	 * token under this same value.
	 */
	public static final String ANDROID_ID = "5f3a9c27e81b4d60";

	/**
	 * Can be called any number of times, since each step overwrites the same state. Returns the
	 * application Robolectric created for the running test.
	 */
	public static Application prepare()
	{
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.READ_PHONE_STATE);
		// A null active network is how the shadow reports that there is no connection at all.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Stored through the content resolver, so the app reads it the same way it would read the
		// real setting.
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, ANDROID_ID);
		return app;
	}

	/** The gateway as the app's start-up leaves it, with its tour cache emptied. */
	public static UpmoveApiGateway gateway()
	{
		// The gateway is a process-wide singleton. Init is rerun with this test's application
		// because Robolectric creates a new one for every test, and the tour cache is emptied so
		// tours from an earlier test do not show through.
		UpmoveApiGateway gw = UpmoveApiGateway.getInstance();
		gw.init(prepare());
		gw.resetTourCache();
		return gw;
	}

	/**
	 * Started once per JVM and never stopped here, so accounts and counters that one test creates
	 * remain on the server for the next.
	 */
	private static ApiServer s_server;

	/**
	 * The replacement API server (one per JVM, reused), its address put into the setting the
	 * gateway's init reads. Call it before the gateway's init.
	 */
	public static ApiServer startServer()
	{
		if (s_server == null) {
			s_server = ApiServer.start();
		}
		// Written on every call, not only when the server starts: each test gets a fresh
		// application with empty preferences, and a test may point the setting elsewhere
		// (AccountScreensTest stores the address of a stopped server). commit() writes at once, so
		// a gateway init that follows sees the value.
		prepare().getSharedPreferences("com.zalledor.upmove", Context.MODE_PRIVATE).edit()
				.putString("com.brisalor.apiurl", s_server.getUrl()).commit();
		return s_server;
	}

	/** Creates the tracking service as Android would and hands its binder to bindService. */
	public static ILocationAndTrackService startService()
	{
		Application app = prepare();
		// Only create() is run, with no start command. The binder that onBind returns is cast
		// directly to ILocationAndTrackService, so it must implement that interface itself.
		IBinder binder = Robolectric.buildService(LocationAndTrackService.class).create().get().onBind(null);
		// Registers the binder for the service's component, so a later bindService from an
		// activity connects to this same instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationAndTrackService.class), binder);
		return (ILocationAndTrackService) binder;
	}

	/** Delivers a GPS fix (accuracy 5 m) a second after the last, as the location stack would. */
	public static void fix(double _lat, double _lon, double _alt, float _speed, long _time)
	{
		// Advancing the main looper's clock by one second first makes each fix's elapsed-realtime
		// one second later than the previous fix's. The Location's own time is whatever the caller
		// passes; lap() in CyclometerAcTest steps it by 6 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(_lat);
		l.setLongitude(_lon);
		l.setAltitude(_alt);
		l.setSpeed(_speed);
		l.setAccuracy(5);
		l.setTime(_time);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(l);
		// Runs the listener callbacks posted for the simulated fix before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void setGpsEnabled(boolean _enabled)
	{
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, _enabled);
		// Idles so that listeners told of the provider change run before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Looked up from the current application on every call, so it is always the running test's
	 * manager.
	 */
	private static LocationManager locationManager()
	{
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Gives the phone a pressure sensor; add it before the service starts. */
	public static void addPressureSensor()
	{
		addSensor(Sensor.TYPE_PRESSURE);
	}

	/** Gives the phone a sensor of the type; add it before the app starts to listen. */
	public static void addSensor(int _type)
	{
		// The shadow lists only sensors added this way; getDefaultSensor in sense() finds nothing
		// for a type that was never added.
		shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(_type));
	}

	/** Sends a pressure reading (hPa) to the listeners of the pressure sensor. */
	public static void pressure(float _hPa)
	{
		sense(Sensor.TYPE_PRESSURE, _hPa);
	}

	/** Sends a reading to the listeners of the sensor of the type. */
	public static void sense(int _type, float _value)
	{
		// addSensor must have been called for the type first. The event carries a single value and
		// a System.nanoTime() timestamp.
		Sensor sensor = sensorManager().getDefaultSensor(_type);
		shadowOf(sensorManager()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { _value }).setTimestamp(System.nanoTime()).build());
	}

	private static SensorManager sensorManager()
	{
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** The RFCOMM socket that the app gets for a Bluetooth belt at the address. */
	public static BluetoothSocket belt(String _address) throws IOException
	{
		// Grants BLUETOOTH_CONNECT and switches the shadow adapter on before asking it for the
		// remote device.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// A new random UUID is passed on every call. The socket returned is the one whose input
		// stream send() feeds.
		return adapter.getRemoteDevice(_address).createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	/** Sends bytes from the belt and waits until the app has read them. */
	public static void send(BluetoothSocket _belt, byte[] _bytes) throws Exception
	{
		// Bytes written to the feeder become readable on the socket's input stream.
		OutputStream feeder = shadowOf(_belt).getInputStreamFeeder();
		feeder.write(_bytes);
		feeder.flush();
		// Polls every 10 ms, at most 200 times (about 2 s), until the stream holds nothing unread.
		// If nothing reads it, the method returns after that time without failing.
		for (int i = 0; i < 200 && _belt.getInputStream().available() > 0; i++) {
			Thread.sleep(10);
		}
	}

	/**
	 * Idles the main looper until _done holds, while AsyncTasks finish on their threads; at most
	 * 20 s of wall time.
	 */
	public static boolean waitUntil(java.util.function.BooleanSupplier _done)
	{
		// The 20 000 ms deadline is wall-clock time. The looper's own clock is not advanced here,
		// so timers due later fire only if _done calls passTime itself, as started() in
		// CyclometerAcTest does.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idles before each check so that results posted back by background threads are
			// delivered. _done is always evaluated at least once, even when the deadline has
			// already passed.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			if (_done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as if the deadline had passed.
				return false;
			}
		}
	}

	/** Lets _ms of the main looper's clock pass (the app's timers), idling as it goes. */
	public static void passTime(long _ms)
	{
		// Runs every task that falls due within the span, in time order, and leaves the looper
		// clock _ms later; passTime(0) runs only what is due now.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(_ms));
	}

	/**
	 * Delivers the push registrations that the app's start-up asked for: the intents started for
	 * GCMIntentService reach that service as on a phone. Other started services stay queued.
	 */
	public static void deliverPushIntents()
	{
		Application app = prepare();
		// Intents are started again only after the loop. getNextStartedService removes each intent
		// it returns, so restarting them inside the loop would hand them straight back to it
		// without end. Collected this way, they are queued again in their original order.
		java.util.List<android.content.Intent> others = new java.util.ArrayList<>();
		android.content.Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			// Matched by the component's class name; intents without a component are kept for
			// requeueing.
			if (i.getComponent() != null && GCMIntentService.class.getName().equals(i.getComponent().getClassName())) {
				// Each push intent gets its own service instance, created and given one start
				// command with start id 1.
				org.robolectric.Robolectric.buildService(GCMIntentService.class, i).create().startCommand(0, 1);
			} else {
				others.add(i);
			}
		}
		for (android.content.Intent o : others) {
			app.startService(o);
		}
	}

	/** A private field of the app's object (or of its superclasses), as a test reads it. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object _o, String _name)
	{
		// Walks from the runtime class up to Object, so a field declared in a superclass is found
		// too. The first class that declares the name wins, so a subclass field hides one of the
		// same name further up.
		for (Class<?> c = _o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(_name);
				f.setAccessible(true);
				// The unchecked cast lets callers assign the result to any type; a mismatch shows
				// only as a ClassCastException at the caller's assignment.
				return (T) f.get(_o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		// Reached only when no class in the chain declares the name.
		throw new AssertionError("no field " + _name);
	}
}
