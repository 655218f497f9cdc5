/*
 * Shows a selectable thumbnail grid for a public photo search typed into a SearchView, and keeps
 * the last query in settings. restoreQuery reads the saved query and either submits it through the
 * SearchView or loads directly. Each load shows the cache first through LoadCacheTask and starts
 * LoadLiveTask when there is no cache or it is an hour old. Every task builds a new proxy through
 * getProxy, so it always searches the current mQuery. Tapping an item opens a browser activity
 * with the same query, and the action mode offers share, download and link copy for the selected
 * items.
 */
package com.lanvelix.micasa.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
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
import com.lanvelix.micasa.ui.activities.BrowserContainer;
import com.lanvelix.micasa.ui.activities.base.ActionBarActivity;
import com.lanvelix.micasa.ui.activities.base.AuthenticatedActivity;
import com.lanvelix.micasa.ui.fragments.base.WebPhotoGridRenderer;
import com.lanvelix.micasa.ui.interfaces.AuthenticationCompleteListener;

import java.io.File;

public class PublicPhotoSearchSelector extends WebPhotoGridRenderer {
    
    private File mMetaCacheFile;
    private File mMediaCachePath;
    private SearchView mSearchView;
    
    /**
     * Starts empty rather than null; collapsing the search view resets it to empty, and a submit
     * replaces it.
     */
    private String mQuery = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        setTitle(R.string.menu_public_search);
        
        setAdapter(new ItemAdapter(getActivity()));
        // Progress is off until a task turns it on.
        showProgress(PROGRESS_OFF);
        
        restoreQuery();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is added to the bundle; the query survives through settings, written by
        // saveQuery.
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void readCachePaths() {
        mMetaCacheFile = SettingsManager.getSearchCacheFile(getActivity(), mQuery);
        // Unlike the browser, the media folder here is sized by getThumbnailSize.
        mMediaCachePath = ensurePathExists(SettingsManager.getMediaCachePath(getActivity(), null, false, getThumbnailSize()));
    }
    
    @Override
    protected File getMetaCacheFile() {
        return mMetaCacheFile;
    }
    
    @Override
    protected File getMediaCachePath() {
        return mMediaCachePath;
    }   
    
    /**
     * Re-reads the cache paths for the current mQuery and builds a new proxy on them, so a task
     * started after a new submit searches the new text. Both tasks call this from their background
     * threads.
     */
    private PublicPhotoSearchProxy getProxy() {
        readCachePaths();
        PublicPhotoSearchProxy proxy = new PublicPhotoSearchProxy(getLoadInfo(), mQuery);
        proxy.getLoadInfo().setCachePath(mMetaCacheFile);
        return proxy;
    }
    
    private void saveQuery() {
        // An empty query is saved as well, since only null is skipped. A failed save is logged and
        // does not stop the load.
        if (mQuery != null) { 
            try {
                SettingsManager.setPublicSearchQuery(getActivity(), mQuery);
            } catch (Exception ex) {
                Log.e(getClass().getName(), ex.toString());  
            } 
        }        
    }    
    
    private void restoreQuery() {
        if (isAdded()) {
            mQuery = SettingsManager.getPublicSearchQuery(getActivity());
            // mSearchView exists only once the options menu has been built. Setting the query with
            // submit true is meant to reach onQueryTextSubmit, which loads; otherwise the load
            // starts here.
            if (mSearchView != null) {
                mSearchView.setQuery(mQuery, true);
            } else {
                loadItems();
            }
        }
    }
    
    public void loadItems() {
        // Does nothing once detached; otherwise it runs a cache-first load with mode 1.
        if (isAdded()) {
            loadItems(1);
        }
    }
    
    public void loadItems(int loadMode) {
        // In mode 2 the list is cleared and the query saved only when the device is online. Every
        // other mode always saves the query.
        if (loadMode == 2) {
            if (checkNetwork()) {
                setItemList(null);
                loadLiveItems(loadMode);
                saveQuery();
            }
        } else {
            new LoadCacheTask().execute();
            saveQuery();
        }
    }
    
    protected void loadLiveItems(final int loadMode) {
        if (checkNetwork()) {
            PicasaAccount account = getAccount();
            // Same renewal path as the browser: the live task starts only after the host activity
            // finishes authenticating.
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
            // Captured on the UI thread. It supplies the previous ETag and decides whether a
            // progress indicator is shown.
            mItemList = (WebPhotoList) getItemList();
        }        
        
        @Override
        protected void onPreExecute() {
            // The indicator appears only when no list is on screen, so a refresh behind cached
            // items stays quiet.
            if (mItemList == null) {
                showProgress(PROGRESS_ON);
            }
        }
        
        @Override
        protected WebPhotoList doInBackground(Void ... params) {
            WebPhotoList loadedItems = null;
            try {
                PicasaAccount account = getAccount();
                String prevETag = mItemList == null ? null : mItemList.getETag();
                
                PublicPhotoSearchProxy proxy = getProxy();
                loadedItems = proxy.load(account, mLoadMode, prevETag); 
                
            } catch (Exception ex) {
                Log.e(getClass().getName(), ex.toString());  
                mException = ex;
            }
            return loadedItems;
        }
        
        @Override
        protected void onPostExecute(WebPhotoList result) {
            if (isAdded()) {
                // Progress is turned off before the error check, so it also ends on failure.
                showProgress(PROGRESS_OFF);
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
        protected void onPreExecute() {
            showProgress(PROGRESS_ON);
        }
        
        @Override
        protected WebPhotoList doInBackground(Void ... params) {
            WebPhotoList items = null;
            try {
                PublicPhotoSearchProxy proxy = getProxy();
                items = proxy.loadFromCache();
            } catch (Exception ex) {
                Log.e(getClass().getName(), ex.toString());
                mException = ex;
            }   
            
            return items;
        }
        
        @Override
        protected void onPostExecute(WebPhotoList lastitems) {
            if (isAdded()) {
                showProgress(PROGRESS_OFF);
                if (mException != null) {
                    showException(mException);
                } else {                
                    setItemList(lastitems);
                    showItems();
                }

                // refresh from the network when there is no cache or it is older than an hour
                if ((lastitems == null) || (lastitems.getAge() >= 3600L)) {
                    loadLiveItems(1);
                }                
            }
        }  
    }     
   
    @Override
    public void onPrepareOptionsMenu(android.view.Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        // Runs each time the menu is prepared. It fetches the SearchView again and puts mQuery
        // back without submitting.
        MenuItem filterMenu = menu.findItem(R.id.public_search);

        if (filterMenu != null) {
            mSearchView = (SearchView) MenuItemCompat.getActionView(filterMenu);
            if (mSearchView != null) {
                mSearchView.setQuery(mQuery, false);
            }
        }        
    }    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.public_search_selector_opt, menu); 

        final MenuItem filterMenu = menu.findItem(R.id.public_search);
        
        if (filterMenu != null) {
            // Collapsing the search box clears mQuery. Both callbacks return true so the expand or
            // collapse goes ahead.
            MenuItemCompat.setOnActionExpandListener(filterMenu, new MenuItemCompat.OnActionExpandListener() {
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }
                
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    mQuery = "";
                    return true;
                }
            });
            // Expanded straight away so the search box is open as soon as the menu appears.
            MenuItemCompat.expandActionView(filterMenu);
    
            mSearchView = (SearchView) MenuItemCompat.getActionView(filterMenu);
            if (mSearchView != null) {
                mSearchView.setIconifiedByDefault(false);
                mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
    
                    // Stores the text, starts a cache-first load and drops focus; true marks the
                    // submit as handled.
                    public boolean onQueryTextSubmit(String query) {
                        mQuery = query;
                        loadItems();
                        mSearchView.clearFocus();
                        return true;
                    }
    
                    public boolean onQueryTextChange(String newText) {
                        // Returning false leaves typing to the view's default handling, so no load
                        // runs until a submit.
                        return false;
                    }
    
                });
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }    

    @Override
    protected void onItemClick(int itemIndex) {
        Intent intent = new Intent(getActivity(), BrowserContainer.class);
        intent.putExtra("actionId", ActionBarActivity.ACTION_SEARCH_WEBPHOTO_BROWSER);
        intent.putExtra("itemIndex", itemIndex);
        // Sent under the same key that PublicPhotoSearchBrowser reads in onActivityCreated.
        intent.putExtra(PublicPhotoSearchBrowser.QUERY, mQuery);
        
        startActivityForResult(intent, ActionBarActivity.ACTION_SEARCH_WEBPHOTO_BROWSER);
    }       
    
    @Override
    protected boolean isSelectable() {
        // Returning true lets items be selected, which the action mode handlers below act on.
        return true;
    }
    
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        super.onCreateActionMode(mode, menu);
        mode.getMenuInflater().inflate(R.menu.menu_publicphoto_selector_act, menu);
        return true;
    }    
    
    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        // Unlisted items return false so that other handlers can take them.
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.action_share:    
            // The search title is the label passed to the share prompt.
            promptShare(mode, getString(R.string.menu_public_search));
            break;   

        case R.id.action_download:    
            confirmDownload(mode, getActivity().getTitle().toString());
            break;   
            
        case R.id.action_copy_link:    
            copyLinks(mode);
            break;   
            
        default:
            handled = false;
        }
        
        return handled;
    }   
}
