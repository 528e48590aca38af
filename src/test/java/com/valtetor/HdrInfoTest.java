/*
 * Drives the controller information screen from the About tab against the rule's stub device. The
 * device's fields both supply what the screen reads and record what it sends. open() waits until
 * the newest-version field has text, because that text is filled in after the screen starts. One
 * test sends firmware and then reopens the screen to see the stored version; the other gives a
 * hardware id that is not in the list.
 */
package com.valtetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.mivania.jhled.R;
import com.valtetor.activity.About;
import com.valtetor.activity.HdrInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class HdrInfoTest {
	@Rule
	public final AppHost.Controller controller = new AppHost.Controller();

	static HdrInfo open() {
		HdrInfo h = AppHost.open(AppHost.tab("about", About.class), R.id.rl_about_hdr, HdrInfo.class);
		AppHost.await(() -> text(h, R.id.tv_hdr_new).length() > 0);
		return h;
	}

	static String text(HdrInfo h, int id) {
		return ((TextView) h.findViewById(id)).getText().toString();
	}

	@Test
	public void aNewerFirmwareIsOfferedSentWholeAndThenReported() throws Exception {
		HdrInfo h = open();
		assertEquals("2.0.0.0", text(h, R.id.tv_hdr_hver));
		assertEquals("1.0.0.0", text(h, R.id.tv_hdr_sver));
		assertEquals("Sign controller C1", text(h, R.id.tv_hdr_id));
		assertEquals("1.0.1.0", text(h, R.id.tv_hdr_new));
		assertEquals(View.VISIBLE, h.findViewById(R.id.rl_hdr_send).getVisibility());

		h.findViewById(R.id.rl_hdr_send).performClick();
		assertEquals(h.getString(R.string.error_update_success), AppHost.toast());
		// The bytes stored on the device must equal the whole asset, not a part of it.
		try (InputStream in = h.getAssets().open("firmware_01020304.bin")) {
			assertArrayEquals(in.readAllBytes(), controller.device.firmware);
		}
		assertEquals(0x01000100, controller.device.swver);
		assertEquals(View.INVISIBLE, h.findViewById(R.id.rl_hdr_send).getVisibility());

		// A fresh screen reads the stored version back, so the send button stays hidden.
		HdrInfo again = open();
		assertEquals("1.0.1.0", text(again, R.id.tv_hdr_sver));
		assertEquals(View.INVISIBLE, again.findViewById(R.id.rl_hdr_send).getVisibility());
	}

	@Test
	public void aControllerNotInTheListShowsItsIdAndNoUpgrade() {
		// This is set before open() so that the screen reads it. Each byte is shown as one part,
		// so 0x0A0B0C0D shows as 10.11.12.13.
		controller.device.hwid = 0x0A0B0C0D;
		HdrInfo h = open();
		assertEquals("10.11.12.13", text(h, R.id.tv_hdr_id));
		assertEquals(h.getString(R.string.hdr_unknow), text(h, R.id.tv_hdr_new));
		assertEquals(View.INVISIBLE, h.findViewById(R.id.rl_hdr_send).getVisibility());
	}
}
