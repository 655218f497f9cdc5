/*
 * Shows the videos of one media group in a grid and lets the user open, upload, share, delete or
 * regenerate thumbnails for them, either one at a time from the long-press menu or in batches
 * through a button bar. Videos load asynchronously: queryVideos runs VideoQueryTask, whose
 * callback stores mVideos and calls showVideos, which builds a fresh adapter and restores the
 * scroll position through syncList. Uploads pass down a chain of promptForCaption,
 * loadTargetAlbumList, promptForTargetAlbum or addAlbum, and finally invokeUploadService, which
 * fetches an auth token before starting VideoUploadService. mViewMode decides whether a tap opens
 * the browser or toggles selection, and mSelectedVideos is the same list the adapter reads.
 * Deletes, rescans, sort changes and a browser result of 101 all end in a new query.
 */
package com.lanvelix.micasa.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.AuthenticationCallback;
import com.lanvelix.micasa.callbacks.LocalVideoCallback;
import com.lanvelix.micasa.callbacks.WebAlbumCallback;
import com.lanvelix.micasa.db.LocalVideoHelper;
import com.lanvelix.micasa.managers.AuthenticationManager;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.WebAlbumManager;
import com.lanvelix.micasa.managers.WebPhotoManager;
import com.lanvelix.micasa.models.LocalVideo;
import com.lanvelix.micasa.models.MediaGroup;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.net.proxies.AuthenticationResult;
import com.lanvelix.micasa.net.proxies.WebAlbumResult;
import com.lanvelix.micasa.services.VideoUploadService;
import com.lanvelix.micasa.tasks.VideoQueryTask;
import com.lanvelix.micasa.ui.adapters.LocalVideoThumbnailAdapter;
import com.lanvelix.micasa.ui.compat.ActionActivity;
import com.lanvelix.micasa.ui.misc.Alert;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This (huge) activity handles all local video functions
 * including delete, upload and share operations.
 * It displays a grid view of all user video thumbnails in the device
 * storage. The functionality is accessible one at a time through the
 * context menu or in batch using the upload or delete buttons.
 *
 */
public class LocalVideoSelector extends ActionActivity 
{
	/**
	 * In normal mode a tap opens the browser; in upload or delete mode a tap toggles selection,
	 * and the mode decides which batch button and which highlight are shown.
	 */
	public static final int VIEW_MODE_NORMAL = 0;
	public static final int VIEW_MODE_UPLOAD = 1;
	public static final int VIEW_MODE_DELETE = 2;
	
	/**
	 * A value of -1 means no position is remembered, so syncList picks the first or last item from
	 * settings. Otherwise it is restored from saved state or set before a requery so the grid
	 * returns near the same spot.
	 */
	private int mListPosition = -1;
	/**
	 * Null until the first query callback arrives.
	 */
	private ArrayList<LocalVideo> mVideos;
	private MediaGroup mMediaGroup;
	private boolean mPromptForCaption = false;
	private boolean mPromptForAlbum = false;
	private int mViewMode = VIEW_MODE_NORMAL;
	/**
	 * The same list instance is handed to every adapter, so the adapter sees the selection;
	 * clearing it and calling invalidateViews refreshes the highlights. Batch upload passes this
	 * list itself down the upload chain.
	 */
	private ArrayList<LocalVideo> mSelectedVideos = new ArrayList<LocalVideo>();
	private boolean mShowLargeThumbnails = false;
	/**
	 * Target album used when the album prompt is turned off.
	 */
	private String mDefaultAlbumId;
	private int mAlbumSort = 0;
	private TextView mEmptyText;
	private GridView mGridView;
	private View mButtonBar;
	private Button mUploadButton;
	private Button mDeleteButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// The launching intent must carry a serializable "mediaGroup" extra; it selects which
		// videos are queried and is forwarded to the browser.
		mMediaGroup = (MediaGroup)intent.getExtras().getSerializable("mediaGroup");
		
		// Only a saved state restores the position; a fresh start keeps -1.
		if(savedInstanceState != null && savedInstanceState.containsKey("position"))
		{
			mListPosition = savedInstanceState.getInt("position", 0);
		}
		
		setContentView(R.layout.video_grid);
		
		setTitle(R.string.title_local_video_selector);
		
		mGridView = (GridView)findViewById(R.id.grid);
		mEmptyText = (TextView)findViewById(R.id.empty);
		mButtonBar = findViewById(R.id.button_bar);
		mUploadButton = (Button)findViewById(R.id.upload);
		mDeleteButton = (Button)findViewById(R.id.delete);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	if(mViewMode == VIEW_MODE_NORMAL)
		    	{
		    		launchVideoBrowser(position);
		    	}
		    	else
		    	{
		    		toggleSelectPhoto(position, v);
		    	}
		    }
		});
		
		// Long-pressing a cell opens the context menu, whose menu info carries that cell's adapter
		// position.
		registerForContextMenu(mGridView);
		
		// Settings are read once here; within this activity only the sort order changes later,
		// through onSortChange.
		mShowLargeThumbnails = SettingsManager.getInstance().getShowLargeThumbnails(this);
		mDefaultAlbumId = SettingsManager.getInstance().getDefaultAlbumId(this);
		mPromptForCaption = SettingsManager.getInstance().getPromptForDescriptionOnManualUpload(this);
		mPromptForAlbum = SettingsManager.getInstance().getPromptForAlbum(this);
		mAlbumSort = SettingsManager.getInstance().getAlbumSort(this);
		// The sort order is applied to the media group before the first query so the task returns
		// videos already ordered.
		mMediaGroup.setSortOrder(SettingsManager.getInstance().getLocalVideoSort(this));

		queryVideos();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle b)
	{
		super.onSaveInstanceState(b);
		
		// Saves the first visible cell, not the stored field, so after recreation the grid resumes
		// with that cell at the top.
		mListPosition = mGridView.getFirstVisiblePosition();
	    b.putInt("position", mListPosition);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.local_video_selector_ctx, menu);
	}
	  
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		boolean handled = true;
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	    
		switch (item.getItemId()) 
		{
			case R.id.upload:
				startUpload(info.position);
				break;
			case R.id.delete:
				showDeleteOneDialog(info.position);
				break;
			case R.id.share:
				shareOne(info.position);
				break;
			case R.id.rescan:
				rescan(info.position);
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
		}
		
	    return handled;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
        getSupportMenuInflater().inflate(R.menu.local_video_thumbnail_opt, menu);
        setOptionsMenu(menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) 
	{
		boolean handled = true;
		
		switch (item.getItemId()) 
		{
			case R.id.upload:
				// Entering upload or delete mode always starts with an empty selection, because
				// showButtonBar clears it.
				showButtonBar(VIEW_MODE_UPLOAD);
				break;
			case R.id.delete:
				showButtonBar(VIEW_MODE_DELETE);
				break;
			case R.id.rescan:
				rescan();
				break;
			case R.id.sort:
				showSortDialog();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return handled;
	}
	
	private void queryVideos()
	{
		// Each completed query replaces mVideos and rebuilds the grid with a new adapter.
		VideoQueryTask task = new VideoQueryTask(this, new LocalVideoCallback() {
			@Override
			public void onLocalVideoResult(ArrayList<LocalVideo> result) 
			{
				mVideos = result;
				showVideos();
			}
		});
		
		task.execute(mMediaGroup);
	}
	
	private void showVideos()
	{
		// The adapter is dropped first so old thumbnails disappear even when the new result is
		// empty.
		mGridView.setAdapter(null);
		
		if(mVideos != null && mVideos.size() > 0)
		{
			LocalVideoThumbnailAdapter adapter = new LocalVideoThumbnailAdapter(this, mVideos, mSelectedVideos, mShowLargeThumbnails);
			
			if(mShowLargeThumbnails)
			{
				Resources r = getResources();
				// Large thumbnails need wider columns than the layout default.
				mGridView.setColumnWidth((int)r.getDimension(R.dimen.large_photo_thumbnail_container_size));
			}
			
			mGridView.setAdapter(adapter);
			syncList();
		}
		else
		{
			// For a null or empty result the grid keeps no adapter and the empty label is shown.
			mEmptyText.setVisibility(View.VISIBLE);
		}
	}
	
	private void syncList() 
	{
		// Example: with 20 items and scroll-to-end on, no remembered position becomes 19; with it
		// off it becomes 0.
		if(mListPosition < 0)
		{
			// scroll to last item
			if(SettingsManager.getInstance().getScrollToEnd(this))
			{
				mListPosition = mGridView.getCount() - 1;
			}
			// scroll to first item
			else
			{
				mListPosition = 0;
			}
		}
		
		// Clamps a stale position, e.g. a remembered 25 after deletions leaves 20 items becomes
		// 19. syncList runs only when there is at least one item, so the result is never negative.
		if(mListPosition >= mGridView.getCount()) mListPosition = mGridView.getCount() -1;
		
		mGridView.setSelection(mListPosition);
	}
	
	private void launchVideoBrowser(int pos)
	{
		Intent i = new Intent(this, LocalVideoBrowser.class);
		i.putExtra("position", pos);
		i.putExtra("mediaGroup", mMediaGroup);
		// Request code 401 marks the browser; onActivityResult requeries only when it returns
		// result code 101.
		startActivityForResult(i, 401);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode) 
		{
			// Request code 301 comes back from WebAlbumEditor started by addAlbum. The intent
			// carries the album under "album" and the videos under "photos"; the array arrives as
			// Object[], so each element is cast back into a LocalVideo list.
			case 301:
				if (resultCode == Activity.RESULT_OK) 
				{
					WebAlbum selectedAlbum = (WebAlbum)data.getSerializableExtra("album");
					ArrayList<LocalVideo> videos = new ArrayList<LocalVideo>();
					Object[] tmpVideos = (Object[])data.getSerializableExtra("photos");
					for(Object video : tmpVideos) videos.add((LocalVideo)video);
					invokeUploadService(videos, selectedAlbum.getId());
					
					// force a web album refresh to show the new album if it was created
					WebAlbumManager.getInstance().reset();
				}
				
				break;
			case 401:
				// Any other result code from the browser leaves the grid unchanged.
				if(resultCode == 101) { queryVideos(); }
				break;
		}
	}
	
	private void startUpload(int position)
	{		
		LocalVideoThumbnailAdapter adapter  = (LocalVideoThumbnailAdapter)mGridView.getAdapter();
		LocalVideo video = adapter.getItem(position);
		
		// Videos at or above 104857600 in file size are refused with a toast; toggleSelectPhoto
		// applies the same limit when selecting in upload mode.
		if(video.getFileSize() >= 104857600L)
		{
			Toast toast = Toast.makeText(this, R.string.msg_file_too_big, Toast.LENGTH_SHORT);
			toast.show();
		}
		else 
		{
			ArrayList<LocalVideo> videos = new ArrayList<LocalVideo>();
			videos.add(video);
			// Wrapping the single video in a list lets single and batch uploads share the same
			// chain.
			promptForCaption(videos);
		}
	}
	
	private void startUploadBatch()
	{
		promptForCaption(mSelectedVideos);
	}
	
	private void promptForCaption(final ArrayList<LocalVideo> videos)
	{
		// The positive button gives every video the same caption; the negative button clears the
		// descriptions and ends the chain, so nothing is uploaded.
		if(mPromptForCaption)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.title_photo_caption_prompt));
			final EditText input = new EditText(this);
			input.setHint(getString(R.string.title_photo_caption_hint));
			alert.setView(input);
			alert.setPositiveButton(getString(R.string.upload), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
				  for(LocalVideo video : videos) video.setDescription(input.getText().toString());
				  loadTargetAlbumList(videos);
				}
			});
			alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					for(LocalVideo video : videos) video.setDescription(null);
				}
			});

			alert.show();
		}	
		else
		{
			loadTargetAlbumList(videos);
		}
	}
	
	private void loadTargetAlbumList(final ArrayList<LocalVideo> videos)
	{
		// Reached when the batch upload button is pressed with nothing selected.
		if(videos.size() == 0)
		{
			Toast.makeText(LocalVideoSelector.this, R.string.msg_web_photo_batch_empty, Toast.LENGTH_LONG).show();
		}
		else if(mPromptForAlbum)
		{
			// Albums are fetched asynchronously in the configured sort order, and the dialog is
			// built only in the callback.
			WebAlbumManager.getInstance().getAlbums(this, mAlbumSort, null, new WebAlbumCallback() {
				@Override
				public void onWebAlbumResult(WebAlbumResult result) 
				{					
					if(result != null && result.items != null)
					{
						// A placeholder album with no id is put at index 0; its null id is what
						// promptForTargetAlbum uses to recognise the create-new-album choice. The
						// items are copied into a new ArrayList so the placeholder can be inserted
						// at the front.
						WebAlbum newAlbum = new WebAlbum();
						newAlbum.setTitle("[" + getString(R.string.title_new_web_album) + "]");
						ArrayList<WebAlbum> items = new ArrayList<WebAlbum>(result.items);
						items.add(0, newAlbum);
						result.items = items;
						promptForTargetAlbum(videos, result);
					}
					else
					{
						// A null result or a null item list shows an error alert, and no upload
						// starts.
						Alert.show(LocalVideoSelector.this, R.string.msg_error, R.string.msg_web_failure);
					}
				}
			});
		}
		else
		{
			// no prompting just use the default album id
			invokeUploadService(videos, mDefaultAlbumId);
		}
	}
	
	private void promptForTargetAlbum(final ArrayList<LocalVideo> videos,
			                           final WebAlbumResult result)
	{
		// Names are built in the same order as result.items, so the index the dialog reports maps
		// straight back to an album.
		ArrayList<CharSequence> names = new ArrayList<CharSequence>();
		
		for(WebAlbum album : result.items)
		{
			names.add(album.getTitle());
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_upload_to);
		builder.setItems(names.toArray(new CharSequence[names.size()]), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	WebAlbum target = result.items.get(item);
		    	// Example: picking index 0, the placeholder, opens WebAlbumEditor, while picking
		    	// index 3 uploads to the id of result.items.get(3).
		    	if(target.getId() == null)
		    	{
		    		addAlbum(videos);
		    	}
		    	else
		    	{
		    		invokeUploadService(videos, target.getId());
		    	}
		    }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void addAlbum(final ArrayList<LocalVideo> videos)
	{
		Intent i = new Intent(this, WebAlbumEditor.class);
		// The videos travel as a LocalVideo array, which is serializable. ACTION_INSERT and
		// request code 301 route the result back to onActivityResult.
		i.putExtra("photos", (Serializable)videos.toArray(new LocalVideo[0]));
		i.setAction(Intent.ACTION_INSERT);
		startActivityForResult(i, 301);
	}
	
	private void invokeUploadService(final ArrayList<LocalVideo> videos, final String defaultAlbumId)
	{
		// An empty list does nothing, so no token is requested.
		if(videos.size() > 0)
		{
			// The token arrives asynchronously; only inside the callback does each video get its
			// target album and an empty picasa id before the service intent is built.
			AuthenticationManager.getInstance().getAuthToken(this, new AuthenticationCallback() {
				@Override
				public void onAuthenticationResult(AuthenticationResult result) 
				{
					for(LocalVideo video : videos)
					{
						video.setAlbumId(defaultAlbumId);
						video.setPicasaId("");
					}
					
					Intent intent = VideoUploadService.createIntent(LocalVideoSelector.this, result.authToken, videos);
					startService(intent);
					
					// force web photo refresh
					WebPhotoManager.getInstance().reset();
					
					// Returns to normal mode and clears the selection once the service has been
					// started, for single uploads as well as batches.
					hideButtonBar(null);
				}
			});
		}
	}
	
	private void showSortDialog()
	{
		// A label's index is the sort value stored in settings, so the current setting pre-selects
		// its label.
		String[] items = getResources().getStringArray(R.array.photoSortLabels);
		int selectedIndex = SettingsManager.getInstance().getLocalVideoSort(this);
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(R.string.sort);
		ab.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	onSortChange(which);
	        	dialog.dismiss();
	        }
	    });
		ab.show();
	}
	
	private void onSortChange(int newSort)
	{
		SettingsManager sm = SettingsManager.getInstance();
		// The new sort is saved, applied to the media group and then requeried; the remembered
		// position is kept, and syncList clamps it.
		sm.setLocalVideoSort(this, newSort);
		mMediaGroup.setSortOrder(newSort);	
		queryVideos();
	}
	
	private void shareOne(int position)
	{		
		LocalVideoThumbnailAdapter adapter  = (LocalVideoThumbnailAdapter)mGridView.getAdapter();
		LocalVideo video = adapter.getItem(position);
		Intent intent = new Intent(Intent.ACTION_SEND);
		
		// The shared stream is the media store content URI for this video's id.
		Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
				                       Long.toString(video.getMediaStoreId()) );
		
		// A setting can make the video be offered with an image/jpeg type; otherwise its own
		// content type is used.
		if(SettingsManager.getInstance().getShareVideoAsPhoto(this))
		{
			intent.setType("image/jpeg");
		}
		else
		{			
			intent.setType(video.getContentType());
		}
		
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		// The chooser has a null title.
		startActivity(Intent.createChooser(intent, null));
		
		// force web photo refresh
		WebPhotoManager.getInstance().reset();
	}
	
	private void showDeleteOneDialog(final int position)
	{   	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.msg_confirm_delete_local_video));
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        deleteCurrentVideo(position);
                        dialog.cancel();
                   }
               });
		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });

		AlertDialog alert = builder.create();
		alert.setTitle(getString(R.string.confirm));
		alert.setIcon(R.drawable.ic_dialog_alert);
		alert.show();
	}
	
	private void deleteCurrentVideo(int position)
	{
		// Remembers the deleted index so the requery scrolls to the item that took its place,
		// clamped by syncList when the last item was deleted.
		mListPosition = position;
		LocalVideoThumbnailAdapter adapter  = (LocalVideoThumbnailAdapter)mGridView.getAdapter();
		// The single delete passes the adapter's item id to LocalVideoHelper.delete, while the
		// batch path passes getMediaStoreId().
		long videoId = adapter.getItemId(position);	
		LocalVideoHelper.delete(this, videoId);
		queryVideos();
	}
	
	private void showDeleteBatchDialog()
	{   	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The confirmation text is formatted with the number of selected videos.
		String message = String.format(getString(R.string.msg_confirm_delete_local_videos), mSelectedVideos.size());
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        deleteSelectedVideos();
                        dialog.cancel();
                   }
               });
		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });

		AlertDialog alert = builder.create();
		alert.setTitle(getString(R.string.confirm));
		alert.setIcon(R.drawable.ic_dialog_alert);
		alert.show();
	}
	
	@SuppressLint("HandlerLeak") 
	private void deleteSelectedVideos()
	{
		// The long toast stays up while deletes run and is cancelled when the handler reports
		// completion.
		final Toast toast = Toast.makeText(this, R.string.msg_web_photo_delete_progress, Toast.LENGTH_LONG);
		toast.show();
		mListPosition = mGridView.getFirstVisiblePosition();
		
		// The Handler is created on the UI thread, so handleMessage runs there and can touch
		// views. If the worker throws before sending, no message arrives: the button bar stays and
		// the toast simply times out.
		final Handler handler = new Handler() {
            public void handleMessage(Message message) {
                try
                {
                	hideButtonBar(null);
                	queryVideos();
                	toast.cancel();
                }
                catch(Exception ex)
                {
                	Log.e(LocalPhotoSelector.class.getName(), ex.toString());
                }
            }
        };
        
        // A copy lets the worker walk a stable list while the UI thread may clear mSelectedVideos.
        final ArrayList<LocalVideo> videosToDelete = new ArrayList<LocalVideo>(mSelectedVideos);
        Thread thread = new Thread()
        {
            @Override
            public void run() {
                try {
	                for(LocalVideo video : videosToDelete)
	            	{
	            		LocalVideoHelper.delete(LocalVideoSelector.this, video.getMediaStoreId());
	            	}
            		
            		Message message = handler.obtainMessage(1, null);
            		handler.sendMessage(message);
                }
                catch(Exception ex)
                {
                	Log.e(LocalPhotoSelector.class.getName(), ex.toString());
                }
            }
        };
        thread.start();
	}
	
	private void showButtonBar(int viewMode)
	{
		mViewMode = viewMode;
		
		// Clears any selection left from the other mode; invalidateViews redraws the highlights.
		if(mSelectedVideos.size() > 0) 
		{
			mSelectedVideos.clear();
			mGridView.invalidateViews();
		}
		
		switch(mViewMode)
		{
			case VIEW_MODE_UPLOAD:
				mUploadButton.setVisibility(View.VISIBLE);
				mDeleteButton.setVisibility(View.GONE);
				break;
			case VIEW_MODE_DELETE:
				mDeleteButton.setVisibility(View.VISIBLE);
				mUploadButton.setVisibility(View.GONE);
				break;
		}
		
		mButtonBar.setVisibility(View.VISIBLE);
		
		// The adapter is null when the last query found no videos.
		LocalVideoThumbnailAdapter adapter = (LocalVideoThumbnailAdapter)mGridView.getAdapter();
		
		if(adapter != null)
		{
			adapter.setViewMode(mViewMode);
		}
		
		showSelectionCount();
	}
	
	/**
	 * The View parameter fits the signature Android needs for layout onClick handlers; code calls
	 * it with null.
	 */
	public void hideButtonBar(View view)
	{
		mViewMode = VIEW_MODE_NORMAL;
		mSelectedVideos.clear();
		mButtonBar.setVisibility(View.GONE);
		mUploadButton.setVisibility(View.GONE);
		mDeleteButton.setVisibility(View.GONE);
		
		LocalVideoThumbnailAdapter adapter = (LocalVideoThumbnailAdapter)mGridView.getAdapter();
		
		if(adapter != null)
		{
			adapter.setViewMode(mViewMode);
		}
		
		mGridView.invalidateViews();
	}
	
	public void uploadBatch(View view)
	{
		startUploadBatch();
	}
	
	public void deleteBatch(View view)
	{
		showDeleteBatchDialog();
	}
	
	private void toggleSelectPhoto(int position, View v)
	{
		LocalVideoThumbnailAdapter adapter  = (LocalVideoThumbnailAdapter)mGridView.getAdapter();
		LocalVideo video = adapter.getItem(position);
		
		// Deselecting restores the plain background on the tapped view directly, so the highlight
		// changes without redrawing the grid.
		if(mSelectedVideos.contains(video))
		{
			mSelectedVideos.remove(video);
			v.setBackgroundResource(R.drawable.thumbnail_background);
		}
		else
		{
			// The size limit applies only in upload mode, so large videos can still be selected
			// for deletion; the early return also skips the count update.
			if(mViewMode == VIEW_MODE_UPLOAD && video.getFileSize() >= 104857600L)
			{
				Toast toast = Toast.makeText(this, R.string.msg_file_too_big, Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
			else
			{
				mSelectedVideos.add(video);
				
				switch(mViewMode)
				{
					case VIEW_MODE_UPLOAD:
						v.setBackgroundResource(R.drawable.thumbnail_background_upload);
						break;
					case VIEW_MODE_DELETE:
						v.setBackgroundResource(R.drawable.thumbnail_background_delete);
						break;
				}
			}
		}
		
		showSelectionCount();
	}
	
	private void showSelectionCount()
	{
		// Both labels show the count, e.g. "Upload (3)", although only one button is visible at a
		// time.
		mUploadButton.setText(getText(R.string.upload) + " (" + mSelectedVideos.size() + ")");
		mDeleteButton.setText(getText(R.string.delete) + " (" + mSelectedVideos.size() + ")");
	}
	
	private void rescan()
	{
		// Rescanning everything sets the progress maximum to the number of loaded videos.
		LocalVideo[] videos = mVideos.toArray(new LocalVideo[0]);
		RescanTask task = new RescanTask(videos.length);
		task.execute(videos);
	}
	
	private void rescan(int position)
	{	
		LocalVideoThumbnailAdapter adapter  = (LocalVideoThumbnailAdapter)mGridView.getAdapter();
		LocalVideo video = adapter.getItem(position);
		// The no-argument constructor keeps the maximum at 1 for a single video.
		RescanTask task = new RescanTask();
		task.execute(video);
	}
	
	/**
	 * Deletes each video's stored thumbnail and asks the media store to rebuild the mini
	 * thumbnail, showing progress in a dialog. Cancelling the dialog calls cancel(false);
	 * AsyncTask then calls onCancelled instead of onPostExecute, so that path does not requery.
	 */
	private class RescanTask extends AsyncTask<LocalVideo, Integer, Void> 
	{
		int mMaxProgress = 1;
		ProgressDialog mProgressDialog = null;
		
		public RescanTask() { }
		
		public RescanTask(int maxProgress)
		{
			mMaxProgress = maxProgress;
		}
		
		@Override
		protected void onPreExecute()
		{
			mProgressDialog = new ProgressDialog(LocalVideoSelector.this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax(mMaxProgress);
			mProgressDialog.setMessage(getString(R.string.scanning));
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					RescanTask.this.cancel(false);
				}
			});
			mProgressDialog.show();
		}
		
		@Override
	    protected Void doInBackground(LocalVideo... params) 
		{
			int count = 0;
			
			// A failing video is logged and skipped, and count rises only on success. Example: 10
			// videos with 2 failures leave the bar at 8 of 10.
			for(LocalVideo photo : params)
			{
				try
				{
					LocalVideoHelper.deleteThumbnail(LocalVideoSelector.this, photo.getMediaStoreId());
					// The returned bitmap is discarded; the call is made so the media store
					// generates the mini thumbnail again after the delete above.
					MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), photo.getMediaStoreId(), 
											MediaStore.Video.Thumbnails.MINI_KIND, null);
					publishProgress(++count);
				}
				catch(Exception ex)
				{
					Log.e(getClass().getName(), ex.toString());
				}
			}
			
			return null;
		}
		
		@Override
	    protected void onProgressUpdate(Integer... progress) 
		{
	        // Runs on the UI thread with the latest success count.
	        mProgressDialog.setProgress(progress[0]);
	    }

	    @Override
	    protected void onPostExecute(Void result) 
	    {
	    	if( mProgressDialog != null) mProgressDialog.cancel();
	    	// Requeries so the grid loads the regenerated thumbnails.
	    	queryVideos();
	    }
	}
}
