/*
 * Shows device photos in a swipeable pager and offers per-photo actions: upload, info, share,
 * delete, slideshow, set as wallpaper and map. onActivityCreated reads the saved sort, applies it
 * to the filter when the filter has no positive limit, installs ItemAdapter and starts
 * ItemLoadTask. That task lists the photos off the UI thread and hands the list back through
 * setItemList and showItems. Page changes update the caption and rebuild the options menu when
 * location availability flips, so the map action tracks the photo on screen. Results from the info
 * screen either reload the whole list or move to the edited photo.
 */
package com.lanvelix.micasa.ui.fragments;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.compat.AsyncTask;
import com.lanvelix.micasa.db.LocalPhotoHelper;
import com.lanvelix.micasa.managers.PhotoUploadQueue;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.LocalMedia;
import com.lanvelix.micasa.models.LocalMediaUploadInfo;
import com.lanvelix.micasa.services.PhotoUploadService;
import com.lanvelix.micasa.services.UploadService;
import com.lanvelix.micasa.tasks.LocalPhotoLoadTask;
import com.lanvelix.micasa.ui.activities.LocalMapActivity;
import com.lanvelix.micasa.ui.activities.ModalContainer;
import com.lanvelix.micasa.ui.activities.base.ActionBarActivity;
import com.lanvelix.micasa.ui.components.LocalImageView;
import com.lanvelix.micasa.ui.components.ZoomableImageAdapter;
import com.lanvelix.micasa.ui.fragments.base.LocalMediaBrowser;

import java.util.ArrayList;

/**
 * Fragment to browse local photos.
 */
public class LocalPhotoBrowser extends LocalMediaBrowser {

    /**
     * Set once in onActivityCreated and read by onCreateOptionsMenu when deciding whether the map
     * item is visible.
     */
    private boolean mHasOpenGlEs2 = false;
    /**
     * Location flag of the photo last selected; onPageSelected compares against it and rebuilds
     * the menu only when it changes.
     */
    private boolean mHasLocation = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mSortId must be set before getSort is called below, since getSort maps it to a sort
        // clause.
        this.mSortId = SettingsManager.getLocalPhotoSort(this.getActivity());
        this.mHasOpenGlEs2 = this.hasOpenGlEs2();
		if (this.mFilter != null) {
			// The sort is applied only when the filter has no positive limit; a filter with a
			// limit is left with whatever sort it already has.
			if (this.mFilter.getLimit() <= 0) {
				this.mFilter.setSort(this.getSort());
			}
			this.setAdapter(new ItemAdapter(this.getActivity()));
			// The mode argument is not used by this class's loadItems, so every call reloads the
			// whole list.
			this.loadItems(2);
		}
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Any other result code from the child activity is ignored here.
        if (result == RESULT_NEEDS_REFRESH) {
            LocalMedia photo = null;
            if (request == ActionBarActivity.ACTION_LOCALPHOTO_INFO && data != null) {
                photo = (LocalMedia) data.getSerializableExtra(LocalPhotoInfo.LOCAL_PHOTO);
            }
            // With no photo returned, such as from another request code or with no extras, the
            // whole list is reloaded; otherwise the returned photo is passed to setCurrentItem.
            if (photo == null) {
                this.loadItems(2);
            }
            else {
            	this.setCurrentItem(photo);
            }
        }
    }
    
	@Override
	protected void loadItems(int loadMode) {
        // Each call starts a new task, and each finished task replaces the list, so overlapping
        // loads apply in completion order.
        new ItemLoadTask().execute();
	}
    
    @Override
    public void onPageSelected(int position) {
    	super.onPageSelected(position);
    	// A position at or past the list size gives null, and the page is skipped without touching
    	// the caption or menu.
    	LocalMedia item = (this.getItemList() != null && this.getItemList().size() > position) ? this.getItemList().get(position) : null;
    	if (item != null) {
    		this.setCaption(item.getTitle());
    		try {
            	if (this.getItemList() != null && this.getItemList().size() > position) {
                	boolean hasLocation = item.getLocation() != null;            
                    // Swiping between two photos that both have, or both lack, a location leaves
                    // the menu alone.
                    if (hasLocation != this.mHasLocation) {
                        this.mHasLocation = hasLocation;
                        // Refresh the menu
                        this.nativeInvalidateOptionsMenu();
                    }
            	}
    		}
    		catch (Exception ex) {
    			Log.e(this.getClass().getName(), ex.toString());
    		}
    	}
    }

    private String getSort() {
        // Sort id 0 and any unknown id fall back to newest first; 1 is oldest first, 2 and 3 sort
        // by title ascending and descending, so mSortId 3 yields "title DESC".
        String sortBy = "datetaken DESC";
        switch (this.mSortId) {
            case 2:
                sortBy = "title ASC";
                break;
            case 3:
                sortBy = "title DESC";
                break;
            case 1:
                sortBy = "datetaken ASC";
                break;
        }
        return sortBy;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.local_photo_opt, menu);
        try {
            MenuItem mapMenu = menu.findItem(R.id.action_map);
            if (mapMenu != null) {
                // The map item needs all three: OpenGL ES 2 support, a location on the current
                // photo and an account that is not impersonating.
                mapMenu.setVisible(this.mHasOpenGlEs2 && this.mHasLocation && !this.getAccount().isImpersonating());
            }
        }
        catch (Exception ex) {
        	Log.e(this.getClass().getName(), ex.toString());
        }
        // The base class's menu hook runs after this fragment's menu has been inflated.
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Any unlisted item id returns false, so the framework can offer the event to other
    	// handlers.
    	boolean eventConsumed = true;
    	switch (item.getItemId()) {
    		case R.id.action_upload:
    			// Upload starts with the caption prompt rather than calling upload directly.
    			this.promptForCaption();
    			break;
    		case R.id.action_info:
    			this.showPhotoInfo();
    			break;
            case R.id.action_share:
                this.share();
                break;
    		case R.id.action_delete:
    			this.confirmDelete();
    			break;
    		case R.id.action_slideshow:
    			this.startSlideShow();
    			break;
    		case R.id.action_set_wallpaper:
    			this.confirmSetAsWallpaper();
    			break;
            case R.id.action_map:
            	this.showMap();
            	break;
    		default:
    			eventConsumed = false;
    	}
    	
    	return eventConsumed;
    }
    
	@Override
	protected void upload() {
		LocalMediaUploadInfo info = new LocalMediaUploadInfo(this.getCurrentItem(), this.mDefaultAlbumId);
        // The item is pushed onto the shared queue before the service is started, and the service
        // is asked for UPLOAD_MANY rather than a single photo.
        PhotoUploadQueue.getInstance().push(info);
        
        // Now (re)start the service
        Intent msgIntent = new Intent(this.getActivity(), PhotoUploadService.class);
        msgIntent.putExtra("requestType", UploadService.UPLOAD_MANY);
        this.getActivity().startService(msgIntent);

    	Toast.makeText(this.getActivity(), R.string.toast_launch_upload, Toast.LENGTH_SHORT).show();		
	}
    
    private void showPhotoInfo() {
    	LocalMedia photo = this.getCurrentItem();
    	if (photo != null) {
    		Intent intent = new Intent(this.getActivity(), ModalContainer.class);
    		intent.putExtra("actionId", ActionBarActivity.ACTION_LOCALPHOTO_INFO);
    		intent.putExtra(LocalPhotoInfo.LOCAL_PHOTO, photo);
    		// Started for a result so onActivityResult receives RESULT_NEEDS_REFRESH and the
    		// edited photo back from the info screen.
    		this.startActivityForResult(intent, ActionBarActivity.ACTION_LOCALPHOTO_INFO);
    	}
    }
    
    

	@Override
	protected void delete() {
        // The item index is synced with the adapter's page before the current item is read, so the
        // photo deleted is the one on screen.
        int position = this.getAdapter().getPosition();
        this.setItemIndex(position);

    	LocalMedia item = this.getCurrentItem();
    	LocalMedia[] items = new LocalMedia[] {item};
    	// Removal from storage runs in the background while the in-memory list is updated at once.
    	new ItemDeleteTask().execute(items);

        // Marks the hosting activity's result so its caller knows to refresh once it finishes.
        this.getActivity().setResult(RESULT_NEEDS_REFRESH);

        // The list is changed and showItems re-run so the pager drops the page without waiting for
        // the delete task.
        this.getItemList().remove(item);
        this.showItems();		
	}
    
    private void confirmSetAsWallpaper() {
    	// Captured as final for the dialog listener, so the photo shown when the dialog opened is
    	// the one used even if the user swipes before confirming.
    	final LocalMedia photo = this.getCurrentItem();
    	if (photo != null) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
    		builder.setTitle(R.string.title_confirm);
    		builder.setMessage(R.string.confirm_set_wallpaper);
    		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				LocalMedia[] photos = new LocalMedia[] { photo };
    				new SetWallpaperTask().execute(photos);
    			}
    		});
    		// A null listener means "No" only dismisses the dialog.
    		builder.setNegativeButton(android.R.string.no, null);
    		builder.show();
    	}    	
    }
    
    private void showMap() {
        LocalMedia photo = this.getCurrentItem();
        if (photo != null) {
        	Intent intent = new Intent(this.getActivity(), LocalMapActivity.class);
        	// Same extra key as the info screen's map button uses.
        	intent.putExtra("localMedia", photo);
        	this.startActivity(intent);
        }
    }

    
    /**
     * Loads the photo list for the current filter on a background thread and publishes it on the
     * UI thread.
     */
    private class ItemLoadTask extends AsyncTask<Void, Void, ArrayList<LocalMedia>> {
    	@Override
    	protected ArrayList<LocalMedia> doInBackground(Void... params) {
    		Context ctx = LocalPhotoBrowser.this.getActivity();
    		// A detached fragment has no activity; the list is then left unchanged. Otherwise it is
    		// replaced in onPostExecute, on the UI thread that the adapter reads it on.
    		if (ctx != null) {
    			return LocalPhotoHelper.list(ctx, LocalPhotoBrowser.this.mFilter);
    		}
    		return null;
    	}

    	@Override
        protected void onPostExecute(ArrayList<LocalMedia> result) {
        	// Results arriving after the fragment is detached are dropped, so setItemList never
        	// runs on a fragment without an activity.
        	if (LocalPhotoBrowser.this.isAdded()) {
        		LocalPhotoBrowser.this.setItemList(result);
        		LocalPhotoBrowser.this.showItems();
        	}
        }
    }

    
    /**
     * Pager adapter that builds one zoomable page per photo, reading the fragment's current list
     * on each call, so a replaced list takes effect once showItems runs.
     */
    private class ItemAdapter extends ZoomableImageAdapter {

        private final LayoutInflater mInflater;

        public ItemAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
        	// A null list counts as empty, as before the first load has finished.
        	return LocalPhotoBrowser.this.getItemList() == null ? 0 : LocalPhotoBrowser.this.getItemList().size();
        }
        
        @Override
        public Object instantiateItem(View view, int position) {
            ViewPager viewPager = (ViewPager) view;
            View photoView = this.mInflater.inflate(R.layout.view_localphoto, viewPager, false);
            viewPager.addView(photoView, 0);
            
            // Assumes a non-null list and a position below the size that getCount reported.
            LocalMedia photo = LocalPhotoBrowser.this.getItemList().get(position);
            // Pages load at getTargetSize, the same size SetWallpaperTask uses for the wallpaper
            // bitmap.
            LocalMedia.LoadInfo li = photo.getImageLoadInfo(LocalPhotoBrowser.this.getTargetSize());
        	LocalImageView imageView = (LocalImageView) photoView.findViewById(R.id.image);
        	imageView.setProgressBar(photoView.findViewById(R.id.progressBar));
        	imageView.load(li);
        	imageView.setZoomable(true);
            
            return photoView;
        }
    }
    
    
    /**
     * Deletes each given photo by its media-store id; a failure on one is logged and the rest are
     * still attempted.
     */
    private class ItemDeleteTask extends AsyncTask<LocalMedia, Void, Void> {
        @Override
        protected Void doInBackground(LocalMedia... photos) {
        	for (LocalMedia photo : photos) {
        		try {
        			LocalPhotoHelper.delete(LocalPhotoBrowser.this.getActivity(), photo.getMediaStoreId());
        		}
        		catch (Exception ex) {
        			Log.e(LocalPhotoSelector.class.getName(), ex.toString());
        		}
        	}
        	return null;
        }
    }

    
    /**
     * Decodes the photo at the browser's target size and hands the bitmap to WallpaperManager;
     * mFailed carries the outcome from the background thread to onPostExecute.
     */
    private class SetWallpaperTask extends AsyncTask<LocalMedia, Void, Void> {
        private boolean mFailed = false;
    	
    	@Override
    	protected void onPreExecute() {
    		Toast.makeText(LocalPhotoBrowser.this.getActivity(), R.string.toast_setting_wallpaper, Toast.LENGTH_SHORT).show();
    	}
    	
		@Override
		protected Void doInBackground(LocalMedia... params) {
			try {
				// Only the first photo is used; confirmSetAsWallpaper passes exactly one.
				LocalMedia photo = params[0];
				LocalMedia.LoadInfo loadInfo = photo.getImageLoadInfo(LocalPhotoBrowser.this.getTargetSize());
		        WallpaperManager wm = WallpaperManager.getInstance(LocalPhotoBrowser.this.getActivity());
        		wm.setBitmap(LocalPhotoLoadTask.getImage(loadInfo));
			}
			catch (Exception ex) {
				// Failures are logged and the "done" toast is not shown.
				Log.e(this.getClass().getName(), ex.toString());
				this.mFailed = true;
			}
			return null;
		}
    	
		@Override
		protected void onPostExecute(Void result) {
			if (!this.mFailed) {
				Toast.makeText(LocalPhotoBrowser.this.getActivity(), R.string.toast_done, Toast.LENGTH_SHORT).show();
			}
		}    	
    }
}
