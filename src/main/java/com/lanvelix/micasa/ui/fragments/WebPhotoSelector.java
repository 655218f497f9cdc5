/*
 * Shows the photos of one web album, read from the hosting activity's intent, as a selectable
 * grid, and lets the user sort, map, refresh, share, delete, download, move and add photos.
 * Loading is cache first: onActivityCreated calls loadItems(1), which runs LoadCacheTask to read
 * the cached list through mProxy. That task then calls loadLiveItems(1), which re-authenticates an
 * expired account if needed and runs LoadLiveTask against the network with the current list's
 * ETag. Both tasks call readCachePaths before using the proxy, and every list given to setItemList
 * is first sorted by the saved sort setting. Photos picked in a system picker are resolved to
 * local media by UploadQueueTask, queued for upload to this album, and the upload service is then
 * started.
 */
package com.lanvelix.micasa.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.compat.AsyncTask;
import com.lanvelix.micasa.db.LocalPhotoHelper;
import com.lanvelix.micasa.managers.PhotoUploadQueue;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.LocalMedia;
import com.lanvelix.micasa.models.LocalMediaUploadInfo;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.models.WebPhotoList;
import com.lanvelix.micasa.net.AlbumPhotoListProxy;
import com.lanvelix.micasa.services.PhotoUploadService;
import com.lanvelix.micasa.services.UploadService;
import com.lanvelix.micasa.ui.activities.BrowserContainer;
import com.lanvelix.micasa.ui.activities.WebMapActivity;
import com.lanvelix.micasa.ui.activities.base.ActionBarActivity;
import com.lanvelix.micasa.ui.activities.base.AuthenticatedActivity;
import com.lanvelix.micasa.ui.fragments.base.WebPhotoGridRenderer;
import com.lanvelix.micasa.ui.interfaces.AuthenticationCompleteListener;

import java.io.File;
import java.util.ArrayList;

public class WebPhotoSelector extends WebPhotoGridRenderer {
	
	/**
	 * Same string as the platform's open-document action; promptAdd uses it only on KitKat and
	 * later.
	 */
	public static final String ACTION_OPEN_DOCUMENT = "android.intent.action.OPEN_DOCUMENT";
	
	/**
	 * Asks the picker to allow several images; a multiple result comes back as ClipData, which
	 * processPhotoPickerIntent reads.
	 */
	public static final String EXTRA_ALLOW_MULTIPLE = "android.intent.extra.ALLOW_MULTIPLE";

	public static final String EXTRA_LOCAL_ONLY = "android.intent.extra.LOCAL_ONLY";
	
	/**
	 * Key of the serialized WebAlbum in the incoming intent and in the intents sent to the photo
	 * browser and the map.
	 */
	public static final String WEB_ALBUM = "webAlbum";
	
	private WebAlbum mAlbum;
	private File mMetaCacheFile;
	private File mMediaCachePath;
	private boolean mHasOpenGlEs2 = false;
	/**
	 * Set from each loaded list's location flag; together with mHasOpenGlEs2 it decides whether
	 * the map menu item is visible.
	 */
	private boolean mHasLocation = false;
	/**
	 * Decides whether the add menu item and the delete action for impersonated accounts are shown.
	 */
	private boolean mIsCollaborative = false;
	/**
	 * Loads the album's photo list, both from the cache file and live, using the current load
	 * info.
	 */
	private AlbumPhotoListProxy mProxy;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mHasOpenGlEs2 = hasOpenGlEs2();
		Intent intent = getActivity().getIntent();
		// Without the album extra nothing is set up: mAlbum and mProxy stay null, no adapter is
		// set and no load starts.
		if(intent != null && intent.hasExtra(WEB_ALBUM)) {
			mAlbum = (WebAlbum) intent.getSerializableExtra(WEB_ALBUM);
			setTitle(mAlbum.getTitle());
			// True only on API 18 or later, for a collaborative album, when the account is
			// impersonating.
			mIsCollaborative = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && 
									(mAlbum != null) && 
									(mAlbum.isCollaborative()) && 
									(getAccount().isImpersonating());
			mProxy = new AlbumPhotoListProxy(getLoadInfo(), mAlbum);
			mProxy = new AlbumPhotoListProxy(getLoadInfo(), mAlbum);
			setAdapter(new ItemAdapter(getActivity()));
			// Mode 1 reads the cache first and then chains a live load.
			loadItems(1);
		}
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Checked before requestCode, so any child that returns RESULT_NEEDS_REFRESH triggers a
		// live reload, and the result is passed on to the parent activity.
		if(resultCode == RESULT_NEEDS_REFRESH) {
			loadLiveItems(1);
			getActivity().setResult(RESULT_NEEDS_REFRESH);
		} else if(requestCode == ActionBarActivity.ACTION_WEBALBUM_PICKER) {
			if(resultCode == Activity.RESULT_OK) {
				// The album chosen in the picker; the selected photos are moved from this album to
				// it.
				String targetAlbumId = data.getStringExtra("targetAlbumId");
				move(mAlbum.getId(), targetAlbumId, true);
			}
		} else if(requestCode == ActionBarActivity.REQUEST_GALLERY_PICKER) {
			if(resultCode == Activity.RESULT_OK) {
				processPhotoPickerIntent(data);
			}
		}
	}
	
	@Override
	protected void readCachePaths() {
		mMetaCacheFile = SettingsManager.getAlbumCacheFile(getActivity(), getAccount(), mAlbum, true);
		mMediaCachePath = ensurePathExists(SettingsManager.getMediaCachePath(getActivity(), getAccount(), true, getThumbnailSize()));
		// Points the proxy's load info at this album's cache file, so the load that follows uses
		// that file.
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
		// Mode 2 comes from the refresh menu item. It clears the list first, so the new
		// LoadLiveTask sends no ETag and shows the progress indicator. If there is no network, the
		// list is left as it is.
		if(loadMode == 2) {
			if(checkNetwork()) {
				setItemList(null);
				loadLiveItems(loadMode);
			}
		} else {
			new LoadCacheTask().execute();
		}
	}
	
	@Override
	protected void loadLiveItems(final int loadMode) {
		if(checkNetwork()) {
			PicasaAccount account = getAccount();
			// An expired account is re-authenticated first, and the live load starts only in the
			// completion callback; the cast requires the host to be an AuthenticatedActivity.
			if(account.isExpired()) {
				AuthenticatedActivity activity = (AuthenticatedActivity) getActivity();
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
	protected void setItemList(ArrayList<?> itemList) {
		// A null list passes through unsorted.
		sortItems(itemList);
		super.setItemList(itemList);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.web_photo_selector_opt, menu);
		try {
			MenuItem mapMenu = menu.findItem(R.id.action_map);
			if(mapMenu != null) {
				// Because mHasLocation changes after each load, the tasks call
				// nativeInvalidateOptionsMenu so this visibility is worked out again.
				mapMenu.setVisible(mHasOpenGlEs2 && mHasLocation && !getAccount().isImpersonating());
			}
		} catch(Exception e) {
			Log.e(getClass().getName(), e.toString());
		}
		try {
			MenuItem addMenu = menu.findItem(R.id.action_add);
			if(addMenu != null) {
				addMenu.setVisible(mIsCollaborative);
			}
		} catch(Exception e) {
			Log.e(getClass().getName(), e.toString());
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// The base class gets the item first, and this fragment's items are tried only when the
		// base class declines it.
		if(!super.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
				case R.id.action_map:
					showMap();
					return handled;
				case R.id.action_add:
					promptAdd();
					return handled;
				case R.id.action_sort:
					promptSort();
					return handled;
				case R.id.refresh:
					// Forces a fresh live load with no ETag.
					loadItems(2);
					return handled;
				default:
					break;
			}
		}
		return false;
	}
	
	@Override
	protected boolean isSelectable() {
		return true;
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		super.onCreateActionMode(mode, menu);
		MenuInflater inflater = mode.getMenuInflater();
		int resId;
		// Impersonating accounts get the public-photo action menu; for a collaborative album its
		// delete item is made visible.
		if(getAccount().isImpersonating()) {
			resId = R.menu.menu_publicphoto_selector_act;
		} else {
			resId = R.menu.menu_webphoto_selector_act;
		}
		inflater.inflate(resId, menu);
		if((resId == R.menu.menu_publicphoto_selector_act) && mIsCollaborative) {
			try {
				MenuItem deleteItem = menu.findItem(R.id.action_delete);
				deleteItem.setVisible(mIsCollaborative);
			} catch(Exception e) {
				Log.e(getClass().getName(), e.toString());
			}
		}
		return true;
	}
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_share:
                promptShare(mode, mAlbum.getTitle());
                break;
            case R.id.action_delete:
                confirmDelete(mode);
                break;
            case R.id.action_download:
                confirmDownload(mode, mAlbum.getTitle());
                break;
            case R.id.action_copy_link:
                copyLinks(mode);
            	break;
            case R.id.action_move:
                selectMoveTarget();
            	break;
            default:
            	handled = false;
            	break;
        }
        return handled;
	}
	
	private void promptSort() {
		int sort = SettingsManager.getWebPhotoSort(getActivity());
		// Walks the values from the end, lowering defaultIndex on each mismatch, so it stops at
		// the matching index. For example, with keys {0,1,2} and sort 1, defaultIndex goes 2, then
		// 1, and the loop breaks with 1; if no key matches, it ends at -1 and nothing is
		// preselected.
		final int[] keys = getResources().getIntArray(R.array.WEB_PHOTO_SORT_VALUES);
		int defaultIndex = keys.length - 1;
		for(int index = keys.length - 1; index >= 0; --index) {
			if(keys[index] == sort) break;
			--defaultIndex;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.action_sort);
		builder.setSingleChoiceItems(R.array.WEB_PHOTO_SORT_LABELS, defaultIndex, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// which indexes the labels array, so the labels and values arrays must be in the
				// same order. The current list is re-sorted in place and redrawn without
				// reloading.
				SettingsManager.setWebPhotoSort(getActivity(), keys[which]);
				sortItems(getItemList());
				getAdapter().notifyDataSetChanged();
			}
			
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.create().show();
	}
	
	private void sortItems(ArrayList<?> itemList) {
		if(itemList != null) {
			// The cast requires a WebPhotoList, which is what both load tasks produce.
			WebPhotoList items = (WebPhotoList) itemList;
			int sort = SettingsManager.getWebPhotoSort(getActivity());
			items.sort(sort);
		}
	}
	
	private void promptAdd() {
		// Before KitKat a chooser over GET_CONTENT is used; from KitKat on, the document picker is
		// used. Both ask for several local images.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			intent.putExtra(EXTRA_ALLOW_MULTIPLE, true);
			startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.prompt_msg_select_photos)), ActionBarActivity.REQUEST_GALLERY_PICKER);
		} else {
			Intent intent = new Intent(ACTION_OPEN_DOCUMENT); 
			intent.addCategory(Intent.CATEGORY_OPENABLE); 
		    intent.setType("image/*");
		    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		    intent.putExtra(EXTRA_ALLOW_MULTIPLE, true);
			startActivityForResult(intent, ActionBarActivity.REQUEST_GALLERY_PICKER);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void processPhotoPickerIntent(Intent intent) {
		// Gathers the single result from getData plus every URI in the ClipData, so both one and
		// many picks are handled.
		ArrayList<Uri> uris = new ArrayList<Uri>();
		Uri uri = intent.getData();
		if(uri != null) uris.add(uri);
		ClipData clipData = intent.getClipData();
		if(clipData != null) {
			for(int index = 0; index < clipData.getItemCount(); index++) { 
				ClipData.Item clipItem = clipData.getItemAt(index);
				uri = clipItem.getUri(); 
				if(uri != null) { // May also be converted to an intent using: clipItem.getIntent()
					uris.add(uri);
				}
			}
		}
		// With no URIs, nothing is queued and no toast is shown.
		if(uris.size() > 0) {
			new UploadQueueTask().execute(uris.toArray(new Uri[0]));
			Toast.makeText(getActivity(), R.string.toast_launch_upload, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onItemClick(int itemIndex) {
		Intent intent = new Intent(getActivity(), BrowserContainer.class);
		// The browser opens at the tapped index, and its result comes back through
		// onActivityResult, where RESULT_NEEDS_REFRESH reloads the grid.
		intent.putExtra("actionId", ActionBarActivity.ACTION_WEBPHOTO_BROWSER);
		intent.putExtra(WEB_ALBUM, mAlbum);
		intent.putExtra("userName", getAccount().getUserName());
		intent.putExtra("itemIndex", itemIndex);
		startActivityForResult(intent, ActionBarActivity.ACTION_WEBPHOTO_BROWSER);
	}
	
	private void showMap() {
		Intent intent = new Intent(getActivity(), WebMapActivity.class);
		intent.putExtra(WEB_ALBUM, mAlbum);
		startActivity(intent);
	}
	
	private class LoadLiveTask extends AsyncTask<Void, Void, WebPhotoList> {

		private Exception mException;
		private int mLoadMode;
		private WebPhotoList mItemList;
		
		public LoadLiveTask(int loadMode) {
			mLoadMode = loadMode;
			// Captured on the UI thread when the task is created. Its ETag is passed to
			// mProxy.load, and a null list means no ETag and a visible progress indicator.
			mItemList = (WebPhotoList) getItemList();
		}
		
		@Override
		protected void onPreExecute() {
			if(mItemList == null) showProgress(PROGRESS_ON);
		}
		
		@Override
		protected WebPhotoList doInBackground(Void... params) {
			WebPhotoList list = null;
			try {
				PicasaAccount account = getAccount();
				String eTag = (mItemList == null) ? null : mItemList.getETag();
				readCachePaths();
				list = mProxy.load(account, mLoadMode, eTag);
			} catch(Exception e) {
				Log.e(getClass().getName(), e.toString());
				mException = e;
			}
			return list;
		}
		
		@Override
		protected void onPostExecute(WebPhotoList result) {
			// The fragment may have been detached while the background work ran, so UI updates are
			// skipped then.
			if(isAdded()) {
				showProgress(PROGRESS_OFF);
				if(mException != null) {
					showException(mException);
				} else if((mLoadMode != 1) || (result != null)) {
					setItemList(result);
					showItems();
					if(result != null) {
						mHasLocation = result.getHasLocation();
						WebPhotoSelector.this.nativeInvalidateOptionsMenu();
					}
				}
				// Shows PROGRESS_EMPTY whenever the list ends up null or empty.
				if((getItemList() == null) || (getItemList().size() == 0)) {
					showProgress(PROGRESS_EMPTY);
				}
			}
		}
	}
	
	private class LoadCacheTask extends AsyncTask<Void, Void, WebPhotoList> {

		private Exception mException;
		
		@Override
		protected void onPreExecute() {
			showProgress(PROGRESS_ON);
		}
		
		@Override
		protected WebPhotoList doInBackground(Void... params) {
			WebPhotoList itemList = null;
			try {
				readCachePaths();
				itemList = mProxy.loadFromCache();
			} catch(Exception e) {
				Log.e(getClass().getName(), e.toString());
				mException = e;
			}
			return itemList;
		}
		
		@Override
		protected void onPostExecute(WebPhotoList result) {
			if(isAdded()) {
				showProgress(PROGRESS_OFF);
				// An error is shown, but the live load below still starts.
				if(mException != null) {
					showException(mException);
				} else {
					setItemList(result);
					showItems();
					if(result != null) {
						mHasLocation = result.getHasLocation();
						WebPhotoSelector.this.nativeInvalidateOptionsMenu();
					}
				}
				// The live load follows every cache load, with mode 1, so a null live result does
				// not wipe the cached list.
				loadLiveItems(1);
			}
		}
	}
	
	private class UploadQueueTask extends AsyncTask<Uri, Void, Void> {

		@Override
		protected Void doInBackground(Uri... uris) {
			// Each queued upload carries the account's user name as its target user, when one is
			// set.
			String targetUserId = getAccount().getUserName();
			String selection = "_id = ?";
			String[] segments;
			String[] selectionArgs;
			ArrayList<LocalMedia> localPhotos;
			LocalMediaUploadInfo info;
			for(Uri uri : uris) {
				// The media id is the part after the last ':' of the last path segment
				segments = uri.getLastPathSegment().split(":");
				// For example, a last segment of "image:42" gives "42", and a segment with no ':'
				// is used whole.
				selectionArgs = new String[] { segments[segments.length - 1] };
				// Only the first matching local photo is queued; a URI that matches no local media
				// is skipped.
				localPhotos = LocalPhotoHelper.list(getActivity(), selection, selectionArgs, 1000, null);
				if(localPhotos.size() > 0) {
					info = new LocalMediaUploadInfo(localPhotos.get(0), mAlbum.getId());
					if(targetUserId != null) info.setTargetUserId(targetUserId);
					PhotoUploadQueue.getInstance().push(info);
				}
			}
			
			// The upload service is started whenever URIs were given, even if none of them matched
			// local media.
			if(uris.length > 0) {
				Intent intent = new Intent(getActivity(), PhotoUploadService.class);
				intent.putExtra("requestType", UploadService.UPLOAD_MANY);
				getActivity().startService(intent);
			}
			
			return null;
		}
		
	}
	
}
