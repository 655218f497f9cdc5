/*
 * A base multi-select grid for local media, where an action mode offers upload and delete for the
 * selected items. Upload either shows a yes/no confirmation, or, when a prompt is on, runs an
 * optional caption dialog that writes one caption on every selected item and then the album step.
 * The album step opens the picker, whose OK result calls upload() and ends the action mode, or
 * uploads at once. A receiver that is live from onResume to onPause reloads the items when the
 * local data change broadcast arrives. ImageAdapter draws square thumbnails with selection and
 * uploaded markers.
 */
package com.lanvelix.micasa.ui.fragments.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.db.LocalMediaFilter;
import com.lanvelix.micasa.models.LocalMedia;
import com.lanvelix.micasa.models.Size;
import com.lanvelix.micasa.ui.activities.DialogContainer;
import com.lanvelix.micasa.ui.activities.base.ActionBarActivity;
import com.lanvelix.micasa.ui.components.LocalImageView;

import java.io.File;

public abstract class LocalMediaSelector extends LocalGridSelector {

	public static final String FILTER = "filter";

    protected LocalMediaFilter mFilter;

	/**
	 * The prompt flags choose the upload path in onActionItemClicked. The defaults are album
	 * prompt on and caption prompt off.
	 */
	protected int mSortId = 0;
	protected boolean mPromptForAlbum = true;
	protected boolean mPromptForCaption = false;
	protected String mDefaultAlbumId = null;
	
	/**
	 * Passed into each thumbnail's load info, and null by default.
	 */
	protected File mCacheRoot = null;
	
	protected abstract void upload();
	protected abstract void delete();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
	}

	/**
	 * Every broadcast it receives triggers a reload. The IntentFilter in onResume limits it to one
	 * action.
	 */
	private BroadcastReceiver mDataChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {			
			loadItems(2);
		}
	};
	
	@Override
	public void onResume() {
		
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.lanvelix.micasa.ACTION_LOCAL_DATA_CHANGE");
			// The receiver is registered in onResume and unregistered in onPause, so reloads
			// happen only while the fragment is resumed. Failures are logged rather than thrown;
			// for example, unregistering a receiver that is not registered raises
			// IllegalArgumentException.
			getActivity().registerReceiver(mDataChangeReceiver, filter);
		} catch (Exception e) {
			Log.e(getClass().getName(), e.toString());
		}
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		
		try {
			getActivity().unregisterReceiver(mDataChangeReceiver);
		} catch (Exception e) {
			Log.e(getClass().getName(), e.toString());
		}
		
		super.onPause();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    	
		// A picker result uploads only on RESULT_OK. pickAlbum left the action mode open for this
		// case, so it is finished here.
		if (requestCode == ActionBarActivity.ACTION_WEBALBUM_PICKER) {
			if (resultCode == Activity.RESULT_OK) {
				mDefaultAlbumId = data.getStringExtra("targetAlbumId");
				upload();
				
				// Dismiss action mode
				ActionMode actionMode = getActionMode();
				if (actionMode != null) {
					actionMode.finish();
				}
			}
		}
		else if (resultCode == RESULT_NEEDS_REFRESH) {
			
			loadItems(2);					
			// Pass the reload signal on to the calling activity
			getActivity().setResult(RESULT_NEEDS_REFRESH);			
		}
    }
	
	@Override
	protected boolean isSelectable() {
		// Turns on the parent's item selection, which the action mode works on.
		return true;
	}
	
	@Override
	public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
		super.onCreateActionMode(mode, menu);
		
		MenuInflater inflater = mode.getMenuInflater();
	    inflater.inflate(R.menu.menu_localmedia_selector_act, menu);
	    return true;
	}

	@Override
	public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
		
		boolean handled = true;
		
		switch(item.getItemId()) {
		case R.id.action_upload:
			// If either prompt is on, the caption and album chain runs. With both off, a
			// confirmation dialog guards the upload instead.
			if (mPromptForAlbum || mPromptForCaption)
				promptForCaption(mode);
			else
				confirmUpload(mode);
			break;
		case R.id.action_delete:
			confirmDelete(mode);
			break;
		default:
			handled = false;	
		}

		return handled;
	}
	
	private void promptForCaption(final ActionMode mode) {
		if (mPromptForCaption) {
		
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	
			alert.setTitle(getString(R.string.title_photo_caption_prompt));
	
			final EditText input = new EditText(getActivity());
			input.setHint(getString(R.string.title_photo_caption_hint));
			alert.setView(input);
	
			alert.setPositiveButton(getString(R.string.action_upload), new DialogInterface.OnClickListener() {
	
				public void onClick(DialogInterface dialog, int whichButton) {					
					// Every selected item gets the same caption text. An item that fails, for
					// example one that is not a LocalMedia, is logged and skipped, and the album
					// step still runs.
					for (Object item : getSelectedItems()) {
						try {
							LocalMedia photo = (LocalMedia)item;
							photo.setDescription(input.getText().toString());
						}
						catch (Exception e) {
							Log.e(getClass().getName(), e.toString());
						}
					}
					
					pickAlbum(mode);
				}
			});
	
			alert.setNegativeButton(R.string.action_cancel, null);
	
			alert.show();
		}
		else {
			pickAlbum(mode);
		}
	}
	
	private void pickAlbum(final ActionMode mode) {
		// With the picker, the action mode stays open until onActivityResult. Without it, the
		// upload runs now and the mode ends.
		if (mPromptForAlbum) {			
			Intent intent = new Intent(getActivity(), DialogContainer.class);								
			intent.putExtra("actionId", ActionBarActivity.ACTION_WEBALBUM_PICKER);
			intent.putExtra(DialogContainer.TITLE, getString(R.string.title_upload_to));
			startActivityForResult(intent, ActionBarActivity.ACTION_WEBALBUM_PICKER);					
		} else {
			upload();									
			mode.finish();
		}
	}
	
	private void confirmUpload(final ActionMode mode) {
		
	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	                upload();
	                mode.finish();
	                break;
	            case DialogInterface.BUTTON_NEGATIVE:
	                break;
	            }
	        }
	    };

	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    // The number of selected items is formatted into the upload confirmation message.
	    String msg = String.format(getString(R.string.prompt_msg_upload_many), getSelectedItems().size());
	    
	    builder.setTitle(R.string.prompt_title_confirm)
	    	   .setMessage(msg)
	    	   .setPositiveButton(android.R.string.yes, dialogClickListener)
		       .setNegativeButton(android.R.string.no, dialogClickListener);
	    
	    builder.show();
	}
	
	private void confirmDelete(final ActionMode mode) {
		
	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
			    	// Deletion runs before the action mode ends. A negative answer leaves the mode
			    	// and its selection open.
			    	delete();
			    	mode.finish();
	                break;
	            case DialogInterface.BUTTON_NEGATIVE:
	                break;
	            }
	        }
	    };

	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    // The number of selected items is formatted into the delete confirmation message.
	    String msg = String.format(getString(R.string.prompt_msg_delete_photos), getSelectedItems().size());
	    
	    builder.setTitle(R.string.prompt_title_confirm)
	    	   .setMessage(msg)
	    	   .setPositiveButton(android.R.string.yes, dialogClickListener)
		       .setNegativeButton(android.R.string.no, dialogClickListener);
	    
	    builder.show();
	}

	// Adapter can be used with gridview
	public class ImageAdapter extends BaseAdapter {

		/**
		 * Both thumbnail size and selection state come from the enclosing fragment.
		 */
		private final LayoutInflater mInflater;

		public ImageAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return getItemList() == null ? 0 : getItemList().size();
		}

		@Override
		public LocalMedia getItem(int position) {
			return (LocalMedia) getItemList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LocalMedia media = getItem(position);
			// Each cell is a square with the column size as its side, and the thumbnail is
			// requested at that size.
			int column_size = getColumnSize();
			
			if (convertView == null) {
				// The view is inflated without a parent, so its square layout params are set by
				// hand. This happens only on first creation, and recycled views keep the size they
				// were given then.
				convertView = mInflater.inflate(R.layout.view_local_thumbnail, null);				
				convertView.setLayoutParams(new AbsListView.LayoutParams(column_size, column_size));	
			}
									
		    LocalImageView imgThumb = (LocalImageView) convertView.findViewById(R.id.image);
		    
		    LocalMedia.LoadInfo loadInfo = media.getThumbnailLoadInfo(new Size(column_size, column_size));
			
			loadInfo.setCacheRoot(mCacheRoot);		    		    
		    imgThumb.load(loadInfo);
		    
		    View selectionMarker = convertView.findViewById(R.id.selection);
	    	// Set on every bind, because a recycled view may still carry the marker of another
	    	// position.
	    	selectionMarker.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
		    
	    	// Only non-video items update the uploaded marker, which shows when getPicasaId is
	    	// non-null.
	    	if (!media.getIsVideo()) {
	    		View uploadedMarker = convertView.findViewById(R.id.uploaded);	
	    		uploadedMarker.setVisibility(media.getPicasaId() != null ? View.VISIBLE : View.INVISIBLE);
	    	}
	    	
			return convertView;			
		}
		
	}
	
}
