/*
 * Checks the About tab's update check against a local WebServer serving a temporary folder with
 * android/version.xml and an APK. A served version of 2 leads to the update dialog, a download
 * saved as JHLED/JHLED.apk and an install intent. Version 1 gives the newest-version toast, and
 * with no server started the no-network toast appears.
 */
package com.valtetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import com.mivania.jhled.R;
import com.valtetor.activity.About;
import com.valtetor.stubs.WebServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private WebServer server;
	private final byte[] app = "a newer app".getBytes();

	/** The vendor's server stand-in offering this version. */
	void serve(int version) throws Exception {
		// newFolder fails if the folder exists, so serve can run once per test. The server is
		// started on the folder's root.
		File dir = folder.newFolder("android");
		Files.write(new File(dir, "version.xml").toPath(), ("<update><version>" + version
				+ "</version><name>JHLED.apk</name><url>http://www.downloads.example/android/JHLED.apk</url></update>").getBytes());
		Files.write(new File(dir, "JHLED.apk").toPath(), app);
		server = new WebServer(folder.getRoot()).start();
	}

	@After
	public void stop() {
		// server stays null when a test never calls serve, as in the no-server test.
		if (server != null)
			server.stop();
	}

	static About check() {
		About about = AppHost.tab("about", About.class);
		about.findViewById(R.id.rl_about_check).performClick();
		return about;
	}

	@Test
	public void aNewerAppIsDownloadedAndHandedToTheInstaller() throws Exception {
		serve(2);
		About about = check();
		// The dialog appears after the check returns, so the test waits for an AlertDialog with
		// the update title before pressing its positive button.
		AppHost.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& about.getString(R.string.soft_update_title).equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.await(() -> shadowOf(about).peekNextStartedActivity() != null);
		Intent install = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent must point at the saved file, and that file's bytes must equal the
		// served app.
		File saved = new File(Environment.getExternalStorageDirectory(), "JHLED/JHLED.apk");
		assertEquals(saved.getPath(), install.getData().getPath());
		assertArrayEquals(app, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void theSameVersionSaysItIsTheNewest() throws Exception {
		serve(1);
		About about = check();
		assertEquals(about.getString(R.string.soft_update_isnew), AppHost.toast());
	}

	@Test
	public void withoutTheServerItSaysThereIsNoConnection() {
		About about = check();
		assertEquals(about.getString(R.string.soft_update_nonet), AppHost.toast());
	}
}
