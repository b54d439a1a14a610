/*
 * Shows own tracks, alien tracks and an online track search as three swipeable pages of one
 * ViewFlipper, with three footer dots marking the current page. LoadTracksFromSDTask reads both
 * stored lists from the gateway and hands them to their adapters, and SearchTask fills the search
 * page from findTracks. SyncTask uploads pending own tracks, downloads and saves the track list
 * that findTracks returns, then reloads from the device. Imports arrive by intent, sometimes
 * through a category dialog, and run in ImportTourTask, which also reloads on success. The field
 * m_current, the flipper's displayed child and the footer dots must change together, and onFling,
 * setHeaderViewCount and the load task keep them in step.
 */
package com.zalledor.upmove.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zalledor.upmove.R;
import com.zalledor.upmove.activities.community.CommunityAc;
import com.zalledor.upmove.adapter.TracksAdapter;
import com.zalledor.upmove.adapter.TracksSectionAdapter;
import com.zalledor.upmove.asynctask.LoadConfigurationTask;
import com.zalledor.upmove.comparator.TrackComparator;
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.data.api.Categories;
import com.zalledor.upmove.data.api.GPSPosition;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.api.TrackData;
import com.zalledor.upmove.data.parameter.DownloadTrackDataParameter;
import com.zalledor.upmove.data.parameter.FindTracksParameter;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.utilities.IntentUtil;
import com.zalledor.upmove.views.AmazingListView;

import java.util.Collections;
import java.util.Vector;

/**
 * Hauptbildschirm fuer Touranzeige
 */
public class TourAc extends Activity implements OnClickListener, OnTouchListener,
                                                OnGestureListener, OnItemClickListener,
                                                OnEditorActionListener
{

  private final static String    TAG                            = TourAc.class.getSimpleName();
  /**
   * Boolean extra that handleTourImport checks first; an import starts only when an intent carries
   * it as true, whatever its data or type.
   */
  public static final String     INTENT_IMPORT                  = "com.brisalor.tour.import";

  private static final int       SWIPE_MIN_DISTANCE             = 120;
  private static final int       SWIPE_MAX_OFF_PATH             = 250;
  private static final int       SWIPE_THRESHOLD_VELOCITY       = 200;

  RelativeLayout                 m_ownRel, m_alienRel;
  ListView                       m_ownList, m_alienList;

  EditText                       m_searchField;
  TextView                       m_filterAll, m_filterLocation;

  AmazingListView                     m_searchList;
  TracksSectionAdapter                m_searchAAdapter;
  RelativeLayout                 m_searchRel = null;
  /**
   * SearchTask replaces this with the result of findTracks, which may be null; the search adapter
   * is built over the empty Vector created in onCreate.
   */
  Vector<Track>                  m_searchTracks = null;

  ImageView                      m_footerImg1, m_footerImg2, m_footerImg3;

  TextView                       m_syncBtn;

  /**
   * Backing lists for the two stored-track pages; SyncTask reads m_ownTracks to find the tracks
   * still to upload.
   */
  Vector<Track>                  m_ownTracks, m_alienTracks;

  private RelativeLayout         m_menu_gps, m_menu_tour, m_menu_more, m_menu_community, m_menu_upgrade;

  /**
   * Sets the search mode in onEditorAction: true sorts by distance and false by name. It starts
   * true, which matches the location button highlighted in onCreate, and onClick switches it.
   */
  private boolean                m_isFilterLocation             = true;

  private ViewFlipper            m_viewFlipper;

  private LayoutInflater         m_inflater;

  private GestureDetector        m_gestureDetector;

  TracksAdapter                  m_ownTourAdapter;
  TracksAdapter                  m_alienTourAdapter;

  @Override
  protected void onCreate(final Bundle _savedInstanceState)
  {
    Log.v(TAG, "onCreate");

    super.onCreate(_savedInstanceState);
    setContentView(R.layout.ac_tour);

    m_inflater = LayoutInflater.from(this);

    m_menu_gps = (RelativeLayout) findViewById(R.id.menu_gps);
    m_menu_tour = (RelativeLayout) findViewById(R.id.menu_tour);
    m_menu_more = (RelativeLayout) findViewById(R.id.menu_more);
    m_menu_community = (RelativeLayout) findViewById(R.id.menu_community);
    m_menu_upgrade = (RelativeLayout) findViewById(R.id.menu_upgrade);

    m_menu_gps.setOnClickListener(this);
    m_menu_tour.setOnClickListener(this);
    m_menu_more.setOnClickListener(this);
    m_menu_community.setOnClickListener(this);
    m_menu_upgrade.setOnClickListener(this);

    m_viewFlipper = (ViewFlipper) findViewById(R.id.tour_viewflipper);
    // Touches on the flipper and on each list go to onTouch, which feeds the gesture detector, so
    // a horizontal fling pages the flipper even when it starts on a list.
    m_viewFlipper.setOnTouchListener(this);

    m_footerImg1 = (ImageView) findViewById(R.id.tour_footer_nav_1);
    m_footerImg2 = (ImageView) findViewById(R.id.tour_footer_nav_2);
    m_footerImg3 = (ImageView) findViewById(R.id.tour_footer_nav_3);

    // The pages are inflated without a parent and added to the flipper further down, so their
    // child views are looked up inside each page and not in the activity layout.
    m_ownRel = (RelativeLayout) m_inflater.inflate(R.layout.vi_tour_own, null);
    m_alienRel = (RelativeLayout) m_inflater.inflate(R.layout.vi_tour_alien, null);
    m_searchRel = (RelativeLayout) m_inflater.inflate(R.layout.vi_tour_search, null);

    m_ownList = (ListView) m_ownRel.findViewById(R.id.tour_list_own);
    m_syncBtn = (TextView) m_ownRel.findViewById(R.id.tour_own_sync);

    m_alienList = (ListView) m_alienRel.findViewById(R.id.tour_list_alien);

    m_searchList = (AmazingListView) m_searchRel.findViewById(R.id.tour_list_search);

    m_searchField = (EditText) m_searchRel.findViewById(R.id.tour_search_field);
    m_filterLocation = (TextView) m_searchRel.findViewById(R.id.tour_search_filter_location);
    m_filterAll = (TextView) m_searchRel.findViewById(R.id.tour_search_filter_all);
    m_searchField.setOnEditorActionListener(this);

    m_syncBtn.setOnClickListener(this);

    m_ownList.setOnTouchListener(this);
    m_alienList.setOnTouchListener(this);
    m_searchList.setOnTouchListener(this);

    m_ownList.setOnItemClickListener(this);
    m_alienList.setOnItemClickListener(this);
    m_searchList.setOnItemClickListener(this);

    m_filterLocation.setOnClickListener(this);
    m_filterAll.setOnClickListener(this);

    // The import runs in a background task, so the lists created below exist by the time its
    // onPostExecute reloads them. A recreated screen (saved state) has imported already.
    if (_savedInstanceState == null)
    {
      this.handleTourImport(getIntent());
    }

    m_ownTracks = new Vector<Track>();
    m_alienTracks = new Vector<Track>();
    m_searchTracks = new Vector<Track>();

    // Both adapters start empty; onResume then sees two empty lists and starts the first load from
    // the device.
    m_ownTourAdapter = new TracksAdapter(this, m_inflater, m_ownTracks);
    m_alienTourAdapter = new TracksAdapter(this, m_inflater, m_alienTracks);

    m_ownList.setAdapter(m_ownTourAdapter);
    m_alienList.setAdapter(m_alienTourAdapter);

    // Add order fixes the flipper indices: 0 own, 1 alien, 2 search. m_current, setDisplayedChild
    // and setHeaderViewCount all rely on this order. The screen starts on the own page, m_current 3.
    m_viewFlipper.addView(m_ownRel);
    m_viewFlipper.addView(m_alienRel);
    m_viewFlipper.addView(m_searchRel);

    m_viewFlipper.setDisplayedChild(0);

    // Track the page view
    UpmoveApiGateway.getInstance().trackPageView("pageview_mytracksvc");

    // Created before any touch can arrive, because onTouch and onTouchEvent dereference it without
    // a null check.
    m_gestureDetector = new GestureDetector(TourAc.this);

    this.setHeaderViewCount();
    // The filter buttons are painted from m_isFilterLocation so the highlighted button matches the
    // search mode; onClick applies the same two styles when the user switches.
    if (m_isFilterLocation)
    {
      m_filterLocation.setBackgroundResource(R.drawable.sel_searchbtn_sel);
      m_filterLocation.setTextColor(Color.WHITE);

      m_filterAll.setBackgroundResource(R.drawable.sel_searchbtn);
      m_filterAll.setTextColor(Color.BLACK);
    }
    else
    {
      m_filterLocation.setBackgroundResource(R.drawable.sel_searchbtn);
      m_filterLocation.setTextColor(Color.BLACK);

      m_filterAll.setBackgroundResource(R.drawable.sel_searchbtn_sel);
      m_filterAll.setTextColor(Color.WHITE);
    }

    m_searchAAdapter = new TracksSectionAdapter(this, m_inflater, m_searchTracks);
    m_searchList.setPinnedHeaderView(null);
    m_searchList.setAdapter(m_searchAAdapter);
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    // load tourlist if nothing is loaded yet or the gateway expects a reload
    // Give the call to the background
    if (m_ownTracks.isEmpty() && m_alienTracks.isEmpty())
    {
      new LoadTracksFromSDTask().execute();
    }
    else if (UpmoveApiGateway.getInstance().tourCacheShouldReload())
    {
      // complete reload necessary
      new LoadTracksFromSDTask().execute();
    }
  }

  @Override
  protected void onNewIntent(final Intent _intent)
  {
    // A later intent takes the same import path as the first one in onCreate and is passed in
    // directly, because getIntent is not updated here.
    this.handleTourImport(_intent);
  }

  private void handleTourImport(final Intent _intent)
  {
    if (_intent != null)
    {
      // A missing extra defaults to false, so an ordinary launch does nothing here.
      boolean isUpmoveImport = _intent.getBooleanExtra(INTENT_IMPORT, false);
      if (isUpmoveImport)
      {
        final Uri uri = _intent.getData();

        String type = _intent.getType();
        // A MIME type containing gpx selects the GPX import; any other type, or a null type,
        // imports with category 0 and the GPX flag off.
        if (type != null && type.contains("gpx")) // erkenne externe Tracks
        {
          if (UpmoveApiGateway.getInstance().isSkiApp())
          {
            // The ski app skips the dialog and imports with the fixed category id 2. Otherwise
            // ChooseTrackCategoryDialog starts the same task once a category is picked. A null Uri
            // is still passed on, and ImportTourTask then reports failure.
            new ImportTourTask(uri, 2, true).execute();
          }
          else
          {
            final ChooseTrackCategoryDialog ctcd = new ChooseTrackCategoryDialog(this, uri);
            ctcd.show();
          }
        }
        else
        {
          // Import ohne GPX
          new ImportTourTask(uri, 0, false).execute();
        }
      }
    }
  }

  /**
   * Kept in step with the flipper by onFling and LoadTracksFromSDTask. A value other than 1, 2 or
   * 3 matches no case in setHeaderViewCount, so the footer stays unchanged and no page view is
   * logged.
   */
  int m_current = 3;

  /**
   * Marks the footer dot and logs a page view for m_current. Values 1 and 2 are the alien and
   * search pages, and 3 is the own page (flipper child 0), where the screen starts.
   */
  public void setHeaderViewCount()
  {
    switch (m_current)
    {
      case 1:
        m_footerImg1.setImageResource(R.drawable.sh_nav_circle);
        m_footerImg2.setImageResource(R.drawable.sh_nav_circle_selected);
        m_footerImg3.setImageResource(R.drawable.sh_nav_circle);
        // Track the page view
        UpmoveApiGateway.getInstance().trackPageView("pageview_externaltracksvc");
        break;
      case 2:
        m_footerImg1.setImageResource(R.drawable.sh_nav_circle);
        m_footerImg2.setImageResource(R.drawable.sh_nav_circle);
        m_footerImg3.setImageResource(R.drawable.sh_nav_circle_selected);
        // Track the page view
        UpmoveApiGateway.getInstance().trackPageView("pageview_searchtracksvc");
        break;
      case 3:
        m_footerImg1.setImageResource(R.drawable.sh_nav_circle_selected);
        m_footerImg2.setImageResource(R.drawable.sh_nav_circle);
        m_footerImg3.setImageResource(R.drawable.sh_nav_circle);
        // Track the page view
        UpmoveApiGateway.getInstance().trackPageView("pageview_mytracksvc");
        break;
    }
  }

  /**
   * Drops the digits after _digits through the int cast instead of rounding. For example, 2.679
   * with 1 digit gives 26, then 2.6, and -1.25 with 1 digit gives -12, then -1.2.
   */
  public double roundToDecimals(final double _number, final int _digits)
  {
    int temp = (int) (_number * Math.pow(10d, _digits));
    return (temp / Math.pow(10d, _digits));
  }

  /**
   * Reacts only to the search field's Search or Go action. Both modes send the query text with the
   * last known position, and the location filter changes only the sort constant, by distance or by
   * name.
   */
  public boolean onEditorAction(TextView _v, int _actionId, KeyEvent _event)
  {
    if (_v == m_searchField
        && (_actionId == EditorInfo.IME_ACTION_SEARCH || _actionId == EditorInfo.IME_ACTION_GO))
    {
      final String searchText = m_searchField.getText().toString();
      final GPSPosition gp = this.getLastKnownLocation();

      if (!m_isFilterLocation)
      {
        // Suche nach allen Touren
        FindTracksParameter parameter = new FindTracksParameter(searchText, gp, false, false, Constants.SORT_BY_NAME, 0);
        // In the ski app the category is fixed to id 2 and the search starts at once; otherwise
        // ChooseCategoryDialog sets the category and starts SearchTask when a row is tapped. The
        // location branch below follows the same rule.
        if (UpmoveApiGateway.getInstance().isSkiApp()) // App ist schon auf
        // Ski-Touren beschraenkt
        {
          parameter.setCategoryId(2);
          new SearchTask(parameter).execute();
        }
        else
        {
          new ChooseCategoryDialog(this, parameter).show();
        }
      }
      else
      {
        // Suche nach Touren in Reichweite
        FindTracksParameter parameter = new FindTracksParameter(searchText, gp, false, false, Constants.SORT_BY_DISTANCE, 0);
        if (UpmoveApiGateway.getInstance().isSkiApp()) // App ist schon auf
        // Ski-Touren beschraenkt
        {
          parameter.setCategoryId(2);
          new SearchTask(parameter).execute();
        }
        else
        {
          new ChooseCategoryDialog(this, parameter).show();
        }
      }
    }
    // Returning false lets the editor's default handling of the action run as well, even after a
    // search was started.
    return false;
  }

  /**
   * Prefers the network provider's last fix and falls back to GPS; if neither has one, returns the
   * GPSPosition from its no-argument constructor. No updates are requested, so the position can be
   * stale.
   */
  private GPSPosition getLastKnownLocation()
  {
    GPSPosition gp = new GPSPosition();
    final LocationManager lm = (LocationManager) this.getSystemService(LOCATION_SERVICE);
    Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

    if (loc != null)
    {
      gp = new GPSPosition(Double.valueOf(loc.getLatitude()), Double.valueOf(loc.getLongitude()));
    }
    else
    {
      Location locGPS = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      if (locGPS != null)
      {
        gp =
            new GPSPosition(Double.valueOf(locGPS.getLatitude()), Double.valueOf(locGPS
                .getLongitude()));
      }
    }

    return gp;
  }

  public void onClick(View _v)
  {
    // Without a login the sync button opens WelcomeAc instead. With a login, sync and
    // configuration loading start as two separate tasks, and neither waits for the other's result.
    if (_v == m_syncBtn)
    {
      if (!UpmoveApiGateway.getInstance().isLoggedIn())
      {
        Intent it = new Intent(this, WelcomeAc.class);
        this.startActivity(it);
      }
      else
      {
        new SyncTask(true).execute();
        new LoadConfigurationTask(getApplicationContext(), true).execute();
      }
    }
    else if (_v == m_filterLocation)
    {

      // Only the mode flag and the button styles change; results already on the search page stay
      // until the next search.
      m_isFilterLocation = true;
      m_filterLocation.setBackgroundResource(R.drawable.sel_searchbtn_sel);
      m_filterLocation.setTextColor(Color.WHITE);

      m_filterAll.setBackgroundResource(R.drawable.sel_searchbtn);
      m_filterAll.setTextColor(Color.BLACK);
    }
    else if (_v == m_filterAll)
    {

      m_isFilterLocation = false;
      m_filterLocation.setBackgroundResource(R.drawable.sel_searchbtn);
      m_filterLocation.setTextColor(Color.BLACK);

      m_filterAll.setBackgroundResource(R.drawable.sel_searchbtn_sel);
      m_filterAll.setTextColor(Color.WHITE);
    }
    else if (_v == m_menu_gps)
    {
      Intent i = new Intent(this, MainAc.class);
      this.startActivity(i);
    }
    else if (_v == m_menu_tour)
    {
      // already on this screen
    }
    else if (_v == m_menu_more)
    {
      Intent i = new Intent(this, MoreAc.class);
      this.startActivity(i);
    }
    else if (_v == m_menu_community)
    {
      Intent i = new Intent(this, CommunityAc.class);
      this.startActivity(i);
    }
    else if (_v == m_menu_upgrade)
    {
      Intent i = new Intent(this, UpgradeAc.class);
      this.startActivity(i);
    }
  }

  public void onItemClick(AdapterView<?> _parent, View _v, int _position, long _id)
  {

    // Passed to IntentUtil.getTourDetailIntent: true for rows from the two stored lists and false
    // for search results.
    boolean isDownloaded = false;

    Track track = null;

    if (_parent == m_ownList)
    {
      track = (Track) m_ownList.getItemAtPosition(_position);
      isDownloaded = true;
    }
    else if (_parent == m_alienList)
    {

      TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(TELEPHONY_SERVICE);

      // getNetworkOperator returns MCC and MNC as one digit string, so "23205" parses to 23205; an
      // empty or non-numeric string throws, and mcc stays 0.
      final String netoperator = tm.getNetworkOperator(); // liest mcc+mnc
      int mcc = 0;

      if (netoperator != null)
      {
        try
        {
          mcc = Integer.valueOf(netoperator);
        }
        catch (NumberFormatException e)
        {
          Log.e(TAG, "couldnt parse mcc+mnc");
        }
      }

      // A lite user gets only an info dialog and track stays null, so no detail screen opens,
      // unless the operator code is 23205 or 23210. Other users open the alien track directly.
      if (UpmoveApiGateway.getInstance().isLiteUser() && (mcc != 23205 && mcc != 23210))
      {
        new AlertDialog.Builder(this)
            .setTitle("Tourdetail")
            .setMessage(R.string.tour_alien_isliteuser)
            .setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(final DialogInterface _dialog, final int _which)
              {
                // discourage user before trying
              }
            }).show();
      }
      else
      {
        track = (Track) m_alienList.getItemAtPosition(_position);
        isDownloaded = true;
      }
    }
    else if (_parent == m_searchList)
    {
      track = (Track) m_searchList.getItemAtPosition(_position);
      isDownloaded = false;

      if (track.getId() != null)
      {
        // A search result with an id is put into the gateway's track cache before the detail
        // screen is started with that id.
        UpmoveApiGateway.getInstance().addTrackToCache(track);
      }

    }

    if (track != null)
    {
      // A track without an id is handed on as -1, which the detail screen reports as not loadable.
      Intent i = IntentUtil.getTourDetailIntent(this, track.getId() != null ? track.getId() : -1, isDownloaded);
      this.startActivity(i);
    }
  }

  /**
   * Returning false here makes the detector return false for the down event, so the touched list
   * or flipper still handles the touch itself.
   */
  public boolean onDown(MotionEvent event)
  {
    return false;
  }

  public boolean onSingleTapUp(MotionEvent event)
  {
    return false;
  }

  public void onShowPress(MotionEvent event)
  {

  }

  public void onLongPress(MotionEvent event)
  {

  }

  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
  {
    return false;
  }

  /**
   * Fling handler that pages the flipper. A swipe counts only if vertical drift stays within 250
   * px, horizontal travel exceeds 120 px and horizontal speed exceeds 200 px/s. m_current cycles
   * through 1..childCount, where 3 stands for the own-tracks page (flipper index 0).
   */
  public boolean onFling(MotionEvent _e1, MotionEvent _e2, float _velocityX, float _velocityY)
  {
    // A null _e1 fails at the first getY call and lands in the outer catch, so that fling is
    // ignored.
    try
    {
      if (Math.abs(_e1.getY() - _e2.getY()) > SWIPE_MAX_OFF_PATH)
        return false;

      try
      {
        // right to left swipe
        if (_e1.getX() - _e2.getX() > SWIPE_MIN_DISTANCE
            && Math.abs(_velocityX) > SWIPE_THRESHOLD_VELOCITY)
        {

          // With three pages, a left swipe from m_current 3 (own page, child 0) wraps to 1, and
          // showNext moves to child 1, the alien page; from 2 it goes to 3 while showNext wraps
          // from child 2 to child 0.
          if (m_current == m_viewFlipper.getChildCount())
          {
            m_current = 1;
          }
          else
          {
            m_current = m_current + 1;
          }

          m_viewFlipper.showNext();
          setHeaderViewCount();
        }
        else if (_e2.getX() - _e1.getX() > SWIPE_MIN_DISTANCE
            && Math.abs(_velocityX) > SWIPE_THRESHOLD_VELOCITY)
        {

          // A right swipe from m_current 1 (child 1) goes to 0 and is replaced by 3; showPrevious
          // then returns to child 0, the own page.
          if (m_current == 1)
          {
            m_current = m_viewFlipper.getChildCount();
          }
          else
          {
            m_current = m_current - 1;
          }

          m_viewFlipper.showPrevious();
          setHeaderViewCount();
        }
      }
      catch (Exception _e)
      {
        System.out.println("exception: " + _e.getMessage());
      }
    }
    catch (NullPointerException e)
    {
      // sometime above can cause nullpointerexception
    }
    // Always false, so even a handled swipe leaves the touched list free to process the same
    // events.
    return false;
  }

  /**
   * Forwards every touch from the flipper and the lists to the shared detector and returns its
   * result, which decides whether the view still handles the event itself.
   */
  public boolean onTouch(View view, MotionEvent _me)
  {
    return m_gestureDetector.onTouchEvent(_me);
  }

  @Override
  public boolean onTouchEvent(MotionEvent _me)
  {
    // Touches that no child view consumes reach the activity and feed the same detector.
    return m_gestureDetector.onTouchEvent(_me);
  }

  /**
   * Runs on a background thread. It uploads the own tracks that the gateway marks as not uploaded,
   * fetches the track list, calls deleteUpmoveFolderKeepUploaded, downloads and saves each track,
   * and resets the tour cache. A failed download is counted and skipped, and any other exception
   * ends the task with false.
   */
  class SyncTask extends AsyncTask<Void, Integer, Boolean>
  {
    private ProgressDialog m_progress     = null;
    private int            m_countErrors  = 0;
    private boolean        m_uploadTours  = false;

    public SyncTask(final boolean _uploadTours)
    {
      m_uploadTours = _uploadTours;
    }

    @Override
    protected void onPreExecute()
    {
      m_progress = new ProgressDialog(TourAc.this);
      m_progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      m_progress.setTitle("Synchronisieren");
      m_progress.show();
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
      try
      {
        Vector<Track> notUploadedTracks = new Vector<Track>();
        // Upload candidates come from m_ownTracks as last loaded from the device, before any
        // server call.
        for (int j = 0; j < m_ownTracks.size(); j++)
        {
          if (UpmoveApiGateway.getInstance().isTrackNotUploaded(m_ownTracks.get(j).getId()))
          {
            notUploadedTracks.add(m_ownTracks.get(j));
          }
        }

        if (!notUploadedTracks.isEmpty())
        {
          m_progress.setMessage("Uploading ...");
          // The maximum is the upload count here and is set again to the download count below.
          // publishProgress reports the zero-based index before each item, so with four uploads
          // the bar shows 0 to 3 of 4.
          m_progress.setMax(notUploadedTracks.size());
          for (int k = 0; k < notUploadedTracks.size(); k++)
          {
            this.publishProgress(k);
            Track trackToUpload = notUploadedTracks.get(k);
            TrackData trackDataToUpload =
                UpmoveApiGateway.getInstance().loadTrackdataFromSd(trackToUpload.getId(), true);
            UpmoveApiGateway.getInstance().uploadTrack(trackToUpload, trackDataToUpload,
                TourAc.this);
          }
        }

        FindTracksParameter ownTrackParameter =
            new FindTracksParameter(null, null, false, true, Constants.SORT_BY_NAME, Constants.DEFAULT_CATEGORY_ALL
                .getId());
        if (UpmoveApiGateway.getInstance().isSkiApp()) // App ist schon auf
        // Ski-Touren beschraenkt
        {
          ownTrackParameter.setCategoryId(2);
        }
        Vector<Track> tracks = UpmoveApiGateway.getInstance().findTracks(ownTrackParameter);

        // A null list returns false before anything local is deleted, so a failed fetch keeps the
        // stored tracks.
        if (tracks == null)
        {
          return false;
        }
        else
        {
          // From here on the local copy is rebuilt. A track whose download fails stays missing
          // until the next sync, and the number of such tracks is reported in onPostExecute.
          UpmoveApiGateway.getInstance().deleteUpmoveFolderKeepUploaded();
          m_progress.setMax(tracks.size());
          for (int i = 0; i < tracks.size(); i++)
          {
            final DownloadTrackDataParameter dtdp = new DownloadTrackDataParameter(tracks.get(i).getId());
            this.publishProgress(i);
            try
            {
              TrackData tracksData = UpmoveApiGateway.getInstance().downloadTrackData(dtdp);
              UpmoveApiGateway.getInstance().saveTourToSd(tracks.get(i), tracksData, false,
                  TourAc.this.getApplicationContext());
            }
            catch (Exception e)
            {
              m_countErrors++;
              // okay weiter machen
            }
          }
          UpmoveApiGateway.getInstance().resetTourCache();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return false;
      }
      return true;
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
      m_progress.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Boolean _success)
    {
      Log.v(TAG, "onPostExecute");
      m_progress.dismiss();

      // On success with some failed downloads, the count is shown and the lists are still reloaded
      // from the device; a false result shows only an error and leaves the lists as they are.
      if (_success)
      {
        if (m_countErrors > 0)
        {
          Toast t =
              Toast.makeText(TourAc.this, "Es konnten leider " + m_countErrors
                  + " Touren nicht geladen werden.", Toast.LENGTH_LONG);
          t.show();
        }
        new LoadTracksFromSDTask().execute();
      }
      else
      {
        Toast t =
            Toast.makeText(TourAc.this, "Leider trat beim Synchronisieren ein Fehler auf.",
                Toast.LENGTH_LONG);
        t.show();
      }
    }
  }

  /**
   * Reads own and alien tracks from the gateway and sorts each with TrackComparator off the UI
   * thread; onPostExecute hands them to the adapters and, when there are no own tracks, moves away
   * from the own page.
   */
  class LoadTracksFromSDTask extends AsyncTask<Void, Void, Void>
  {
    private ProgressDialog m_progress = null;

    @Override
    protected void onPreExecute()
    {
      m_progress = new ProgressDialog(TourAc.this);
      m_progress.setTitle("Lade Touren");
      m_progress.show();
    }

    @Override
    protected Void doInBackground(Void... params)
    {

      final TrackComparator tComp = new TrackComparator();

      // Both fields are reassigned on the background thread; the adapters get the new Vectors only
      // through setData in onPostExecute.
      m_ownTracks = UpmoveApiGateway.getInstance().getOwnTracks();
      Collections.sort(m_ownTracks, tComp);

      m_alienTracks = UpmoveApiGateway.getInstance().getAlienTracks();
      Collections.sort(m_alienTracks, tComp);

      return null;
    }

    @Override
    protected void onPostExecute(Void parameter)
    {
      Log.v(TAG, "onPostExecute");
      // With no own tracks the screen moves to the alien page (m_current 1, child 1). If that is
      // empty too, it moves to the search page (m_current 2, child 2) and starts a nearby search
      // sorted by distance. Here m_current equals the child index, which holds only for these two
      // pages. With own tracks the page is kept.
      if (m_ownTracks.isEmpty())
      {
        if (m_alienTracks.isEmpty())
        {
          final GPSPosition gp = getLastKnownLocation();
          final FindTracksParameter param = new FindTracksParameter(null, gp, false, false, Constants.SORT_BY_DISTANCE, 0);
          new SearchTask(param).execute();
          m_current = 2;
          m_viewFlipper.setDisplayedChild(m_current);
          setHeaderViewCount();
        }
        else
        {
          m_current = 1;
          m_viewFlipper.setDisplayedChild(m_current);
          setHeaderViewCount();
        }
      }

      m_ownTourAdapter.setData(m_ownTracks);

      m_alienTourAdapter.setData(m_alienTracks);

      m_progress.dismiss();
    }
  }

  /**
   * Runs one findTracks query off the UI thread and replaces m_searchTracks with its result.
   */
  class SearchTask extends AsyncTask<Void, Void, Void>
  {
    private ProgressDialog  m_progress  = null;
    private FindTracksParameter m_parameter = null;

    protected SearchTask(final FindTracksParameter _parameter)
    {
      m_parameter = _parameter;
    }

    @Override
    protected void onPreExecute()
    {
      m_progress = new ProgressDialog(TourAc.this);
      m_progress.setTitle("Suche ...");
      m_progress.show();
    }

    @Override
    protected Void doInBackground(Void... params)
    {
      m_searchTracks = UpmoveApiGateway.getInstance().findTracks(m_parameter);
      return null;
    }

    @Override
    protected void onPostExecute(Void parameter)
    {
      Log.v(TAG, "onPostExecute");

      // A null result shows a message, and setData is called with the result in either case.
      if (m_searchTracks == null)
      {
        Toast.makeText(TourAc.this, "Leider konnten keine Touren geladen werden.", Toast.LENGTH_LONG).show();
      }

      m_searchAAdapter.setData(m_searchTracks);

      m_progress.dismiss();
    }
  }

  /**
   * Imports one tour from a Uri through the gateway, and a null Uri counts as failure without
   * calling importTour. On success the tour cache is reset and the lists are reloaded from the
   * device.
   */
  class ImportTourTask extends AsyncTask<Void, Void, Boolean>
  {
    private ProgressDialog m_progress = null;
    private Uri            m_uri      = null;
    private int            m_category = 0;
    private boolean        m_isGPX    = false;

    public ImportTourTask(final Uri _uri, final int _category, final boolean _isGPX)
    {
      m_uri = _uri;
      m_category = _category;
      m_isGPX = _isGPX;
    }

    @Override
    protected void onPreExecute()
    {
      m_progress = new ProgressDialog(TourAc.this);
      m_progress.setTitle("Lade Touren");
      m_progress.show();
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
      return m_uri != null ? UpmoveApiGateway.getInstance().importTour(m_uri, TourAc.this,
          m_category, m_isGPX) : false;
    }

    @Override
    protected void onPostExecute(Boolean _success)
    {
      m_progress.dismiss();
      if (_success)
      {
        Toast toast =
            Toast.makeText(TourAc.this, "Tour wurde erfolgreich importiert!", Toast.LENGTH_LONG);
        toast.show();
        UpmoveApiGateway.getInstance().resetTourCache();
        new LoadTracksFromSDTask().execute();
      }
      else
      {
        Toast toast =
            Toast.makeText(TourAc.this, "Tour konnte leider nicht importiert werden!",
                Toast.LENGTH_LONG);
        toast.show();
      }
    }
  }

  /**
   * Category picker for a search. Its rows are the cached categories with
   * Constants.DEFAULT_CATEGORY_ALL put first, so row 0 uses that entry and row n uses cached
   * category n-1.
   */
  class ChooseCategoryDialog extends AlertDialog implements OnItemClickListener
  {
    private Vector<Categories>       categories;
    private FindTracksParameter         m_ftp      = null;
    private ArrayAdapter<Categories> adapter;

    protected ChooseCategoryDialog(final Context _context, final FindTracksParameter _parameter)
    {
      super(_context);
      m_ftp = _parameter;
      setTitle("Kategorie auswählen");

      // Copying into a new Vector keeps the insert at index 0 out of the collection that the
      // gateway returned.
      categories = new Vector<Categories>(UpmoveApiGateway.getInstance().getCachedCategories(getApplicationContext()));
      categories.add(0, Constants.DEFAULT_CATEGORY_ALL);

      adapter = new ArrayAdapter<Categories>(TourAc.this,
          android.R.layout.simple_spinner_dropdown_item, categories);

      ListView lv = new ListView(TourAc.this);
      lv.setBackgroundColor(Color.WHITE);
      lv.setCacheColorHint(Color.WHITE);
      lv.setAdapter(adapter);
      lv.setOnItemClickListener(this);

      this.setView(lv);
    }

    public void onItemClick(AdapterView<?> parent, View view, int _position, long id)
    {
      int category = categories.get(_position).getId();
      m_ftp.setCategoryId(category);
      // The chosen id is written into the same FindTracksParameter built in onEditorAction before
      // the search starts, and then the dialog closes.
      new SearchTask(m_ftp).execute();
      this.dismiss();
    }
  }

  /**
   * Category picker for a GPX import. It has no DEFAULT_CATEGORY_ALL row, so positions map one to
   * one onto the cached categories.
   */
  class ChooseTrackCategoryDialog extends AlertDialog implements OnItemClickListener
  {
    private Vector<Categories>       categories;
    private Uri                      m_uri      = null;
    private ArrayAdapter<Categories> adapter;

    protected ChooseTrackCategoryDialog(final Context _context, final Uri _uri)
    {
      super(_context);
      m_uri = _uri;
      setTitle("Kategorie auswählen");

      categories = new Vector<Categories>(UpmoveApiGateway.getInstance().getCachedCategories(getApplicationContext()));

      adapter = new ArrayAdapter<Categories>(TourAc.this, android.R.layout.simple_spinner_dropdown_item, categories);

      ListView lv = new ListView(TourAc.this);
      lv.setBackgroundColor(Color.WHITE);
      lv.setCacheColorHint(Color.WHITE);
      lv.setAdapter(adapter);
      lv.setOnItemClickListener(this);

      setView(lv);
    }

    public void onItemClick(AdapterView<?> parent, View view, int _position, long id)
    {
      int category = categories.get(_position).getId();
      // Imports with the GPX flag set; in this file the dialog is opened only from the GPX branch
      // of handleTourImport outside the ski app.
      new ImportTourTask(m_uri, category, true).execute();
      this.dismiss();
    }
  }

}
