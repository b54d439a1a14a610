package com.zalledor.upmove.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import org.osmdroid.SensorEventListenerProxy;

public class FullScreenImageDialog extends Dialog implements View.OnClickListener,
		SensorEventListener {

	private ImageView m_fsImage = null;
	public SensorEventListenerProxy mSensorListener = null;
	private boolean m_rotation = false;
	private String m_imgUrl = null;

	private final SensorManager mSensorManager;
	
	public FullScreenImageDialog(Context _context, String _imgUrl) {
		super(_context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dia_fullscreen_image);
		m_fsImage = (ImageView) findViewById(R.id.dia_fsimage);
		m_fsImage.setOnClickListener(this);

		mSensorManager = (SensorManager) _context
				.getSystemService(Context.SENSOR_SERVICE);

		mSensorListener = new SensorEventListenerProxy(mSensorManager);
		mSensorListener.startListening(this, Sensor.TYPE_ORIENTATION,
				SensorManager.SENSOR_DELAY_UI);

		// init in standard mode
		final Matrix m = new Matrix();
		// The initial image is rotated 90 degrees, which matches m_rotation being false.
		m.postRotate(90);
		m_rotation = false;
		m_imgUrl = _imgUrl;
		
		// TODO: cache images ?
		final Bitmap bmOrg = UpmoveApiGateway.getInstance().downloadImageSync(m_imgUrl);
		// If the download yields no bitmap, show() keeps the dialog closed instead of showing an
		// empty view.
		if (bmOrg == null) {
			mSensorListener.stopListening();
		} else {

			final Bitmap bmNew = Bitmap.createBitmap(bmOrg, 0, 0,
					bmOrg.getWidth(), bmOrg.getHeight(), m, true);
			m_fsImage.setImageBitmap(bmNew);

		}
	}

	@Override
	public void onClick(View _v) {
		if (_v == m_fsImage) {
			dismiss();
		}
	}

	@Override
	public void show() {
		if (m_fsImage.getDrawable() != null) {
			super.show();
		}
	}

	@Override
	protected void onStop() {
		mSensorListener.stopListening();
		super.onStop();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			if (event.values != null) {
				// For TYPE_ORIENTATION, values[2] is the roll in degrees, from -90 to 90, whatever
				// the compass heading: above 0 with the left edge down, below 0 with the right
				// edge down.
				final float orientation = event.values[2];

				// m_rotation records the rotation on screen (true for 270, false for 90), so a
				// branch runs only when the roll crosses 0, not on every event. A value of
				// exactly 0 changes nothing.
				if (orientation < 0 && !m_rotation) {
					// change rotation
					final Bitmap bmOrg = UpmoveApiGateway.getInstance().downloadImageSync(m_imgUrl);
					final Matrix m = new Matrix();
					m.postRotate(270);
					m_rotation = false;
					if (bmOrg == null) {
						dismiss();
					} else {

						final Bitmap bmNew = Bitmap.createBitmap(bmOrg, 0, 0,
								bmOrg.getWidth(), bmOrg.getHeight(), m, true);
						m_fsImage.setImageBitmap(bmNew);

					}
					m_rotation = true;

				} else if (orientation > 0 && m_rotation) {
					final Bitmap bmOrg = UpmoveApiGateway.getInstance().downloadImageSync(m_imgUrl);
					final Matrix m = new Matrix();
					m.postRotate(90);
					m_rotation = false;
					if (bmOrg == null) {
						dismiss();
					} else {

						final Bitmap bmNew = Bitmap.createBitmap(bmOrg, 0, 0,
								bmOrg.getWidth(), bmOrg.getHeight(), m, true);
						m_fsImage.setImageBitmap(bmNew);

					}
					m_rotation = false;
				}

			}
		}

	}

}
