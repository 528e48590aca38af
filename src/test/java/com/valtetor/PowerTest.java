/*
 * Exercises the timed power screen from the Tools tab, whose schedule the stub device holds as the
 * 8-byte record built by schedule(). The first test seeds a record and checks that the pickers,
 * switch image and day list show it. It then edits every field, sends, compares the bytes, and
 * reopens the screen to see the edit read back. The second test starts with no record on the
 * device and checks that the failed read is reported while the switch and send still work.
 */
package com.valtetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mivania.jhled.R;
import com.valtetor.activity.Power;
import com.valtetor.activity.Tools;
import com.valtetor.stubs.LedController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PowerTest {
	@Rule
	public final AppHost.Controller controller = new AppHost.Controller();

	/**
	 * Byte 0 is the on/off flag, bytes 1 to 3 are zero, and bytes 4 to 7 hold t little-endian. In
	 * t, day bits are 0 to 6, the open hour starts at bit 7, the open minute at 12, the close hour
	 * at 18 and the close minute at 23. For (1, 0x05, 7, 30, 22, 15), t is 0x07D9E385, stored as
	 * 85 E3 D9 07.
	 */
	static byte[] schedule(int ctrl, int days, int openH, int openM, int closeH, int closeM) {
		int t = days | openH << 7 | openM << 12 | closeH << 18 | closeM << 23;
		return new byte[] { (byte) ctrl, 0, 0, 0, (byte) t, (byte) (t >> 8), (byte) (t >> 16), (byte) (t >> 24) };
	}

	static Power open() {
		return AppHost.open(AppHost.tab("tools", Tools.class), R.id.rl_tools_power, Power.class);
	}

	static int switchArt(Power p) {
		return shadowOf(((ImageView) p.findViewById(R.id.iv_power_ctrl)).getBackground()).getCreatedFromResId();
	}

	static String days(Power p) {
		return ((TextView) p.findViewById(R.id.tv_power_repet)).getText().toString();
	}

	@Test
	public void theScheduleIsReadEditedSentAndReadBack() {
		controller.device.timedPower = schedule(1, 0x01 | 0x04, 7, 30, 22, 15);
		Power p = open();
		TimePicker tpOpen = p.findViewById(R.id.tp_power_open), tpClose = p.findViewById(R.id.tp_power_close);
		// The pickers are filled after the read completes, so the test waits for the open hour.
		AppHost.await(() -> tpOpen.getCurrentHour() == 7);
		assertEquals(30, (int) tpOpen.getCurrentMinute());
		assertEquals(22, (int) tpClose.getCurrentHour());
		assertEquals(R.drawable.img_open, switchArt(p));
		assertEquals("Sun Tue", days(p));

		tpOpen.setCurrentHour(8);
		tpOpen.setCurrentMinute(45);
		tpClose.setCurrentHour(23);
		tpClose.setCurrentMinute(5);
		p.findViewById(R.id.rl_power_repet).performClick();
		// Ticking box 3 adds day bit 0x08, which is shown as Wed.
		Dialog d = ShadowDialog.getLatestDialog();
		((CheckBox) d.findViewById(R.id.cb_power_3)).setChecked(true);
		d.findViewById(R.id.btn_power_ok).performClick();
		assertEquals("Sun Tue Wed", days(p));
		// Cancel closes the dialog without changing the days, which is why the sent record holds
		// only 0x0D.
		p.findViewById(R.id.rl_power_repet).performClick();
		d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btn_power_cancel).performClick();
		assertEquals(false, d.isShowing());
		// Flag 1 showed img_open. This tap turns it to img_close, which is sent as flag 0.
		p.findViewById(R.id.iv_power_ctrl).performClick();
		assertEquals(R.drawable.img_close, switchArt(p));
		p.findViewById(R.id.rl_power_send).performClick();
		assertEquals(p.getString(R.string.error_timepower_success), AppHost.toast());
		assertArrayEquals(schedule(0, 0x01 | 0x04 | 0x08, 8, 45, 23, 5), controller.device.timedPower);

		Power again = open();
		AppHost.await(() -> ((TimePicker) again.findViewById(R.id.tp_power_open)).getCurrentHour() == 8);
		assertEquals("Sun Tue Wed", days(again));
		assertEquals(R.drawable.img_close, switchArt(again));
	}

	@Test
	public void whenTheReadFailsTheControlsStillWork() {
		Power p = open();
		// With no record on the device the read fails, and the toast ends with the device's
		// E_EMPTY code.
		assertEquals(p.getString(R.string.error_timepower_failed) + LedController.E_EMPTY, AppHost.toast());
		p.findViewById(R.id.iv_power_ctrl).performClick();
		assertEquals(R.drawable.img_open, switchArt(p));
		p.findViewById(R.id.rl_power_send).performClick();
		assertEquals(p.getString(R.string.error_timepower_success), AppHost.toast());
		// The single tap turns the starting switch state to img_open, which is sent as flag 1.
		assertEquals(1, controller.device.timedPower[0]);
	}
}
