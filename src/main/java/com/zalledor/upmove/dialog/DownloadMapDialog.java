package com.zalledor.upmove.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zalledor.upmove.R;
import com.zalledor.upmove.asynctask.DownloadTilesTask;

import java.text.NumberFormat;
import java.util.Vector;

import microsoft.mappoint.TileSystem;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.BoundingBoxE6;

/**
 * Dialog to choose zoom levels and download the map tiles of the visible area.
 */
public class DownloadMapDialog extends Dialog implements View.OnClickListener {

	private static final String TAG = DownloadMapDialog.class.getSimpleName();
	private Button m_downloadBtn;
	private Context m_context = null;
	private BoundingBoxE6 m_screenRect;
	private ITileSource m_tileSource;
	private int m_currentZoomLevel;
	private Button m_changeZoomLevelsBtn = null;
	private CharSequence[] m_zoomLevelStrings;
	private int[] m_zoomLevels;
	private Vector<Integer> m_zoomLevelVector;
	private boolean[] m_checkedItems;

	/**
	 * 
	 * @param _context
	 * @param _currentZoomLevel
	 * @param _screenRect
	 * @param _tileSource
	 */
	public DownloadMapDialog(Context _context, int _currentZoomLevel, BoundingBoxE6 _screenRect, ITileSource _tileSource) {
		super(_context);
		m_context = _context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dia_downloadmap);

		setCancelable(true);
		setCanceledOnTouchOutside(false);

		m_downloadBtn = (Button) findViewById(R.id.downloadmap_dl_btn); 
		m_changeZoomLevelsBtn = (Button) findViewById(R.id.downloadmap_zoomlvls_btn);

		m_downloadBtn.setOnClickListener(this);
		m_changeZoomLevelsBtn.setOnClickListener(this);

		m_screenRect = _screenRect;
		m_tileSource = _tileSource;
		m_currentZoomLevel = _currentZoomLevel;

		final int maxZL = m_tileSource.getMaximumZoomLevel();
		// Offers every level from the current one up to the source maximum, inclusive. For
		// example, current 14 and max 18 give 5 levels (14 to 18). The current level must not
		// exceed the maximum, or the arrays below cannot be built or indexed.
		final int zlCount = maxZL - m_currentZoomLevel + 1;
		m_zoomLevelVector = new Vector<Integer>();
		m_zoomLevelStrings = new CharSequence[zlCount];
		m_zoomLevels = new int[zlCount];
		m_checkedItems = new boolean[zlCount];
		// build checkable item strings
		// in reverse string order (lowest first)
		for (int i = zlCount-1; i >= 0; i--) {
			// Index i always holds level current + i, so the last index is the most detailed
			// level. The loop direction does not change the result.
			m_zoomLevelStrings[i] = "Zoomlevel " + (m_currentZoomLevel + i);
			m_zoomLevels[i] = m_currentZoomLevel + i;

			// check the three lowest
			if (i >= zlCount - 3) {
				m_checkedItems[i] = true;
			}
		}
		// rename lowest to mark it
		m_zoomLevelStrings[zlCount-1] = m_zoomLevelStrings[zlCount-1] + "(tiefster Zoomlevel)";

		// calculate size for <download> button
		new CalculateDownloadSizeTask().execute();
	}

	@Override
	public void onClick(View _v) {
		if (_v == m_downloadBtn) {

			// Convert Boolean to Integerzoomlevel, each checked level once
			final Vector<Integer> zoomLevels = new Vector<Integer>();
			for (int i = 0; i < m_checkedItems.length; i++) {
				if (m_checkedItems[i]) {
					zoomLevels.add(m_zoomLevels[i]);
				}
			}

			// The tile download runs in its own task, and the dialog closes without waiting for
			// it.
			new DownloadTilesTask(m_context, zoomLevels,
					m_screenRect, m_tileSource).execute();
			dismiss();
		} else if (_v == m_changeZoomLevelsBtn) {

			AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
			builder.setTitle("Zoomlevel auswählen");
			// m_checkedItems is the chooser's initial state and is updated in place, so the
			// selection is kept between openings.
			builder.setMultiChoiceItems(m_zoomLevelStrings, m_checkedItems,
					new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which,
						boolean isChecked) {
					m_checkedItems[which] = isChecked;

				}
			});

			AlertDialog alert = builder.create();
			// Recomputes the size estimate whenever the chooser closes, however it was closed.
			alert.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					new CalculateDownloadSizeTask().execute();
				}
			});
			alert.show();

		}
	}

	/**
	 * Calculates the estimated download size for the checked zoom levels.
	 */
	class CalculateDownloadSizeTask extends AsyncTask<Void, Void, Void> {
		private int m_overallTileCount;

		@Override
		protected Void doInBackground(Void... params) {

			m_overallTileCount = 0;
			// Cleared first so that each run rebuilds the list from the current check state
			// instead of appending to it.
			m_zoomLevelVector.clear();

			// Convert Boolean to Integer
			// + clear all entries
			for (int i = 0; i < m_checkedItems.length; i++) {
				if (m_checkedItems[i]) {
					m_zoomLevelVector.add(m_zoomLevels[i]);
				}
			}

			final Vector<Point> upperLeftPoints = new Vector<Point>();
			final Vector<Point> bottomRightPoints = new Vector<Point>();

			// Calculate overall tilecount for all zoom levels
			for (int j = 0; j < m_zoomLevelVector.size(); j++) {
				final int zoom = m_zoomLevelVector.get(j);

				// BoundingBoxE6 holds degrees times one million, so dividing by 1E6 gives degrees;
				// for example, 48123456 becomes 48.123456.
				final Point upLeft = TileSystem.LatLongToPixelXY(
						m_screenRect.getLatNorthE6() / 1E6,
						m_screenRect.getLonWestE6() / 1E6, zoom, null);

				final Point botRight = TileSystem.LatLongToPixelXY(
						m_screenRect.getLatSouthE6() / 1E6,
						m_screenRect.getLonEastE6() / 1E6, zoom, null);

				// start and end points lie by 1 tile outside, in order to
				// cover all
				// needed tiles (tile x = 0 starts at -180 degrees)

				final Point upperLeft = TileSystem.PixelXYToTileXY(
						upLeft.x, upLeft.y, null);

				// Only the upper-left tile is moved one tile outward on each axis. The lower-right
				// tile is used as is.
				upperLeft.offset(-1, -1);
				upperLeftPoints.add(upperLeft);

				final Point lowerRight = TileSystem.PixelXYToTileXY(
						botRight.x, botRight.y, null);

				bottomRightPoints.add(lowerRight);

				// The tile range is inclusive on both axes. For example, x from 10 to 13 and y
				// from 20 to 22 gives 4 * 3 = 12 tiles.
				m_overallTileCount += (lowerRight.y - upperLeft.y + 1)
				* (lowerRight.x - upperLeft.x + 1);

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {

			// exchange <download> button text
			// one tile has an average of about 20 kb / file
			final double mb = ((m_overallTileCount * 0.02));
			// Uses the default locale, so the decimal separator follows the device, with at most
			// two fraction digits.
			final NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(2);

			m_downloadBtn.setText("Download (ca. " + nf.format(mb) + " mb)");
		}
	}

}
