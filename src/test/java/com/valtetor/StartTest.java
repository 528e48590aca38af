/*
 * Smoke-tests the three main tabs. Each tab opens with its expected views. A Home button without
 * Wi-Fi only shows the no-connection toast and starts nothing. Each tab needs two presses of back
 * before it finishes.
 */
package com.valtetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;

import com.mivania.jhled.R;
import com.valtetor.activity.About;
import com.valtetor.activity.Home;
import com.valtetor.activity.Tools;
import com.valtetor.tools.MyImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void mainsTabsOpenHomeToolsAndAboutAndHomeShowsItsFourButtons() {
		Home home = AppHost.tab("home", Home.class);
		// Each of the four Home buttons must be a MyImageView.
		for (int id : new int[] { R.id.miv_home_prog, R.id.miv_home_wifi, R.id.miv_home_lum, R.id.miv_home_screen })
			assertTrue(home.findViewById(id) instanceof MyImageView);
		assertNotNull(AppHost.tab("tools", Tools.class).findViewById(R.id.rl_tools_font));
		assertNotNull(AppHost.tab("about", About.class).findViewById(R.id.rl_about_reset));
	}

	@Test
	public void withoutWifiAHomeButtonShowsTheNoticeAndOpensNothing() {
		AppHost.wifi(false);
		Home home = AppHost.tab("home", Home.class);
		home.findViewById(R.id.miv_home_prog).performClick();
		assertEquals(home.getString(R.string.msg_unconn), AppHost.toast());
		// A null next activity means the click started nothing.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void homeToolsAndAboutCloseOnASecondBackWithinTwoSeconds() {
		for (Activity a : new Activity[] { AppHost.tab("home", Home.class), AppHost.tab("tools", Tools.class),
				AppHost.tab("about", About.class) }) {
			KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			// The first back shows msg_exit and leaves the tab running. The second, sent straight
			// after, finishes it.
			a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			assertEquals(a.getString(R.string.msg_exit), AppHost.toast());
			assertFalse(a.isFinishing());
			a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			assertTrue(a.isFinishing());
		}
	}
}
