/*
 * Runs a self-update in stages that pass control between worker threads and mHandler. checkUpdate
 * fetches and parses the version XML off the main thread and sends one result code, and CHECK_NEW
 * opens a notice dialog. That dialog's update button opens a progress dialog and starts
 * downloadApk on another thread, whose DOWNLOAD and DOWNLOAD_FINISH messages move the bar and
 * launch installApk. mHashMap, filled by the check, supplies the URL and file name to the download
 * and install steps, and those steps are reached only after a check reported a newer version.
 */
package com.valtetor.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mivania.jhled.R;
import com.valtetor.tools.GlobalDefine;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

/**
 * Checks GlobalDefine.SD_JHLED_VERSION for a newer app, e.g.
 * &lt;update&gt;&lt;version&gt;2&lt;/version&gt;&lt;name&gt;JHLED.apk&lt;/name&gt;&lt;url&gt;...&lt;/url&gt;&lt;/update&gt;,
 * downloads it to external storage and hands it to the installer.
 */
public class UpdateManager {
	private static final int CHECK_NEW = 1;
	private static final int CHECK_ISNEW = 2;
	private static final int CHECK_NONET = 3;
	private static final int CHECK_TIMEOUT = 4;
	private static final int DOWNLOAD = 5;
	private static final int DOWNLOAD_FINISH = 6;
	/**
	 * Used as both the connect and the read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 5000;

	private Context mContext;
	private HashMap<String, String> mHashMap = new HashMap<String, String>();
	private String mSavePath;
	/**
	 * A percentage written by the download thread and read by the handler when a DOWNLOAD message
	 * arrives.
	 */
	private int progress;
	/**
	 * Set by the cancel button on the main thread and checked before each chunk in downloadApk.
	 */
	private boolean cancelUpdate = false;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;

	/**
	 * The no-argument Handler binds to the looper of the thread that creates this object, so the
	 * dialogs and toasts below run on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_NEW:
				showNoticeDialog();
				break;
			case CHECK_ISNEW:
				Toast.makeText(mContext, R.string.soft_update_isnew, Toast.LENGTH_SHORT).show();
				break;
			case CHECK_NONET:
				Toast.makeText(mContext, R.string.soft_update_nonet, Toast.LENGTH_SHORT).show();
				break;
			case CHECK_TIMEOUT:
				Toast.makeText(mContext, R.string.soft_update_timeout, Toast.LENGTH_SHORT).show();
				break;
			case DOWNLOAD:
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installApk();
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	public void checkUpdate() {
		new Thread() {
			public void run() {
				int what;
				try {
					// SocketTimeoutException must be caught before Exception. Any other failure,
					// including a missing or non-numeric version, is shown as no network.
					what = isUpdate() ? CHECK_NEW : CHECK_ISNEW;
				} catch (SocketTimeoutException e) {
					what = CHECK_TIMEOUT;
				} catch (Exception e) {
					what = CHECK_NONET;
				}
				mHandler.sendEmptyMessage(what);
			}
		}.start();
	}

	private HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private boolean isUpdate() throws Exception {
		int versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		InputStream is = open(GlobalDefine.SD_JHLED_VERSION).getInputStream();
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(is, "UTF-8");
		String tag = null;
		// Each non-blank text is stored under the most recent start tag, so the example gives
		// version, name and url entries; a repeated tag keeps its last value.
		for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
			if (e == XmlPullParser.START_TAG)
				tag = parser.getName();
			else if (e == XmlPullParser.TEXT && tag != null && parser.getText().trim().length() > 0)
				mHashMap.put(tag, parser.getText().trim());
		}
		is.close();
		// Example: remote version 2 against installed versionCode 1 gives true.
		return Integer.valueOf(mHashMap.get("version")) > versionCode;
	}

	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_update_title);
		builder.setMessage(R.string.soft_update_info);
		builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.setNegativeButton(R.string.soft_update_later, null);
		builder.create().show();
	}

	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_updating);
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelUpdate = true;
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		new Thread() {
			public void run() {
				downloadApk();
			}
		}.start();
	}

	private void downloadApk() {
		try {
			mSavePath = Environment.getExternalStorageDirectory() + GlobalDefine.SD_JHLED;
			HttpURLConnection conn = open(mHashMap.get("url"));
			// getContentLength is -1 when the server sends no length, which keeps progress at 0.
			int length = conn.getContentLength();
			InputStream is = conn.getInputStream();
			new File(mSavePath).mkdirs();
			FileOutputStream fos = new FileOutputStream(new File(mSavePath, mHashMap.get("name")));
			byte[] buf = new byte[1024];
			int count = 0, numread;
			while (!cancelUpdate && (numread = is.read(buf)) > 0) {
				fos.write(buf, 0, numread);
				count += numread;
				// Multiplying as long avoids int overflow on large files; 512 of 2048 bytes gives
				// 25.
				progress = length > 0 ? (int) (count * 100L / length) : 0;
				// One progress message is posted per chunk of up to 1024 bytes.
				mHandler.sendEmptyMessage(DOWNLOAD);
			}
			fos.close();
			is.close();
			// A cancelled download ends the loop and never reaches the installer.
			if (!cancelUpdate)
				mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
		} catch (Exception e) {
			e.printStackTrace();
			// A failed download is reported with the same toast as a failed check.
			mHandler.sendEmptyMessage(CHECK_NONET);
		}
	}

	private void installApk() {
		File apkfile = new File(mSavePath, mHashMap.get("name"));
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
		// NEW_TASK lets the start work when mContext is not an Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
