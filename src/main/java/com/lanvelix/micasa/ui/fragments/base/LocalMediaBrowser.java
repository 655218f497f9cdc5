/*
 * A base browser fragment over a list of LocalMedia, where the current item is the one at the
 * adapter's position. Stored settings for sort, album prompt, default album and caption prompt are
 * read once the activity exists. An optional filter comes from the launching intent's extra.
 * Upload runs promptForCaption, then pickAlbum, then either upload() at once or the album picker,
 * whose result calls upload(). Delete asks for confirmation before calling the subclass's
 * delete(). Share sends the current item's MediaStore URI.
 */
package com.lanvelix.micasa.ui.fragments.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.widget.EditText;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.db.LocalMediaFilter;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.LocalMedia;
import com.lanvelix.micasa.models.Size;
import com.lanvelix.micasa.ui.activities.DialogContainer;
import com.lanvelix.micasa.ui.activities.base.ActionBarActivity;

import java.util.ArrayList;

public abstract class LocalMediaBrowser extends BrowserFragment {
		
	/**
	 * Intent extra key under which the launching activity passes a serialized LocalMediaFilter.
	 */
	public static final String FILTER = "filter";
	
	/**
	 * Cached by getTargetSize on first use.
	 */
	private Size mTargetSize;
	
	private ArrayList<LocalMedia> mItemList;
	
	/**
	 * These defaults hold until onActivityCreated overwrites them from SettingsManager. The upload
	 * chain reads the two prompt flags.
	 */
	protected LocalMediaFilter mFilter;
	protected int mSortId = 0;
	protected boolean mPromptForAlbum = true;
	protected boolean mPromptForCaption = false;
	protected String mDefaultAlbumId = null;
	
	protected abstract void delete();
	protected abstract void upload();
	
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);    	
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {        	
    	super.onActivityCreated(savedInstanceState);
    	   	mSortId = SettingsManager.getLocalPhotoSort(getActivity());
    	    mPromptForAlbum = SettingsManager.getPromptForAlbum(getActivity());
    	    mDefaultAlbumId = SettingsManager.getDefaultAlbumId(getActivity());
    	    mPromptForCaption = SettingsManager.getPromptForDescriptionOnManualUpload(getActivity());
    	
    	    Intent intent = getActivity().getIntent();    	
    	    
    	    // Without the extra, mFilter stays null and the title is left unchanged.
    	    if (intent != null && intent.hasExtra(FILTER)) {
    	    	mFilter = (LocalMediaFilter) intent.getSerializableExtra(FILTER);    	    
    	    	setTitle(mFilter.getTitle());
    	    }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Only a successful album pick uploads. The picked id replaces mDefaultAlbumId before
    	// upload() runs, and a cancelled picker uploads nothing.
    	if (requestCode == ActionBarActivity.ACTION_WEBALBUM_PICKER && resultCode == Activity.RESULT_OK) {
			mDefaultAlbumId = data.getStringExtra("targetAlbumId");
			upload();
    	}
    }
    
	protected Size getTargetSize() {
		
		// Computed once from the default display's pixel size. Later calls return the same size
		// even if the display changes.
		if (mTargetSize == null) {
			Display display = getActivity().getWindowManager().getDefaultDisplay();				
			mTargetSize = new Size(display.getWidth(), display.getHeight());			
		}
		
		return mTargetSize;
	}

	protected ArrayList<LocalMedia> getItemList() {
		return mItemList;
	}

	protected void setItemList(ArrayList<LocalMedia> mItemList) {
		this.mItemList = mItemList;
	}
	
	protected LocalMedia getCurrentItem() {		
		// A null or empty list gives null. Otherwise the adapter's current position indexes the
		// list.
		return mItemList == null || mItemList.size() <= 0 ? null : mItemList.get(getAdapter().getPosition());
	}
	
	protected void setCurrentItem(LocalMedia photo) {
		if (mItemList != null && mItemList.size() > 0) {
			// Replaces the item at the current position and notifies the adapter. It then reruns
			// onPageSelected for that position so anything tied to the page is refreshed. An
			// out-of-range position is logged and swallowed.
			int position = getAdapter().getPosition();
			
			try {
				mItemList.set(position, photo);			
				getAdapter().notifyDataSetChanged();
				onPageSelected(position);
			}
			catch (Exception e) {
				Log.e(getClass().getName(), e.toString());
			}
		}
	}

	protected void promptForCaption() {
		// When caption prompting is off, the dialog is skipped and the flow goes straight to the
		// album step.
		if (mPromptForCaption) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	
			alert.setTitle(getString(R.string.title_photo_caption_prompt));
	
			final EditText input = new EditText(getActivity());
			input.setHint(getString(R.string.title_photo_caption_hint));
			alert.setView(input);
	
			alert.setPositiveButton(getString(R.string.action_upload), new DialogInterface.OnClickListener() {
	
				public void onClick(DialogInterface dialog, int whichButton) {					
					try {
						// The caption goes on the current item. If that fails, for example when
						// there is no current item, the error is logged and the album step still
						// runs.
						LocalMedia photo = getCurrentItem();
						photo.setDescription(input.getText().toString());
					}
					catch (Exception e) {
						Log.e(getClass().getName(), e.toString());
					}
					
					pickAlbum();
				}
			});
	
			// Cancel ends the flow without uploading.
			alert.setNegativeButton(R.string.action_cancel, null);
	
			alert.show();
		}
		else {
			pickAlbum();
		}
	}
	
	private void pickAlbum() {
		// With the prompt on, upload happens later in onActivityResult. With it off, it happens
		// now using the stored mDefaultAlbumId.
		if (mPromptForAlbum) {
			Intent intent = new Intent(getActivity(), DialogContainer.class);								
			intent.putExtra("actionId", ActionBarActivity.ACTION_WEBALBUM_PICKER);
			intent.putExtra(DialogContainer.TITLE, getString(R.string.title_upload_to));
			startActivityForResult(intent, ActionBarActivity.ACTION_WEBALBUM_PICKER);					
		} else {
			upload();											
		}		
	}
	
	protected void confirmDelete() {
		
	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            // Only the positive button deletes, and the negative button just closes the
	            // dialog.
	            case DialogInterface.BUTTON_POSITIVE:
			    	delete();	            break;
	            case DialogInterface.BUTTON_NEGATIVE:
	                break;
	            }
	        }
	    };

	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    String msg = String.format(getString(R.string.prompt_msg_delete_photo));
	    
	    builder.setTitle(R.string.prompt_title_confirm)
	    	   .setMessage(msg)
	    	   .setPositiveButton(android.R.string.yes, dialogClickListener)
		       .setNegativeButton(android.R.string.no, dialogClickListener);
	    
	    builder.show();
	}
	
	protected void share() {
		
		// The shared stream is the item's MediaStore content URI. For example, image id 42 gives
		// the external images URI with "/42" appended, and videos use the video URI instead.
		LocalMedia photo = getCurrentItem();
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		
		emailIntent.setType(photo.getContentType());		
		
		Uri contentUri = photo.getIsVideo() ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
				: MediaStore.Images.Media.EXTERNAL_CONTENT_URI; 
		Uri photoUri = Uri.withAppendedPath(contentUri, Integer.toString(photo.getMediaStoreId()));
        
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, photoUri);
		
		// Started for a result under the parent's REQUEST_SEND code.
		startActivityForResult(emailIntent, REQUEST_SEND);
	}

}
