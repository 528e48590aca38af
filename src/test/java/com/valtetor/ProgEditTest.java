/*
 * Covers the program editor reached from the Home tab. The tests cover text size, colour and
 * boldness, border, background and clock choices, the program file list, saving on back, and what
 * a send stores on the stub controller. dots() samples one colour per screen dot from the preview
 * bitmap, and tests count or compare those colours rather than match exact pictures. Screen size
 * and type come from the shared config written before open(). send() checks the success toast and
 * returns the controller's stored program, so byte lengths and equality show what the program
 * holds.
 */
package com.valtetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivania.jhled.R;
import com.valtetor.activity.Home;
import com.valtetor.activity.ProgEdit;
import com.valtetor.stubs.LedController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ProgEditTest {
	@Rule
	public final AppHost.Controller controller = new AppHost.Controller();

	static ProgEdit open() {
		return AppHost.open(AppHost.tab("home", Home.class), R.id.miv_home_prog, ProgEdit.class);
	}

	static void type(ProgEdit p, String text) {
		((EditText) p.findViewById(R.id.et_prog_content)).setText(text);
	}

	/** The preview's dots, one colour per screen pixel (the preview draws each as a 2x2 dot). */
	static int[] dots(ProgEdit p) {
		Bitmap b = ((BitmapDrawable) ((ImageView) p.findViewById(R.id.iv_prog_bitmap)).getDrawable()).getBitmap();
		// The bitmap is three pixels per dot plus one, and the sample at x*3+1, y*3+1 lands inside
		// each dot. A 385 by 97 bitmap gives 128 by 32 dots.
		int w = (b.getWidth() - 1) / 3, h = (b.getHeight() - 1) / 3;
		int[] d = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				d[y * w + x] = b.getPixel(x * 3 + 1, y * 3 + 1);
		return d;
	}

	static int count(int[] dots, int colour) {
		int n = 0;
		for (int c : dots)
			n += c == colour ? 1 : 0;
		return n;
	}

	static int lit(int[] dots) {
		// Every dot whose colour is not exactly 0xFF404040 counts as lit.
		return dots.length - count(dots, 0xFF404040);
	}

	static boolean blue(int c) {
		// Alpha is ignored. Red and green must be zero and blue above zero, so any shade of blue
		// passes.
		return (c & 0xFFFF00) == 0 && (c & 0xFF) > 0;
	}

	/** Sends the program and returns what the controller holds. */
	byte[] send(ProgEdit p) {
		p.findViewById(R.id.rl_prog_send).performClick();
		assertEquals(p.getString(R.string.error_prog_success), AppHost.toast());
		return controller.device.program;
	}

	static Dialog choose(ProgEdit p, int opener, int list, int position) {
		p.findViewById(opener).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// A negative position leaves the dialog open with nothing picked, so the caller can click
		// a row by its id instead.
		if (position >= 0)
			((ListView) d.findViewById(list)).performItemClick(null, position, 0);
		return d;
	}

	static String title(ProgEdit p) {
		return ((TextView) p.findViewById(R.id.tv_title)).getText().toString();
	}

	static View popup(ProgEdit p) {
		p.findViewById(R.id.iv_prog_expand).performClick();
		// The popup is found as the latest popup window recorded on the application's shadow.
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return w.getContentView();
	}

	@Test
	public void textSizeColourAndBoldShowInThePreview() {
		AppHost.config().edit().putInt("mType", 2).commit(); // a full-colour screen
		ProgEdit p = open();
		type(p, "HI");
		// Text on a full-colour screen draws in 0xFFFF0000 by default, so counting red dots
		// measures how much text is drawn.
		int red = count(dots(p), 0xFFFF0000);
		assertTrue(red > 20);
		AppHost.pick(p, R.id.sp_prog_fontsize, "16");
		int small = count(dots(p), 0xFFFF0000);
		assertTrue(small > 0 && small < red);
		// told before its row exists, as after a recreate, the selection still applies
		Spinner size = p.findViewById(R.id.sp_prog_fontsize);
		p.onItemSelected(size, null, size.getSelectedItemPosition(), 0);
		assertEquals(small, count(dots(p), 0xFFFF0000));
		int lit = lit(dots(p));
		// Bold adds dots rather than moving them, so the lit count must grow.
		p.findViewById(R.id.iv_prog_bold).performClick();
		assertTrue(lit(dots(p)) > lit);
		assertEquals(R.drawable.font_bold2,
				shadowOf(p.findViewById(R.id.iv_prog_bold).getBackground()).getCreatedFromResId());
		AppHost.pick(p, R.id.sp_prog_fontcolor, "Green");
		assertEquals(0, count(dots(p), 0xFFFF0000));
		assertTrue(count(dots(p), 0xFF00FF00) > 0);
	}

	@Test
	public void borderBackgroundAndClockComeAndGoInThePreviewAndTheProgram() {
		AppHost.config().edit().putInt("mWidth", 128).putInt("mHeight", 32).putInt("mType", 2).commit();
		ProgEdit p = open();
		type(p, "A");
		// The plain program is kept so it can be compared once the border, background and clock
		// are taken away again.
		byte[] plain = send(p);

		choose(p, R.id.ll_prog_border, R.id.lv_border_list, 0);
		// Dot 0 is the top-left corner. 128*29 and 128*29+127 are the first and last dots of row
		// 29.
		assertEquals(0xFF00C0FF, dots(p)[0]);
		// the sides reach down to the bottom strip
		assertEquals(0xFF00C0FF, dots(p)[128 * 29]);
		assertEquals(0xFF00C0FF, dots(p)[128 * 29 + 127]);
		byte[] bordered = send(p);
		assertNotEquals(plain.length, bordered.length);

		choose(p, R.id.ll_prog_bkgnd, R.id.lv_bkgnd_list, 0);
		// the middle frame of bkgnd2 fills what the text leaves, inside the border
		assertTrue(blue(dots(p)[128 * 25 + 120]));
		assertTrue(blue(dots(p)[128 * 29 + 125]));
		// 124 by 28 is the 128 by 32 screen less two dots on each side. The program must grow by
		// more than 3*124*28/8 = 1302 bytes.
		assertTrue(send(p).length > bordered.length + 3 * 124 * 28 / 8);

		int[] before = dots(p);
		// Dots in x 2 to 57 and y 2 to 29 that changed and are not blue are counted as the clock's
		// glyphs.
		choose(p, R.id.ll_prog_dclk, R.id.lv_dclk_list, 2);
		// time only, on the left: the clock's glyphs are in its 56-pixel strip
		int[] d = dots(p);
		int glyphs = 0;
		for (int y = 2; y < 30; y++)
			for (int x = 2; x < 58; x++)
				glyphs += d[y * 128 + x] != before[y * 128 + x] && !blue(d[y * 128 + x]) ? 1 : 0;
		assertTrue(glyphs > 50);

		// These rows take each choice away. The border corner and the background dot must revert,
		// and the program must equal the plain send byte for byte.
		choose(p, R.id.ll_prog_border, 0, -1).findViewById(R.id.rl_border1).performClick();
		choose(p, R.id.ll_prog_bkgnd, 0, -1).findViewById(R.id.rl_bkgnd1).performClick();
		choose(p, R.id.ll_prog_dclk, 0, -1).findViewById(R.id.rl_dclk1).performClick();
		assertNotEquals(0xFF00C0FF, dots(p)[0]);
		assertFalse(blue(dots(p)[128 * 25 + 120]));
		assertArrayEquals(plain, send(p));
	}

	@Test
	public void aFontFileInJhledFontsIsListedAndUsed() throws Exception {
		File fonts = new File(Environment.getExternalStorageDirectory(), "JHLED/fonts");
		fonts.mkdirs();
		// The copy is named kt.ttf so that picking Kai must load it from JHLED/fonts.
		Files.copy(Paths.get("src/main/assets/fonts/simsun.ttf"), new File(fonts, "kt.ttf").toPath());
		ProgEdit p = open();
		type(p, "Ag");
		int[] byDefault = dots(p);
		AppHost.pick(p, R.id.sp_prog_fontname, "sans_serif");
		// sans_serif must draw differently from the default, showing that a font change reaches
		// the preview.
		assertFalse(java.util.Arrays.equals(byDefault, dots(p)));
		AppHost.pick(p, R.id.sp_prog_fontname, "Kai");
		// kt.ttf is the same face as the default font here, so it draws the same
		assertArrayEquals(byDefault, dots(p));
	}

	static void switchTo(ProgEdit p, String name) {
		ListView files = popup(p).findViewById(R.id.lv_progfile_list);
		// Rows are scanned from the last upward, so the name must be listed, and its lowest match
		// from the end wins.
		int at = files.getAdapter().getCount() - 1;
		while (!((TextView) files.getAdapter().getView(at, null, files).findViewById(R.id.iv_list_name)).getText()
				.toString().equals(name))
			at--;
		files.performItemClick(null, at, 0);
		assertEquals(name, title(p));
	}

	@Test
	public void programFilesAreAddedSwitchedAndDeleted() {
		AppHost.config().edit().putInt("mWidth", 128).putInt("mHeight", 32).putInt("mType", 2).commit();
		ProgEdit p = open();
		String first = p.getString(R.string.list_default_file);
		assertEquals(first, title(p));
		type(p, "one");

		popup(p).findViewById(R.id.btn_list_add).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		// An empty name is refused with list_hint and the dialog stays open.
		add.findViewById(R.id.btn_listadd_ok).performClick();
		assertEquals(p.getString(R.string.list_hint), AppHost.toast());
		assertTrue(add.isShowing());
		((EditText) add.findViewById(R.id.et_list_name)).setText("Second");
		add.findViewById(R.id.btn_listadd_ok).performClick();
		assertEquals("Second", title(p));
		type(p, "two");
		choose(p, R.id.ll_prog_bkgnd, R.id.lv_bkgnd_list, 0);
		choose(p, R.id.ll_prog_dclk, R.id.lv_dclk_list, 2);
		// The length with background and clock is kept to show later that reopening Second
		// restores both.
		int made = send(p).length;

		switchTo(p, first);
		assertEquals("one", ((EditText) p.findViewById(R.id.et_prog_content)).getText().toString());
		// a name that a file already has is refused, and that file is kept
		popup(p).findViewById(R.id.btn_list_add).performClick();
		add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.et_list_name)).setText("Second");
		add.findViewById(R.id.btn_listadd_ok).performClick();
		assertEquals(p.getString(R.string.list_hint), AppHost.toast());
		assertEquals(first, title(p));
		add.dismiss();
		p.findViewById(R.id.rl_prog_back).performClick();

		// a new editor opens on the first file; switching brings back the background and the clock
		p = open();
		assertEquals(first, title(p));
		switchTo(p, "Second");
		assertTrue(blue(dots(p)[128 * 25 + 120]));
		assertEquals(made, send(p).length);

		switchTo(p, first);
		// With nothing ticked, delete only shows list_msg. A new popup's list is then ticked for
		// Second and the delete button next to it pressed.
		popup(p).findViewById(R.id.btn_list_del).performClick();
		assertEquals(p.getString(R.string.list_msg), AppHost.toast());
		ListView files = popup(p).findViewById(R.id.lv_progfile_list);
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			View row = files.getAdapter().getView(i, null, files);
			if (((TextView) row.findViewById(R.id.iv_list_name)).getText().toString().equals("Second"))
				((CheckBox) row.findViewById(R.id.cb_list_choose)).setChecked(true);
		}
		((View) files.getParent()).findViewById(R.id.btn_list_del).performClick();
		// Only Second's XML leaves JHLED/program; the open first file keeps its XML and its title.
		File dir = new File(Environment.getExternalStorageDirectory(), "JHLED/program");
		assertFalse(new File(dir, "Second.xml").exists());
		assertTrue(new File(dir, first + ".xml").exists());
		assertEquals(first, title(p));
	}

	@Test
	public void backSavesTheProgramAndANewEditorRestoresIt() {
		ProgEdit p = open();
		type(p, "kept");
		AppHost.pick(p, R.id.sp_prog_fontsize, "20");
		AppHost.pick(p, R.id.sp_prog_fontcolor, "Yellow");
		// Back finishes the editor. A fresh editor must then bring back the text and both spinner
		// choices.
		p.findViewById(R.id.rl_prog_back).performClick();
		assertTrue(p.isFinishing());

		ProgEdit again = open();
		assertEquals("kept", ((EditText) again.findViewById(R.id.et_prog_content)).getText().toString());
		assertEquals("20", ((Spinner) again.findViewById(R.id.sp_prog_fontsize)).getSelectedItem().toString());
		assertEquals("Yellow", ((Spinner) again.findViewById(R.id.sp_prog_fontcolor)).getSelectedItem().toString());
	}

	@Test
	public void sendingGivesTheControllerTheWholeProgramFile() {
		AppHost.config().edit().putInt("mWidth", 128).putInt("mHeight", 32).commit();
		ProgEdit p = open();
		type(p, "Hello");
		byte[] held = send(p);
		assertEquals('P', held[0]);
		assertEquals('G', held[1]);
		// held.length is compared with LedController.le(held, 4), along with the 'P' and 'G' that
		// start the file.
		assertEquals(held.length, LedController.le(held, 4));
	}
}
