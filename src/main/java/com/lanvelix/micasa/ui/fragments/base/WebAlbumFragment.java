/*
 * Loads and presents a list of web albums for the current account, showing the cached copy first
 * and then a live copy fetched through an album list proxy. The cache task always chains into a
 * live load. The live load authenticates first when the account has expired or a forced reload
 * (mode 2) is requested, and passes the current list's ETag to the proxy. If a live load fails
 * with a message containing "forbidden", one forced reload is tried. getItemList(true) adds
 * optional hiding, a text filter and title sorting on top of the stored list.
 */
package com.lanvelix.micasa.ui.fragments.base;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.models.WebAlbumList;
import com.lanvelix.micasa.net.AlbumListProxy;
import com.lanvelix.micasa.ui.activities.base.AuthenticatedActivity;
import com.lanvelix.micasa.ui.interfaces.AuthenticationCompleteListener;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public abstract class WebAlbumFragment extends WebGridSelector {
	private String mDefaultAlbumId;
	private AlbumListProxy mProxy;
	private File mMetaCachePath;
	private File mMediaCachePath;
	private String mSort;
	private String mDefaultSort;
	private boolean mHideReadonlyAlbums = false;
	private String mFilter;
	/**
	 * One-shot guard for the automatic forced reload after a "forbidden" error; nothing here
	 * resets it to true.
	 */
	private boolean mCanRetryLoading = true;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * The proxy's sizes come from getPhotoSize and getThumbnailSize, which superclass
	 * onActivityCreated fills in, so the super call must run first.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mDefaultSort = getString(R.string.WEB_ALBUM_SORT_BY_DATE);
		mSort = SettingsManager.getAlbumSort(getActivity());
		
		AlbumListProxy.LoadInfo li = new AlbumListProxy.LoadInfo(getPhotoSize(), getThumbnailSize());

		mProxy = new AlbumListProxy(li);		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
		
	/**
	 * Runs on background threads at the start of each load and relies on mProxy already existing.
	 * It points the proxy's load info at the album-list cache file for the current account.
	 */
	@Override
	protected void readCachePaths() {
		mMetaCachePath = SettingsManager.getAlbumListCacheFile(getActivity(), getAccount(), true);
		
		mMediaCachePath = ensurePathExists(SettingsManager.getMediaCachePath(getActivity(), getAccount(), true, getThumbnailSize()));

		mProxy.getLoadInfo().setCachePath(mMetaCachePath);
	}

	@Override
	protected File getMetaCacheFile() {
		return mMetaCachePath;
	}

	@Override
	protected File getMediaCachePath() {
		return mMediaCachePath;
	}
	
	protected String getSort() {
		return mSort;
	}
	
	/**
	 * Also persisted through SettingsManager, so the chosen order is what onActivityCreated reads
	 * back next time.
	 */
	protected void setSort(String sort) {
		mSort = sort;
		
		SettingsManager.setAlbumSort(getActivity(), sort);
	}
	
	protected boolean getHideReadonlyAlbums() {
		return mHideReadonlyAlbums;
	}
	
	protected void setHideReadonlyAlbums(boolean value) {
		mHideReadonlyAlbums = value;
	}
	
	protected String getFilter() {
		return mFilter;
	}
	
	protected void setFilter(String filter) {
		mFilter = filter;
	}

	/**
	 * With postProcess false, this is the stored list unchanged. Otherwise hidden albums are
	 * skipped first: read-only ones when mHideReadonlyAlbums is set, special ones when the setting
	 * says so. The remaining albums are matched against mFilter case-insensitively, on the title
	 * and then on a non-null description, so "trip" matches a title "Summer Trip". Matches are
	 * added to the list from getShallowCopy.
	 */
	protected WebAlbumList getItemList(boolean postProcess) {
		WebAlbumList albums = (WebAlbumList)super.getItemList();

		if (postProcess && albums != null) {
			boolean hideSpecialAlbums = SettingsManager.getHideSpecialAlbums(getActivity());
	
			if (mFilter != null || mHideReadonlyAlbums || hideSpecialAlbums) {
				WebAlbumList filtered = albums.getShallowCopy();
			
				for (WebAlbum album : albums) {
					if ((mHideReadonlyAlbums && !album.isEditable()) || 
						(hideSpecialAlbums && album.isSpecial())) { 
						continue;
					}

					if (mFilter == null) {
						filtered.add(album);
						continue;
					}
					
					if (album.getTitle().toLowerCase(Locale.getDefault()).contains(mFilter.toLowerCase(Locale.getDefault()))) {
						filtered.add(album);
					} else if (album.getDescription() != null &&
							album.getDescription().toLowerCase(Locale.getDefault()).contains(mFilter.toLowerCase(Locale.getDefault()))) {
						filtered.add(album);
					}
				}
				
				albums = filtered;
				Log.d(getClass().getName(), "Filtering done");
			}
			
			// Sorting applies only when the chosen order differs from the default date order. It
			// works on the result of clone() rather than on albums itself. An unrecognised sort
			// value leaves the clone in its original order.
			if (!mDefaultSort.equals(mSort)) {
				albums = (WebAlbumList)albums.clone();
		
				if (getString(R.string.WEB_ALBUM_SORT_BY_TITLE).equals(mSort)) {
					Collections.sort(albums, new Comparator<WebAlbum>() {
						@Override
						public int compare(WebAlbum a1, WebAlbum a2) {
							return a1.getTitle().compareToIgnoreCase(a2.getTitle());
						}								
					});
				} else if (getString(R.string.WEB_ALBUM_SORT_BY_TITLE_DESCENDING).equals(mSort)) {
					Collections.sort(albums, new Comparator<WebAlbum>() {
						@Override
						public int compare(WebAlbum a1, WebAlbum a2) {
							return a2.getTitle().compareToIgnoreCase(a1.getTitle());
						}								
					});
				}
	
				Log.d(getClass().getName(), "Sorting done");
			}
		}
		
		return albums;
	}
	
	@Override
	public void loadItems(int loadMode) {
		if (getActivity() != null) {
			try {
				mDefaultAlbumId = SettingsManager.getDefaultAlbumId(getActivity(), getAccount());
			} catch (Exception e) {
				Log.e(getClass().getName(), e.toString());
			}
			
			// Load mode 2 forces a live reload with authentication
			if (loadMode == 2) {
				if (checkNetwork()) {
					// Clear the list so the live load shows progress
					setItemList(null);
					
					loadLiveItems(loadMode);
				}
			} else {
				new LoadCacheTask().execute();
			}
		}
	}
	
	@Override
	protected void loadLiveItems(final int loadMode) {
		if (checkNetwork()) { 
			PicasaAccount pa = getAccount();
	
			if (pa.isExpired() || loadMode == 2) {
				AuthenticatedActivity aa = (AuthenticatedActivity)getActivity();
				
				aa.authenticate(new AuthenticationCompleteListener() {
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

    /**
     * Reads the cached album list off the main thread. Whether or not reading succeeded,
     * onPostExecute then starts a mode 1 live load so the cached data gets refreshed.
     */
    private class LoadCacheTask extends AsyncTask<Void, Void, WebAlbumList> {
    	private Exception mException;

		@Override
		protected void onPreExecute() {
			showProgress(PROGRESS_ON);
		}

		@Override
		protected WebAlbumList doInBackground(Void... v) {
			WebAlbumList result = null;
			
			try {
				readCachePaths();

				result = mProxy.loadFromCache();
			} catch (Exception e) {
				Log.e(getClass().getName(), e.toString());

				mException = e;
			}
			
			return result; 
		}

		@Override
		protected void onPostExecute(WebAlbumList result) {
			// Skipped when the fragment has been detached in the meantime, because the UI calls
			// and getActivity would have no host.
			if (isAdded()) {
				showProgress(PROGRESS_OFF);
				
				if (mException != null) {
					showException(mException);
				} else {
		            setItemList(result);
		            
		            showItems();
				}
				
				loadLiveItems(1);			
			}
		}
    }

    /**
     * Fetches the album list from the network. The list present at construction, captured on the
     * calling thread, decides whether progress is shown and supplies the ETag sent to the proxy.
     */
    private class LoadLiveTask extends AsyncTask<Void, Void, WebAlbumList> {
    	private Exception mException;
    	private int mLoadMode;
    	private WebAlbumList mItemList;
    	
    	public LoadLiveTask(int loadMode) {
    		mLoadMode = loadMode;
    		mItemList = (WebAlbumList)getItemList();
    	}
    	
		@Override
		protected void onPreExecute() {
			if (mItemList == null) {
				showProgress(PROGRESS_ON);
			}
		}
		
		@Override
		protected WebAlbumList doInBackground(Void... v) {
			WebAlbumList result = null;
			
			try {
				PicasaAccount pa = getAccount();

				String eTag = mItemList == null ? null : mItemList.getETag();
				
				readCachePaths();

				result = mProxy.load(pa, mLoadMode, eTag);
			} catch (Exception e) {
				Log.e(getClass().getName(), e.toString());

				mException = e;
			}
			
			return result; 
		}

		@Override
		protected void onPostExecute(WebAlbumList result) {
			if (isAdded()) {
				// A null result keeps the list already on screen, whether it came from the cache
				// or an earlier load.
				if (result != null) {
		            setItemList(result);
				}
				
				// The empty state is chosen when there is no list or it has zero albums.
				showProgress((getItemList() == null || getItemList().size() == 0) ? PROGRESS_EMPTY : PROGRESS_OFF);
	            
	            showItems();
	            
				if (mException != null) {
					// The message is matched case-insensitively. The first such failure triggers
					// loadItems(2), which re-authenticates; later failures, and any other errors,
					// are shown with a hint to refresh.
					if (mCanRetryLoading && 
						mException.getMessage() != null && 
						mException.getMessage().toLowerCase(Locale.US).contains("forbidden")) {
						mCanRetryLoading = false;
						loadItems(2);
					} else {
						showException(new Exception(mException.getMessage() + "\n Please try pressing the 'Refresh' button."));
					}
				}
			}
		}
    }
	
	public String getDefaultAlbumId() {
		return mDefaultAlbumId;
	}

	public void setDefaultAlbumId(String mDefaultAlbumId) {
		this.mDefaultAlbumId = mDefaultAlbumId;
	}
}
