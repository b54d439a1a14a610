/*
 * A timer that reports, once per second on the main thread, the milliseconds elapsed since a base
 * time. start posts a self-rescheduling runnable, and stop clears the running flag and removes the
 * queued callback. The base and flag are volatile so a stop from another thread is seen by the
 * next tick.
 */
package com.zalledor.upmove.views;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Timer of a running lap: ticks once a second on the UI thread with the milliseconds elapsed since
 * its base (SystemClock.elapsedRealtime). Not a view; the screen shows the ticks itself.
 */
public class UpmoveChronometer {

	public interface OnChronometerTickListener {
		void onChronometerTick(long _time);
	}

	private final OnChronometerTickListener m_listener;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private volatile long m_base;
	private volatile boolean m_running = false;

	private final Runnable m_tick = new Runnable() {
		@Override
		public void run() {
			// A tick already running when stop is called from another thread sees the cleared flag
			// and neither reports nor reschedules.
			if (!m_running)
				return;
			m_listener.onChronometerTick(SystemClock.elapsedRealtime() - m_base);
			// Rescheduling 1000 ms after each tick runs, so ticks can drift slightly later over
			// time.
			m_handler.postDelayed(this, 1000);
		}
	};

	public UpmoveChronometer(OnChronometerTickListener _listener) {
		m_listener = _listener;
	}

	/** Starts from now. */
	public void start() {
		start(SystemClock.elapsedRealtime());
	}

	/** Starts (or resumes) counting from the given elapsedRealtime base. */
	public void start(long _base) {
		m_base = _base;
		m_running = true;
		// Removing the pending tick first means a repeated start never runs two tick chains at
		// once.
		m_handler.removeCallbacks(m_tick);
		// Posted without delay, so the first tick follows promptly: about 0 ms from now, or the
		// time already elapsed since an earlier base when resuming.
		m_handler.post(m_tick);
	}

	/** May be called from any thread. */
	public void stop() {
		m_running = false;
		m_handler.removeCallbacks(m_tick);
	}
}
