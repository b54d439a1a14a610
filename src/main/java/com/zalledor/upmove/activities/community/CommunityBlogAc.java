/*
 * Lets the user type a blog entry and submit it to the server. A background task shows a progress
 * dialog while the gateway call runs and shows a toast if the call reports failure.
 */
package com.zalledor.upmove.activities.community;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class CommunityBlogAc extends Activity implements View.OnClickListener {

	private EditText m_blog_edt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_community_blog);
		m_blog_edt = (EditText) findViewById(R.id.blog_edt);
		findViewById(R.id.create_btn).setOnClickListener(this);
		
		UpmoveApiGateway.getInstance().trackPageView("pageview_blog");

	}

	@Override
	public void onClick(View _v) {
		if (_v.getId() == R.id.create_btn) {
			// Empty input never reaches the network; the user gets a short toast instead.
			if (m_blog_edt.getText() == null || m_blog_edt.length() <= 0) {
				Toast.makeText(this, R.string.empty_msg, Toast.LENGTH_SHORT)
						.show();
			} else {
				String blogText = m_blog_edt.getText().toString();
				new SendBlogTask(blogText).execute();

			}
		}
	}

	/**
	 * Inner task, so it can build its dialog and toasts on the enclosing activity. Each click
	 * creates a new task, so repeated clicks send repeated posts.
	 */
	class SendBlogTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog m_progress = null;
		/**
		 * Defaults to empty, so a null argument still leaves a string for the gateway call.
		 */
		private String m_blogText = "";

		public SendBlogTask(String _blogText) {
			if (_blogText != null)
				m_blogText = _blogText;		
		}

		@Override
		protected void onPreExecute() {
			m_progress = new ProgressDialog(CommunityBlogAc.this);
			m_progress.setTitle(R.string.search_dlg_title);
			m_progress.show();

		}

		@Override
		protected Boolean doInBackground(Void... params) {

			UpmoveApiGateway gateway = UpmoveApiGateway.getInstance();
			// Runs off the UI thread. The gateway's boolean becomes the task result, and true is
			// taken as success.
			return gateway.createBlog(m_blogText);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			m_progress.dismiss();
			// On success the dialog simply closes; only a false result shows the failure toast.
			if (!result) {
				Toast.makeText(CommunityBlogAc.this,
						R.string.sending_failed_toast, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
}
