package com.valtetor;

import com.valtetor.activity.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone would: mvn test -Dtest=StartExample. Robolectric is the phone; the
 * Home tab is saved as target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		// Points the app at a device on the local loopback address.
		AppHost.device("127.0.0.1");
		Home home = AppHost.tab("home", Home.class);
		AppHost.shot(home, "target/home.png");
		System.out.println("Home tab saved as target/home.png");
	}
}
