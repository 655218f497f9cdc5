/*
 * Shows photos from a public search for the query given in the launching intent, cached results
 * first and live ones from the network when needed. onActivityCreated builds a single
 * PublicPhotoSearchProxy for the query and starts a cache load. LoadCacheTask shows whatever is
 * cached and starts a live load when the cache is missing, empty or an hour old. Both tasks call
 * readCachePaths before using the proxy, so its cache file follows mQuery. Live loads first renew
 * an expired account through the host AuthenticatedActivity.
 */
package com.lanvelix.micasa.ui.fragments;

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
import com.lanvelix.micasa.models.WebPhotoList;
import com.lanvelix.micasa.net.PublicPhotoSearchProxy;
import com.lanvelix.micasa.ui.activities.base.AuthenticatedActivity;
import com.lanvelix.micasa.ui.fragments.base.ChromecastBrowser;
import com.lanvelix.micasa.ui.fragments.base.WebImageBrowser;
import com.lanvelix.micasa.ui.interfaces.AuthenticationCompleteListener;

import java.io.File;

public class PublicPhotoSearchBrowser extends ChromecastBrowser {
    
    /**
     * Intent extra key for the search text; PublicPhotoSearchSelector sets it when it opens a
     * browser.
     */
    public static final String QUERY = "query";
    
    private File mMetaCacheFile;
    private File mMediaCachePath;
    
    private PublicPhotoSearchProxy mProxy;
    private String mQuery;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without this call, the fragment's onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        setTitle(R.string.menu_public_search);
        
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            // mQuery stays null when the extra is missing, and the proxy is built with that null.
            mQuery = intent.getStringExtra(QUERY);
        }
        
        // The proxy is built once here, and every later load in this fragment reuses it.
        mProxy = new PublicPhotoSearchProxy(getLoadInfo(), mQuery);
        setAdapter(new WebImageBrowser.ItemAdapter(getActivity()));   
        // Any mode other than 2 reads the cache first.
        loadItems(0);
    }
    
    @Override
    protected void readCachePaths() {
        // The metadata file depends on mQuery and the media folder on getPhotoSize. The proxy's
        // load info is pointed at the same file that getMetaCacheFile returns.
        mMetaCacheFile = SettingsManager.getSearchCacheFile(getActivity(), mQuery);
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
        // Mode 2 clears the list and goes straight to the network. When offline, nothing happens
        // and the old list stays.
        if (loadMode == 2) {
            if (checkNetwork()) {
                setItemList(null);
                loadLiveItems(loadMode);
            }
        } else {
            new LoadCacheTask().execute();
        }
    }
    
    private void loadLiveItems(final int loadMode) {
        // Checked again because LoadCacheTask calls this method directly.
        if (checkNetwork()) {
            PicasaAccount account = getAccount();
            // An expired account is renewed first, and the live task then starts from the
            // completion callback. This depends on the host activity being an
            // AuthenticatedActivity.
            if (account.isExpired()) {
                AuthenticatedActivity activity = (AuthenticatedActivity) getActivity();
                activity.authenticate(new AuthenticationCompleteListener() {
                    public void onAuthenticationComplete() {
                        new LoadLiveTask(loadMode).execute();
                    }
                });
            } else {
                new LoadLiveTask(loadMode).execute();    
            }            
        }
    }

    private class LoadLiveTask extends AsyncTask<Void, Void, WebPhotoList> {

        private int mLoadMode;
        private WebPhotoList mItemList;
        private Exception mException;
        
        public LoadLiveTask(int loadMode) {
            mLoadMode = loadMode;
            // Captured on the UI thread when the task is built. Its ETag goes to the proxy as the
            // previous version, and it is null on the first load or after mode 2 cleared the list.
            mItemList = getItemList();
        }              
        
        @Override
        protected WebPhotoList doInBackground(Void ... params) {
            
            WebPhotoList loadedItems = null;
            try {
                PicasaAccount account = getAccount();
                String prevETag = mItemList == null ? null : mItemList.getETag();
                
                readCachePaths();
                // readCachePaths runs here on the background thread, just before the proxy loads.
                loadedItems = mProxy.load(account, mLoadMode, prevETag);
                
            } catch (Exception ex) {
                Log.e(getClass().getName(), ex.toString());  
                mException = ex;
            }
            return loadedItems;
        }
        
        @Override
        protected void onPostExecute(WebPhotoList result) {
            if (isAdded()) {
                // An error is shown in place of any result. A null result with no error leaves the
                // shown list unchanged.
                if (mException != null) {
                    showException(mException);
                } else if (result != null) {
                    setItemList(result);   
                    showItems();
                }
            }
        } 
    }
    
    private class LoadCacheTask extends AsyncTask<Void, Void, WebPhotoList> {
        
        private Exception mException;
        
        @Override
        protected WebPhotoList doInBackground(Void ... params) {
            WebPhotoList items = null;
            try {
                readCachePaths();
                items = mProxy.loadFromCache();
            } catch (Exception ex) {
                Log.e(getClass().getName(), ex.toString());
                mException = ex;
            }   
            
            
            return items;
        }
        
        @Override
        protected void onPostExecute(WebPhotoList lastitems) {
            if (isAdded()) {
                if (mException != null) {
                    showException(mException);
                } else {                
                    setItemList(lastitems);
                    showItems();
                }            

                // refresh from the network when the cache is empty or older than an hour
                if ((lastitems == null) 
                        || (lastitems.size() <= 0)
                        || (lastitems.getAge() >= 3600L)) {
                    // This check also runs after an error, because lastitems is then null. For
                    // example, a cache with an age of 3600 or more starts a live load, while 3599
                    // does not.
                    loadLiveItems(1);
                }        
            }
        }  
    }    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.web_photo_browser_social_opt, menu); 
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The superclass gets the first chance at each item. This method returns false in every
        // case, even after it has handled an item here.
        if (!super.onOptionsItemSelected(item)) {
	        switch (item.getItemId()) {
	        case R.id.action_share: 
	            promptShare();
	            break;
	        
	        case R.id.action_copy_link: 
	        	copyLink();
	        	break;
	           
            case R.id.photo_download: 
                // The activity title is what gets passed to download.
                download(getActivity().getTitle().toString());
                break;
                
            case R.id.slideshow:
                startSlideShow();
                break;
            
            case R.id.set_wallpaper:
                confirmSetAsWallpaper();
                
                break;   
                
	        }
        }
       
        return false;
    }    	
}
