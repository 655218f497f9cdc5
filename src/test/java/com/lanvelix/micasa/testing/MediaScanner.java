package com.lanvelix.micasa.testing;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * Stands in for the device's media scanner, which Robolectric's MediaScannerConnection only records
 * the paths for: each file is indexed through the media store's scan_file call and the listener gets
 * the row's Uri (null without a media store). Registered for every test and the start in
 * robolectric.properties.
 */
@Implements(MediaScannerConnection.class)
public class MediaScanner extends ShadowMediaScannerConnection {

	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes, OnScanCompletedListener callback) {
		ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, null);
		for (String path : paths) {
			Bundle row = context.getContentResolver().call(MediaStore.AUTHORITY_URI, "scan_file", path, null);
			if (callback != null)
				callback.onScanCompleted(path, row == null ? null : (Uri) row.getParcelable(Intent.EXTRA_STREAM));
		}
	}
}
