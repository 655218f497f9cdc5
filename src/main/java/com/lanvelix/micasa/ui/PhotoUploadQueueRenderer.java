/*
 * Shows the photo upload queue and also accepts images shared from other apps through single or
 * multiple send intents. For a shared image, LoadPhotosTask looks up the matching local photos off
 * the main thread. The result then moves through a chain: an optional caption dialog, then an
 * optional album chooser whose first entry opens the album editor, then an auth token request, and
 * finally the start of PhotoUploadService. refresh mirrors the shared PhotoUploadQueue singleton
 * and swaps the list adapter only when the items have changed. Flags read from SettingsManager in
 * onCreate decide which prompts appear.
 */
package com.lanvelix.micasa.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.AuthenticationCallback;
import com.lanvelix.micasa.callbacks.WebAlbumCallback;
import com.lanvelix.micasa.db.LocalPhotoHelper;
import com.lanvelix.micasa.managers.AuthenticationManager;
import com.lanvelix.micasa.managers.PhotoUploadQueue;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.WebAlbumManager;
import com.lanvelix.micasa.managers.WebPhotoManager;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.net.proxies.AuthenticationResult;
import com.lanvelix.micasa.net.proxies.WebAlbumResult;
import com.lanvelix.micasa.services.PhotoUploadService;
import com.lanvelix.micasa.ui.adapters.PhotoUploadQueueAdapter;
import com.lanvelix.micasa.ui.base.TransferQueueRenderer;
import com.lanvelix.micasa.ui.misc.Alert;

import java.io.Serializable;
import java.util.ArrayList;

public class PhotoUploadQueueRenderer extends TransferQueueRenderer{
	PhotoUploadQueueAdapter mAdapter;
	/**
	 * Snapshot from the last refresh, compared with the live queue to detect changes.
	 */
	private GenericPhoto mCurrentItem;
	private ArrayList<GenericPhoto> mItems;
	private boolean mPromptForCaption;
	private boolean mPromptForAlbum;
	private String mDefaultAlbumId;
	private int mAlbumSort;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setTitle(R.string.photo_upload_queue);
		
		// Handle send/send multiple intents
		Intent intent = getIntent();

		if(intent != null)
		{
			// These settings are read once here, and every later step of the share chain relies on
			// them.
			mDefaultAlbumId = SettingsManager.getInstance().getDefaultAlbumId(this);
			mPromptForCaption = SettingsManager.getInstance().getPromptForDescriptionOnManualUpload(this);
			mPromptForAlbum = SettingsManager.getInstance().getPromptForAlbum(this);
			mAlbumSort = SettingsManager.getInstance().getAlbumSort(this);
			
			String action = intent.getAction();
			String type = intent.getType();
			
			if(action != null &&  type != null )
			{
				// Only image MIME types start the share chain; any other action or type just shows
				// the queue.
				if (Intent.ACTION_SEND.equals(action) && type.startsWith("image/")) {
					handleSendImage(intent);
				} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type.startsWith("image/")) {
					handleSendMultipleImages(intent); 
				}				
			}			
		}
		
		refresh();
	}

	protected void refresh() {
		PhotoUploadQueue queue = PhotoUploadQueue.getInstance();
		// The queue's items are copied so that inserting the current item below leaves the queue's
		// own list untouched.
		ArrayList<GenericPhoto> queued = new ArrayList<GenericPhoto>(queue.getItems());
		GenericPhoto current = queue.getCurrentItem();
		
		boolean transferring = current != null;		
		showTransferProgress(transferring);
		setTransferProgress(queue.getProgress());
		
		// The photo being transferred goes first; with current C and queued A, B the list shows C,
		// A, B.
		if(transferring){
			queued.add(0,current);
		}
		
		// Check if the current item or the queued items have changed
		if( mCurrentItem != current || !queued.equals(mItems) )
		{
			// Item has changed.  We need to update the list.
			setAdapter(new PhotoUploadQueueAdapter(this, queued));
		}
		
		// The comparison above uses identity for the current item and list equality for the rest,
		// so an unchanged queue keeps its adapter and the list does not reset on each refresh.
		mCurrentItem = current;				
		mItems = queued;
	}	

	protected void cancelAll() {
		PhotoUploadQueue.getInstance().cancel();	
	}
	
	private void handleSendImage(Intent intent) {
	    Uri imageUri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
	    if (imageUri != null) {
	    	new LoadPhotosTask().execute(imageUri);
	    }
	}

	private void handleSendMultipleImages(Intent intent) {
	    ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	    if (imageUris != null) {
	    	new LoadPhotosTask().execute(imageUris.toArray(new Uri[imageUris.size()]));
	    }
	}
	
	private class LoadPhotosTask extends AsyncTask<Uri,Void,ArrayList<GenericPhoto>>
	{

		@Override
		protected void onPreExecute() {
			showTransferProgress(true, true);
		}
		
		@Override
		protected ArrayList<GenericPhoto> doInBackground(Uri... imageUris) {
			// Builds one placeholder per URI and uses the URI's last path segment as the _id
			// argument; three URIs give "_id IN (?,?,?)" with three arguments. At most 1000 rows
			// are listed.
			String selection = "_id IN (%s)";
			StringBuilder builder = new StringBuilder();			
			String[] selectionArgs = new String[imageUris.length];
			int count = 0;
			for(Uri imageUri : imageUris) {
				if(builder.length() > 0) {
					builder.append(",");
				}
				builder.append("?");
				selectionArgs[count] = imageUri.getLastPathSegment();
				count++;
			}

		    selection = String.format(selection,builder);		    

		    ArrayList<GenericPhoto> photos = LocalPhotoHelper.list(PhotoUploadQueueRenderer.this, selection, selectionArgs, 1000, null);
			return photos;
		}

		@Override
		protected void onPostExecute(final ArrayList<GenericPhoto> photos) {	
			// Runs on the main thread, where the dialogs in the rest of the chain can be shown.
			promptForCaption(photos);
		}	
	}
	
	private void promptForCaption(final ArrayList<GenericPhoto> photos){
		// The positive button applies one caption to every photo and continues the chain. The
		// negative button clears the descriptions and ends the chain without uploading.
		if(mPromptForCaption){
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(getString(R.string.title_photo_caption_prompt));

			final EditText input = new EditText(this);			
			input.setHint(getString(R.string.title_photo_caption_hint));
			alert.setView(input);

			alert.setPositiveButton(getString(R.string.upload), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {					
					for(GenericPhoto photo : photos){
						photo.setDescription(input.getText().toString());
					}
					loadTargetAlbumList(photos);
				}
			});

			alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {					
					for(GenericPhoto photo : photos){
						photo.setDescription(null);
					}
				}
			});		
			
			alert.show();
		}else{
			loadTargetAlbumList(photos);
		}	
	}
	
	
	
	
	private void loadTargetAlbumList(final ArrayList<GenericPhoto> photos){
		// An empty lookup result, such as URIs that match no local photo, only shows a toast.
		if(photos.size() == 0){
			Toast.makeText(this, R.string.msg_web_photo_batch_empty , Toast.LENGTH_LONG).show();			
		}else{
			if(mPromptForAlbum){
				// The album list arrives through a callback. A placeholder album with no id and a
				// bracketed title is put at index 0 of a copied list, which then replaces
				// result.items so the dialog indexes line up with the albums.
				WebAlbumManager.getInstance().getAlbums(this, mAlbumSort, null,  new WebAlbumCallback(){
					public void onWebAlbumResult(WebAlbumResult result) {				
						if(result != null && result.items != null){
							WebAlbum newAlbum = new WebAlbum();
							newAlbum.setTitle("[" + getString(R.string.title_new_web_album) + "]");
							ArrayList<WebAlbum> items = new ArrayList<WebAlbum>(result.items);
							items.add(0,newAlbum);
							result.items = items;								
							promptForTargetAlbum(photos, result );
						}else{
							Alert.show(PhotoUploadQueueRenderer.this, R.string.msg_error, R.string.msg_web_failure);			
						}	
					}						
				});
			}else{
				invokeUploadService(photos,mDefaultAlbumId);
			}			
		}		
	}

	private void promptForTargetAlbum(final ArrayList<GenericPhoto> photos,final WebAlbumResult result){
		ArrayList<CharSequence> names = new ArrayList<CharSequence>();
		for(WebAlbum album  : result.items){
			names.add(album.getTitle());	
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_upload_to);
		builder.setItems(names.toArray(new CharSequence[names.size()]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				WebAlbum target = result.items.get(which);
				// Only the placeholder has a null id, so choosing it goes to the album editor
				// rather than uploading.
				if(target.getId() == null ){
					addAlbum(photos);
				}else{				
					invokeUploadService(photos, target.getId());					
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void addAlbum(ArrayList<GenericPhoto> photos){
		Intent i = new Intent(this, WebAlbumEditor.class);
		// The photos travel as a Serializable array extra under "photos", and the editor is
		// started with request code 301.
		i.putExtra("photos",(Serializable)photos.toArray(new GenericPhoto[0]));
		i.setAction(Intent.ACTION_INSERT);
		startActivityForResult(i, 301);
	}

	/**
	 * An empty list does nothing. Otherwise, once the token arrives, every photo is given the
	 * chosen album id and its remote id is overwritten before the batch and the token go to
	 * PhotoUploadService; the WebPhotoManager is then reset.
	 */
	private void invokeUploadService(final ArrayList<GenericPhoto> photos,final String albumId){		
		if(photos.size() > 0){
			AuthenticationManager.getInstance().getAuthToken(this, new AuthenticationCallback(){
				public void onAuthenticationResult(AuthenticationResult result) {
					for(GenericPhoto photo : photos){
						photo.setAlbumId(albumId);
						photo.setPicasaId("");
					}

					Intent intent = PhotoUploadService.createIntent(PhotoUploadQueueRenderer.this, result.authToken, photos);
					startService(intent);						
										
					WebPhotoManager.getInstance().reset();
				}				
			});
		}
	}
}
