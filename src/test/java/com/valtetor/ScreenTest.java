/*
 * Tests the screen settings page from the Home tab against the stub device's stored G1 config and
 * the app's shared preferences. With no config on the device, the local width and height stay and
 * an error toast is shown. The main test picks a type, checks its defaults, and changes size, ST,
 * SCK, OE and DATA. It then sends, parses the stored bytes with ScreenCfg1 and checks that a route
 * one byte off is rejected. Finally it checks that back saves values that Program reads and that a
 * reopened page takes the device's values over the phone's.
 */
package com.valtetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.Spinner;

import com.mivania.jhled.R;
import com.valtetor.activity.Home;
import com.valtetor.activity.Screen;
import com.valtetor.prog.Program;
import com.valtetor.screen.ScreenCfg1;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	@Rule
	public final AppHost.Controller controller = new AppHost.Controller();

	static Screen open() {
		return AppHost.open(AppHost.tab("home", Home.class), R.id.miv_home_screen, Screen.class);
	}

	static String shown(Screen s, int id) {
		return ((Spinner) s.findViewById(id)).getSelectedItem().toString();
	}

	/**
	 * The drawable's resource id tells img_hight from img_low.
	 */
	static int art(Screen s, int id) {
		return shadowOf(((ImageView) s.findViewById(id)).getBackground()).getCreatedFromResId();
	}

	@Test
	public void whenTheDeviceHoldsNoConfigTheLocalValuesStay() {
		AppHost.config().edit().putInt("mWidth", 64).putInt("mHeight", 24).commit();
		Screen s = open();
		// The failed read only toasts, and the spinners keep the 64 and 24 written to the config.
		assertEquals(s.getString(R.string.error_screen_getfailed), AppHost.toast());
		assertEquals("64", shown(s, R.id.sp_screen_width));
		assertEquals("24", shown(s, R.id.sp_screen_height));
	}

	@Test
	public void aConfigIsSentReadBackFromTheDeviceAndKeptOnBack() {
		Screen s = open();
		// The toast shown on opening is read and dropped here, so the later check reads the send's
		// toast.
		AppHost.toast();
		AppHost.pick(s, R.id.sp_screen_type, "Full colour, 1/16 scan");
		// told before its row exists, as after a recreate, the selection still applies
		Spinner type = s.findViewById(R.id.sp_screen_type);
		s.onItemSelected(type, null, type.getSelectedItemPosition(), 0);
		// the type's own OE, DATA, ST and SCK defaults
		assertEquals("ST 3", shown(s, R.id.sp_screen_st));
		assertEquals("SCK 2", shown(s, R.id.sp_screen_sck));
		assertEquals(R.drawable.img_hight, art(s, R.id.iv_screen_oe));
		assertEquals(R.drawable.img_low, art(s, R.id.iv_screen_data));
		AppHost.pick(s, R.id.sp_screen_width, "128");
		AppHost.pick(s, R.id.sp_screen_height, "32");
		AppHost.pick(s, R.id.sp_screen_st, "ST 1");
		AppHost.pick(s, R.id.sp_screen_sck, "SCK 0");
		// Each tap flips the type's default: OE goes from img_hight to false, and DATA from
		// img_low to true.
		s.findViewById(R.id.iv_screen_oe).performClick();
		s.findViewById(R.id.iv_screen_data).performClick();
		s.findViewById(R.id.rl_screen_send).performClick();
		assertEquals(s.getString(R.string.error_screen_success), AppHost.toast());

		ScreenCfg1 held = new ScreenCfg1();
		assertTrue(held.parseCfg1(controller.device.g1));
		assertEquals(2, held.getmType());
		assertEquals(128, held.getmWidth());
		assertEquals(32, held.getmHeight());
		assertEquals(1, held.getmST());
		assertEquals(0, held.getmSCK());
		assertFalse(held.ismOE());
		assertTrue(held.ismDATA());
		// a route one byte longer or shorter than the type's matches no type
		byte[] g1 = controller.device.g1;
		// The changed position sits just before the last 8 + 36 = 44 bytes. longer gets an extra
		// zero byte there and shorter loses the byte at end - 1. The rest of the file is copied as
		// it is, header included.
		int end = g1.length - 8 - 36;
		byte[] longer = new byte[g1.length + 1];
		System.arraycopy(g1, 0, longer, 0, end);
		System.arraycopy(g1, end, longer, end + 1, g1.length - end);
		assertFalse(new ScreenCfg1().parseCfg1(longer));
		byte[] shorter = new byte[g1.length - 1];
		System.arraycopy(g1, 0, shorter, 0, end - 1);
		System.arraycopy(g1, end, shorter, end - 1, g1.length - end);
		assertFalse(new ScreenCfg1().parseCfg1(shorter));

		s.findViewById(R.id.rl_screen_back).performClick();
		assertTrue(s.isFinishing());
		// Back writes the settings to the preferences, and Program.loadConfig reads width and
		// height from those same keys.
		SharedPreferences c = AppHost.config();
		assertEquals(2, c.getInt("mType", -1));
		assertEquals(128, c.getInt("mWidth", -1));
		assertEquals(1, c.getInt("mST", -1));
		assertTrue(c.getBoolean("mDATA", false));
		Program program = new Program();
		program.loadConfig(c);
		assertEquals(128, program.getWidth());
		assertEquals(32, program.getHeight());

		// what the device sends back replaces what the phone had
		c.edit().putInt("mWidth", 32).putInt("mHeight", 16).putInt("mST", 3).putBoolean("mDATA", false).commit();
		// The preferences hold other values, so the width reaching 128 shows the device's reply
		// replaced the phone's 32.
		Screen again = open();
		AppHost.await(() -> shown(again, R.id.sp_screen_width).equals("128"));
		assertEquals("32", shown(again, R.id.sp_screen_height));
		assertEquals("ST 1", shown(again, R.id.sp_screen_st));
		assertEquals("SCK 0", shown(again, R.id.sp_screen_sck));
		// OE and DATA show the sent false and true, not the false that DATA had been set to on the
		// phone.
		assertEquals(R.drawable.img_low, art(again, R.id.iv_screen_oe));
		assertEquals(R.drawable.img_hight, art(again, R.id.iv_screen_data));
	}
}
