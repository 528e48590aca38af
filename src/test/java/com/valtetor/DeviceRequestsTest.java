package com.valtetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.SeekBar;

import com.mivania.jhled.R;
import com.valtetor.activity.About;
import com.valtetor.activity.Home;
import com.valtetor.activity.Tools;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DeviceRequestsTest {
	@Rule
	public final AppHost.Controller controller = new AppHost.Controller();

	/**
	 * Returns the latest dialog shown by any activity, so it must be read right after the tap that
	 * opens the wanted one.
	 */
	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * The toast must be the success string with expected appended. toast() waits for it and clears
	 * it, so consecutive checks see fresh toasts.
	 */
	static void ok(Activity a, String expected, int success) {
		assertEquals(a.getString(success) + expected, AppHost.toast());
	}

	/** Opens Home's Wi-Fi dialog, types the name and password and presses OK. */
	static void sendWifi(Home home, String ssid, String password) {
		home.findViewById(R.id.miv_home_wifi).performClick();
		((EditText) dialog().findViewById(R.id.edt_wifi_ssid)).setText(ssid);
		((EditText) dialog().findViewById(R.id.edt_wifi_pwd)).setText(password);
		dialog().findViewById(R.id.btn_wifi_ok).performClick();
	}

	@Test
	public void brightnessReachesTheDeviceAndIsKeptOnlyAfterSuccess() {
		Home home = AppHost.tab("home", Home.class);
		home.findViewById(R.id.miv_home_lum).performClick();
		((SeekBar) dialog().findViewById(R.id.seekbar_lum)).setProgress(75);
		dialog().findViewById(R.id.btn_lum_ok).performClick();
		ok(home, "", R.string.error_lum_success);
		assertEquals(75, controller.device.g2[24]);
		assertEquals(75, AppHost.config().getInt("mBrightness", 0));

		AppHost.config().edit().putString("ip", "127.0.0.2").commit();
		home = AppHost.tab("home", Home.class);
		home.findViewById(R.id.miv_home_lum).performClick();
		((SeekBar) dialog().findViewById(R.id.seekbar_lum)).setProgress(20);
		dialog().findViewById(R.id.btn_lum_ok).performClick();
		// The request runs on a worker thread, so the test polls the main looper until the search
		// dialog is the latest one.
		AppHost.await(() -> shadowOf(dialog()).getTitle() != null
				&& shadowOf(dialog()).getTitle().equals(AppHost.context().getString(R.string.dialog_search_title)));
		assertEquals(75, AppHost.config().getInt("mBrightness", 0));
	}

	@Test
	public void wifiNameAndPasswordReachTheDeviceAndAreKept() {
		Home home = AppHost.tab("home", Home.class);
		// The spaces around the name are trimmed before it is sent and saved.
		sendWifi(home, " Sign-7 ", "secret123");
		ok(home, "", R.string.error_wifi_success);
		assertEquals("Sign-7", controller.device.ssid);
		assertEquals("secret123", controller.device.password);
		assertEquals("Sign-7", AppHost.config().getString("mSsid", null));
		assertEquals("secret123", AppHost.config().getString("mPwd", null));
	}

	@Test
	public void aWifiPasswordUnderEightCharactersOrANameOver32BytesFailsWith512AndSendsNothing() {
		Home home = AppHost.tab("home", Home.class);
		sendWifi(home, "Sign-7", "short");
		// 512 is the code appended to the failure toast for input rejected before anything is
		// sent.
		assertEquals(home.getString(R.string.error_wifi_failed) + "512", AppHost.toast());
		assertNull(controller.device.ssid);
		assertNull(AppHost.config().getString("mSsid", null));

		// 32 characters, but 64 bytes: more than the name's field holds
		sendWifi(home, "\u00e9".repeat(32), "secret123");
		assertEquals(home.getString(R.string.error_wifi_failed) + "512", AppHost.toast());
		assertNull(controller.device.ssid);
	}

	@Test
	public void toolsPowersTheDeviceOnAndOff() {
		Tools tools = AppHost.tab("tools", Tools.class);
		tools.findViewById(R.id.rl_tools_open).performClick();
		ok(tools, "", R.string.error_power_on_success);
		assertTrue(controller.device.power);
		tools.findViewById(R.id.rl_tools_close).performClick();
		ok(tools, "", R.string.error_power_off_success);
		assertFalse(controller.device.power);
	}

	@Test
	public void toolsSetsTheDeviceClockToThePhonesLocalTime() {
		Tools tools = AppHost.tab("tools", Tools.class);
		// Local time in seconds is UTC milliseconds plus the zone's raw offset, without daylight
		// saving; 5 s of slack covers the round trip.
		long local = (TimeZone.getDefault().getRawOffset() + System.currentTimeMillis()) / 1000;
		tools.findViewById(R.id.rl_tools_timing).performClick();
		ok(tools, "", R.string.error_timing_success);
		assertTrue(Math.abs(controller.device.clock - local) <= 5);
	}

	@Test
	public void aboutResetsTheDeviceAfterItsConfirm() {
		// Power is preset, so the null afterwards shows that the reset cleared it.
		controller.device.power = true;
		About about = AppHost.tab("about", About.class);
		about.findViewById(R.id.rl_about_reset).performClick();
		AlertDialog confirm = (AlertDialog) dialog();
		assertEquals(about.getString(R.string.reset_title), shadowOf(confirm).getTitle());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ok(about, "", R.string.error_reset_success);
		assertNull(controller.device.power);
	}

	@Test
	public void anUnreachableDeviceOpensTheSearchWhichFindsItOverUdp() {
		AppHost.config().edit().putString("ip", "127.0.0.2").commit();
		Tools tools = AppHost.tab("tools", Tools.class);
		tools.findViewById(R.id.rl_tools_open).performClick();
		// A search confirmation appears instead of a power toast, and the controller has still
		// received nothing.
		AppHost.await(() -> dialog() instanceof AlertDialog && tools.getString(R.string.dialog_search_title)
				.equals(shadowOf(dialog()).getTitle()));
		assertNull(controller.device.power);
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ok(tools, "", R.string.error_search_success);
		// The search reply stores the controller's address, which the later power request then
		// uses.
		assertEquals("127.0.0.1", AppHost.config().getString("ip", null));
		tools.findViewById(R.id.rl_tools_open).performClick();
		ok(tools, "", R.string.error_power_on_success);
		assertTrue(controller.device.power);
	}
}
