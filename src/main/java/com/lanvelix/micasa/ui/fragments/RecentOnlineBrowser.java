/*
 * Browses the account's recent online photos one at a time, first from the on-disk cache and then
 * from the network. Loading starts in onActivityCreated with a cache read. LoadCacheTask falls
 * back to a live load only when the cache gives no items. LoadLiveTask asks the proxy for a new
 * list, passing the ETag of the list already shown. Both tasks call readCachePaths on their
 * background thread before using mProxy, which gets the cache file through its load info. Results
 * from other screens either patch the current photo and rewrite the cache, or start a live reload.
 */
package com.lanvelix.micasa.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.compat.AsyncTask;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.WebPhoto;
import com.lanvelix.micasa.models.WebPhotoList;
import com.lanvelix.micasa.net.RecentPhotoProxy;
import com.lanvelix.micasa.ui.activities.base.ActionBarActivity;
import com.lanvelix.micasa.ui.activities.base.AuthenticatedActivity;
import com.lanvelix.micasa.ui.fragments.base.ChromecastBrowser;
import com.lanvelix.micasa.ui.fragments.base.WebImageBrowser;
import com.lanvelix.micasa.ui.interfaces.AuthenticationCompleteListener;

import java.io.File;

public class RecentOnlineBrowser extends ChromecastBrowser {
	
	/**
	 * Created in onActivityCreated from the fragment's load info; every task below uses it, so no
	 * task may start before then.
	 */
	private RecentPhotoProxy mProxy;
	/**
	 * Both cache locations are set only by readCachePaths and stay null until the first task has
	 * run; the overridden getters below return them unchanged.
	 */
	private File mMediaCachePath;
	private File mMetaCacheFile;
	
	
	//
	// Lifecycle 
	//
	
	@Override
	public void onCreate ( Bundle savedInstanceState ) {
		
		super.onCreate( savedInstanceState );
			
		//instruct the system to call onCreateOptionsMenu to add options
		 this.setHasOptionsMenu( true );
		 
	}
	
	/**
	 * Mode 0 is not 2, so loadItems reads the cache here; the network is contacted only if the
	 * cache yields no items.
	 */
	public void onActivityCreated ( Bundle savedInstanceState ) {
		
		super.onActivityCreated(savedInstanceState);
		
		this.setTitle( R.string.menu_recent );	
		
		//create web proxy
		mProxy = new RecentPhotoProxy(getLoadInfo());
		
		//create item adapter
		this.setAdapter(new WebImageBrowser.ItemAdapter(getActivity()));
		
		//load items
		this.loadItems(0);

	}
	
	public void onActivityResult ( int requestCode, int resultCode, Intent data ) {
		
		super.onActivityResult(requestCode, resultCode, data);
			
		// Only a refresh result reaches this branch, so the album-picker branch below runs only
		// for other result codes.
		if ( resultCode == RESULT_NEEDS_REFRESH ) {
			
			if ( requestCode == ActionBarActivity.ACTION_WEBPHOTO_INFO ) {
				// The info screen returns the edited photo under "webPhoto"; it replaces the
				// displayed item, the page is re-selected so it redraws, and the whole list is
				// written back so a later cache read shows the edit.
				WebPhoto photo = (WebPhoto)data.getSerializableExtra("webPhoto");
				this.replaceCurrentItem(photo);
				this.onPageSelected(this.getAdapter().getPosition());
				
				//write cache
				new WriteCacheTask().execute();
				
			} else {
				// Any other refresh request reloads from the network in mode 1, sending the
				// current list's ETag.
				this.loadLiveItems(1);
			}
			
		} else if ( requestCode == ActionBarActivity.ACTION_WEBALBUM_PICKER ) {
			
			// The data intent must then carry "targetAlbumId".
			if (resultCode == Activity.RESULT_OK ) {
				
				String targetAlbumId = data.getStringExtra("targetAlbumId");
				this.move(null, targetAlbumId);				
	        }
		}
		
	}

	//
	//  Proxy setup
	//
	
	protected void readCachePaths (){
		// Runs on a task's background thread before each proxy call. It resolves the per-account
		// cache file and a media folder keyed by the current photo size, then hands the cache file
		// to the proxy's load info.
		mMetaCacheFile = SettingsManager.getRecentCacheFile(this.getActivity(), getAccount(), true);
		mMediaCachePath = ensurePathExists(SettingsManager.getMediaCachePath(this.getActivity(), getAccount(), true, this.getPhotoSize() ));
		
		mProxy.getLoadInfo().setCachePath(mMetaCacheFile);
	}
	
	@Override
	protected File getMetaCacheFile(){
		return mMetaCacheFile;
	}
	
	@Override
	protected File getMediaCachePath(){
		return mMediaCachePath;
	}
	

	//
	// Methods
	//
	
	public void loadItems(int loadMode){
		// Mode 2 is a forced reload: with a network the shown list is dropped first, so
		// LoadLiveTask passes a null ETag; offline, nothing happens. Every other mode reads the
		// cache.
		if ( loadMode == 2 ){
			if ( checkNetwork()){
				setItemList(null);
				loadLiveItems(loadMode);
			}
		}else {
			new LoadCacheTask().execute();
		}
	}
	
	private void loadLiveItems(final int loadMode){
		if ( checkNetwork()){
			
			PicasaAccount account = getAccount();
			// An expired account is re-authenticated first and the live load waits for the
			// completion callback; the cast assumes the host activity is an AuthenticatedActivity.
			if ( account.isExpired() ){
				AuthenticatedActivity activity = (AuthenticatedActivity)getActivity();
				activity.authenticate (
					new AuthenticationCompleteListener(){
						public void onAuthenticationComplete(){
							new LoadLiveTask(loadMode).execute();
						}
					}
				);	
			} else {
				new LoadLiveTask(loadMode).execute();
			}
			 
		}
	}
	
	//
	// OptionsMenu
	//
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		inflater.inflate(R.menu.web_photo_browser_opt, menu);
		super.onCreateOptionsMenu(menu, inflater);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Items reach this switch only when the superclass does not consume them; only the map
		// action returns true, the others fall through to return false.
		if (!super.onOptionsItemSelected(item)){
			
			switch ( item.getItemId() ) {
				case R.id.action_map:
					showMap(null);
					return true;
				case R.id.action_share:
					promptShare();
					break;
				case R.id.action_copy_link:
					copyLink();
					break;
				case R.id.photo_download:
					this.download(this.getString(R.string.menu_recent));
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
					edit(null);
					break;
				case R.id.move:
					selectMoveTarget();
					break;
			}
			
		}
		

		return false;
	}

	//
	// Inner Classes
	//
	
	private class LoadCacheTask extends AsyncTask<Void, Void, WebPhotoList> {

		private Exception mException;
		
		@Override
		protected WebPhotoList doInBackground(Void... arg0) {
			WebPhotoList itemList = null;
			try{
				readCachePaths();
				itemList = mProxy.loadFromCache();
			} catch ( Exception e ){
				Log.e(getClass().getName(), e.toString());
				mException = e;
			}
			return itemList;
		}
		
		@Override
		protected void onPostExecute( WebPhotoList result ) {
			
			// Results that arrive after the fragment is detached are dropped.
			if ( isAdded() ){
				if ( mException != null ){
					showException(mException);
				} else {
					setItemList(result);
					showItems();					
				}
				
				// An empty cache, or a failed read that left result null, starts a live load in
				// mode 1; a non-empty cache is shown without contacting the network.
				if (result == null || result.size() == 0 )
					loadLiveItems(1);				
				
			}

		}

		

	}

	private class LoadLiveTask extends AsyncTask<Void, Void, WebPhotoList> {

		private Exception mException;
		private int mLoadMode;
		private WebPhotoList mItemList;
		
		public LoadLiveTask(int loadMode){
			super();
			mLoadMode = loadMode;
			// The list is captured on the calling thread when the task is built, so the ETag sent
			// matches what was on screen at that moment.
			mItemList = getItemList();
		}
		
		
		@Override
		protected WebPhotoList doInBackground(Void... arg0) {
			WebPhotoList list = null;
			try{
				
				PicasaAccount account = getAccount();
				String etag = ( mItemList == null ) ? null : mItemList.getETag();
				
				readCachePaths();
				list = mProxy.load(account, mLoadMode, etag);
				
			} catch ( Exception e ){
				Log.e(getClass().getName(), e.toString());
				mException = e;
			}
			
			return list;
		}
		
		@Override
		protected void onPostExecute( WebPhotoList result ) {

			if ( isAdded() ){
				if ( mException != null ){
					showException(mException);
				} else {
					// In mode 1 a null result leaves the current list on screen; in mode 2 a null
					// result is passed to setItemList as is.
					if ( mLoadMode == 1 && result == null )
						return;
					
					setItemList(result);
					showItems();
				}
			}
			
		}

	}
	
	private class WriteCacheTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			// No readCachePaths call here; the write goes through the proxy as the last load task
			// set it up.
			mProxy.saveToCache(getItemList());
			return null;
		}

	}


}
