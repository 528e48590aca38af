/*
 * Checks the font download screen reached from the Tools tab, reading the label on one font's
 * button to tell that font's state. A file already in JHLED/fonts on external storage counts as a
 * font that is present. A tap queues a request on the shadowed DownloadManager. That request's
 * completion broadcast, or a second tap, then changes the label.
 */
package com.valtetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import com.mivania.jhled.R;
import com.valtetor.activity.Font;
import com.valtetor.activity.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FontTest {

	/**
	 * Wi-Fi is reported as connected before the screen is opened from the Tools tab's font row.
	 */
	static Font open() {
		AppHost.wifi(true);
		return AppHost.open(AppHost.tab("tools", Tools.class), R.id.rl_tools_font, Font.class);
	}

	static String word(Font f, int id) {
		return ((Button) f.findViewById(id)).getText().toString();
	}

	static File fonts() {
		return new File(Environment.getExternalStorageDirectory(), "JHLED/fonts");
	}

	@Test
	public void aFontAlreadyOnThePhoneShowsFinished() throws Exception {
		// The file is created before open() so that the screen finds kt.ttf when it starts. Only
		// its presence matters, so it stays empty.
		fonts().mkdirs();
		new File(fonts(), "kt.ttf").createNewFile();
		Font f = open();
		// The finished label may appear after open() returns, so the test waits for it. ls.ttf is
		// absent and keeps the download label.
		AppHost.await(() -> word(f, R.id.btn_font_kt).equals(f.getString(R.string.font_finish)));
		assertEquals(f.getString(R.string.font_dowload), word(f, R.id.btn_font_ls));
	}

	@Test
	public void aTapDownloadsTheFontIntoJhledFontsAndTheCompleteBroadcastFinishesIt() {
		Font f = open();
		f.findViewById(R.id.btn_font_ls).performClick();
		assertEquals(f.getString(R.string.font_cancel), word(f, R.id.btn_font_ls));
		DownloadManager dm = (DownloadManager) f.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager shadow = shadowOf(dm);
		assertEquals(1, shadow.getRequestCount());
		// The request id is not handed to the test, so it counts up from 0 to the first id the
		// shadow holds. With exactly one request counted, that id is the one the tap made.
		long id = 0;
		while (shadow.getRequest(id) == null)
			id++;
		DownloadManager.Request req = shadow.getRequest(id);
		assertEquals("http://www.led-vendor.example/android/FONT/ls.ttf", shadowOf(req).getUri().toString());
		assertEquals(new File(fonts(), "ls.ttf").getPath(), shadowOf(req).getDestination().getPath());

		// the phone's download service marks it done, then tells the app
		shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The broadcast carries the request's id so that the screen can match it. The main looper
		// is then idled so that the receiver runs before the label is read.
		f.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(f.getString(R.string.font_finish), word(f, R.id.btn_font_ls));
	}

	@Test
	public void aSecondTapBeforeCompletionCancelsTheDownload() {
		Font f = open();
		DownloadManager dm = (DownloadManager) f.getSystemService(Context.DOWNLOAD_SERVICE);
		f.findViewById(R.id.btn_font_hwxk).performClick();
		assertEquals(1, shadowOf(dm).getRequestCount());
		// This tap comes before any completion broadcast, so it takes the queued request away,
		// leaving a count of 0.
		f.findViewById(R.id.btn_font_hwxk).performClick();
		assertEquals(f.getString(R.string.font_dowload), word(f, R.id.btn_font_hwxk));
		assertEquals(0, shadowOf(dm).getRequestCount());
	}
}
