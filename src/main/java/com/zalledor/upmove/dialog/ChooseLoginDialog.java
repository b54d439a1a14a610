/*
 * Shows a small, cancelable dialog with no title bar and two views: one opens the login screen and
 * the other the registration screen. Either click starts the matching screen from the dialog's
 * context and then closes the dialog.
 */
package com.zalledor.upmove.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;

import com.zalledor.upmove.R;
import com.zalledor.upmove.activities.LoginAc;
import com.zalledor.upmove.activities.RegisterAc;

public final class ChooseLoginDialog extends Dialog implements View.OnClickListener {

	private static final String TAG = ChooseLoginDialog.class.getSimpleName();
	

	private View mLogin = null;
	private View mRegister = null;

	public ChooseLoginDialog(Context _context) {
		super(_context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dia_login_register);

		setCancelable(true);

		mLogin = findViewById(R.id.login_button);
		mRegister = findViewById(R.id.register_button);
		
		mLogin.setOnClickListener(this);
		mRegister.setOnClickListener(this);

	}

	@Override
	public void onClick(View _v) {

		// Compares the clicked view with the two stored views, so a click on any other view does
		// nothing and leaves the dialog open.
		if (_v.equals(mLogin)) {
			final Intent in = new Intent(getContext(), LoginAc.class);
			getContext().startActivity(in);
			dismiss();
		} else if (_v.equals(mRegister)) {
			final Intent in = new Intent(getContext(), RegisterAc.class);
			getContext().startActivity(in);
			dismiss();
		}
	}
}
