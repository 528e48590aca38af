package com.valtetor.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.mivania.jhled.R;

/**
 * The device is reached over its own Wi-Fi, so every screen checks for a Wi-Fi connection first.
 */
public class NetCheck {

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the Wi-Fi network counts: mobile data alone gives false, and so does no Wi-Fi
		// hardware (null).
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	public static void wifiMessage(Context context) {
		Toast.makeText(context, R.string.msg_unconn, Toast.LENGTH_SHORT).show();
	}
}
