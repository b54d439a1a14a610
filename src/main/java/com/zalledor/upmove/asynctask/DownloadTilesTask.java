/*
 * Downloads the map tiles covering a bounding box at each requested zoom level while a horizontal
 * progress dialog counts them. doInBackground first turns the box corners into a tile range per
 * zoom and sums the total, then fetches every tile through MapDownloadUtils.loadTile and publishes
 * the running count after each one. Cancelling the dialog sets a flag that the loop checks after
 * each tile, ending it with false. onPostExecute shows a success or cancel toast and closes the
 * dialog.
 */
package com.zalledor.upmove.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Point;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zalledor.upmove.utilities.MapDownloadUtils;

import java.util.Vector;

import microsoft.mappoint.TileSystem;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.MyMath;

public class DownloadTilesTask extends AsyncTask<Void, Integer, Boolean> implements OnCancelListener
{
	/**
	 * Written on the UI thread by onCancel and read by the background loop, so volatile makes the
	 * change visible there.
	 */
	private volatile boolean isCancelled;

	// member
	private ProgressDialog m_progress = null;

	private int m_overallTileCount;

	private int m_currentProgress;
	
	private Vector<Integer> m_zoomLevels;
	
	private BoundingBoxE6 m_screenRect;
	
	private ITileSource m_tileSource;

	/**
	 * Kept when the package lookup below fails, so requests always carry some user agent.
	 */
	private String m_userAgent = "upmove/android";
	
	/**
	 * 
	 * @param _ctx
	 */
	public DownloadTilesTask(Context _ctx, Vector<Integer> _zoomLevels, BoundingBoxE6 _screenRect, ITileSource _tileSource)
	{
		m_progress = new ProgressDialog(_ctx);
		m_zoomLevels = _zoomLevels;
		m_screenRect = _screenRect;
		m_tileSource = _tileSource;
		m_overallTileCount = 0;
		m_currentProgress = 0;
		isCancelled = false;
		
		try
		{
			m_userAgent = "upmove/android"
					+ "(Version: "
					+ _ctx.getPackageManager().getPackageInfo(_ctx.getPackageName(), 0).versionName
					+ ")";
		}
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute()
	{
		m_progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_progress.setTitle("Synchronisieren");

		m_progress.show();
		// Backing out of the dialog runs onCancel, while taps outside it do not cancel.
		m_progress.setOnCancelListener(this);
		m_progress.setCanceledOnTouchOutside(false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Boolean doInBackground(Void... _params)
	{
		Vector<Point> upperLeftPoints = new Vector<Point>();
		Vector<Point> bottomRightPoints = new Vector<Point>();
		
		
		for (int j=0;j<m_zoomLevels.size();j++)
		{
			int zoom = m_zoomLevels.get(j);
			// Bounds are stored in microdegrees, so dividing by one million gives degrees;
			// north-west maps to the upper-left pixel and south-east to the lower-right.
			Point upLeft = TileSystem.LatLongToPixelXY((double)m_screenRect.getLatNorthE6() / 1000000,
					(double)m_screenRect.getLonWestE6() / 1000000,
					zoom,
					null);

			Point botRight = TileSystem.LatLongToPixelXY((double)m_screenRect.getLatSouthE6() / 1000000,
					(double)m_screenRect.getLonEastE6() / 1000000,
					zoom,
					null);
			
			
			Point upperLeft = TileSystem.PixelXYToTileXY(upLeft.x, upLeft.y, null);
			// Only the upper-left corner grows by one tile in each direction, so the range can
			// start at -1.
			upperLeft.offset(-1, -1);
			upperLeftPoints.add(upperLeft);
			
			
			Point lowerRight = TileSystem.PixelXYToTileXY(botRight.x, botRight.y, null);
			bottomRightPoints.add(lowerRight);
			
			// Ranges are inclusive; upper-left (10,20) and lower-right (12,21) add
			// (21-20+1)*(12-10+1) = 6 tiles.
			m_overallTileCount += (lowerRight.y - upperLeft.y + 1) * (lowerRight.x - upperLeft.x + 1);
		}
		// The total is fixed before any download, so progress runs up to this maximum.
		m_progress.setMax(m_overallTileCount);
		
		
		for (int i=0;i<m_zoomLevels.size();i++)
		{
			Point upperLeft = upperLeftPoints.get(i);
			Point lowerRight = bottomRightPoints.get(i);
			
			// A zoom level has 2^zoom tiles per axis, and mod wraps indices into 0..2^zoom-1, so
			// -1 at zoom 3 becomes tile 7.
			int mapTileUpperBound = 1 << m_zoomLevels.get(i);
			for (int y = upperLeft.y; y <= lowerRight.y; y++)
			{
				for (int x = upperLeft.x; x <= lowerRight.x; x++)
				{
					final int tileY = MyMath.mod(y, mapTileUpperBound);
					final int tileX = MyMath.mod(x, mapTileUpperBound);
					final MapTile tile = new MapTile(m_zoomLevels.get(i), tileX, tileY);
					
					MapDownloadUtils.loadTile(m_tileSource, tile, m_userAgent);
					
					// update progress dialog
					publishProgress(++m_currentProgress);
					
					// The flag is checked only after the current tile finishes and its progress is
					// published.
					if (isCancelled)
					{
						return false;
					}
				}
			}
		}

		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
	 */
	@Override
	protected void onProgressUpdate(Integer... _progress)
	{
		m_progress.setProgress(_progress[0]);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPostExecute(Result)
	 */
	@Override
	protected void onPostExecute(Boolean _success)
	{
		// Success and cancel each get their own toast, and the dialog is dismissed in every case.
		if (_success)
		{
			Toast.makeText(m_progress.getContext(),
					"Deine Kartenausschnitte wurden erfolgreich heruntergeladen und stehen nun offline zur Verf\u00fcgung.",
					Toast.LENGTH_LONG).show();
		}

		if (isCancelled)
		{
			Toast.makeText(m_progress.getContext(), 
					"Der Kartendownload wurde abgebrochen.",
					Toast.LENGTH_LONG).show();
		}
		
		m_progress.dismiss();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	@Override
	public void onCancel(DialogInterface _dialog)
	{
		isCancelled = true;
	}
}
