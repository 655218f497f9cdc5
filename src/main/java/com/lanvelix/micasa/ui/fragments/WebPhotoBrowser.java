/*
 * Shows the photos of one web album, passed in the launching intent, in a pager with a menu of
 * photo and album actions. Loading starts from the album's cache file and falls back to a live
 * load when the cache yields nothing. Live loads send the ETag of the list already shown and
 * authenticate first when the account has expired. Every list passes through setItemList, which
 * sorts it by the saved web photo sort. Edits made here or in the photo info screen are written
 * back to the cache by WriteCacheTask, and results from other screens can trigger a live reload or
 * a move to another album.
 */
package com.lanvelix.micasa.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.models.WebPhoto;
import com.lanvelix.micasa.models.WebPhotoList;
import com.lanvelix.micasa.net.AlbumPhotoListProxy;
import com.lanvelix.micasa.net.AlbumProxy;
import com.lanvelix.micasa.ui.activities.base.ActionBarActivity;
import com.lanvelix.micasa.ui.activities.base.AuthenticatedActivity;
import com.lanvelix.micasa.ui.fragments.base.ChromecastBrowser;
import com.lanvelix.micasa.ui.fragments.base.WebImageBrowser;
import com.lanvelix.micasa.ui.interfaces.AuthenticationCompleteListener;

import java.io.File;

public class WebPhotoBrowser extends ChromecastBrowser {

	/**
	 * Intent extra key under which the launching activity passes the serialized WebAlbum.
	 */
	public static final String WEB_ALBUM = "webAlbum";

	private boolean mHasOpenGlEs2;	
	private AlbumPhotoListProxy mProxy;
	private int mSort;
	private File mMetaCacheFile;
	private File mMediaCachePath;
	/**
	 * Whether the photo on the current page has a location; this drives the visibility of the map
	 * menu item.
	 */
	private boolean mHasLocation = false;
	private WebAlbum mAlbum;
	private boolean mIsCollaborative;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAlbum = (WebAlbum)getActivity().getIntent().getSerializableExtra(WEB_ALBUM);
		setTitle(mAlbum.getTitle());
		mSort = SettingsManager.getWebPhotoSort(getActivity());
		// Collaborative mode needs API 18 or later, a collaborative album and an impersonating
		// account. In this class it only makes the delete item visible.
		mIsCollaborative = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && (mAlbum != null && mAlbum.isCollaborative()) && getAccount().isImpersonating();
		mHasOpenGlEs2 = hasOpenGlEs2();	
		// The proxy's cache path is set later by readCachePaths, on the background thread of each
		// load.
		mProxy = new AlbumPhotoListProxy(getLoadInfo(), mAlbum);
		setAdapter(new WebImageBrowser.ItemAdapter(getActivity()));
		loadItems(0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {	
		super.onActivityResult(requestCode, resultCode, data);
		// A refresh request from the photo info screen carries the edited photo back. It is
		// swapped in place and the cache is rewritten with no network load. Any other refresh
		// request reloads live in mode 1.
		if(resultCode == RESULT_NEEDS_REFRESH) {
			if(requestCode == ActionBarActivity.ACTION_WEBPHOTO_INFO) {
				WebPhoto photo = (WebPhoto)data.getSerializableExtra("webPhoto");
				replaceCurrentItem(photo);
				// Rerunning the page callback updates the location flag and the menu for the
				// replaced photo.
				onPageSelected(getAdapter().getPosition());
				new WriteCacheTask().execute();
			} else {
				loadLiveItems(1);
			}
		} else if(requestCode == ActionBarActivity.ACTION_WEBALBUM_PICKER && resultCode == Activity.RESULT_OK) {
			String targetAlbumId = data.getStringExtra("targetAlbumId");
			// Passes this album's id and the id chosen in the album picker to move.
			move(mAlbum.getId(), targetAlbumId);
		}
	}	

	@Override 
	protected void readCachePaths() {
		mMetaCacheFile = SettingsManager.getAlbumCacheFile(getActivity(), getAccount(), mAlbum, true);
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

	@Override
	public void loadItems(int loadMode) {
		// Mode 2 clears the shown list first, so the live task captures no list and sends no ETag,
		// and its result replaces everything. It does nothing without a network.
		if(loadMode == 2) {
			if(checkNetwork()) {
				setItemList(null);
				loadLiveItems(loadMode);	
			}
		} else {
			new LoadCacheTask().execute();
		}
	}

	private void loadLiveItems(final int loadMode) {
		if(checkNetwork()) {
			PicasaAccount account = getAccount();
			if(account.isExpired()) {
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

	@Override
	protected void setItemList(WebPhotoList itemList) {
		// Every list, cached or live, is ordered by mSort before the base class sees it. A null
		// list passes through to clear the display.
		if(itemList != null) {
			itemList.sort(mSort);
		}
		super.setItemList(itemList);
	}

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		try {
			// The size check guards against a position left over from a list that was just
			// replaced or shortened.
			if(getItemList() != null && getItemList().size() > position) {
				WebPhoto photo = getItemList().get(position);
				boolean hasLocation = (photo.getLocation() != null);
				// The menu is rebuilt only when the flag changes, not on every page swipe.
				if(hasLocation != mHasLocation) {
					mHasLocation = hasLocation;
					nativeInvalidateOptionsMenu();
				}
			}	
		} catch (Exception e) {
			Log.e(getClass().getName(), e.toString());
		}
	}

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		// Impersonating accounts get a separate menu resource and never see the map item.
		int resId = (getAccount().isImpersonating()) ? R.menu.public_photo_browser_opt : R.menu.web_photo_browser_opt;   
		inflater.inflate(resId, menu);
		try {
			MenuItem mapMenu =  menu.findItem(R.id.action_map);
			if(mapMenu != null) {
				mapMenu.setVisible(mHasOpenGlEs2 && mHasLocation && !(getAccount().isImpersonating()));
			}
			if(mIsCollaborative) {
				menu.findItem(R.id.photo_delete).setVisible(true);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), e.toString());
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class handles its own items first; these ids are dispatched only when it does
		// not.
		boolean result = super.onOptionsItemSelected(item);
		if(!result) {
			switch(item.getItemId()) {
			case R.id.action_map:
				showMap(mAlbum);
				return true;
			case R.id.action_share:
				promptShare();
				break;
			case R.id.action_copy_link:
				copyLink();
				break;
			case R.id.photo_download:
				download(mAlbum.getTitle());
				break;
			case R.id.photo_delete:
				confirmDelete();
				break;
			case R.id.slideshow:
				startSlideShow();
				break;
			case R.id.set_wallpaper:
				confirmSetAsWallpaper();
				break;
			case R.id.photo_edit:
				edit(mAlbum);
				break;
			case R.id.move:
				selectMoveTarget();
				break;
			case R.id.action_set_thumbnail:
				confirmSetAsThumbnail();
				break;
			}
		}
		return false;
	} 		

	@Override
	protected void removeCurrentPhoto() {
		super.removeCurrentPhoto();
		// Keeps the album cache in line with the list after a removal.
		new WriteCacheTask().execute();
	}

	protected void confirmSetAsThumbnail() {
		WebPhoto photo = getCurrentItem();
		if(photo != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.title_confirm);
			builder.setMessage(R.string.confirm_set_album_thumbnail);
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new SetThumbnailTask().execute();
				}
			});

			builder.setNegativeButton(android.R.string.no, null);
			builder.show();
		}
	}	

	/**
	 * Uses the platform AsyncTask, unlike the loading tasks. Failures are only logged, and the
	 * done toast appears either way.
	 */
	private class SetThumbnailTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			Toast.makeText(getActivity(), R.string.toast_setting_album_thumbnail, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Void doInBackground(Void... args) {
			try {
				AlbumProxy.setThumbnail(getAccount(), mAlbum, getCurrentItem());
			} catch (Exception e) {
				Log.e(getClass().getName(), e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void args) {
			if(isAdded()) {
				Toast.makeText(getActivity(), R.string.toast_done, Toast.LENGTH_SHORT).show();
			}
		}
	}	

	private class LoadCacheTask  extends com.lanvelix.micasa.compat.AsyncTask<Void, Void, WebPhotoList> {

		private Exception mException;

		@Override
		protected WebPhotoList doInBackground(Void... args) {
			WebPhotoList result = null;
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
		protected void onPostExecute(WebPhotoList result) {
			if(isAdded()) {
				if(mException != null) {
					showException(mException);
				} else {
					setItemList(result);
					showItems();
				}
				// This check also runs after the error branch, since a failed cache read returns
				// null. An empty or missing cache triggers a live load in mode 1.
				if(result == null || result.size() == 0) {
					loadLiveItems(1);
				}
			}
		}
	}	

	private class LoadLiveTask  extends com.lanvelix.micasa.compat.AsyncTask<Void, Void, WebPhotoList> {

		private Exception mException;
		private int mLoadMode;
		private WebPhotoList mItemList;

		public LoadLiveTask(int loadMode) {
			mLoadMode = loadMode;
			// The list shown when the task is created supplies the ETag sent with the live load.
			// It is captured here on the calling thread.
			mItemList = getItemList();
		}

		@Override
		protected WebPhotoList doInBackground(Void... args) {
			WebPhotoList result = null;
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
		protected void onPostExecute(WebPhotoList result) {
			if(isAdded()) {
				if(mException != null) {
					showException(mException);
				} else if((mLoadMode != 1 || result != null)) {
					setItemList(result);
					showItems();
				}
			}
		}
	}

	private class WriteCacheTask  extends com.lanvelix.micasa.compat.AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... args) {
			// Writes the whole current list to the album cache file set by readCachePaths.
			mProxy.saveToCache(getItemList());
			return null;
		}
	}	


}
