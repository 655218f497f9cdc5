/*
 * Grid fragment layer for web-backed content that reads the photo size from settings and supplies
 * it, together with the thumbnail size, to list proxies. Between onResume and onPause it listens
 * for a web data change broadcast. On each broadcast it reloads live items in mode 1 and marks the
 * activity result as needing a refresh. Subclasses provide the live loading and the cache file and
 * directory locations.
 */
package com.lanvelix.micasa.ui.fragments.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.Size;
import com.lanvelix.micasa.net.PhotoListProxy;

import java.io.File;

public abstract class WebGridSelector extends GridSelectorFragment {
	private Size mPhotoSize;
	
	/**
	 * Ignores broadcasts that arrive after the fragment has been detached, since getActivity would
	 * then have no host.
	 */
	private BroadcastReceiver mDataChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isAdded()) {
				loadLiveItems(1);

				Log.d(getClass().getName(), "Received data change notification...");

				getActivity().setResult(RESULT_NEEDS_REFRESH);				
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mPhotoSize = SettingsManager.getPhotoSize(getActivity());
	}

	protected Size getPhotoSize() {
		return mPhotoSize;
	}
	
	protected PhotoListProxy.LoadInfo getLoadInfo() {
		return new PhotoListProxy.LoadInfo(mPhotoSize, getThumbnailSize());
	}
	
	/**
	 * Subclasses override this to fetch from the network; the broadcast receiver calls it with
	 * mode 1.
	 */
	protected void loadLiveItems(final int loadMode) {
		// Does nothing by default
	}

	@Override
	public void onResume() {
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.lanvelix.micasa.ACTION_WEB_DATA_CHANGE");
			
			// Registration and unregistration are paired with onResume and onPause, so broadcasts
			// are only handled while the fragment is resumed. Failures are logged rather than
			// thrown.
			getActivity().registerReceiver(mDataChangeReceiver, filter);			
		} catch (Exception e) {
			Log.e(getClass().getName(), e.toString());
		}
		
		super.onResume();
	}

	@Override
	public void onPause() {
		try {
			getActivity().unregisterReceiver(mDataChangeReceiver);
		} catch (Exception e) {
			Log.e(getClass().getName(), e.toString());
		}

		super.onPause();
	}
	
	protected abstract void readCachePaths();
	protected abstract File getMetaCacheFile();
	protected abstract File getMediaCachePath();
}
