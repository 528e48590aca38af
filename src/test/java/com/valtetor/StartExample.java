package com.valtetor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valtetor.activity.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * Starts the app as a phone would: mvn test -Dtest=StartExample. Robolectric is the phone; the
 * Home tab is saved as target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		AppHost.device("127.0.0.1");
		Home home = AppHost.tab("home", Home.class);
		View v = home.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Home tab saved as target/home.png");
	}
}
