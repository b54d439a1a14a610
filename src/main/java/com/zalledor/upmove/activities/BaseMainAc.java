package com.zalledor.upmove.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.zalledor.upmove.GCMIntentService;
import com.zalledor.upmove.GCMIntentService.IGCMRegistrationCallback;
import com.zalledor.upmove.R;
import com.zalledor.upmove.asynctask.LoadConfigurationTask;
import com.zalledor.upmove.asynctask.SendPushRegistration;
import com.zalledor.upmove.asynctask.UpdateAdTask;
import com.zalledor.upmove.data.BannerAd;
import com.zalledor.upmove.data.parameter.GetBannerAdsParameter;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.service.LocationAndTrackService;

import java.util.Vector;

import org.osmdroid.ResourceProxy;

public abstract class BaseMainAc extends BillingActivity
                                 implements OnClickListener {

  private static final String TAG = BaseMainAc.class.getSimpleName();

  protected ResourceProxy       m_resourceProxy;

  protected boolean             isMenuVisible = false;
  protected boolean             isNewActivityStartup = false;

  private int                   m_bannerCount        = 0;
  // -1 so that the first tick of showAd advances to part 0 of the first banner.
  private int                   m_bannerPartCount    = -1;
  private long                  m_bannerTime         = 0;
  private Vector<BannerAd>      m_bannerAds          = null;
  private Handler               m_bannerHandler      = new Handler();

  private Vector<BannerAd>      m_fullscreenAds      = null;
  private int                   m_fullscreenCount    = 0;
  private int                   m_fullscreenPartCount = 0;
  private Handler               m_fullScreenHandler = new Handler();
  private Runnable              m_fullscreenRunnable = null;

  private Runnable              m_splashscreenRunnable = null;
  private boolean               m_isAdsEnabled       = false;

  private RelativeLayout        m_splashScreen;
  private ImageView             m_splashScreenImage;
  private ImageView             m_splashScreenBtn;

  private boolean               isCurrentylStarting = true;

  private boolean m_isNoBanner = false;

  private ImageView             m_ad                 = null;
  
  protected boolean isGPSDisabledByUser = false;


  @Override
  protected void onCreate(Bundle _savedInstanceState) {
    super.onCreate(_savedInstanceState);
    isNewActivityStartup = true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    
    // While isNewActivityStartup is true (set in onCreate), the splash is left alone so the
    // startup sequence can run. Once it is false, every resume hides the splash and checks GPS
    // again. m_splashScreen is only assigned in startUp, so startUp must have run before such a
    // resume.
    if( !isNewActivityStartup ){
      // hide splash screen after startup...
      m_splashScreen.setVisibility(View.GONE);

      checkIfGpsIsEnabled ();
    }
  }
  
  public void startUp() {
  
    // Starting Up Service 
    Intent i = new Intent( this, LocationAndTrackService.class);
    startService(i);
    
    UpmoveApiGateway.getInstance().init(this);
    new LoadConfigurationTask(getApplicationContext(), false).execute();

    m_resourceProxy = new ResourceProxyImpl(this);

    GCMRegistrar.checkDevice(getApplicationContext());
    GCMRegistrar.checkManifest(getApplicationContext());
    
    String regId = GCMRegistrar.getRegistrationId(getApplicationContext());

    // An empty id means the device has no push registration yet. The callback must be set before
    // register() so the token that arrives later is sent along with ANDROID_ID.
    if (regId.equals("")) {
      GCMIntentService.setRegistrationCallback(new IGCMRegistrationCallback() {
        
        @Override
        public void registered (String _token) {

          Log.i (TAG, "### registered " + _token);

          new SendPushRegistration(Secure.getString(getApplicationContext().getContentResolver(), Secure.ANDROID_ID), _token).execute();
        }
      });

      GCMRegistrar.register(this.getApplicationContext(), "YOUR_GCM_SENDER_ID");
    } else { 
      new SendPushRegistration (Secure.getString(getApplicationContext().getContentResolver(),Secure.ANDROID_ID), regId).execute();
    }

    m_splashScreen = (RelativeLayout) findViewById(R.id.main_splashscreen);
    m_splashScreenImage = (ImageView) findViewById(R.id.main_splashscreen_img);
    m_splashScreenBtn = (ImageView) findViewById(R.id.main_splashscreen_close);

    m_splashScreenImage.setOnClickListener(this);
    m_splashScreenBtn.setOnClickListener(this);


    m_isNoBanner = UpmoveApiGateway.getInstance().isNoBannerEnabled();

    SharedPreferences shared = UpmoveApiGateway.getInstance().getShared();
    
    // Banners count as enabled when the preference was never written.
    m_isAdsEnabled = shared.getBoolean("com.brisalor.banner", true);

    // bannerAd Setup
    m_ad = (ImageView) findViewById(R.id.main_bannerad);

    // The view stays clickable, but LoadFirstAd is not started in this case, so m_bannerAds stays
    // null and clickAd ignores clicks.
    if(m_isNoBanner){
      m_ad.setVisibility (View.GONE);
    }

    m_ad.setOnClickListener(this);
    
    m_splashscreenRunnable = new Runnable() {
      @Override
      public void run() {
        skipFullScreenAdStartup();
      }
    };
    
    // 2 seconds pause of white screen
    m_fullScreenHandler.postDelayed( m_splashscreenRunnable , 2000 );
    

    if(!m_isNoBanner){
      new LoadFirstAd().execute();
    }
    
    new LoadFullScreenAd().execute();
  }
  
  /**
   * This ends the startup phase. Afterwards the close button goes to the tour instead of calling
   * this method again.
   */
  protected void skipFullScreenAdStartup () {
    m_splashScreen.setVisibility(View.GONE);
    m_splashScreenBtn.setVisibility(View.GONE);
    isCurrentylStarting = false;
    
    if(!UpmoveApiGateway.getInstance ().isLoggedIn ()){

      Intent it = new Intent(this, WelcomeAc.class);
      startActivity(it);
    } else {
      checkIfGpsIsEnabled ();
    }
   
    
  }
  
  void checkIfGpsIsEnabled () {
    final LocationManager locationManager = (LocationManager) this.getSystemService( Context.LOCATION_SERVICE );

    if ( !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
      
      // The prompt is shown on every check while GPS is off, unless isGPSDisabledByUser is true.
      if(!isGPSDisabledByUser) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("GPS deaktiviert").setMessage("Bitte aktiviere GPS um Upmove korrekt nutzen zu können.").setCancelable(true).setPositiveButton("Ja", new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int id) {
            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(myIntent);
            dialog.cancel();
          }
        }).setNegativeButton("Nein", new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int id) {
            dialog.cancel();
          }
        });
        builder.show();
      }
    }
  }
  
  /**
   * On the first call for an ad (_countView) the index is advanced before it is read, and it wraps
   * at the list size. Example: with 3 ads, count 0 becomes 1 and count 2 becomes 0. The follow-up
   * calls for the further parts keep the index. An empty or missing list goes straight to the tour.
   */
  protected void showFullScreenAd (boolean _countView) {
    if(m_fullscreenAds == null || m_fullscreenAds.size () == 0 ) {
      stopSplashGotoTour ();
      return;
    }
    
    if (_countView) {
      m_fullscreenCount++;
    }
    
    if (m_fullscreenCount >= m_fullscreenAds.size()) {
      m_fullscreenCount = 0;
    }
    
    BannerAd ad = m_fullscreenAds.get(m_fullscreenCount);
    
    // A one-time ad that was already shown is dropped and the next one is tried. The list shrinks
    // on every pass, so an empty list ends in stopSplashGotoTour.
    if(ad.onlyShowOnce && UpmoveApiGateway.getInstance().alreadyDisplayedOneTimeBanner (ad.id)){
      m_fullscreenAds.remove (m_fullscreenCount);
      showFullScreenAd (true);
    } else {
      // only count the view on the first call for this ad
      if (_countView) {
        new UpdateAdTask(ad.id, 1).execute();
      }

      // Each part of the ad is shown for displayDurationMilliseconds. After the last part the tour
      // starts, and stopSplashGotoTour resets the part counter to 0.
      if (m_fullscreenPartCount < ad.bannerUrls.length){
        m_splashScreen.setVisibility(View.VISIBLE);
        m_splashScreenBtn.setVisibility(View.VISIBLE);
        UpmoveApiGateway.getInstance().downloadImageWOdefault(ad.bannerUrls[m_fullscreenPartCount], m_splashScreenImage);
        m_fullscreenPartCount++;
  
        m_fullscreenRunnable = new Runnable() {
          @Override
          public void run() {
            // The argument is false so the follow-up parts of the same ad are not counted as new
            // views.
            showFullScreenAd(false);
          }
        };

        m_fullScreenHandler.postDelayed(m_fullscreenRunnable, ad.displayDurationMilliseconds);
      } else {
        stopSplashGotoTour ();
      }
    }

  }

  protected void stopSplashGotoTour () {
    m_fullscreenPartCount = 0;
    Intent i = new Intent(this, TourAc.class);
    i.setFlags ( Intent.FLAG_ACTIVITY_NO_ANIMATION );
    startActivity(i);
  }
  
  protected abstract void hideMenuStartLogoAnimation ();

  /**
   * m_bannerTime is 0 on the first call, so the first tick runs at once. Each tick shows the next
   * part of the current banner, or moves to the next banner, or wraps to banner 0. Example: A has
   * 2 parts and B has 1. The first tick shows A part 0, the next A part 1. After A's duration the
   * view of A is counted and B part 0 is shown. After B's duration the view of B is counted and A
   * part 0 is shown.
   */
  protected void showAd() {

    m_bannerHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        
        // Only an empty list gets here (none sent, or clickAd removed the last one): the rotation ends.
        if( m_bannerCount >= m_bannerAds.size() ) {
          m_bannerCount = 0;
        } else {
          // intend load next image...
          BannerAd ad = m_bannerAds.get(m_bannerCount);
          
          if( m_bannerPartCount < ad.bannerUrls.length - 1 ) {
            m_bannerPartCount++;
            UpmoveApiGateway.getInstance().downloadImageWOdefault(ad.bannerUrls[m_bannerPartCount], m_ad);
            m_bannerTime = ad.displayDurationMilliseconds;
          } else if(m_bannerCount < m_bannerAds.size() - 1) {

            new UpdateAdTask(ad.id, 1).execute();
            m_bannerCount++;
            ad = m_bannerAds.get(m_bannerCount);
            m_bannerPartCount = 0;
            UpmoveApiGateway.getInstance().downloadImageWOdefault(ad.bannerUrls[m_bannerPartCount], m_ad);
            m_bannerTime = ad.displayDurationMilliseconds;
          } else {            
            new UpdateAdTask(ad.id, 1).execute(); // counter viewing banners (set back to 0)
            m_bannerCount = 0;
            BannerAd firstAd = m_bannerAds.get(m_bannerCount);
            m_bannerPartCount = 0;
            UpmoveApiGateway.getInstance().downloadImageWOdefault(firstAd.bannerUrls[m_bannerPartCount], m_ad);
            m_bannerTime = firstAd.displayDurationMilliseconds;
          }
          
          showAd();

        }
      }
    }, m_bannerTime);
  }

  protected void clickAd(boolean _isMenuVisible) {
    
    // Clicks are ignored while the menu is open. A one-time banner is recorded and removed before
    // its link opens; the rotation goes on at once with the banner that takes its slot (or banner 0).
    if(m_bannerAds != null && !_isMenuVisible){
      if(m_bannerCount < m_bannerAds.size()){
        BannerAd ad = m_bannerAds.get(m_bannerCount);
  
        if(ad.onlyShowOnce){
          UpmoveApiGateway.getInstance().markOnClickBanner (ad.id);
          m_bannerAds.remove (m_bannerCount);
          if( m_bannerCount >= m_bannerAds.size() ) m_bannerCount = 0;
          m_bannerPartCount = -1;
          m_bannerTime = 0;
          m_bannerHandler.removeCallbacksAndMessages(null);
          showAd();
        }
        
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(ad.linkUrl));
        startActivity(i);


      }else{
        Log.e(TAG, "bannerCounter is out of m_bannerAds.bounds");
        Toast.makeText(this, "Werbung kann leider nicht geöffnet werden.", Toast.LENGTH_SHORT).show();
      }
    }
  }
  
  protected void clickSplashScreen() {

  // stop fullscreenAd runnable and the startup fallback
  m_fullScreenHandler.removeCallbacks(m_fullscreenRunnable);
  m_fullScreenHandler.removeCallbacks(m_splashscreenRunnable);
  
  if(m_fullscreenAds != null && m_fullscreenCount < m_fullscreenAds.size() ){
    BannerAd ad = m_fullscreenAds.get(m_fullscreenCount);
    if( ad.onlyShowOnce ) {
      UpmoveApiGateway.getInstance().markOnClickBanner(ad.id);
      m_fullscreenAds.remove (m_fullscreenCount);
    }

    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setData(Uri.parse(ad.linkUrl));
    startActivity(i);

  }
}
  
  protected void clickSplashScreenBtn() {
    
    m_fullScreenHandler.removeCallbacks(m_fullscreenRunnable);
    m_fullScreenHandler.removeCallbacks(m_splashscreenRunnable);

    // During startup the close button only ends the splash. Later it leads to the tour.
    if(!isCurrentylStarting){
      stopSplashGotoTour ();
    } else {
      skipFullScreenAdStartup();
    }


}

  @Override
  public void onClick(View _v) {
    if(_v == m_ad){
      clickAd (isMenuVisible);
    } else if( _v == m_splashScreenImage){
        clickSplashScreen();
    } else if( _v == m_splashScreenBtn){
        clickSplashScreenBtn();
    }
  }

  protected class LoadAllAds extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      // load the images of all banners, from a copy: a tap on a one-time banner removes it meanwhile
      Vector<BannerAd> ads = new Vector<BannerAd>(m_bannerAds);
      if (ads.size() > 1) {
        for (int i = 0; i < ads.size(); i++) {
          BannerAd ad = ads.get(i);
          if (ad != null) {
            for (int j = 0; j < ad.bannerUrls.length; j++) {
              if (isCancelled()) return null;
              UpmoveApiGateway.getInstance().downloadImageSync(ad.bannerUrls[j]);
            }
          }
        }
      }
      return null;
    }// end of doInBackground

    @Override
    protected void onPostExecute(Void parameter) {
      hideMenuStartLogoAnimation();
    }
  }// EndAsyncTask

  // separate async task to load all full screen ad images
  protected class LoadAllFullScreenAdS extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      // load the images of all full screen ads
      if (m_fullscreenAds.size() > 1) {
        for (int i = 0; i < m_fullscreenAds.size(); i++) {
          BannerAd ad = m_fullscreenAds.get(i);
          if (ad != null) {
            for (int j = 0; j < ad.bannerUrls.length; j++) { 
              if (isCancelled()) return null;
              UpmoveApiGateway.getInstance().downloadImageSync(ad.bannerUrls[j]);
            }
          }
        }
      }
      return null;
    }// end of doInBackground

    @Override
    protected void onPostExecute(Void parameter) {

    }
  }// EndAsyncTask

  /**
   * AsyncTask to load the banner list and the images of the first banner
   */
  protected class LoadFirstAd extends AsyncTask<Void, Void, Void> {
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {
      // This is the same request as in LoadFullScreenAd except for the last argument, which is
      // false here and true there.
      GetBannerAdsParameter parameterFirstAd = new GetBannerAdsParameter(m_isAdsEnabled, "", false);
      m_bannerAds = UpmoveApiGateway.getInstance().getBanners(parameterFirstAd);
      // only load the first banner to display it after this load
      if (m_bannerAds.size() > 0) {
        BannerAd ad = m_bannerAds.get(0);
        if (ad != null) {
          for (int j = 0; j < ad.bannerUrls.length; j++) {
            if (isCancelled()) return null;
            UpmoveApiGateway.getInstance().downloadImageSync(ad.bannerUrls[j]);
          }
        }
      }
      return null;
    }// end of doInBackground

    @Override
    protected void onPostExecute(Void parameter) {
      // The rotation starts with the first banner, which is already cached, and only then are the
      // remaining banners prefetched.
      hideMenuStartLogoAnimation  ();
      showAd();
      new LoadAllAds().execute();
    }
  }// EndAsyncTask
  
  protected class LoadFullScreenAd extends AsyncTask<Void, Void, Void> {
    
    /**
     * The value -1 means no displayable full-screen ad was found. onPostExecute then leaves the
     * 2-second fallback running.
     */
    private int m_showAdPosition = -1;
    
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {

      GetBannerAdsParameter parameter = new GetBannerAdsParameter(m_isAdsEnabled, "", true);
      m_fullscreenAds = UpmoveApiGateway.getInstance().getBanners(parameter);
      
      // load the first full screen ad that may still be displayed
      loadInitialFSad( 0 );
      return null;
    }// end of doInBackground

    /**
     * Already displayed one-time ads are skipped by recursing to the next index. Running past the
     * end of the list leaves m_showAdPosition at -1.
     */
    private void loadInitialFSad (int adPosition) {
      if (m_fullscreenAds.size() > adPosition) {
        BannerAd ad = m_fullscreenAds.get (adPosition);
        if(ad.onlyShowOnce){
          if(UpmoveApiGateway.getInstance().alreadyDisplayedOneTimeBanner (ad.id)){
            // try the next full screen ad
            loadInitialFSad (adPosition+1);
          }else {
            m_showAdPosition = adPosition;
            loadFSAd (ad);
          }
        } else {
          m_showAdPosition = adPosition;
          loadFSAd (ad);
        }
      }
    }
    
    private void loadFSAd (BannerAd ad) {
      // An ad is only prefetched when both bannerUrl and bannerUrls are set.
      if(ad == null 
          || ad.bannerUrl == null
          || ad.bannerUrls == null){
        return;
      }
      for (int j = 0; j < ad.bannerUrls.length; j++) { 
        if (isCancelled()) {
          return;
        }
        UpmoveApiGateway.getInstance().downloadImageSync(ad.bannerUrls[j]);
      }
    }

    @Override
    protected void onPostExecute(Void parameter) {
        if(m_fullscreenAds == null || m_fullscreenAds.size () <= 0){
          return;
        }
        
        // -1: no displayable ad. After startup has ended the ad no longer opens the splash.
        if(m_showAdPosition == -1 || !isCurrentylStarting){
          return;
        }
        
        if (m_showAdPosition < m_fullscreenAds.size()) {
          BannerAd ad = m_fullscreenAds.get (m_showAdPosition);
          if(ad != null) {
            // the ad on screen is the one a tap on it opens
            m_fullscreenCount = m_showAdPosition;
            UpmoveApiGateway.getInstance().downloadImageWOdefault(ad.bannerUrls[m_fullscreenPartCount], m_splashScreenImage);
            // The 2-second fallback is replaced by a timer of the ad's own duration. It is stored
            // in m_fullscreenRunnable so the close button and the image click can cancel it.
            m_fullScreenHandler.removeCallbacks(m_splashscreenRunnable);
            m_splashScreen.setVisibility(View.VISIBLE);
            m_splashScreenBtn.setVisibility(View.VISIBLE);
          
          m_fullscreenRunnable = new Runnable() {          
            @Override
            public void run() {
              skipFullScreenAdStartup();
            }
          };
          
          m_fullScreenHandler.postDelayed(m_fullscreenRunnable, ad.displayDurationMilliseconds);
         
          }

          // The remaining full-screen images are prefetched only after the first one is on screen.
          new LoadAllFullScreenAdS().execute();
        }
    }
  }// EndAsyncTask


}
