/*
 * Shows a grid of device videos matched by a filter passed in the launching intent, and lets the
 * user sort, refresh, upload, delete or open one. onActivityCreated copies settings into inherited
 * fields and starts a load only when the intent carries the selector action id and a filter. Every
 * later load goes through ItemLoadTask, which reads mFilter and mSortId on a background thread.
 * Sort changes are saved to settings before reloading, and deletes run in ItemDeleteTask and
 * reload when done. Uploads go into a shared queue, and then a service is started to work through
 * it.
 */
package com.lanvelix.micasa.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.compat.AsyncTask;
import com.lanvelix.micasa.db.LocalMediaFilter;
import com.lanvelix.micasa.db.LocalVideoHelper;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.VideoUploadQueue;
import com.lanvelix.micasa.models.LocalMedia;
import com.lanvelix.micasa.models.LocalMediaUploadInfo;
import com.lanvelix.micasa.services.UploadService;
import com.lanvelix.micasa.services.VideoUploadService;
import com.lanvelix.micasa.ui.activities.BrowserContainer;
import com.lanvelix.micasa.ui.activities.base.ActionBarActivity;
import com.lanvelix.micasa.ui.fragments.base.LocalMediaSelector;

import java.util.ArrayList;

public class LocalVideoSelector extends LocalMediaSelector {
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // These settings fill fields inherited from LocalMediaSelector; mSortId feeds getSort and
        // mDefaultAlbumId becomes the album of every queued upload.
        mSortId = SettingsManager.getLocalVideoSort(getActivity());
        mPromptForAlbum = SettingsManager.getPromptForAlbum(getActivity());
        mDefaultAlbumId = SettingsManager.getDefaultAlbumId(getActivity());
        mPromptForCaption = SettingsManager.getPromptForDescriptionOnManualUpload(getActivity());
        mCacheRoot = SettingsManager.getLocalVideoCachePath(getActivity());
        
        setAdapter(new ImageAdapter(getActivity()));
        
        // load a restricted list when the activity passes a filter
        Intent intent = getActivity().getIntent();
        // Both the matching actionId and a filter extra are needed. Otherwise nothing is loaded
        // here, and a later ItemLoadTask with a null mFilter yields null, which is shown as empty.
        if ((intent != null) && 
            (intent.getIntExtra("actionId", 0) == ActionBarActivity.ACTION_LOCALVIDEO_SELECTOR) &&
            intent.hasExtra("filter")) {
            mFilter = (LocalMediaFilter) intent.getSerializableExtra("filter");
            setTitle(mFilter.getTitle());
            // Every reload in this class passes mode 2, but loadItems ignores the mode.
            loadItems(2);
        }
    }
    
    @Override
    public void loadItems(int loadMode) {
        // Each call queues a new ItemLoadTask, so two quick calls run two loads.
        new ItemLoadTask().execute((Void) null);    
    }
    
    /**
     * Maps mSortId to a sort-order string for the query. For example, mSortId 3 gives "title
     * DESC", while 0 and any unknown id fall back to "datetaken DESC".
     */
    private String getSort() {
        String sort;
        
        switch (mSortId) {
            case 1: sort = "datetaken ASC"; break;
            case 2: sort = "title ASC"; break;
            case 3: sort = "title DESC"; break;
            case 0: 
            default: sort = "datetaken DESC"; break;
        }
        return sort;
    } 
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_localvideo_selector_opt, menu); 
        // The sort item is hidden when there is no filter or the filter has a positive limit. This
        // matches ItemLoadTask, which applies getSort only to filters whose limit is 0 or less.
        if ((mFilter == null) || (mFilter.getLimit() > 0)) {
            menu.findItem(R.id.action_sort).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Unlisted items return false so that other handlers get a chance at them.
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.action_refresh: 
            loadItems(2);
            break;
        case R.id.action_sort: 
            showSortDialog();
            break;            
        default: handled = false;
        }
       
        return handled;
    }
    
    protected void upload() {
    	ArrayList<LocalMediaUploadInfo> items = new ArrayList<LocalMediaUploadInfo>();
    	
        for (Object item : getSelectedItems()) {
        	LocalMedia video = (LocalMedia) item;
        	// Videos of 100000000 bytes or more are left out without notice; the rest are queued
        	// with mDefaultAlbumId.
        	if (video.getFileSize() < 100000000L) {
	        	LocalMediaUploadInfo info = new LocalMediaUploadInfo(video, mDefaultAlbumId);
	        	items.add(info);
        	}
        }
        
        // The queue is filled before the service is started with UPLOAD_MANY. The service and
        // toast run even when every selected video was left out.
        VideoUploadQueue.getInstance().push(items);
    	
    	Intent intent = new Intent(getActivity(), VideoUploadService.class);
		intent.putExtra("requestType", UploadService.UPLOAD_MANY);
		getActivity().startService(intent);
		Toast.makeText(getActivity(), R.string.toast_launch_upload, Toast.LENGTH_SHORT).show();

    }    
    protected void delete() {
        // The selection becomes an array on the UI thread and is passed as the task's varargs.
        LocalMedia[] videos = getSelectedItems().toArray(new LocalMedia[0]);
        new ItemDeleteTask().execute(videos);

    }
    
    private void showSortDialog() {
        String[] items = getResources().getStringArray(R.array.MEDIA_SORT_LABELS);
        // The checked entry comes from the saved setting, which onSortChange keeps equal to
        // mSortId.
        int selectedIndex = SettingsManager.getLocalVideoSort(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.action_sort);
        // The tapped position becomes the new sort id, so the order of MEDIA_SORT_LABELS must
        // match the cases in getSort.
        builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onSortChange(which);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void onSortChange(int newSort) {
        mSortId = newSort;
        // Saved before reloading, so showSortDialog and the next onActivityCreated see the new
        // choice.
        SettingsManager.setLocalVideoSort(getActivity(), mSortId);
        loadItems(2);
    }

    /**
     * Deletes videos by media store id off the UI thread. A failure on one video is logged, and
     * the remaining videos are still tried.
     */
    private class ItemDeleteTask extends AsyncTask<LocalMedia, Void, Void> {
        
        @Override
        protected void onPreExecute() {
            showProgress(PROGRESS_ON);
        }        
        
        @Override
        protected Void doInBackground(LocalMedia ... videos) {
            
            for (LocalMedia video : videos) {
                try {
                    LocalVideoHelper.delete(getActivity(), video.getMediaStoreId());
                } catch (Exception ex) {
                    Log.e(getClass().getName(), ex.toString());
                }
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // The fragment may have been detached while the task ran, and then the progress and
            // list calls are skipped.
            if (isAdded()) {
                showProgress(PROGRESS_OFF);
                loadItems(2);
            }
            
        }
    }

    /**
     * Queries the videos for mFilter in the background and hands the resulting list to the
     * adapter.
     */
    private class ItemLoadTask extends AsyncTask<Void, Void, ArrayList<LocalMedia>> {
        
        @Override
        protected void onPreExecute() {
            showProgress(PROGRESS_ON);
        }
        
        @Override
        protected ArrayList<LocalMedia> doInBackground(Void ... params) {
            ArrayList<LocalMedia> items = null;
            Context context = getActivity();
            if ((context != null) && (mFilter != null)) {
                // A filter with a positive limit keeps its own order. Otherwise the user's sort is
                // written into the shared mFilter, which onItemClick later passes on.
                if (mFilter.getLimit() <= 0) {
                    mFilter.setSort(getSort());
                }
                items = LocalVideoHelper.list(context, mFilter);
            }
            return items;
        }
        
        @Override
        protected void onPostExecute(ArrayList<LocalMedia> result) {
            
            if (isAdded()) {
                // A null result and an empty one both select PROGRESS_EMPTY. Any items select PROGRESS_OFF.
                showProgress((result == null) || (result.size() == 0)? PROGRESS_EMPTY : PROGRESS_OFF);
                
                // setItemList receives null when no activity or filter was available.
                setItemList(result);   
                
                showItems();
            }
        }          
    }
    @Override
	protected void onItemClick(int itemIndex) {
    	// Passes the tapped index and the current filter, which carries the sort last written by
    	// ItemLoadTask.
    	Intent intent = new Intent(getActivity(), BrowserContainer.class);
        intent.putExtra("actionId", ActionBarActivity.ACTION_LOCALVIDEO_BROWSER);
        intent.putExtra("itemIndex", itemIndex);
        intent.putExtra("filter", mFilter);

        startActivityForResult(intent, ActionBarActivity.ACTION_LOCALVIDEO_BROWSER);
		
	}
    

}
