package com.valtetor;

import android.app.DownloadManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The host's part: the phone's download provider numbers downloads from 1; Robolectric's own
 * DownloadManager numbers them from 0, so the first number is skipped.
 */
@Implements(DownloadManager.class)
public class DownloadManagerShadow extends ShadowDownloadManager {
	@Implementation
	@Override
	protected long enqueue(DownloadManager.Request request) {
		long id = super.enqueue(request);
		// Only the first call gets 0.
		if (id > 0)
			return id;
		// The download numbered 0 is dropped and the request is enqueued again, so the first id
		// the app sees is 1.
		remove(id);
		return super.enqueue(request);
	}
}
