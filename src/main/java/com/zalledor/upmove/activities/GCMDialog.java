/*
 * Displays a pushed message taken from the launching intent's extras and closes when the close
 * button is tapped.
 */
package com.zalledor.upmove.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zalledor.upmove.R;

public class GCMDialog extends Activity {

  @Override
  protected void onCreate(Bundle _savedInstanceState) {
    super.onCreate(_savedInstanceState);
    setContentView(R.layout.dia_gcmdialog);

    Intent callingIntent = getIntent();
    String title = callingIntent.getStringExtra("com.brisalor.gcmtitle");
    String info  = callingIntent.getStringExtra("com.brisalor.gcminfo");
    // getStringExtra returns null for a missing extra, and a TextView given null shows empty text.
    String msg   = callingIntent.getStringExtra("com.brisalor.gcmmsg");

    ((TextView)findViewById(R.id.gcmdia_message)).setText(msg);
    // Title and info are only logged; neither appears on screen.
    Log.i("GCM TEST", "title: "+title+" | info: "+info);

    
    findViewById(R.id.gcmdia_close).setOnClickListener(new View.OnClickListener() {
      
      public void onClick(View _v) {
        finish();
      }
    });
    
  }
}
