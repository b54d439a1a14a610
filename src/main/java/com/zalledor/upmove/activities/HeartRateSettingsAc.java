/*
 * Lets the user edit the maximum heart rate kept in shared preferences, starting from 195 when
 * none is stored. The value is validated and written only when the text field fires an editor
 * action, such as the keyboard's done key.
 */
package com.zalledor.upmove.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class HeartRateSettingsAc extends Activity implements TextView.OnEditorActionListener {

  private static final String TAG = HeartRateSettingsAc.class.getSimpleName();

  private SharedPreferences m_shared = null;
  private SharedPreferences.Editor m_editor = null;
  private EditText          m_mhf = null;

  @Override
  protected void onCreate(Bundle _savedInstanceState)
  {
    super.onCreate(_savedInstanceState);
    setContentView(R.layout.ac_hrsettings);

    m_shared = UpmoveApiGateway.getInstance().getShared();
    m_editor = m_shared.edit();

    int mhf = m_shared.getInt("com.brisalor.maxheartrate", 195);
    String mhfString = Integer.toString(mhf);

    m_mhf = (EditText) findViewById(R.id.hrsetting_mhf);
    m_mhf.setText(mhfString);

    // set listener to the editor
    m_mhf.setOnEditorActionListener(this);
    
    UpmoveApiGateway.getInstance().trackPageView("pageview_heartratesettings");
  }


  /**
   * Any editor action triggers a save attempt: values from 20 to 250 inclusive are committed at
   * once, while others only show a warning and keep the stored value. Text that does not parse,
   * such as an empty field, throws and is only logged. Returning false lets the default handling
   * for the action still run.
   */
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
  {
    try {
      String tmpstr = m_mhf.getEditableText().toString();
      int mhf = Integer.valueOf(tmpstr);

      if ( mhf > 250 || mhf < 20) {
        Toast.makeText(this, "MHF außerhalb des sinnvollen Bereichs!", Toast.LENGTH_LONG).show();
      } else {
        m_editor.putInt("com.brisalor.maxheartrate", mhf);
        m_editor.commit();
      }
    }
    catch (Exception e) {
      Log.e(TAG, "Error reading/parsing mhf", e);
    }
    return false;
  }
}
