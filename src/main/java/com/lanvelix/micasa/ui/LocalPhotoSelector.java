/*
 * Shows the photos of one media group as a thumbnail grid and lets the user view, share, rescan,
 * upload or delete them. queryPhotos runs an ImageQueryTask for mMediaGroup, and its callback
 * stores the list in mPhotos and rebuilds the grid adapter. The adapter shares the mSelectedPhotos
 * list with this activity. mViewMode decides whether a tap opens the browser or toggles selection.
 * Uploads pass through promptForCaption, loadTargetAlbumList and promptForTargetAlbum to
 * invokeUploadService; choosing a new album detours through WebAlbumEditor and comes back via
 * onActivityResult. Deletes and rescans run as AsyncTasks that query again when they finish.
 */
package com.lanvelix.micasa.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.AuthenticationCallback;
import com.lanvelix.micasa.callbacks.LocalPhotoCallback;
import com.lanvelix.micasa.callbacks.WebAlbumCallback;
import com.lanvelix.micasa.db.LocalPhotoHelper;
import com.lanvelix.micasa.managers.AuthenticationManager;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.ThumbnailCache;
import com.lanvelix.micasa.managers.WebAlbumManager;
import com.lanvelix.micasa.managers.WebPhotoManager;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.models.MediaGroup;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.net.proxies.AuthenticationResult;
import com.lanvelix.micasa.net.proxies.WebAlbumResult;
import com.lanvelix.micasa.services.PhotoUploadService;
import com.lanvelix.micasa.tasks.ImageQueryTask;
import com.lanvelix.micasa.ui.adapters.LocalImageThumbnailAdapter;
import com.lanvelix.micasa.ui.compat.ActionActivity;
import com.lanvelix.micasa.ui.misc.Alert;
import com.lanvelix.micasa.ui.misc.GridInvalidator;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

/**
 * Displays photos from the Android Media Store.
 * Selected photos may be uploaded to the web or deleted from the phone.
 */
public class LocalPhotoSelector extends ActionActivity {
	
	/**
	 * A batch asks for confirmation only when strictly more photos than this are selected: 51
	 * photos show the dialog, while 50 upload at once.
	 */
	private final static int PHOTO_UPLOAD_CONFIRM_LIMIT = 50;
	/**
	 * selectAll stops at this many photos. With 1200 photos, indexes 0 to 999 are selected and a
	 * toast reports the limit.
	 */
	private final static int PHOTO_SELECT_ALL_LIMIT = 1000;
	
	private GridView mGridView;
	private TextView mEmptyText;
	private View mButtonBar;
	private Button mUploadButton;
	private Button mSelectAllButton;
	private Button mDeleteButton;
	/**
	 * Result of the latest query. It is null until the first query returns and is replaced by each
	 * later query.
	 */
	private ArrayList<GenericPhoto> mPhotos;
	/**
	 * A negative value means no scroll position was saved, so syncList picks the start or the end
	 * from settings.
	 */
	private int mListPosition = -1;
	private boolean mPromptForCaption = false;
	private boolean mPromptForAlbum = false;
	private int mViewMode = VIEW_MODE_NORMAL;
	/**
	 * This same list instance is handed to the adapter, so it is only cleared or added to, never
	 * reassigned, to keep both sides in step.
	 */
	private ArrayList<GenericPhoto> mSelectedPhotos = new ArrayList<GenericPhoto>();
	private boolean mShowLargeThumbnails = false;
	private MediaGroup mMediaGroup;
	private String mDefaultAlbumId;
	private int mAlbumSort = 0;
	
	/**
	 * Values for mViewMode. Only VIEW_MODE_NORMAL makes a tap open the photo browser.
	 */
	public final static int VIEW_MODE_NORMAL = 0;
	public final static int VIEW_MODE_UPLOAD = 1;
	public final static int VIEW_MODE_DELETE = 2;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The launching intent must carry a "mediaGroup" extra. The saved state below replaces it,
		// so sort and filter changes survive recreation.
		mMediaGroup = (MediaGroup) getIntent().getExtras().getSerializable("mediaGroup");
		
		if(savedInstanceState != null){
			if(savedInstanceState.containsKey("position"))
				mListPosition = savedInstanceState.getInt("position", 0);
			if(savedInstanceState.containsKey("mediaGroup"))
				mMediaGroup = (MediaGroup) savedInstanceState.getSerializable("mediaGroup");
		}
		
		setContentView(R.layout.image_grid);
		setTitle(R.string.title_local_photo_selector);
		mGridView = (GridView) findViewById(R.id.grid);
		mEmptyText = (TextView) findViewById(R.id.empty);
		mButtonBar = findViewById(R.id.button_bar);
		mUploadButton = (Button) findViewById(R.id.upload);
		mSelectAllButton = (Button) findViewById(R.id.select_all);
		mDeleteButton = (Button) findViewById(R.id.delete);
		// In either selection mode a tap toggles the photo instead of opening it.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(mViewMode == VIEW_MODE_NORMAL)
					launchPhotoBrowser(position);
				else
					toggleSelectPhoto(position, view);
			}
		});
		registerForContextMenu(mGridView);
		// These settings are read only here, so this activity does not see later changes until it
		// is created again.
		mShowLargeThumbnails = SettingsManager.getInstance().getShowLargeThumbnails(this);
		mDefaultAlbumId = SettingsManager.getInstance().getDefaultAlbumId(this);
		mPromptForCaption = SettingsManager.getInstance().getPromptForDescriptionOnManualUpload(this);
		mPromptForAlbum = SettingsManager.getInstance().getPromptForAlbum(this);
		mAlbumSort = SettingsManager.getInstance().getAlbumSort(this);
		// The stored sort order is applied before the first query, even to a group restored from
		// saved state.
		mMediaGroup.setSortOrder(SettingsManager.getInstance().getLocalPhotoSort(this));
		queryPhotos();
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the first visible cell lets syncList scroll back to it after recreation.
		mListPosition = mGridView.getFirstVisiblePosition();
		outState.putInt("position", mListPosition);
		outState.putSerializable("mediaGroup", mMediaGroup);
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.local_photo_selector_ctx, menu);
	}
	
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item){
		// info.position indexes the grid adapter, and each handler below reads its photo from that
		// adapter.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean returnValue = true;
		switch(item.getItemId()){
		case R.id.upload:
			startUpload(info.position);
			break;
		case R.id.delete:
			showDeleteOneDialog(info.position);
			break;
		case R.id.share:
			shareOne(info.position);
			break;
		case R.id.view:
			launchPhotoBrowser(info.position);
			break;
		case R.id.rescan:
			rescan(info.position);
			break;
		default:
			returnValue = super.onContextItemSelected(item);
			break;
		}
		return returnValue;
	}
	
	
	@Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.local_photo_thumbnail_opt, menu);
		setOptionsMenu(menu);
		return true;
	}
	
	
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
    	boolean returnValue = true;
    	switch (item.getItemId()) {
		case R.id.upload:
			showButtonBar(VIEW_MODE_UPLOAD);
			break;
		case R.id.delete:
			showButtonBar(VIEW_MODE_DELETE);
			break;
		case R.id.filter:
			showFilterDialog();
			break;
		case R.id.rescan:
			rescan();
			break;
		case R.id.sort:
			showSortDialog();
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
    	return returnValue;
    }
	
	
	private void queryPhotos(){
		// Every reload goes through here: sort, filter, delete, rescan and a browser result. Each
		// one replaces mPhotos and rebuilds the grid.
		ImageQueryTask task = new ImageQueryTask(this, new LocalPhotoCallback(){
			@Override
			public void onLocalPhotoResult(ArrayList<GenericPhoto> result) {
				mPhotos = result;
				showPhotos();
			}
		});
		try{
			task.execute(mMediaGroup);
		}catch(RejectedExecutionException e1){
			Alert.show(this, R.string.title_too_many_tasks, R.string.msg_too_many_tasks);
		}catch(Exception e1){
			Log.d(getClass().getName(), e1.toString());
		}
	}
	
	
	private void showPhotos(){
		// The old adapter is dropped first, so an empty result leaves no stale thumbnails behind.
		mGridView.setAdapter(null);
		if(mPhotos != null && mPhotos.size() > 0){
			mEmptyText.setVisibility(View.GONE);
			LocalImageThumbnailAdapter adapter = new LocalImageThumbnailAdapter(this, mPhotos, mSelectedPhotos, mShowLargeThumbnails);
			if(mShowLargeThumbnails){
				// Large thumbnails need a wider column. The default width from the layout applies
				// otherwise.
				mGridView.setColumnWidth((int) getResources().getDimension(R.dimen.large_photo_thumbnail_container_size));
			}
			mGridView.setAdapter(adapter);
			syncList();
		}else{
			mEmptyText.setVisibility(View.VISIBLE);
		}
	}
	
	
	private void syncList(){
		// With no saved position and scroll-to-end enabled, 30 photos give position 29. A saved
		// position of 40 with 25 photos is clamped to 24.
		if(mListPosition < 0){
			if(SettingsManager.getInstance().getScrollToEnd(this)){
				mListPosition = mGridView.getCount() - 1;
			}else{
				mListPosition = 0;
			}
		}
		if(mListPosition >= mGridView.getCount()){
			mListPosition = mGridView.getCount() - 1;
		}
		mGridView.setSelection(mListPosition);
	}
	
	
	private void launchPhotoBrowser(int position){
		Intent intent = new Intent(this, LocalPhotoBrowser.class);
		intent.putExtra("position", position);
		intent.putExtra("mediaGroup", mMediaGroup);
		// Request code 401 is matched in onActivityResult. A browser result of 101 then triggers a
		// new query.
		startActivityForResult(intent, 401);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case 401:
			// Result 101 from the browser leads to a reload of the photo list.
			if(resultCode == 101){
				queryPhotos();
			}
			break;
		// Request 301 comes back from the album editor started by addAlbum. The photos return as
		// an Object array, so each item is cast back before uploading to the new album.
		case 301:
			if (resultCode == RESULT_OK) {
				WebAlbum album = (WebAlbum) data.getSerializableExtra("album");
				ArrayList<GenericPhoto> photos = new ArrayList<GenericPhoto>();
				Object[] items = (Object[]) data.getSerializableExtra("photos");
				for(Object item : items){
					photos.add((GenericPhoto)item);
				}
				invokeUploadService(photos, album.getId());
				WebAlbumManager.getInstance().reset();
			}
			break;
		}
	}
	
	
	private void showUploadConfirmDialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	// The confirmation text is formatted with the number of selected photos.
    	String message = String.format(getString(R.string.msg_heavy_upload_confirm), mSelectedPhotos.size());
    	builder.setMessage(message);
    	builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			startUploadBatch();
    		}
    	});
    	builder.setNegativeButton(getString(R.string.no), null);
    	AlertDialog alert = builder.create();
		alert.setTitle(getString(R.string.confirm));
		alert.setIcon(R.drawable.ic_dialog_alert);
		alert.show();
	}
	

	/**
	 * Start upload for single photo
	 */
	private void startUpload(int position){
		// Wraps the one photo in its own list so single and batch uploads share the same chain of
		// prompts.
		LocalImageThumbnailAdapter adapter = (LocalImageThumbnailAdapter) mGridView.getAdapter();
		GenericPhoto photo = (GenericPhoto) adapter.getItem(position);
		ArrayList<GenericPhoto> photos = new ArrayList<GenericPhoto>();
		photos.add(photo);
		promptForCaption(photos);
	}
	
	
	/**
	 * Start upload for selected photos
	 */
	private void startUploadBatch(){
		// Passes the shared selection list itself, so captions and album ids are set on the
		// selected objects.
		promptForCaption(mSelectedPhotos);
	}
	
	
	/**
	 * A single caption, when requested, is applied to every photo in the list before the album
	 * step.
	 */
	private void promptForCaption(final ArrayList<GenericPhoto> photos){
		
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
			// Cancelling clears the descriptions and ends the chain here, so nothing is uploaded.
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
		// An empty list shows a toast and never reaches the album prompt or the upload service.
		if(photos.size() == 0){
			Toast.makeText(this, R.string.msg_web_photo_batch_empty, Toast.LENGTH_LONG).show();
		}else if(mPromptForAlbum){
			WebAlbumManager.getInstance().getAlbums(this, mAlbumSort, null, new WebAlbumCallback(){
				@Override
				public void onWebAlbumResult(final WebAlbumResult result) {
					if(result != null && result.items != null){
						// A placeholder album with no id is put at index 0 as the "new album"
						// choice. A null id is how promptForTargetAlbum recognises it.
						WebAlbum newAlbum = new WebAlbum();
						newAlbum.setTitle("[" + getString(R.string.title_new_web_album) + "]");
						// The items are copied first, so inserting the placeholder does not change
						// the list the result arrived with.
						ArrayList<WebAlbum> items = new ArrayList<WebAlbum>(result.items);
						items.add(0, newAlbum);
						result.items = items;
						promptForTargetAlbum(photos, result);
					}else{
						Alert.show(LocalPhotoSelector.this, R.string.msg_error, R.string.msg_web_failure);
					}
				}
			});
		}else{
			invokeUploadService(photos, mDefaultAlbumId);
		}
	}
	
	
	private void promptForTargetAlbum(final ArrayList<GenericPhoto> photos, final WebAlbumResult result){
		ArrayList<CharSequence> names = new ArrayList<CharSequence>();
		// Names are added in the same order as result.items, so the index of the dialog item
		// selects the matching album.
		for(WebAlbum album : result.items){
			names.add(album.getTitle());
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_upload_to);
		builder.setItems(names.toArray(new CharSequence[names.size()]), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        WebAlbum target = result.items.get(which);
		        // A null id means the placeholder was chosen. The photos then go to the album
		        // editor instead of being uploaded.
		        if(target.getId() == null){
		        	addAlbum(photos);
		        }else{
		        	invokeUploadService(photos, target.getId());
		        }
		    }
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	
	private void addAlbum(ArrayList<GenericPhoto> photos) {
		Intent i = new Intent(this, WebAlbumEditor.class);
		// The photos travel as a GenericPhoto array under "photos", the extra that the 301 branch
		// of onActivityResult reads back.
		i.putExtra("photos", (Serializable)photos.toArray(new GenericPhoto[0]));
		i.setAction(Intent.ACTION_INSERT);
		startActivityForResult(i, 301);
	}
	
	
	private void invokeUploadService(final ArrayList<GenericPhoto> photos, final String albumId){
		// An empty list does nothing, with no token request and no service start.
		if(photos.size() > 0){
			AuthenticationManager.getInstance().getAuthToken(this, new AuthenticationCallback(){
				@Override
				public void onAuthenticationResult(AuthenticationResult result) {
					// Every photo gets the target album id before the service intent is built from
					// the list.
					for(GenericPhoto photo : photos){
						photo.setAlbumId(albumId);
						photo.setPicasaId("");
					}
					Intent intent = PhotoUploadService.createIntent(LocalPhotoSelector.this, result.authToken, photos);
					startService(intent);
					WebPhotoManager.getInstance().reset();
					// Starting the upload also leaves selection mode and clears the selection.
					hideButtonBar(null);
				}
			});
		}
	}
	
	
	private void showSortDialog(){
		String[] items = getResources().getStringArray(R.array.photoSortLabels);
    	// The stored sort value is used as the preselected index, so it follows the order of
    	// photoSortLabels.
    	int selectedIndex = SettingsManager.getInstance().getLocalPhotoSort(this);
    	AlertDialog.Builder ab = new AlertDialog.Builder(this);
    	ab.setTitle(R.string.sort);
    	ab.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			onSortChange(which);
    			dialog.dismiss();
    		}
    	});
    	ab.show();
    }
    
    
    /**
     * The new sort is stored in settings, applied to the media group and then used by a fresh
     * query.
     */
    private void onSortChange(int newSort){
		SettingsManager sm = SettingsManager.getInstance();
		sm.setLocalPhotoSort(this, newSort);
		mMediaGroup.setSortOrder(newSort);
		queryPhotos();
    }
	
	
	private void shareOne(int position){
		LocalImageThumbnailAdapter adapter = (LocalImageThumbnailAdapter) mGridView.getAdapter();
		GenericPhoto photo = (GenericPhoto) adapter.getItem(position);
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		// The share URI appends the MediaStore id to the external images URI; for example, id 42
		// ends in "/42".
		Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				Long.toString(photo.getMediaStoreId()));
		intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, null));
        WebPhotoManager.getInstance().reset();
	}
	
	
	private void showDeleteOneDialog(final int position){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(getString(R.string.msg_confirm_delete_local_photo));
    	builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			deleteCurrentPhoto(position);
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
	
    
	private void deleteCurrentPhoto(int position){
		// Keeping the position makes the grid scroll back near the deleted cell after the new
		// query.
		mListPosition = position;
    	LocalImageThumbnailAdapter adapter = 
    		(LocalImageThumbnailAdapter) mGridView.getAdapter();
    	// The adapter's item id for the cell is passed to the delete helper on the calling thread,
    	// before the new query runs.
    	long imageId = adapter.getItemId(position);
    	LocalPhotoHelper.delete(LocalPhotoSelector.this, imageId);
    	queryPhotos();
	}
	
	
	private void showDeleteBatchDialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	String message = String.format(getString(R.string.msg_confirm_delete_local_photos), mSelectedPhotos.size());
    	builder.setMessage(message);
    	builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			deleteSelectedPhotos();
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
	
	
	private void deleteSelectedPhotos(){
		// The toast is handed to the task so it can be cancelled once deletion finishes.
		Toast toast = Toast.makeText(LocalPhotoSelector.this, R.string.msg_web_photo_delete_progress, Toast.LENGTH_LONG);
		toast.show();
		mListPosition = mGridView.getFirstVisiblePosition();
		// The task copies the selection in its constructor, which runs here on the main thread.
		new DeletePhotoTask(toast).execute((Void)null);
	}
	
	
	private void showButtonBar(int mode){
		mViewMode = mode;
		// Switching modes drops any earlier selection. Views are redrawn only when something was
		// actually cleared.
		if(mSelectedPhotos.size() > 0){
			mSelectedPhotos.clear();
			mGridView.invalidateViews();
		}
		switch(mViewMode){
		case VIEW_MODE_UPLOAD:
			mUploadButton.setVisibility(View.VISIBLE);
			mSelectAllButton.setVisibility(View.VISIBLE);
			mDeleteButton.setVisibility(View.GONE);
			break;
		case VIEW_MODE_DELETE:
			mDeleteButton.setVisibility(View.VISIBLE);
			mUploadButton.setVisibility(View.GONE);
			mSelectAllButton.setVisibility(View.GONE);
			break;
		}
		mButtonBar.setVisibility(View.VISIBLE);
		LocalImageThumbnailAdapter adapter = (LocalImageThumbnailAdapter) mGridView.getAdapter();
		// The adapter is null before the first query produces photos, and then it has no mode to
		// update.
		if(adapter != null){
			adapter.setViewMode(mViewMode);
		}
		showSelectionCount();
	}
	
	
	/**
	 * The View parameter is not used, and code in this class calls it with null.
	 */
	public void hideButtonBar(View view){
		mViewMode = VIEW_MODE_NORMAL;
		mSelectedPhotos.clear();
		mButtonBar.setVisibility(View.GONE);
		mUploadButton.setVisibility(View.GONE);
		mDeleteButton.setVisibility(View.GONE);
		mSelectAllButton.setVisibility(View.GONE);
		LocalImageThumbnailAdapter adapter = (LocalImageThumbnailAdapter) mGridView.getAdapter();
		if(adapter != null){
			adapter.setViewMode(mViewMode);
		}
		// Redrawing every cell removes the selection highlights left from the previous mode.
		mGridView.invalidateViews();
	}
	
	
	public void uploadBatch(View view){
		// More than PHOTO_UPLOAD_CONFIRM_LIMIT photos need confirmation first. Smaller batches go
		// straight to the caption prompt.
		if(mSelectedPhotos.size() > PHOTO_UPLOAD_CONFIRM_LIMIT){
			showUploadConfirmDialog();
		}else{
			startUploadBatch();
		}
	}
	
	
	public void deleteBatch(View view){
		showDeleteBatchDialog();
	}
	
	
	public void selectAll(View view){
		mSelectedPhotos.clear();
		if(mPhotos != null){
			int index = 0;
			for(; index < mPhotos.size(); index++){
				if(index >= PHOTO_SELECT_ALL_LIMIT){
					String message = String.format(getString(R.string.msg_max_auto_select), PHOTO_SELECT_ALL_LIMIT);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					break;
				}
				mSelectedPhotos.add(mPhotos.get(index));
			}
			// Scrolls to the last selected cell: 1200 photos give 999 and 10 photos give 9. An
			// empty list gives -1, which syncList treats as unset.
			mListPosition = index - 1;
			syncList();
			// A redraw is scheduled 100 ms later through GridInvalidator, after the selection
			// change above.
			GridInvalidator render = new GridInvalidator(mGridView);
			render.sendEmptyMessageDelayed(0, 100);
		}
		showSelectionCount();
	}
	
	
	private void toggleSelectPhoto(int position, View view){
    	LocalImageThumbnailAdapter adapter = 
    		(LocalImageThumbnailAdapter) mGridView.getAdapter();
		GenericPhoto photo = (GenericPhoto) adapter.getItem(position);
		// Membership relies on how GenericPhoto defines equality, since contains and remove both
		// use it.
		if(mSelectedPhotos.contains(photo)){
			mSelectedPhotos.remove(photo);
			// Only the tapped view's background changes here. Other cells pick up the selection
			// when they are redrawn.
			view.setBackgroundResource(R.drawable.thumbnail_background);
		}else{
			mSelectedPhotos.add(photo);
			switch(mViewMode){
			case VIEW_MODE_UPLOAD: view.setBackgroundResource(R.drawable.thumbnail_background_upload);
				break;
			case VIEW_MODE_DELETE: view.setBackgroundResource(R.drawable.thumbnail_background_delete);
				break;
			}
		}
		showSelectionCount();
	}
	
	
	private void showSelectionCount(){
		// Labels show the count; for example, three selected photos read as "Upload (3)".
		mUploadButton.setText(getText(R.string.upload) + " (" + mSelectedPhotos.size() + ")");
		mDeleteButton.setText(getText(R.string.delete) + " (" + mSelectedPhotos.size() + ")");
	}
	
	
	private void rescan(){
		// With no photos loaded, an empty array is scanned and the progress maximum is 0.
		GenericPhoto[] photos = new GenericPhoto[0];
    	if(mPhotos != null)
    		photos = mPhotos.toArray(new GenericPhoto[0]);
    	// The number of photos becomes the progress maximum, one step for each photo that
    	// succeeds.
    	RescanTask task = new RescanTask(photos.length);
		task.execute(photos);
	}
	
	
	private void rescan(int position){
    	LocalImageThumbnailAdapter adapter = 
    		(LocalImageThumbnailAdapter) mGridView.getAdapter();
		GenericPhoto photo = (GenericPhoto) adapter.getItem(position);
		// A single-photo rescan keeps the default maximum of 1.
		RescanTask task = new RescanTask();
		task.execute(photo);
	}
	
    
    private void showFilterDialog(){
    	String[] items = {getString(R.string.label_filter_all),
						  getString(R.string.label_filter_not_uploaded)};
    	int i = 0;
    	// Index 1 in the filter dialog means only not-uploaded photos are shown, and index 0 means
    	// all.
    	if(mMediaGroup.getShowNotUploaded()){
    		i = 1;
    	}
    	AlertDialog.Builder ab = new AlertDialog.Builder(this);
    	ab.setTitle(R.string.label_contact_show_albums);
    	ab.setSingleChoiceItems(items, i, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			onFilterChange(which);
    			dialog.dismiss();
    		}
    	});
    	ab.show();
    }
    
    
    private void onFilterChange(int newFilter){
		// Any choice other than index 1 turns the not-uploaded filter off.
		mMediaGroup.setShowNotUploaded(newFilter == 1);
		queryPhotos();
    }
    
	
	private class DeletePhotoTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Held weakly so the task does not keep the toast alive.
		 */
		WeakReference<Toast> mToast;
		
		/**
		 * Copy of the selection taken on the main thread when the task is created.
		 */
		ArrayList<GenericPhoto> mPhotosToDelete;
		
		public DeletePhotoTask(Toast toast) {
			super();
			mToast = new WeakReference<Toast>(toast);
			mPhotosToDelete = new ArrayList<GenericPhoto>(mSelectedPhotos);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// This runs on a background thread and iterates a copy of the selection, so changes
			// to mSelectedPhotos while the task runs do not affect which photos are deleted.
			for(GenericPhoto photo : mPhotosToDelete){
		    	LocalPhotoHelper.delete(LocalPhotoSelector.this, photo.getMediaStoreId());
			}
			return null;
		}


		@Override
		protected void onPostExecute(Void result) {
			try{
				// Leaving selection mode clears the selection before the list is queried again
				// without the deleted photos.
				hideButtonBar(null);
				queryPhotos();
				// The toast may already have been collected, hence the null check.
				Toast toast = mToast.get();
				if(toast != null){
					toast.cancel();
				}
			}catch(Exception e){
				Log.e(LocalPhotoSelector.class.getName(), e.toString());
			}
		}
		
	}
	
	
	private class RescanTask extends AsyncTask<GenericPhoto, Integer, Void> {

		/**
		 * The default of 1 fits the single-photo constructor.
		 */
		int mMaxProgress = 1;
		ProgressDialog mProgressDialog = null;
		
		public RescanTask(){
			super();
		}
		
		public RescanTask(int maxProgress) {
			super();
			mMaxProgress = maxProgress;
		}

		
		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(LocalPhotoSelector.this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax(mMaxProgress);
			mProgressDialog.setMessage(getString(R.string.scanning));
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					// Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the
					// dialog is not closed by that method and no new query is run.
					cancel(false);
				}
			});
			mProgressDialog.show();
			// Saving the scroll position before scanning lets the query after the rescan return to
			// the same place.
			mListPosition = mGridView.getFirstVisiblePosition();
		}

		
		@Override
		protected Void doInBackground(GenericPhoto... params) {
			// The whole thumbnail cache is cleared, even when only one photo is rescanned.
			ThumbnailCache.evictAll();
			int count = 0;
			for(GenericPhoto photo : params){
				try{
					// Deletes the stored thumbnail, then asks MediaStore for a MINI_KIND thumbnail
					// of the same id.
					LocalPhotoHelper.deleteThumbnail(LocalPhotoSelector.this, photo.getMediaStoreId());
					MediaStore.Images.Thumbnails.getThumbnail(
				            LocalPhotoSelector.this.getContentResolver(),
					        photo.getMediaStoreId(),
					        MediaStore.Images.Thumbnails.MINI_KIND,
					        null);
					// count only rises when a photo succeeds. Failures are logged and skipped, so
					// progress can end below the maximum.
					count++;
					publishProgress(count);
				}catch(Exception e){
					Log.e(getClass().getName(), e.toString());
				}
			}
	        return null;
		}

		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the main thread, so the dialog can be updated with the latest count.
			mProgressDialog.setProgress(progress[0]);
		}
		

		@Override
		protected void onPostExecute(Void result) {
			if(mProgressDialog != null)
				mProgressDialog.cancel();
			// The photos are queried again so the grid shows the regenerated thumbnails.
			queryPhotos();
		}
		
	}
	
	
}
