/*
 * Shows the account's recent online photos as a selectable grid, with a contextual action bar to
 * delete, download or move the selected photos. Every load first shows the on-disk cache through
 * LoadCacheTask, which then always starts LoadLiveTask in mode 1, so the grid is updated from the
 * network using the cached list's ETag. Both tasks call readCachePaths on the background thread
 * before using mProxy. For an impersonated account the title is left unchanged and the account,
 * quota, delete and move items are hidden. Local removals are saved back to the cache. Refresh
 * results from opened screens start a live reload and are passed on as this activity's own result.
 */
package com.lanvelix.micasa.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.lanvelix.micasa.net.RecentPhotoProxy;
import com.lanvelix.micasa.ui.activities.BrowserContainer;
import com.lanvelix.micasa.ui.activities.base.ActionBarActivity;
import com.lanvelix.micasa.ui.activities.base.AuthenticatedActivity;
import com.lanvelix.micasa.ui.fragments.base.WebPhotoGridRenderer;
import com.lanvelix.micasa.ui.interfaces.AccountChangeListener;
import com.lanvelix.micasa.ui.interfaces.AuthenticationCompleteListener;

import java.io.File;

public class RecentOnlineSelector extends WebPhotoGridRenderer {
	
	private RecentPhotoProxy mProxy;
	private File mMediaCachePath;
	private File mMetaCacheFile;
	/**
	 * Read once in onActivityCreated from the current account and checked later by both menu
	 * builders.
	 */
	private boolean mIsImpersonating = false;
	
	
	//
	// Lifecycle 
	//
	
	@Override
	public void onCreate ( Bundle savedInstanceState ) {
		
		super.onCreate( savedInstanceState );
			
		//instruct the system to call onCreateOptionsMenu to add options
		 this.setHasOptionsMenu( true );
		 
	}
	
	@Override
	public void onActivityCreated ( Bundle savedInstanceState ) {
		
		super.onActivityCreated(savedInstanceState);
		
		// Everything below, including the first cache load, is skipped when the fragment is not
		// attached.
		if ( isAdded() ){
			
			mIsImpersonating = this.getAccount().isImpersonating();
			if ( !mIsImpersonating ) {
				this.setTitle( R.string.menu_recent );		
			}

			//create web proxy and set object dependency
			mProxy = new RecentPhotoProxy(getLoadInfo());
			
			//create item adapter
			this.setAdapter(new WebPhotoGridRenderer.ItemAdapter(getActivity()));
			
			//load items
			this.loadItems(1);			
		}
		
	}
	
	public void onActivityResult ( int requestCode, int resultCode, Intent data ) {
		
		super.onActivityResult(requestCode, resultCode, data);
			
		// A refresh from a child screen reloads from the network and is also set as this
		// activity's own result, so the refresh request is passed on to the screen that started
		// this one.
		if ( resultCode == RESULT_NEEDS_REFRESH ) {
			this.loadLiveItems(1);
			this.getActivity().setResult(RESULT_NEEDS_REFRESH);
		} else if ( requestCode == ActionBarActivity.ACTION_WEBALBUM_PICKER ) {
			
			// Reached only for result codes other than a refresh; the picker returns the target
			// album id under "targetAlbumId".
			if (resultCode == Activity.RESULT_OK ) {
				String targetAlbumId = data.getStringExtra("targetAlbumId");
				this.move(null, targetAlbumId, false);				
	        }
		}
		
	}

	//
	//  
	//
	
	@Override
	protected void readCachePaths (){
		mMetaCacheFile = SettingsManager.getRecentCacheFile(this.getActivity(), getAccount(), true);
		// Resolves the meta cache file with the same call RecentOnlineBrowser uses, but keys the
		// media folder by getThumbnailSize rather than the photo size; the cache file is then
		// handed to the proxy's load info.
		mMediaCachePath = ensurePathExists(SettingsManager.getMediaCachePath(this.getActivity(), getAccount(), true, getThumbnailSize() ));
		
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
	
	
	/**
	 * Shows the account picker. When an account is chosen it becomes the current account and
	 * loadItems(1) reloads, cache first and then network. With a network the reload waits for
	 * authentication to finish. Offline, only the cache is read, because the live step inside it
	 * finds no network and does nothing.
	 */
	private void changeAccount() {
		
		final AuthenticatedActivity activity = (AuthenticatedActivity)this.getActivity();
		
		AlertDialog.Builder builder = 
				activity.getAccountDialogBuilder(
			 			new AccountChangeListener (){

							@Override
							public void onAccountChange(PicasaAccount account) {
								// set account
								Log.d(getClass().getName(),"Account set to " + account.getEmail());
								setAccount(account);
								
								// load online data and refresh
								if ( checkNetwork() ){
									//authenticate account
									
									activity.
										authenticate ( new AuthenticationCompleteListener(){

											@Override
											public void onAuthenticationComplete() {
												loadItems(1);										
											}
										}
									);
								}else{
									//reload from cache
									loadItems(1);
								}
															
							} 
 			
			 			} 			
				);
		
		builder.show();
	}
	
	//
	// Implemented abstract methods
	//
	
	public void loadItems(int loadMode){
		// Mode 2, the refresh action, drops the current list so the live request carries no ETag,
		// and does nothing offline; any other mode starts with the cache.
		if ( loadMode == 2 ){
			if ( checkNetwork()){
				setItemList(null);
				loadLiveItems(loadMode);
			}
		}else {
			new LoadCacheTask().execute();
		}
	}

	@Override
	protected void loadLiveItems(final int loadMode){
		// The network check comes first, so offline calls are ignored without notice; an expired
		// account is re-authenticated before the task starts.
		if ( checkNetwork()){
			
			PicasaAccount account = getAccount();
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
		//inflate menu
		inflater.inflate(R.menu.recent_online_selector_opt, menu);
		
		// When impersonating, the account and quota items are hidden if the inflated menu contains
		// them.
		if ( mIsImpersonating ){
			MenuItem item = menu.findItem(R.id.account);
			if (item != null)
				item.setVisible(false);
			
			item = menu.findItem(R.id.quota);
			if (item != null)
				item.setVisible(false);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Refresh and account are handled and consumed here; quota is consumed without any action;
		// other items return false.
		if (!super.onOptionsItemSelected(item)){
			
			switch ( item.getItemId() ) {
				case R.id.refresh:
					this.loadItems(2);
					return true;
				case R.id.account:
					changeAccount();
					return true;
				case R.id.quota:
					return true;
			}
			
		}
		

		return false;
	}
	
	//
	// ActionMode Callback (CAB Contextual action bar) related methods
	//
	
	@Override
	protected boolean isSelectable() {
		return true;
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		super.onCreateActionMode(mode, menu);
		// Inflate our menu from a resource file
        mode.getMenuInflater().inflate(R.menu.menu_recentphoto_selector_act, menu);
        
        // Delete and move are hidden for an impersonated account; items missing from the menu
        // resource are skipped.
        if(mIsImpersonating){
        	MenuItem item = menu.findItem(R.id.action_delete);
        	if(item!=null)
        		item.setVisible(false);	
        	item = menu.findItem(R.id.action_move);
        	if(item!=null)
        		item.setVisible(false);	
        }
        
        return true;
	}
	
    // Called when the user selects a contextual menu item
    @Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    	
    	// Starts as handled so the three known actions return true; any other item drops to the
    	// default case and returns false.
    	boolean handled = true;
    	
        switch (item.getItemId()) {
        	case R.id.action_delete:
        		confirmDelete(mode);	
        		break;
        	case R.id.action_download:
            	confirmDownload(mode, getString(R.string.menu_recent));
        		break;
        	case R.id.action_move:
        		selectMoveTarget();
        		break;
            default:
            	handled = false; 
            	
        }
        
        return handled;
    }
    
    @Override
    protected void removeSelected() {
		// The superclass removes the selected items; the shorter list is then written to the cache
		// in the background, so the next cache read does not bring them back.
		super.removeSelected();
		//write changes to cache
		(new SaveToCacheTask()).execute();
	}
    
    @Override
	protected void onItemClick(int itemIndex) {	
		// Opens BrowserContainer with the recent-photo browser action and the tapped index; a
		// refresh result from it comes back to onActivityResult and starts a live reload.
		Intent intent = new Intent(this.getActivity(), BrowserContainer.class);
		intent.putExtra("actionId", ActionBarActivity.ACTION_RECENT_WEBPHOTO_BROWSER);
		intent.putExtra("itemIndex", itemIndex);
		this.startActivityForResult(intent, REQUEST_BROWSER);
	}

	//
	// Inner Classes
	//
	
	private class LoadCacheTask extends AsyncTask<Void, Void, WebPhotoList> {

		private Exception mException;
		
		@Override
		protected void onPreExecute() {
			RecentOnlineSelector.this.showProgress(PROGRESS_ON);
		}
		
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
			
			if ( isAdded() ){
				
				RecentOnlineSelector.this.showProgress(PROGRESS_OFF);
				
				if ( mException != null ){
					showException(mException);
				} else {
					setItemList(result);
					showItems();
				}
				
				// Unlike RecentOnlineBrowser, the network is always queried after the cache step,
				// even when the cache had items or failed to load.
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
			// Captured on the calling thread when the task is built; a null list means nothing is
			// shown yet, which turns on the progress indicator and sends a null ETag.
			mItemList = (WebPhotoList) RecentOnlineSelector.this.getItemList();
		}
		
		@Override
        protected void onPreExecute() {
			//if no previous itemlist, show progress dialog
            if ( mItemList == null ) {
            	RecentOnlineSelector.this.showProgress(PROGRESS_ON);
            }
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
				
				//update item list only if new data was returned;
				//a null result means the data has not been modified
				if ( result != null ){
					RecentOnlineSelector.this.setItemList(result);
				}

				//show the empty state when there are no items
				if ( RecentOnlineSelector.this.getItemList() == null 
						|| RecentOnlineSelector.this.getItemList().size() == 0 )
					RecentOnlineSelector.this.showProgress(PROGRESS_EMPTY);
				else
					RecentOnlineSelector.this.showProgress(PROGRESS_OFF);
				
				// The grid is redrawn in every case; on failure the earlier list stays and the
				// exception is shown after the progress state is set.
				showItems();
				
				if ( mException != null ){
					showException(mException);
				} 
				
			}
			
		}

	}
	
	private class SaveToCacheTask extends AsyncTask<Void, Void, Void> {


		@Override
		protected Void doInBackground(Void... arg0) {
			
			try{
				// Failures here are only logged and never shown to the user.
				mProxy.saveToCache((WebPhotoList)getItemList());
				Log.d(getClass().getName(),"Saved itemList changes to cache");
			}catch ( Exception e ){
				Log.e(getClass().getName(), e.toString());
			}

			return null;
		}
		

	}


}
