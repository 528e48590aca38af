package com.valtetor;

import android.app.DownloadManager;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/**
 * The host's part: for an app that targets below Q the platform creates the public folder and
 * downloads there, whatever its name; Robolectric's own Request refuses a folder that is not a
 * standard one.
 */
@Implements(DownloadManager.Request.class)
public class DownloadRequestShadow extends ShadowDownloadManager.ShadowRequest {
	@RealObject
	private DownloadManager.Request request;

	@Implementation
	@Override
	protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
		// The folder under the external storage root is made if missing, and failing to make it
		// throws.
		File dir = new File(Environment.getExternalStorageDirectory(), dirType);
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IllegalStateException("Unable to create directory: " + dir);
		// The destination is subPath inside that folder. Returning the real request keeps builder
		// calls chaining.
		setDestinationFromBase(dir, subPath);
		return request;
	}
}
