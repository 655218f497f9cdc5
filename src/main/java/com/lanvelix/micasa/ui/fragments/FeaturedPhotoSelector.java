/*
 * Shows featured web photos in a selectable grid, filling it first from a local cache file and
 * then from the network. loadItems starts a cache load for any mode except 2. The cache load
 * starts a live load whenever the cache is empty, old or failed to load, while mode 2 clears the
 * list and goes straight to the network. Both tasks call readCachePaths on their background thread
 * before using mProxy, so the proxy must be built first, which onActivityCreated does. Live loads
 * authenticate again through the host activity when the account has expired.
 */
package com.lanvelix.micasa.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.compat.AsyncTask;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.WebPhotoList;
import com.lanvelix.micasa.net.FeaturedPhotoProxy;
import com.lanvelix.micasa.ui.activities.BrowserContainer;
import com.lanvelix.micasa.ui.activities.base.ActionBarActivity;
import com.lanvelix.micasa.ui.activities.base.AuthenticatedActivity;
import com.lanvelix.micasa.ui.fragments.base.WebPhotoGridRenderer;
import com.lanvelix.micasa.ui.interfaces.AuthenticationCompleteListener;

import java.io.File;

public class FeaturedPhotoSelector extends WebPhotoGridRenderer{

	/**
	 * Cache file holding the photo list; readCachePaths fills it and also hands it to the proxy's
	 * load info.
	 */
	private File mMetaCacheFile;
	private File mMediaCachePath;
	private FeaturedPhotoProxy mProxy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.menu_featured);
		// Must come before loadItems, because both load tasks call readCachePaths, which
		// dereferences mProxy.
		mProxy = new FeaturedPhotoProxy(getLoadInfo());
		setAdapter(new WebPhotoGridRenderer.ItemAdapter(getActivity()));
		// Mode 1 takes the cache path.
		loadItems(1);
	}

	@Override
	protected void readCachePaths() {
		mMetaCacheFile = SettingsManager.getFeaturedCacheFile(getActivity());
		// Thumbnail folder for the current thumbnail size, created if missing.
		mMediaCachePath = ensurePathExists( SettingsManager.getMediaCachePath(getActivity(), null, false, getThumbnailSize()));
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
	public void loadItems(int mode) {
		// Mode 2 is the forced refresh from the menu; clearing the list makes LoadLiveTask send no
		// ETag and show the progress indicator.
		if (mode == 2){
			if (checkNetwork()){
				setItemList(null);
				loadLiveItems(mode);
			}
		}
		else{
			new LoadCacheTask().execute();
		}
	}

	@Override
	protected void loadLiveItems(final int loadMode) {
		if (checkNetwork()){
			final PicasaAccount account = getAccount();
			// An expired account is renewed first and the task only starts in the callback; the
			// cast requires the host activity to be an AuthenticatedActivity.
			if (account.isExpired()){
				AuthenticatedActivity activity = (AuthenticatedActivity)getActivity();
				activity.authenticate(new AuthenticationCompleteListener(){
					@Override
					public void onAuthenticationComplete() {
						new LoadLiveTask(loadMode).execute();
					}});
			}
			else{
				new LoadLiveTask(loadMode).execute();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.public_photo_selector_opt, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class gets the first chance at the item; refresh is handled only if it
		// declines, and anything else returns false.
		if (!super.onOptionsItemSelected(item)){
			switch(item.getItemId()){
			case R.id.refresh:
				loadItems(2);
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onItemClick(int itemIndex) {
		Intent intent = new Intent(getActivity(), BrowserContainer.class);
		intent.putExtra("actionId", ActionBarActivity.ACTION_FEATURED_WEBPHOTO_BROWSER);
		intent.putExtra("itemIndex", itemIndex);
		startActivityForResult(intent, REQUEST_BROWSER);
	}

	@Override
	protected boolean isSelectable() {
		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		super.onCreateActionMode(mode, menu);
		mode.getMenuInflater().inflate(R.menu.menu_publicphoto_selector_act, menu);
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
		boolean consumed = true;
		switch (menuItem.getItemId()){
		case R.id.action_share:
			promptShare(mode, getString(R.string.menu_featured));
			break;
		case R.id.action_download:
			// Downloads are labelled with the activity title, while shares use the fixed featured
			// string.
			confirmDownload(mode, getActivity().getTitle().toString());
			break;
		case R.id.action_copy_link:
			copyLinks(mode);
			break;
		default:
			consumed = false;
			break;
		}
		return consumed;
	}

	private class LoadLiveTask extends AsyncTask<Void, Void, WebPhotoList>{

		private int mLoadMode;
		private WebPhotoList mItemList;
		private Exception mException;

		public LoadLiveTask(int mode){
			mLoadMode = mode;
			// Snapshot of the list shown when the task is built on the UI thread; its ETag goes to
			// the proxy, and a null snapshot means a first load.
			mItemList = (WebPhotoList) getItemList();
		}

		@Override
		protected void onPreExecute(){
			// A refresh over a list already on screen runs without the progress indicator.
			if (mItemList == null){
				showProgress(PROGRESS_ON);
			}
		}

		@Override
		protected WebPhotoList doInBackground(Void... params) {
			WebPhotoList itemList = null;
			try {
				PicasaAccount account = getAccount();
				String etag = mItemList == null ? null : mItemList.getETag();
				readCachePaths();
				itemList = mProxy.load(account, mLoadMode, etag);
			} catch (Exception ex) {
				Log.e(getClass().getName(), ex.toString());
				mException = ex;
			}
			return itemList;
		}

		@Override
		protected void onPostExecute(WebPhotoList result){
			// The fragment may have been detached while the task ran, so no UI work is done then.
			if (isAdded()){
				showProgress(PROGRESS_OFF);
				if (mException != null){
					showException(mException);
				}
				else if (result != null){
					setItemList(result);
					showItems();
				}
			}
		}

	}

	private class LoadCacheTask extends AsyncTask<Void, Void, WebPhotoList>{

		private Exception mException;

		@Override
		protected void onPreExecute(){
			showProgress(PROGRESS_ON);
		}

		@Override
		protected WebPhotoList doInBackground(Void... params) {
			WebPhotoList itemList = null;
			try {
				readCachePaths();
				itemList = mProxy.loadFromCache();
			} catch (Exception ex) {
				Log.e(getClass().getName(), ex.toString());
				mException = ex;
			}
			return itemList;
		}

		@Override
		protected void onPostExecute(WebPhotoList result){
			if (isAdded()){
				showProgress(PROGRESS_OFF);
				if (mException != null){
					showException(mException);
				}
				else{
					setItemList(result);
					showItems();
				}
				// Load from the network when the cache is empty or stale
				if (result == null || result.size() <= 0 || result.getAge() >= 3600L){
					// Example: the cache holds 20 items with age 4000, so they are shown and then
					// a mode 1 live load runs with the cached list's ETag. A failed cache read
					// gives a null result, so it also triggers a live load.
					loadLiveItems(1);
				}
			}
		}
	}
}
