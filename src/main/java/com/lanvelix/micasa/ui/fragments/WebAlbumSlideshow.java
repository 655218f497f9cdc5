/*
 * Runs a slideshow over the photos of the account's web albums, loading one album at a time and
 * starting playback as soon as the first photos arrive. The album list comes from its cache file,
 * or from the network when that cache is empty. loadPhotos takes each album off the front of
 * mAlbumList into mCurrentAlbum, and that album's photos are read from its own cache or fetched
 * live. addItems appends each album's sorted photos, starts the slideshow once and calls
 * loadPhotos again, so albums are processed strictly in sequence until the list runs out. The
 * pager stays invisible until a photo is present.
 */
package com.lanvelix.micasa.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.lanvelix.micasa.compat.AsyncTask;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.Size;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.models.WebAlbumList;
import com.lanvelix.micasa.models.WebPhotoList;
import com.lanvelix.micasa.net.AlbumListProxy;
import com.lanvelix.micasa.net.AlbumPhotoListProxy;
import com.lanvelix.micasa.net.PhotoListProxy;
import com.lanvelix.micasa.ui.activities.base.AuthenticatedActivity;
import com.lanvelix.micasa.ui.fragments.base.ChromecastBrowser;
import com.lanvelix.micasa.ui.fragments.base.WebImageBrowser;
import com.lanvelix.micasa.ui.interfaces.AuthenticationCompleteListener;

import java.io.File;
import java.util.Locale;

public class WebAlbumSlideshow extends ChromecastBrowser {

	/**
	 * UI states for setUIState: waiting hides the pager and running shows it.
	 */
	private static final int STATE_WAITING = 0;
	private static final int STATE_RUNNING = 1;	
	
	private int mSort;
	private AlbumListProxy mProxy;
	private Size mThumbnailSize;
	private File mMetaCacheFile;
	private File mMediaCachePath;
	/**
	 * Albums still to be loaded. loadPhotos removes from the front, so the list shrinks by one per
	 * album and the chain of loads stops when it is empty.
	 */
	private WebAlbumList mAlbumList;
	/**
	 * The album whose photos are being loaded. getPhotoProxy reads it, so only one album can be in
	 * flight at a time.
	 */
	private WebAlbum mCurrentAlbum;
	
	/**
	 * Allows one automatic retry after a 'forbidden' error from the live album load. It is cleared
	 * on first use, so a repeated failure is shown instead of looping.
	 */
	private boolean mCanRetryLoading = true;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		mThumbnailSize = SettingsManager.getThumbnailSize(getActivity());
		mSort = SettingsManager.getWebPhotoSort(getActivity());
		// The proxy is created here without a cache path. readCachePaths fills it in on the
		// background thread before each load.
		AlbumListProxy.LoadInfo loadInfo = new AlbumListProxy.LoadInfo(getPhotoSize(), mThumbnailSize);
		mProxy = new AlbumListProxy(loadInfo);
		// The pager stays hidden until addItems has at least one photo.
		setUIState(STATE_WAITING);
		setAdapter(new WebImageBrowser.ItemAdapter(getActivity()));
		loadItems(0);
	}	
	
	@Override
	public void onBackPressed() {
		// Back closes the whole activity. The check skips this when the fragment is detached,
		// because getActivity would then return null.
		if(isAdded()) {
			getActivity().finish();
		}
	}	
	
	@Override 
	protected void readCachePaths() {
		// The meta cache here is the account's album list, not a photo list. The proxy must point
		// at it before loadFromCache or load runs.
		mMetaCacheFile = SettingsManager.getAlbumListCacheFile(getActivity(), getAccount(), true);
		mMediaCachePath = ensurePathExists(SettingsManager.getMediaCachePath(getActivity(), getAccount(), true, getPhotoSize()));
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
	
	private PhotoListProxy getPhotoProxy() {
		// Builds a fresh proxy for mCurrentAlbum on each call, using that album's own cache file.
		// It must run after loadPhotos has set mCurrentAlbum.
		File metaCacheFile = SettingsManager.getAlbumCacheFile(getActivity(), getAccount(), mCurrentAlbum, true);
		PhotoListProxy.LoadInfo loadInfo = new PhotoListProxy.LoadInfo(getPhotoSize(), mThumbnailSize);
		AlbumPhotoListProxy proxy = new AlbumPhotoListProxy(loadInfo, mCurrentAlbum);
		proxy.getLoadInfo().setCachePath(metaCacheFile);
		return proxy;
	}	
	
	@Override
	public void loadItems(int loadMode) {
		// The load mode is ignored. Every call, including the retry with mode 2, starts again from
		// the cached album list.
		new LoadCacheTask().execute();
	}
	
	protected void loadLiveItems(final int loadMode) {
		if(checkNetwork()) {
			PicasaAccount account = getAccount();
			// Load mode 2 always authenticates before loading
			if(account.isExpired() || loadMode == 2) {
				AuthenticatedActivity activity = (AuthenticatedActivity)getActivity();
				activity.authenticate(new AuthenticationCompleteListener() {
					@Override
					public void onAuthenticationComplete() {
						new LoadLiveTask(loadMode).execute();							
					}
				});
			} else {
				new LoadLiveTask(loadMode).execute();
			}			
		}		
	}
	
	private void loadPhotos() {
		// Pops the next album. When none remain, nothing more is started and the slideshow keeps
		// the photos gathered so far.
		if(mAlbumList != null && mAlbumList.size() > 0) {
			mCurrentAlbum = mAlbumList.remove(0);
			new PhotoLoadCacheTask().execute();
		}
	}
	
	private void loadLivePhotos(final int loadMode) {
		if(checkNetwork()) {
			PicasaAccount account = getAccount();
			// Unlike loadLiveItems, mode 2 does not force authentication here; only an expired
			// account does.
			if(account.isExpired()) {
				AuthenticatedActivity activity = (AuthenticatedActivity)getActivity();
				activity.authenticate(new AuthenticationCompleteListener() {
					@Override
					public void onAuthenticationComplete() {
						new PhotoLoadLiveTask(loadMode).execute();							
					}
				});
			} else {
				new PhotoLoadLiveTask(loadMode).execute();
			}			
		}		
	}	
	
	private class LoadCacheTask extends AsyncTask<Void, Void, WebAlbumList> {

		private Exception mException;
		
		@Override
		protected WebAlbumList doInBackground(Void... args) {
			WebAlbumList result = null;
			try {
				readCachePaths();
				result = mProxy.loadFromCache();
			} catch(Exception e) {
				Log.e(getClass().getName(), e.toString());
				mException = e;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(WebAlbumList result) {
			if(isAdded()) {
				if(mException != null) {
					showException(mException);					
				} else {
					mAlbumList = result;
					// An empty or missing cache falls through to a live load in mode 2, which
					// authenticates first.
					if(mAlbumList == null || mAlbumList.size() == 0) {
						loadLiveItems(2);
					} else {
						loadPhotos();
					}
				}
			}
		}
	}	
	
	private class LoadLiveTask  extends AsyncTask<Void, Void, WebAlbumList> {

		private Exception mException;
		private int mLoadMode;
		private WebAlbumList mItemList;
		
		public LoadLiveTask(int loadMode) {
			mLoadMode = loadMode;
		}
		
		@Override
		protected WebAlbumList doInBackground(Void... args) {
			WebAlbumList result = null;
			try {
				PicasaAccount account = getAccount();
				String etag = mItemList == null ? null : mItemList.getETag();
				readCachePaths();
				result = mProxy.load(account, mLoadMode, etag);
			} catch (Exception e) {
				Log.e(getClass().getName(), e.toString());
				mException = e;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(WebAlbumList result) {
			if(isAdded()) {
				// A non-empty live list replaces the album queue and starts the per-album chain.
				if(result != null && result.size() > 0) {
					mAlbumList = result;
					loadPhotos();
				}
				if(mException != null) {
					// A message containing 'forbidden', matched case-insensitively, triggers one
					// retry through loadItems. That reruns the cache task and, if the cache is
					// still empty, a live load with fresh authentication. Any later error is shown
					// with a hint to refresh.
					if(mCanRetryLoading 
							&& mException.getMessage() != null 
							&& mException.getMessage().toLowerCase(Locale.US).contains("forbidden")) {
						mCanRetryLoading = false;
						loadItems(2);
					} else {
						showException(new Exception(mException.getMessage() + "\n Please try pressing the 'Refresh' button."));
					}
				}
			}
		}
	}	
	
	private class PhotoLoadCacheTask extends AsyncTask<Void, Void, WebPhotoList> {

		private Exception mException;
		
		@Override
		protected WebPhotoList doInBackground(Void... args) {
			WebPhotoList result = null;
			try {
				PhotoListProxy proxy = getPhotoProxy();
				result = proxy.loadFromCache();
			} catch(Exception e) {
				Log.e(getClass().getName(), e.toString());
				mException = e;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(WebPhotoList result) {
			if(isAdded()) {
				if(mException != null) {
					showException(mException);
				} else {
					if(result == null || result.size() == 0) {
						// No cached photos for this album, so they are fetched live. That path
						// also continues the chain through addItems.
						loadLivePhotos(2);
					} else {
						addItems(result);
					}
				}
			}
		}		
		
	}
	
	private class PhotoLoadLiveTask extends AsyncTask<Void, Void, WebPhotoList> {

		private Exception mException;
		private int mLoadMode;
		
		public PhotoLoadLiveTask(int loadMode) {
			mLoadMode = loadMode;
		}
		
		@Override
		protected WebPhotoList doInBackground(Void... args) {
			WebPhotoList result = null;
			try {
				PicasaAccount account = getAccount();
				PhotoListProxy proxy = getPhotoProxy();
				result = proxy.load(account, mLoadMode, null);
			} catch (Exception e) {
				Log.e(getClass().getName(), e.toString());
				mException = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(WebPhotoList result) {
			if(isAdded()) {
				if(mException != null) {
					showException(mException);			
				} else {
					// Only addItems moves on to the next album, so an exception or a null result
					// here ends the walk through the remaining albums.
					if(result != null) {
						addItems(result);
					}
				}
			}
		}
	}		
	
	protected void addItems(WebPhotoList itemList) {
		// The first batch creates the shared list and shows the items; later batches append to it.
		if(getItemList() == null) {
			setItemList(new WebPhotoList());
			showItems();
		}
		if(itemList != null) {
			// Each album's batch is sorted on its own before appending. The result is ordered by
			// mSort within an album, while albums stay in load order: album A's photos sorted,
			// then album B's sorted photos after them.
			itemList.sort(mSort);
			getItemList().addAll(itemList);
			getAdapter().notifyDataSetChanged();
			// Reselects the current index without animation after the adapter change.
			getPager().setCurrentItem(getItemIndex(), false);
		}
		if(getItemList().size() > 0) {
			// The slideshow is started only once; later albums extend the running show.
			if(!isSlideShowInProgress()) {
				startSlideShow();
			}
			setUIState(STATE_RUNNING);
		}
		// Continue with the next album
		loadPhotos();
	}	
	
	private void setUIState(int state) {
		if(getPager() != null) {
			getPager().setVisibility(state == STATE_WAITING ? View.INVISIBLE : View.VISIBLE);
		}
	}
	
}
