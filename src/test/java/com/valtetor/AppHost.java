package com.valtetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;

import com.valtetor.activity.Main;
import com.valtetor.stubs.LedController;

import org.junit.rules.ExternalResource;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** The host's part: what the phone does around the app in the tests. */
public class AppHost {

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences config() {
		// The same name and mode are used on every call, so all callers share one preferences
		// file.
		return context().getSharedPreferences("Config", Context.MODE_PRIVATE);
	}

	public static void wifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// This changes the existing Wi-Fi NetworkInfo, which NetCheck.isWifiConnected reads.
		shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** Wi-Fi on and the device's address at this machine. */
	public static void device(String ip) {
		wifi(true);
		config().edit().putString("ip", ip).putString("broadcast", "127.0.0.1").commit();
	}

	/** The LED controller stand-in for one test, with Wi-Fi on and the app pointed at it. */
	public static class Controller extends ExternalResource {
		public LedController device;

		@Override
		protected void before() throws Throwable {
			// The controller is started before the app is pointed at it.
			device = new LedController().start();
			device("127.0.0.1");
		}

		@Override
		protected void after() {
			try {
				device.stop();
			} catch (IOException e) {
				// after() cannot throw checked exceptions.
				throw new RuntimeException(e);
			}
		}
	}

	/** Launches Main and opens the tab's activity from the Intent Main put on it. */
	public static <T extends Activity> T tab(String tag, Class<T> cls) {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TabHost host = main.getTabHost();
		Intent intent = shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent();
		// A tab wired to the wrong activity fails here with what it opens.
		if (!cls.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError(tag + " opens " + intent.getComponent());
		// The activity is built alone from the tab's Intent, not hosted inside Main.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Taps the view and starts the activity that the tap asked for. */
	public static <T extends Activity> T open(Activity from, int id, Class<T> cls) {
		from.findViewById(id).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		// getNextStartedActivity consumes the Intent; it is null when the tap started nothing.
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("not started: " + cls);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs the main looper until the condition holds (worker threads post to it). */
	public static void await(BooleanSupplier done) {
		// The limit is 30 s, and the failure message shows the last toast the app raised.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// idle runs what workers posted to the main looper; the sleep gives them time to post.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Picks the spinner entry with this text, as a user would. */
	public static void pick(Activity a, int id, String text) {
		Spinner sp = a.findViewById(id);
		// There is no break, so with duplicate texts the last match is selected.
		for (int i = 0; i < sp.getCount(); i++)
			if (sp.getItemAtPosition(i).toString().equals(text))
				sp.setSelection(i);
		// Idling runs the selection listeners before the check.
		shadowOf(Looper.getMainLooper()).idle();
		if (!text.equals(sp.getSelectedItem().toString()))
			throw new AssertionError("no " + text);
	}

	/** Saves what the activity shows as a PNG file. */
	public static void shot(Activity a, String file) throws Exception {
		View v = a.getWindow().getDecorView();
		// The view must be laid out: a zero width makes createBitmap throw.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Waits for a toast, returns its text and forgets it. */
	public static String toast() {
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		String text = ShadowToast.getTextOfLatestToast();
		// The reset keeps the next toast() from returning this same text.
		ShadowToast.reset();
		return text;
	}
}
