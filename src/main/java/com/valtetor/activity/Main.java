/*
 * Sets up the launcher as a TabActivity whose three tabs each host a separate activity. Each tab
 * starts its activity from the Intent given to setContent, and all of this happens in onCreate.
 */
package com.valtetor.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.mivania.jhled.R;

/**
 * The launcher: three tabs, Home, Tools and About.
 */
@SuppressWarnings("deprecation")
public class Main extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();
		// The tags home, tools and about are the keys AppHost.tab uses to look each tab up.
		tabHost.addTab(tabHost.newTabSpec("home").setIndicator(getString(R.string.tab_home))
				.setContent(new Intent(this, Home.class)));
		tabHost.addTab(tabHost.newTabSpec("tools").setIndicator(getString(R.string.tab_tools))
				.setContent(new Intent(this, Tools.class)));
		tabHost.addTab(tabHost.newTabSpec("about").setIndicator(getString(R.string.tab_about))
				.setContent(new Intent(this, About.class)));
	}
}
