/*
 * Hosts the community section as a tab container with six tabs, each running its own activity,
 * under a bottom menu that jumps to other app sections. onCreate builds every tab from a freshly
 * inflated indicator layout, selects Forum as the starting tab, and only then attaches the
 * tab-change listener. onTabChanged and m_lastOpenedTabTag work together. The tag remembers the
 * last tab the user was allowed to open, so an attempt to open the blog without a stored username
 * is sent back there. Every accepted change scrolls the tab strip so the chosen tab stays in view.
 */
package com.zalledor.upmove.activities.community;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.activities.MainAc;
import com.zalledor.upmove.activities.MoreAc;
import com.zalledor.upmove.activities.TourAc;
import com.zalledor.upmove.activities.UpgradeAc;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class CommunityAc extends TabActivity implements View.OnClickListener, TabHost.OnTabChangeListener {

	
	private HorizontalScrollView m_scrollView;
	/**
	 * Bottom menu entries. A click on the community entry matches no branch in onClick and does
	 * nothing.
	 */
	private RelativeLayout m_menu_gps, m_menu_tour, m_menu_community, m_menu_upgrade;
	private RelativeLayout m_menu_more = null;
	private TabWidget m_tabWidget = null;
	private TabHost m_tabHost = null;
	
	/**
	 * Tag of the most recent tab the user was allowed to stay on. It starts as "forum" and is
	 * where the user is sent back when the blog tab is refused.
	 */
	private String m_lastOpenedTabTag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_community);
		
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
		
		// add tab
		m_tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() prepares the host's tab widget and content area and must run before the first
		// addTab.
		m_tabHost.setup();
		
		// TAB1 -> Community
		RelativeLayout indicatorLay = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.vi_tab_indicator, null);
		TextView tabLabel = (TextView) indicatorLay.findViewById(R.id.indicator_txt);
		tabLabel.setText("Community");
		TabHost.TabSpec tabSpec = m_tabHost.newTabSpec("community");
		tabSpec.setIndicator(indicatorLay);
		Intent commuIntent = new Intent(this, CommunityMsgListAc.class);
		tabSpec.setContent(commuIntent);
		m_tabHost.addTab(tabSpec);
		
		// TAB2 -> Forum
		indicatorLay = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.vi_tab_indicator, null);
		tabLabel = (TextView) indicatorLay.findViewById(R.id.indicator_txt);
		tabLabel.setText("Forum");
		tabSpec = m_tabHost.newTabSpec("forum").setIndicator(indicatorLay);
		Intent forumIntent = new Intent(this, CommunityForumListAc.class);
		tabSpec.setContent(forumIntent);
		m_tabHost.addTab(tabSpec);
		// set current tab
		m_tabHost.setCurrentTabByTag(tabSpec.getTag());
		m_lastOpenedTabTag = tabSpec.getTag();
		
		
		// TAB3 -> Event
		indicatorLay = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.vi_tab_indicator, null);
		tabLabel = (TextView) indicatorLay.findViewById(R.id.indicator_txt);
		tabLabel.setText("Event");
		tabSpec = m_tabHost.newTabSpec("event").setIndicator(indicatorLay);
		Intent eventIntent = new Intent(this, CommunityEventListAc.class);
		tabSpec.setContent(eventIntent);
		m_tabHost.addTab(tabSpec);
		
		// TAB4 -> On Tour
		indicatorLay = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.vi_tab_indicator, null);
		tabLabel = (TextView) indicatorLay.findViewById(R.id.indicator_txt);
		tabLabel.setText("OnTour");
		tabSpec = m_tabHost.newTabSpec("onTour").setIndicator(indicatorLay);
		Intent ontourIntent = new Intent(this, CommunityOnTourListAc.class);
		tabSpec.setContent(ontourIntent);
		m_tabHost.addTab(tabSpec);
		
		// TAB5 -> My Msgs
		indicatorLay = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.vi_tab_indicator, null);
		tabLabel = (TextView) indicatorLay.findViewById(R.id.indicator_txt);
		tabLabel.setText("Msg");
		tabSpec = m_tabHost.newTabSpec("msg").setIndicator(indicatorLay);
		Intent myMsgIntent = new Intent(this, CommunityMyMessageAc.class);
		tabSpec.setContent(myMsgIntent);
		m_tabHost.addTab(tabSpec);
		
		// TAB6 -> Blog
		indicatorLay = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.vi_tab_indicator, null);
		tabLabel = (TextView) indicatorLay.findViewById(R.id.indicator_txt);
		tabLabel.setText("Blog");
		tabSpec = m_tabHost.newTabSpec("blog").setIndicator(indicatorLay);
		Intent blogIntent = new Intent(this, CommunityBlogAc.class);
		tabSpec.setContent(blogIntent);
		m_tabHost.addTab(tabSpec);

		// Registered after all tabs exist and the start tab is chosen, so building the tabs
		// triggers no login check or scrolling.
		m_tabHost.setOnTabChangedListener(this);
		m_tabWidget = m_tabHost.getTabWidget();
		// set background
		for (int j = 0; j < m_tabWidget.getChildCount(); j++) {
			m_tabWidget.getChildAt(j)
					.setBackgroundResource(R.drawable.sel_tab);
		}

		m_scrollView = (HorizontalScrollView) findViewById(R.id.tab_scrollvw);
		
		UpmoveApiGateway.getInstance().trackPageView("pageview_community");
		
	}

	@Override
	public void onClick(View _v) {
		// Each entry starts its section as a new activity on top of this one without finishing it.
		if (_v == m_menu_gps) {
			Intent intent = new Intent(this, MainAc.class);
			startActivity(intent);
		} else if (_v == m_menu_tour) {
			Intent intent = new Intent(this, TourAc.class);
			startActivity(intent);
		} else if (_v == m_menu_more) {
			Intent intent = new Intent(this, MoreAc.class);
			startActivity(intent);
		} else if (_v == m_menu_upgrade) {
			Intent intent = new Intent(this, UpgradeAc.class);
			startActivity(intent);
		}
	}

	@Override
	public void onTabChanged(String _tabID) {
		// The presence of a username in this private preference file is the only login check made
		// here. A missing value counts as logged out.
		SharedPreferences shared = getSharedPreferences("com.zalledor.upmove", MODE_PRIVATE);
		
		// the blog tab requires a logged-in user
		if(_tabID.equals("blog") && shared.getString("com.brisalor.username", null) == null){
			Toast.makeText(CommunityAc.this, R.string.login_necessary_toast, Toast.LENGTH_LONG).show();
			// Switching back fires onTabChanged again with the previous tag. That call takes the
			// else branch and only re-scrolls, so the toast appears once per refused attempt.
			m_tabHost.setCurrentTabByTag(m_lastOpenedTabTag);
		} else {
			m_lastOpenedTabTag = m_tabHost.getCurrentTabTag();
			
			int tabIndex = m_tabHost.getCurrentTab();
			View tabView = m_tabWidget.getChildTabViewAt(tabIndex);
			int tabSize = tabView.getWidth();
			// Assumes all tabs have equal width and places the tab left of the selected one at the
			// left edge. For example, with tab index 3 and a width of 120 pixels, x becomes 240,
			// where tab 2 begins.
			m_scrollView.scrollTo((tabIndex-1)*tabSize, m_scrollView.getScrollY());
		}
		
	}

}
