package com.lanvelix.micasa.ui.fragments;

import android.os.Bundle;
import android.util.Log;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.compat.AsyncTask;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.WebPhotoList;
import com.lanvelix.micasa.net.FeaturedPhotoProxy;
import com.lanvelix.micasa.ui.fragments.base.ChromecastBrowser;
import com.lanvelix.micasa.ui.fragments.base.WebImageBrowser;

import java.io.File;

/**
 * Full-screen browser over the featured-photos feed. It shows the cached list, and goes to the
 * network when the cache is empty or older than an hour.
 */
public class FeaturedPhotoBrowser extends ChromecastBrowser {

	private FeaturedPhotoProxy mProxy;
	private File mMetaCacheFile;
	private File mMediaCachePath;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.menu_featured);
		mProxy = new FeaturedPhotoProxy(getLoadInfo());
		setAdapter(new WebImageBrowser.ItemAdapter(getActivity()));
		loadItems(0);
	}

	@Override
	protected void readCachePaths() {
		mMetaCacheFile = SettingsManager.getFeaturedCacheFile(getActivity());
		mMediaCachePath = ensurePathExists(SettingsManager.getMediaCachePath(getActivity(), null, false, getPhotoSize()));
		mProxy.getLoadInfo().setCachePath(mMetaCacheFile);
	}

	@Override
	protected File getMetaCacheFile() {
		return mMetaCacheFile;
	}

	@Override
	protected File getMediaCachePath() {
		return mMediaCachePath;
	}

	@Override
	public void loadItems(int loadMode) {
		// Mode 2 drops the current list and loads live; every other mode starts from the cache.
		if (loadMode == 2) {
			if (checkNetwork()) {
				setItemList(null);
				new LoadTask(false, loadMode).execute();
			}
		} else {
			new LoadTask(true, loadMode).execute();
		}
	}

	/**
	 * Reads the cache or the feed; a stale or empty cache is followed by a live load.
	 */
	private class LoadTask extends AsyncTask<Void, Void, WebPhotoList> {

		private boolean mFromCache;
		private int mLoadMode;
		private WebPhotoList mItemList;
		private Exception mException;

		public LoadTask(boolean fromCache, int loadMode) {
			mFromCache = fromCache;
			mLoadMode = loadMode;
			mItemList = getItemList();
		}

		@Override
		protected WebPhotoList doInBackground(Void... params) {
			WebPhotoList items = null;
			try {
				readCachePaths();
				items = mFromCache ? mProxy.loadFromCache()
						: mProxy.load(getAccount(), mLoadMode, mItemList == null ? null : mItemList.getETag());
			} catch (Exception ex) {
				Log.e(getClass().getName(), ex.toString());
				mException = ex;
			}
			return items;
		}

		@Override
		protected void onPostExecute(WebPhotoList result) {
			if (isAdded()) {
				if (mException != null) {
					showException(mException);
				} else if (result != null || mFromCache) {
					setItemList(result);
					showItems();
				}

				if (mFromCache && checkNetwork() && (result == null || result.size() <= 0 || result.getAge() >= 3600L)) {
					new LoadTask(false, 1).execute();
				}
			}
		}
	}
}
