/*
 * Shows the imprint text with the app's version name filled in, and hides the m_drei section
 * unless the gateway's isDreiApp returns true.
 */
package com.zalledor.upmove.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class ImpressumAc extends Activity {

  private View m_drei = null;

  @Override
  protected void onCreate(Bundle _savedInstanceState)
  {
    super.onCreate(_savedInstanceState);
    setContentView(R.layout.ac_impressum);

    m_drei = findViewById(R.id.impressum_drei);

    TextView impressum_text = (TextView) findViewById(R.id.impressum_text);

    String impressumString = getResources().getString(R.string.impressum_text);
    String versionName = null;
    try {
      versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException e) {
      versionName = "n/a";
      e.printStackTrace();
    }
    // The resource text serves as the format string, so its placeholder receives the version name,
    // or n/a when the package lookup fails.
    String impressumStringWithVersion = String.format(impressumString, versionName);
    impressum_text.setText(impressumStringWithVersion);
    if ( !UpmoveApiGateway.getInstance().isDreiApp() ) {
      m_drei.setVisibility(View.GONE);
    }
  }
}
