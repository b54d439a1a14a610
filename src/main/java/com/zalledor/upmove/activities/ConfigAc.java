/*
 * Shows and edits the tracking settings: spinners for distance, interval, GPS timeout, GPS warning
 * and altitude algorithm, plus toggles for auto pause, energy saving, banner, download and
 * barometer. onCreate loads each stored value into its control and only then attaches the
 * listeners. The listener callbacks stage changes in one shared editor. onStop commits them and,
 * when the commit succeeds and the service is bound, tells the location service that the
 * configuration changed. Altitude algorithm choices are applied at once through the gateway rather
 * than staged, and an inner dialog pairs a known altitude with the current pressure reading as a
 * barometer reference.
 */
package com.zalledor.upmove.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zalledor.upmove.R;
import com.zalledor.upmove.barometer.PressureReferencePoint;
import com.zalledor.upmove.data.api.ConfigurationParamContainer;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.service.ILocationAndTrackService;
import com.zalledor.upmove.service.LocationAndTrackService;

public class ConfigAc extends Activity implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

  private static final String TAG = ConfigAc.class.getSimpleName();

  private Spinner m_distanceSp;
  /**
   * Integer values behind m_distanceSp, indexed by spinner position; the same position pairing
   * holds for each other *Vals array and its spinner.
   */
  private int     m_distanceVals[];
  private Spinner m_intervallSp;
  private int     m_intervallVals[];
  private Spinner m_gpstimeoutSp;
  private Spinner m_altitudeConfigSp;
  private int     m_gpstimeoutVals[];
  private Spinner m_gpswarningSp = null;
  private int     m_gpswarningVals[];
  private ToggleButton m_barometerToggleAutomatic = null;
  private View m_barometerToggleText = null;

  private ToggleButton m_advertisment;
  private ToggleButton m_energy;
  private ToggleButton m_automaticPause;
  private ToggleButton m_download;
  private ToggleButton m_barometer;
  private View m_barometerDisabledText;
  private View m_barometerText;
  private View m_barometerReferencePointBtn;

  private int              distance;
  private int              m_intervall;
  private int              m_gpsTimeout;
  private int              m_gpswarning;
  private SharedPreferences m_shared = null;
  /**
   * One editor for the activity's whole lifetime: every listener stages into it, and nothing
   * reaches storage until onStop commits.
   */
  private SharedPreferences.Editor m_editor = null;
  private boolean          m_isAutomaticPauseEnabled = false;
  private boolean          m_isEnergyEnabled         = false;
  private boolean          m_isBanner                = false;
  private boolean          m_isDownload              = false;
  private boolean          m_isBarometerEnabled      = false;
  private boolean          m_isBarometerToogleAutomatic      = false;

  /**
   * Altitude algorithm entries from the gateway, in spinner order; null when they could not be
   * read, in which case the altitude spinner gets no adapter and the barometer toggle skips
   * algorithm switching.
   */
  private ConfigurationParamContainer[] m_configContainer;
  private ArrayAdapter<ConfigurationParamContainer> configAdapter;

  ILocationAndTrackService  m_loctracService = null;
  /**
   * Barometer reading shared with the dialog: its constructor sets it, and saving a reference
   * point reads its pressure.
   */
  PressureReferencePoint    m_prp = null;
  /**
   * True only when the device reports a pressure sensor; decides whether the reference-point
   * button opens the dialog or shows a message.
   */
  private boolean            m_isBarometerPossible = false;


  @Override
  protected void onCreate(Bundle _savedInstanceState)
  {
    super.onCreate(_savedInstanceState);

    setContentView(R.layout.ac_configuration);

    Intent connectIntent = new Intent(this, LocationAndTrackService.class);
    // Binding is asynchronous: m_loctracService stays null until onServiceConnected runs, so
    // onStop and the dialog check it before use.
    bindService(connectIntent, m_connection, BIND_AUTO_CREATE);

    m_shared = UpmoveApiGateway.getInstance().getShared();
    m_editor = m_shared.edit();

    if (UpmoveApiGateway.getInstance().isActivityLogStandalone() ) {
      // hide sections not used in standalone activity log mode
      findViewById(R.id.config_title10).setVisibility(View.GONE);
      findViewById(R.id.config_root10).setVisibility(View.GONE);
      findViewById(R.id.config_title4).setVisibility(View.GONE);
      findViewById(R.id.config_root4).setVisibility(View.GONE);      
    }

    // get UI elements
    m_distanceSp  = (Spinner) findViewById(R.id.config_distance);
    m_intervallSp = (Spinner) findViewById(R.id.config_time);
    m_gpstimeoutSp = (Spinner) findViewById(R.id.config_timeout);
    m_gpswarningSp = (Spinner) findViewById(R.id.config_gpswarningsignal);
    m_automaticPause = (ToggleButton) findViewById(R.id.config_pause);
    m_energy         = (ToggleButton) findViewById(R.id.config_energy);
    m_advertisment   = (ToggleButton) findViewById(R.id.config_banner);
    m_download       = (ToggleButton) findViewById(R.id.config_download);
    m_barometerText         = findViewById(R.id.config_barometer_text);
    m_barometerDisabledText = findViewById(R.id.config_barometer_disabled);
    m_barometer      = (ToggleButton) findViewById(R.id.config_barometer);
    m_barometerToggleAutomatic = (ToggleButton) findViewById(R.id.config_barometer_toggleautomatic);
    m_barometerToggleText = findViewById(R.id.config_barometer_automatic_text);
    m_barometerReferencePointBtn = findViewById(R.id.config_barometer_referencepoint);

    m_altitudeConfigSp = (Spinner) findViewById(R.id.config_altitudealgorithm);

    m_configContainer = UpmoveApiGateway.getInstance().getAltitudeConfigurationParams(this);
    if (m_configContainer != null) {
      configAdapter = new ArrayAdapter<ConfigurationParamContainer>(this, android.R.layout.simple_spinner_item, m_configContainer);
      configAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      m_altitudeConfigSp.setAdapter(configAdapter);
      // Selection starts at index 0, and the loop moves it to the entry whose id matches the
      // stored one; if several match, the last wins, and if none does, index 0 stays.
      int selectedId = m_shared.getInt("upmove.altalgo.id", 0);
      m_altitudeConfigSp.setSelection(0, false);
      for (int i=0; i < m_configContainer.length; i++) {
        if (m_configContainer[i].getId() == selectedId) {
          m_altitudeConfigSp.setSelection(i, false);
        }
      }
    } else {
      Log.w(TAG, "Problem reading AltitudeAlgorithmConfig from SD Card");
    }
    
    
    // get settings from shared prefs and set
    distance = m_shared.getInt("com.brisalor.configdistance", 10);
    m_intervall = m_shared.getInt("com.brisalor.configintervall", 5000);
    m_gpsTimeout = m_shared.getInt("com.brisalor.configgpstimeout", 0);
    m_gpswarning  = m_shared.getInt("com.brisalor.configgpswarning", 50);
    m_isAutomaticPauseEnabled = m_shared.getBoolean("com.brisalor.configautomaticpause", UpmoveApiGateway.getInstance().getAutoPauseDefaultValue());
    m_isEnergyEnabled         = m_shared.getBoolean("com.brisalor.saveenergy", false);
    m_isBanner                = m_shared.getBoolean("com.brisalor.banner", true);
    m_isDownload              = m_shared.getBoolean("com.brisalor.download", true);
    m_isBarometerEnabled      = m_shared.getBoolean("com.brisalor.barometer", false);
    m_isBarometerToogleAutomatic      = m_shared.getBoolean("com.brisalor.barometer.automatic", true);

    // set toggle buttons
    m_automaticPause.setChecked(m_isAutomaticPauseEnabled);
    m_energy.setChecked(m_isEnergyEnabled);
    m_advertisment.setChecked(m_isBanner);
    m_download.setChecked(m_isDownload);
    m_barometer.setChecked(m_isBarometerEnabled);
    m_barometerToggleAutomatic.setChecked(m_isBarometerToogleAutomatic);

    m_distanceVals  = getResources().getIntArray(R.array.distance_value);
    // A stored value that is not found in its array leaves the spinner at its initial position.
    searchArrayForPosition(distance, m_distanceVals, m_distanceSp);
    m_intervallVals = getResources().getIntArray(R.array.intervall_value);
    searchArrayForPosition(m_intervall, m_intervallVals, m_intervallSp);
    m_gpstimeoutVals = getResources().getIntArray(R.array.gpstimeout_value);
    searchArrayForPosition(m_gpsTimeout, m_gpstimeoutVals, m_gpstimeoutSp);
    m_gpswarningVals = getResources().getIntArray(R.array.gpswarning_value);
    searchArrayForPosition(m_gpswarning, m_gpswarningVals, m_gpswarningSp);

    // add listeners, after the initial state is set, so that showing it stages and applies nothing
    m_distanceSp.setOnItemSelectedListener(this);
    m_intervallSp.setOnItemSelectedListener(this);
    m_gpstimeoutSp.setOnItemSelectedListener(this);
    m_gpswarningSp.setOnItemSelectedListener(this);
    m_automaticPause.setOnCheckedChangeListener(this);
    m_energy.setOnCheckedChangeListener(this);
    m_advertisment.setOnCheckedChangeListener(this);
    m_download.setOnCheckedChangeListener(this);
    m_barometer.setOnCheckedChangeListener(this);
    m_barometerToggleAutomatic.setOnCheckedChangeListener(this);
    m_barometerReferencePointBtn.setOnClickListener(this);
    m_altitudeConfigSp.setOnItemSelectedListener(this);

    // Without a pressure sensor every barometer control is hidden and the note explaining why is
    // shown; the stored barometer flags are left as they are.
    SensorManager smanager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
    Sensor barometerSensor = smanager.getDefaultSensor(Sensor.TYPE_PRESSURE);
    if (barometerSensor != null) {
      m_isBarometerPossible = true;
      m_barometerDisabledText.setVisibility(View.GONE);
    } else {
      m_isBarometerPossible = false;
      m_barometerDisabledText.setVisibility(View.VISIBLE);
      m_barometerText.setVisibility(View.GONE);
      m_barometer.setVisibility(View.GONE);
      m_barometerToggleAutomatic.setVisibility(View.GONE);
      m_barometerToggleText.setVisibility(View.GONE);
      m_barometerReferencePointBtn.setVisibility(View.GONE);
    }

    UpmoveApiGateway.getInstance().trackPageView("pageview_settings");
  }

  @Override
  protected void onStop() {
    super.onStop();
    // commit writes synchronously and returns false if the write failed, so the service hears of a
    // change only once the values are stored, and only while it is bound. onStop can run several
    // times, each time committing whatever was staged since.
    if ( m_editor.commit() ) {
      if ( m_loctracService != null ) {
        m_loctracService.alertConfigChanged();
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // bound in onCreate, whether or not the connection has come or is still up
    unbindService(m_connection);
  }

  /**
   * Selects the first position whose value equals _key, without animation; for _key 10 and an
   * array {5, 10, 20} it selects index 1. When no value matches, the selection is left unchanged.
   */
  private void searchArrayForPosition(int _key, int[] _array, Spinner _spinner) {
    for (int i=0; i < _array.length; i++) {
      if (_key == _array[i]) {
        _spinner.setSelection(i, false);
        break;
      }
    }
  }

  /**
   * Spinners are told apart by identity, and _pos indexes the value array belonging to the same
   * spinner, so each array needs as many entries as its spinner has items.
   */
  public void onItemSelected(AdapterView<?> _parent, View _view, int _pos, long _id) {
    if (_parent == m_distanceSp) {
      int val = m_distanceVals[_pos];
      m_editor.putInt("com.brisalor.configdistance", val);
    }
    else if (_parent == m_intervallSp) {
      int val = m_intervallVals[_pos];
      m_editor.putInt("com.brisalor.configintervall", val);
    }
    else if (_parent == m_gpstimeoutSp) {
      int val = m_gpstimeoutVals[_pos];
      m_editor.putInt("com.brisalor.configgpstimeout", val);
    }
    else if (_parent == m_gpswarningSp) {
      int val = m_gpswarningVals[_pos];
      m_editor.putInt("com.brisalor.configgpswarning", val);
    }
    else if (_parent == m_altitudeConfigSp) {
      // The chosen algorithm is applied at once through the gateway rather than staged; the staged
      // isautoset false marks it as picked by the user, not set by the barometer toggle.
      ConfigurationParamContainer cpc = m_configContainer[_pos];
      UpmoveApiGateway.getInstance().getAltitudeConfig().updateAltitudeAlgorithmConfigParameter(cpc);
      m_editor.putBoolean("upmove.altalgo.isautoset", false);
    }
  }

  public void onNothingSelected(AdapterView<?> _parent) {
    // do nothing
  }

  /**
   * Each toggle stages its own boolean key; only the barometer toggle does more, by switching the
   * altitude algorithm.
   */
  public void onCheckedChanged(CompoundButton _v, boolean _value) {
    if (_v == m_automaticPause) {
      m_editor.putBoolean("com.brisalor.configautomaticpause", _value);
    }
    else if (_v == m_energy) {
      m_editor.putBoolean("com.brisalor.saveenergy", _value);
    }
    else if (_v == m_advertisment) {
      m_editor.putBoolean("com.brisalor.banner", _value);
    }
    else if (_v == m_download) {
      m_editor.putBoolean("com.brisalor.download", _value);
    }
    else if (_v == m_barometer) {
      m_editor.putBoolean("com.brisalor.barometer", _value);
      // Without algorithm entries only the barometer flag is staged.
      if (m_configContainer == null) {
        return;
      }
      if (_value) {
        for (int i=0; i < m_configContainer.length; i++) {
          // Enabling looks for the entry whose text, trimmed and ignoring case, is barometrisch;
          // if none exists, nothing changes beyond the flag.
          if (m_configContainer[i].getText().trim().equalsIgnoreCase("barometrisch")) {
            // The current id is read from committed preferences, not from staged edits. It is
            // remembered for restoring only when greater than 0, so 0 means nothing saved, and the
            // loop returns after the first matching entry.
            int id = m_shared.getInt("upmove.altalgo.id", 0);
            if (id > 0) {
              m_editor.putInt("upmove.altalgo.beforebaro", id);
            }
            m_editor.putBoolean("upmove.altalgo.isautoset", true);
            UpmoveApiGateway.getInstance().getAltitudeConfig().updateAltitudeAlgorithmConfigParameter(m_configContainer[i]);
            return;
          }
        }
      } else {
        // switch back to previous altitude algo
        int selectedId = m_shared.getInt("upmove.altalgo.beforebaro", 0);
        for (int i=0; i < m_configContainer.length; i++) {
          if (m_configContainer[i].getId() == selectedId) {
            UpmoveApiGateway.getInstance().getAltitudeConfig().updateAltitudeAlgorithmConfigParameter(m_configContainer[i]);
          }
        }
      }
    }
    else if (_v == m_barometerToggleAutomatic) {
      m_editor.putBoolean("com.brisalor.barometer.automatic", _value);
    }
  }

  ServiceConnection m_connection = new ServiceConnection() {
    // The binder is cast directly to the service interface, which works when the binder the
    // service returns implements it.
    public void onServiceConnected(ComponentName _arg0, IBinder _binder) {
      UpmoveApiGateway.getInstance().logToSd(TAG, System.currentTimeMillis(), "onServiceConnected");
      Log.i(TAG, "onServiceConnected");
      m_loctracService = (ILocationAndTrackService) _binder;
    }

    public void onServiceDisconnected(ComponentName _arg0) {
      Log.i(TAG, "onServiceDisconnected.");
      // Cleared on disconnect so that onStop and the dialog stop calling into the service.
      m_loctracService = null;
    }
  };

  @Override
  public void onClick(View _v) {
    if (_v == m_barometerReferencePointBtn) {
      if (m_isBarometerPossible == true) {
        // The constructor fetches the reading into m_prp and shows a message itself when there is
        // none, so the dialog is shown only when a reading exists.
        BarometerReferencePointDialog dialog = new BarometerReferencePointDialog();
        if (m_prp != null) {
          dialog.show();
        }
      } else {
        Toast.makeText(ConfigAc.this, "Barometrische Höhenmessung mit diesem Gerät nicht möglich.", Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Dialog that prefills the current barometric altitude and, on save, stages the typed altitude
   * together with the pressure of that same reading as the reference pair.
   */
  class BarometerReferencePointDialog extends Dialog implements View.OnClickListener {

    private View m_saveBtn = null;
    private EditText m_altitudeEt = null; 
    
    public BarometerReferencePointDialog() {
      super(ConfigAc.this);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.dia_barometer_reference);
      setCancelable(true);

      // A null reading means there is no barometer data yet, or the service is not bound yet. The
      // user gets a message and onClick does not show the dialog.
      m_prp = m_loctracService != null ? m_loctracService.getCurrentBarometerData() : null;
      if (m_prp == null) {
        Toast.makeText(ConfigAc.this, "Barometrische Höhenmessung noch nicht aktiv.", Toast.LENGTH_LONG).show();
      } else {
        
        m_saveBtn = findViewById(R.id.reference_btn);
        m_saveBtn.setOnClickListener(this);

        m_altitudeEt = (EditText) findViewById(R.id.reference_altitude);
        // Heights outside the open range (-20, 9000) are shown as 0; inside it, the cast truncates
        // toward zero, so 523.8 shows as 523 and -5.6 as -5.
        int height = 0;
        if (m_prp.getHeight() > -20.0 && m_prp.getHeight() < 9000) {
          height = (int)(m_prp.getHeight());
        }
        m_altitudeEt.setText(String.valueOf(height));        

      }
    }

    public void onClick(View _v) {
      if ( _v == m_saveBtn) {
        String tmp = m_altitudeEt.getText().toString();
        float alt = 0;
        // Text that does not parse leaves alt at 0, which the range check below rejects.
        try {
          alt = Float.parseFloat(tmp);
        } catch (NumberFormatException ne) {
          // nothing to do here
        }
        // Accepted altitudes lie strictly between 0 and 8000, so 523 is saved while 0 or 8000 get
        // the message. The pair is only staged and is written with the rest in onStop.
        if (alt > 0.0 && alt < 8000.0 && m_prp != null) {
          m_editor.putFloat("com.brisalor.barometer.def.alitutde", alt);
          m_editor.putFloat("com.brisalor.barometer.def.pressure", (float) m_prp.getPressure() );
          dismiss();
        } else {
          Toast.makeText(getContext(), "Bitte einen korrekten Höhenmeter Wert angeben.", Toast.LENGTH_LONG).show();
        }
      }
    }
    
  }  
  
}
