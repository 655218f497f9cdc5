/*
 * Shows the photos of one web album, picked by the "album" and user id extras of the starting
 * intent, as a thumbnail grid. onCreate reads the intent and settings and builds the views, then
 * queryItems asks WebPhotoManager for the photos, and its callback passes them to showItems, which
 * fills the grid and restores the scroll position through syncList. The options menu switches into
 * a download, move or delete mode, where taps toggle photos in mSelectedPhotos (also handed to the
 * adapter) and the button bar handlers act on that list. The context menu acts on a single item,
 * and each move, delete or refresh ends by querying again. Emailing reuses mSelectedPhotos to hold
 * one photo: EnsureCacheTask loads it, composeEmailWithAttachment renames the cached file with a
 * .jpeg suffix, and on return restoreCache renames it back after a delay.
 */
package com.lanvelix.micasa.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.WebAlbumCallback;
import com.lanvelix.micasa.callbacks.WebCallback;
import com.lanvelix.micasa.callbacks.WebPhotoCallback;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.WebAlbumManager;
import com.lanvelix.micasa.managers.WebPhotoManager;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.net.proxies.WebAlbumResult;
import com.lanvelix.micasa.net.proxies.WebPhotoProxy;
import com.lanvelix.micasa.net.proxies.WebPhotoResult;
import com.lanvelix.micasa.net.proxies.WebResult;
import com.lanvelix.micasa.services.MediaDownloadService;
import com.lanvelix.micasa.ui.adapters.WebThumbnailAdapter;
import com.lanvelix.micasa.ui.compat.ActionActivity;
import com.lanvelix.micasa.ui.misc.Alert;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class WebPhotoSelector extends ActionActivity 
{
	/**
	 * Intent extra key for the account whose album is shown. The value "default" selects the
	 * own-account menus and sets the boolean passed to MediaDownloadService; any other value
	 * selects the social menus.
	 */
	public static final String USER_ID = "userId";
    /**
     * View modes kept in mViewMode and pushed to the adapter. Only VIEW_MODE_NORMAL opens the
     * browser on tap; the other modes toggle selection instead.
     */
    public static final int VIEW_MODE_NORMAL = 0;
    public static final int VIEW_MODE_DOWNLOAD = 1;
    public static final int VIEW_MODE_MOVE = 2;
    public static final int VIEW_MODE_DELETE = 3;
    
    /**
     * Album being listed, from the "album" extra. Its id drives the photo query and keeps it out
     * of the move-target list.
     */
    private WebAlbum mAlbum;
    private GridView mGridView;
    private TextView mEmptyText;
	private boolean mUseCache;
	private String mUserId = "default";
	/**
	 * Grid position to restore. -1 means none has been chosen yet, so syncList picks the first or
	 * last item from the scroll-to-end setting.
	 */
	private int mListPosition = -1;
	private boolean mShowLargeThumbnails = false;
	private View mButtonBar;
	private Button mDownloadButton, mMoveButton, mDeleteButton;
	private int mViewMode = VIEW_MODE_NORMAL;
	/**
	 * Photos picked in a selection mode, also given to WebThumbnailAdapter, whose views are
	 * redrawn through invalidateViews. During emailing it holds just the one photo being attached.
	 */
	private ArrayList<GenericPhoto> mSelectedPhotos = new ArrayList<GenericPhoto>();
	/**
	 * Size used for both the photo fetch and the cache path. The 800 here is replaced by the
	 * setting in onCreate.
	 */
	private int mPhotoSize = 800;
	private int mAlbumSort = 0;
    
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// set title
        setTitle(R.string.title_web_photo_selector);

        // parse intent
        parseIntent();
        
        // restore position
       	if(savedInstanceState != null && savedInstanceState.containsKey("position"))
       		mListPosition = savedInstanceState.getInt("position", 0);
        
    	// preference
    	mUseCache = SettingsManager.getInstance().getCacheThumbnails(this);
    	mPhotoSize = SettingsManager.getInstance().getWebPhotoSize(this);
    	mShowLargeThumbnails = SettingsManager.getInstance().getShowLargeThumbnails(this);
    	mAlbumSort = SettingsManager.getInstance().getAlbumSort(this);
    	
        // display UI
        initUI();
        
        // query
        queryItems();
	}
    
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// save position
		mListPosition = mGridView.getFirstVisiblePosition();
		outState.putInt("position", mListPosition);
	}

	private void parseIntent()
    {
    	// getIntent() is a method from the started Activity
    	mUserId = getIntent().getExtras().getString(USER_ID);
    	mAlbum = (WebAlbum)getIntent().getExtras().getSerializable("album");
    }
    
    private void initUI()
    {
    	// title
    	setTitle(mAlbum.getTitle());
    	
		// ui
    	setContentView(R.layout.image_grid);
    	mGridView = (GridView) findViewById(R.id.grid);
    	
		// click listener
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
            {
            	// In normal mode, start browsing
                if(mViewMode == VIEW_MODE_NORMAL)
                	launchPhotoBrowser(position);
                else
                	toggleSelectPhoto(position, v);
            }
        });
        
        // context menu
        registerForContextMenu(mGridView);
    	
        // empty text
        mEmptyText = (TextView) findViewById(R.id.empty);
        
        // button bar
        mButtonBar = findViewById(R.id.button_bar);
        mDownloadButton = (Button)findViewById(R.id.download);
        mMoveButton = (Button)findViewById(R.id.move);
        mDeleteButton = (Button)findViewById(R.id.delete);
    }
        
    /**
     * The photos arrive through a callback that calls showItems. RejectedExecutionException,
     * thrown when another task cannot be queued, shows an alert. Other exceptions are only logged,
     * and the grid keeps whatever it showed before.
     */
    private void queryItems()
    {
		try
		{
			WebPhotoManager.getInstance().getPhotos(this, mUserId, mAlbum.getId(), new WebPhotoCallback()
			{
				@Override
				public void onWebPhotoResult(WebPhotoResult result) 
				{
					// items may be null; showItems treats that like an empty album.
					showItems(result.items);	
				}					
			});
		}
		catch(RejectedExecutionException e)
		{
			Alert.show(this, R.string.title_too_many_tasks, R.string.msg_too_many_tasks);
		}
		catch(Exception e)
		{
			Log.d(this.getClass().getName(), e.toString());
		}
    }
    
    /**
     * Visibility is reset first, so a grid that was hidden for an empty album shows again after a
     * later non-empty query. The album counter is updated only for a non-null list, so a failed
     * query does not set the cached count to zero; 12 items set it to 12.
     */
    private void showItems(ArrayList<GenericPhoto> items)
    {
    	mGridView.setVisibility(View.VISIBLE);
    	mEmptyText.setVisibility(View.GONE);
		
    	// populate
		if(items != null && items.size() > 0)
    	{
    		// A new adapter is built on every query, so selection-mode state pushed to the old
    		// adapter through setViewMode is not carried over.
    		WebThumbnailAdapter adapter = new WebThumbnailAdapter(this, items, mSelectedPhotos, mUseCache, mShowLargeThumbnails); 
    		// show large thumbnails
    		if(mShowLargeThumbnails)
    			mGridView.setColumnWidth((int)getResources().getDimension(R.dimen.large_photo_thumbnail_container_size));
    		mGridView.setAdapter(adapter);
    		// Must follow setAdapter, since syncList clamps the position against getCount().
    		syncList();
    	}
    	// handle no data
    	else
    	{
    		mGridView.setVisibility(View.GONE);
    		mEmptyText.setVisibility(View.VISIBLE);
    	}
		
		// update album counter
		if(items != null)
		{
			try
			{
				// The counter is changed on the album object that WebAlbumManager finds. A lookup
				// failure is only logged and does not affect the grid.
				WebAlbum cachedAlbum = (WebAlbum)WebAlbumManager.getInstance().find(mAlbum);
				if(cachedAlbum != null)
					cachedAlbum.setNumPhotos(items.size());
			}
			catch(Exception e)
			{
				Log.d(this.getClass().getName(), e.toString());
			}
		}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getSupportMenuInflater();
        // The "default" user gets the own-album menu; any other user gets the social variant.
        if(mUserId.equals("default"))
        	inflater.inflate(R.menu.web_photo_selector_opt, menu);
        else
        	inflater.inflate(R.menu.web_photo_selector_social_opt, menu);
        
        // save for later use
        setOptionsMenu(menu);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean processed = true;
    	
        switch (item.getItemId()) 
        {
        case R.id.download:
    		showButtonBar(VIEW_MODE_DOWNLOAD);
            break;
        
        case R.id.move:
        	showButtonBar(VIEW_MODE_MOVE);
            break;
            
        case R.id.delete:
    		showButtonBar(VIEW_MODE_DELETE);
            break;
            
        case R.id.set_default:
        	setDefaultAlbum();
        	break;
            
        // reset() is called before the query, the same pairing moveToAlbum uses after a move.
        case R.id.refresh:
        	WebPhotoManager.getInstance().reset();
        	queryItems();
        	break;
            
        default:
        	processed = super.onOptionsItemSelected(item);
        	break;
        }

        return processed;
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	    android.view.MenuInflater inflater = getMenuInflater();
	    
	    if(mUserId.equals("default"))
	    	inflater.inflate(R.menu.web_photo_selector_ctx, menu);
	    else
	    	inflater.inflate(R.menu.web_photo_selector_social_ctx, menu);
	}
    
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) 
	{
		// info.position is the index into the grid adapter and is used for every action below.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		boolean processed = true;
		
		switch (item.getItemId())
		{
	    case R.id.download:
	    	downloadPhoto(info.position);
			break;
	       
	    case R.id.move:
	    	// The single photo is wrapped in a list so it goes through the same album picker as a
	    	// batch move.
	    	ArrayList<GenericPhoto> list = new ArrayList<GenericPhoto>();
	    	ListAdapter adapter = mGridView.getAdapter();
	    	GenericPhoto photo = (GenericPhoto)adapter.getItem(info.position);
	    	list.add(photo);
    		loadMoveToAlbums(list);
	    	break;
	      
	    case R.id.delete:
	    	showDeleteDialog(info.position);
	    	break;
	    	
	    case R.id.edit:
	    	launchPhotoEditor(info.position);
	    	break;
	    	
	    case R.id.share_link:
	    	shareOneLink(info.position);
	    	break;
	    	
	    case R.id.copy_link:
	    	copyOneLink(info.position);
	    	break;
	    	
	    case R.id.email_image:
	    	emailOneImage(info.position);
	    	break;
			    	
		default:
			processed = super.onContextItemSelected(item);
			break;
		}
	    
		return processed;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{	    
	    switch(requestCode) 
	    { 
	    // 401 is the browser request. Only result code 101 is handled: it is passed on to this
	    // activity's caller, the scroll position is kept, and the list is queried again.
	    case 401:
			if(resultCode == 101) 
			{ 
				setResult(101);
				// keep scroll position
				mListPosition = mGridView.getFirstVisiblePosition();
				// refresh whole list, so item modifications are reflected
				queryItems();
			}
			break;
	    // 403 is the camera request started by launchCamera.
	    case 403:
	    	// refresh whole list, so newly uploaded photo is shown
	    	queryItems();
	    	break;
	    // 405 is the email chooser. The attached photo's cache file gets its original name back
	    // after a delay, and the selection is cleared so later actions start empty.
	    case 405:
	    	// restore attachment, should it still be there
	    	if(mSelectedPhotos.size() > 0)
	    	{
	    		restoreCache(mSelectedPhotos.get(0), mPhotoSize);
	    		mSelectedPhotos.clear();
	    	}
			break;
	    // 301 is the WebAlbumEditor insert request. addAlbum sent the photos as a GenericPhoto[]
	    // extra, so they come back as an array, are cast back one by one, and are moved into the
	    // new album.
	    case 301:
	    	if(resultCode == RESULT_OK)
        	{
        		WebAlbum newAlbum = (WebAlbum)data.getSerializableExtra("album");
        		ArrayList<GenericPhoto> list = new ArrayList<GenericPhoto>();
        		Object[] newPhotos = (Object[])data.getSerializableExtra("photos");
        		for(Object photo : newPhotos)
        		{
        			list.add((GenericPhoto)photo);
        		}
        		
        		// move
        		moveToAlbum(newAlbum, list);
        		// reset
        		WebAlbumManager.getInstance().reset();
        		// notify parent
    	    	setResult(101);
        	}
	    	break;
	    }
	}
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
    	// The camera key offers to make this album the default. launchCamera runs after either
    	// answer.
    	if (event.getAction() == KeyEvent.ACTION_DOWN)
    	{
			switch (keyCode)
            {
                case KeyEvent.KEYCODE_CAMERA: 
                {
                	showSetDefaultDialog();
                	return true;
                }
            }
		}
		return super.onKeyDown(keyCode, event);
	}
	
    private void launchPhotoBrowser(int position)
    {
    	// The browser gets the user, the album and the tapped position; its result returns under
    	// request code 401.
    	Intent i = new Intent(this, WebPhotoBrowser.class);
		i.putExtra(USER_ID, mUserId);
    	i.putExtra("album", mAlbum);
    	i.putExtra("position", position);
		startActivityForResult(i, 401);
    }
    
    private void launchPhotoEditor(int position)
    {
    	Intent i = new Intent(this, WebPhotoEditor.class);
		GridView gridView = (GridView) findViewById(R.id.grid);
		ListAdapter adapter = gridView.getAdapter();
    	GenericPhoto photo = (GenericPhoto)adapter.getItem(position);
		i.putExtra("photo", photo);
		// The editor is started under request code 402.
		startActivityForResult(i, 402);
    }
    
    /**
     * Example with 20 items: -1 with scroll-to-end on becomes 19; a saved 25 is clamped to 19.
     * Only showItems calls this, and only for a non-empty list.
     */
    private void syncList()
    {
		// init position first
		if(mListPosition < 0)
   		{
			if(SettingsManager.getInstance().getScrollToEnd(this))
				mListPosition = mGridView.getCount()-1;
			else
				mListPosition = 0;
		}
		
		// adjust if current position is out of number of elements (maybe some elements were deleted)
		if(mListPosition >= mGridView.getCount())
			mListPosition = mGridView.getCount()-1;
		
   		// show saved position
		mGridView.setSelection(mListPosition);
    }
 
    /**
     * index is final so the Yes handler can use it. It is also stored as mListPosition, so after
     * the query the grid scrolls back to where the deleted photo was.
     */
    private void showDeleteDialog(final int index)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.msg_web_photo_delete_confirm));
		builder.setPositiveButton(getString(R.string.yes), 
				new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{  
				// save index
				mListPosition = index;
				// perform delete
				startDeletePhoto(index);
				// close
				dialog.cancel();
			}
		});
		
		builder.setNegativeButton(getString(R.string.no), 
				new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{  
				dialog.cancel();
			}
		});    
		
		AlertDialog alert = builder.create();
		alert.setTitle(getString(R.string.confirm));
		alert.setIcon(R.drawable.ic_dialog_alert);
		alert.show();
	}
	
    private void startDeletePhoto(int index)
	{
		// The photo at index is wrapped in a one-item list for deletePhotos. The callback queries
		// again without looking at the result.
		GridView gridView = (GridView) findViewById(R.id.grid);
		
		ArrayList<GenericPhoto> list = new ArrayList<GenericPhoto>();
		ListAdapter adapter = gridView.getAdapter();
		GenericPhoto photo = (GenericPhoto)adapter.getItem(index);
		list.add(photo);
		
		WebPhotoManager.getInstance().deletePhotos(this, list, new WebCallback() 
		{
			@Override
			public void onWebResult(WebResult result) 
			{
				queryItems();			
			}
		}); 
	}
	
    /**
     * The message is formatted with the number of selected photos.
     */
    private void showDeleteBatchDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg = String.format(getString(R.string.msg_confirm_delete_local_photos), 
				mSelectedPhotos.size());
		builder.setMessage(msg);
		
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{  
				// remember the first visible element
				mListPosition = mGridView.getFirstVisiblePosition();
				startDeletePhotos();
				dialog.cancel();
			}
		});
		
		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{  
				dialog.cancel();
			}
		});    
			
		AlertDialog alert = builder.create();
		alert.setTitle(getString(R.string.confirm));
		alert.setIcon(R.drawable.ic_dialog_alert);
		alert.show();
	}
	
    /**
     * mSelectedPhotos itself is passed in. The callback calls hideButtonBar, which clears it and
     * leaves selection mode, before querying again.
     */
    private void startDeletePhotos()
	{
    	WebPhotoManager.getInstance().deletePhotos(this, 
    			mSelectedPhotos, 
    			new WebCallback() 
		{
			@Override
			public void onWebResult(WebResult result) 
			{
				// restore button bar
		    	hideButtonBar(null);
		    	// query
				queryItems();
			}
		});
	}
	
    /**
     * Yes stores this album as the default before starting the camera; No only starts the camera.
     */
    private void showSetDefaultDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.msg_confirm_set_default_album));
		builder.setPositiveButton(getString(R.string.yes), 
				new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{  
				dialog.cancel();
				setDefaultAlbum();
				launchCamera();
			}
		});
		
		builder.setNegativeButton(getString(R.string.no), 
				new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{  
				dialog.cancel();
				launchCamera();
			}
		});    
		
		AlertDialog alert = builder.create();
		alert.setTitle(getString(R.string.confirm));
		alert.setIcon(R.drawable.ic_dialog_alert);
		alert.show();
	}
	
    /**
     * Stores the album id through SettingsManager and returns 101 to the caller, the same code
     * used after a move.
     */
    private void setDefaultAlbum()
	{
		if(mAlbum != null)
		{
			SettingsManager.getInstance().setDefaultAlbumId(this, mAlbum.getId());
			setResult(101);
		}
	}
	
    private void launchCamera()
	{
    	// When the camera returns under 403, the list is queried again.
    	Intent i = new Intent(this, CameraManager.class);
		startActivityForResult(i, 403);
	}

    /**
     * If the settings' download path for the photo already exists, the user can overwrite it,
     * rename the download, or cancel. Otherwise the download starts at once.
     */
    private void downloadPhoto(int index)
	{
		GridView gridView = (GridView) findViewById(R.id.grid);
		ListAdapter adapter = gridView.getAdapter();
		final GenericPhoto photo = (GenericPhoto)adapter.getItem(index);
		
		// check existence
		File target = SettingsManager.getInstance().getPhotoDownloadPath(this, photo);
		if(target.exists())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.confirm));
			builder.setMessage(getString(R.string.msg_confirm_download_overwrite));
			builder.setIcon(R.drawable.ic_dialog_alert);
			
			builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{  
					launchDownloadService(photo);
				}
			});
			
			builder.setNeutralButton(getString(R.string.button_rename), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{  
					// A clone is renamed, so the photo object held by the grid keeps its title.
					GenericPhoto newPhoto = photo.clone();
					newPhoto.setTitle(SettingsManager.getLocalPhotoName(photo));
					launchDownloadService(newPhoto);
				}
			});
			
			builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{  
				}
			});  
			
			AlertDialog alert = builder.create();
			alert.show();
		}
		// write
		else
		{
			launchDownloadService(photo);
		}
	}
	
    private void launchDownloadService(GenericPhoto photo)
    {
    	ArrayList<GenericPhoto> list = new ArrayList<GenericPhoto>();
		list.add(photo);
		// The service gets a one-item list. The boolean is true only for the "default" user.
		Intent intent = MediaDownloadService.createIntent(this, list, mUserId.equals("default"));
		this.startService(intent);
    }
    
    /**
     * Downloads the whole current selection, then hideButtonBar leaves selection mode.
     */
    private void invokeDownloadService()
    {
    	Intent intent = MediaDownloadService.createIntent(this, mSelectedPhotos, mUserId.equals("default"));
    	this.startService(intent);
    	hideButtonBar(null);
    }
    
    /**
     * The View argument is not used. This method has the signature Android uses for
     * android:onClick handlers, like deleteBatch, downloadBatch and hideButtonBar.
     */
    public void moveBatch(View v)
    {
    	loadMoveToAlbums(mSelectedPhotos);
    }
    
    private void loadMoveToAlbums(final ArrayList<GenericPhoto> photos)
	{
		// An empty list shows a toast and never loads albums. The button bar can be pressed before
		// any photo is picked.
		if(photos.size() == 0)
		{
			Toast.makeText(this, R.string.msg_web_photo_batch_empty, Toast.LENGTH_LONG).show();
		}
		else
		{
			// get all albums of current user
			WebAlbumManager.getInstance().getAlbums(this, 
					mAlbumSort, 
					null,
					new WebAlbumCallback() 
			{
				@Override
				public void onWebAlbumResult(WebAlbumResult result) 
				{
					// pop up selection dialog and move
					if(result == null || result.items == null)
						Alert.show(WebPhotoSelector.this, R.string.msg_error, R.string.msg_web_failure);
					else
					{
						// add special entry - create a new album
						WebAlbum createNewAlbum = new WebAlbum();
						// No id is set on this placeholder; promptForMoveToAlbum treats a null id
						// as the choice to create a new album.
						createNewAlbum.setTitle("[" + getString(R.string.title_new_web_album) + "]");
						// The album list is copied before the placeholder is inserted at index 0,
						// so the list in the result is not changed in place.
						ArrayList<WebAlbum> newItems = new ArrayList<WebAlbum>(result.items);
						newItems.add(0, createNewAlbum);
						result.items = newItems;
						// display 
						promptForMoveToAlbum(result, photos);
					}
				}								
			});
		}
	}
    
    /**
     * Leaves out the current album and instant-upload albums. albums and titles stay
     * index-aligned, so the clicked index picks the matching album. The placeholder passes the
     * filter because equals(null) is false.
     */
    private void promptForMoveToAlbum(WebAlbumResult result, final ArrayList<GenericPhoto> photos)
	{
		// all albums, excluding current one
		final ArrayList<WebAlbum> albums = new ArrayList<WebAlbum>();
		ArrayList<CharSequence> titles = new ArrayList<CharSequence>();
		for(WebAlbum album : result.items)
		{
			if(!mAlbum.getId().equals(album.getId()) && !album.isInstantUpload())
			{
				albums.add(album);
				titles.add(album.getTitle());
			}
		}
		
		// create dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_move_to);
		builder.setItems(titles.toArray(new CharSequence[titles.size()]), new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int item) 
		    {
		    	WebAlbum album = albums.get(item);
		    	if(album.getId() == null)
		    		addAlbum(photos);
		    	else
		    		moveToAlbum(album, photos);
		    }
		});
		
		// show it
		AlertDialog dialog = builder.create();
		dialog.show();
	}
    
	private void addAlbum(ArrayList<GenericPhoto> photos)
	{
		// Opens WebAlbumEditor in insert mode with the photos as an array. The new album comes
		// back under request 301, where the move is done.
		Intent intent = new Intent(this, WebAlbumEditor.class);
		// send photos to move
		intent.putExtra("photos", (Serializable)photos.toArray(new GenericPhoto[0]));
		intent.setAction(Intent.ACTION_INSERT);
		startActivityForResult(intent, 301);
	}
    
	private void moveToAlbum(WebAlbum album, ArrayList<GenericPhoto> photos)
	{
		// The callback leaves selection mode, resets the manager and queries again, so the moved
		// photos drop out of this album's grid.
		WebPhotoManager.getInstance().movePhotos(this, 
				photos, 
				album, 
				new WebCallback() 
		{
			@Override
			public void onWebResult(WebResult result) 
			{
				// restore button bar
		    	hideButtonBar(null);
		    	// reset cache, as list have been updated by move
		    	WebPhotoManager.getInstance().reset();
				// re-query
		    	queryItems();
			}
		});
	}
	
    public void deleteBatch(View v)
    {
    	showDeleteBatchDialog();
    }
    
    /**
     * Enters a selection mode: any earlier selection is cleared and redrawn, only the matching
     * action button is shown, the adapter is told the mode, and the count label starts at the
     * current size.
     */
    private void showButtonBar(int viewMode)
    {
    	// set
    	mViewMode = viewMode;
    	
    	// reset if any
    	if(mSelectedPhotos.size() > 0)
    	{
    		mSelectedPhotos.clear();
    		mGridView.invalidateViews();
    	}
    	
    	// show/hide buttons
    	mDownloadButton.setVisibility(mViewMode == VIEW_MODE_DOWNLOAD ? View.VISIBLE : View.GONE);
    	mMoveButton.setVisibility(mViewMode == VIEW_MODE_MOVE ? View.VISIBLE : View.GONE);
    	mDeleteButton.setVisibility(mViewMode == VIEW_MODE_DELETE ? View.VISIBLE : View.GONE);
    	mButtonBar.setVisibility(View.VISIBLE);
    	
    	// notify adapter
    	WebThumbnailAdapter adapter = (WebThumbnailAdapter)mGridView.getAdapter();
    	// Before the first query there is no adapter, so only the field and the buttons change.
    	if(adapter != null)
    		adapter.setViewMode(mViewMode);
    	
    	// button text
    	showSelectionCount();
    }
	
	/**
	 * Returns to normal mode and clears the selection. invalidateViews redraws the thumbnails
	 * without their selection backgrounds.
	 */
	public void hideButtonBar(View v)
	{
		// reset
		mViewMode = VIEW_MODE_NORMAL;
    	mSelectedPhotos.clear();
    	
    	// hide
		mButtonBar.setVisibility(View.GONE);
		
    	// notify adapter
    	WebThumbnailAdapter adapter = (WebThumbnailAdapter)mGridView.getAdapter();
    	if(adapter != null)
    		adapter.setViewMode(mViewMode);
    	mGridView.invalidateViews();
	}
	
    public void downloadBatch(View v)
    {
    	invokeDownloadService();
    }
    
    /**
     * Selection is tracked by contains/remove on GenericPhoto. The background changes at once on
     * the tapped view, because no full redraw happens here.
     */
    private void toggleSelectPhoto(int index, View v)
    {
    	// get photo
    	WebThumbnailAdapter adapter = (WebThumbnailAdapter)mGridView.getAdapter();
    	GenericPhoto photo = adapter.getItem(index);
    	
    	// add/remove from the list of selected photos
    	if(mSelectedPhotos.contains(photo))
    	{
    		mSelectedPhotos.remove(photo);
    		// reset bkg
    		v.setBackgroundResource(R.drawable.thumbnail_background);
    	}
    	else 
    	{
    		mSelectedPhotos.add(photo);
    		switch(mViewMode)
    		{
    		// Delete mode uses its own highlight; the download and move modes share the upload
    		// highlight.
    		case VIEW_MODE_DELETE:
    			// delete bkg
    			v.setBackgroundResource(R.drawable.thumbnail_background_delete);
    			break;
    			
    		default:
    			// upload/move bkg
        		v.setBackgroundResource(R.drawable.thumbnail_background_upload);
        		break;
    		}
    	}
    	
    	showSelectionCount();
    }
    
    /**
     * Example: three photos selected in move mode label the button with the move string plus "
     * (3)". Normal mode changes nothing.
     */
    private void showSelectionCount()
    {
    	switch(mViewMode)
		{
		case VIEW_MODE_DOWNLOAD:
			mDownloadButton.setText(getText(R.string.button_download_photo) + " (" + mSelectedPhotos.size() + ")");
			break;
			
		case VIEW_MODE_MOVE:
			mMoveButton.setText(getText(R.string.move) + " (" + mSelectedPhotos.size() + ")");
			break;
			
		case VIEW_MODE_DELETE:
			mDeleteButton.setText(getText(R.string.delete) + " (" + mSelectedPhotos.size() + ")");
			break;
			
		default:
			break;
		}
    }
    
    /**
     * Shares the photo's link as plain text, with the photo's toString() as the subject, through
     * the system chooser.
     */
    private void shareOneLink(int index)
	{
		WebThumbnailAdapter adapter = (WebThumbnailAdapter)mGridView.getAdapter();
    	GenericPhoto photo = adapter.getItem(index);
    	
    	Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, photo.getShareLinkUrl());
		intent.putExtra(Intent.EXTRA_SUBJECT, photo.toString());
		intent.setType("text/plain");
		startActivity(Intent.createChooser(intent, null));
	}
    
	private void copyOneLink(int index)
	{
		WebThumbnailAdapter adapter = (WebThumbnailAdapter)mGridView.getAdapter();
    	GenericPhoto photo = adapter.getItem(index);
    	
    	// Uses the android.text ClipboardManager, whose setText stores the link as plain text.
    	ClipboardManager clipman = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		clipman.setText(photo.getShareLinkUrl());
		Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Selection mode is left first, then the photo becomes the only item in mSelectedPhotos.
	 * EnsureCacheTask, composeEmailWithAttachment and the 405 return all read it from there.
	 */
	private void emailOneImage(int index)
	{
		WebThumbnailAdapter adapter = (WebThumbnailAdapter)mGridView.getAdapter();
    	GenericPhoto photo = adapter.getItem(index);
    	
    	// invoke e-mail
		hideButtonBar(null);
		mSelectedPhotos.add(photo);
    	// download in background in case it's not there
    	new EnsureCacheTask().execute(new Void[]{null});
	}
	
	/**
	 * The cached file for the photo id and mPhotoSize gets ".jpeg" appended to its name. If that
	 * file already exists, no rename is tried. If the rename fails, a toast is shown and the
	 * selection is cleared, so the 405 return has nothing to restore.
	 */
	private void composeEmailWithAttachment()
	{
		// rename image (cached) with .jpeg extension
		GenericPhoto photo = mSelectedPhotos.get(0);
		File cache = SettingsManager.getPhotoCachePath(photo.getPicasaId(), mPhotoSize);
		File attachment = new File(cache.getAbsolutePath() + ".jpeg");
		boolean success = attachment.exists() || cache.renameTo(attachment);
		if(!success)
		{
			showCannotAttachToast();
		}
		else
		{
	    	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, photo.toString());
			intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(attachment));
			startActivityForResult(Intent.createChooser(intent, null), 405);
		}
	}
	
	/**
	 * Static, so it uses only its arguments. The Handler delivers the message 10000 ms later on
	 * the calling thread, then renames the .jpeg file back to the plain cache name; errors are
	 * only logged.
	 */
	private static void restoreCache(final GenericPhoto selectedPhoto, final int photoSize)
	{
		// after a delay, put back original photo in cache		
		Handler asyncHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					File cache = SettingsManager.getPhotoCachePath(selectedPhoto.getPicasaId(), photoSize);
					File attachment = new File(cache.getAbsolutePath() + ".jpeg");
					attachment.renameTo(cache);
				}
				catch(Exception e)
				{
					Log.d(WebPhotoSelector.class.getName(), e.toString());
				}
			}
		};
		
		Message msg = new Message();
		asyncHandler.sendMessageDelayed(msg, 10000);
	}
	
	/**
	 * Shows a loading toast, fetches the selected photo through WebPhotoProxy off the main thread,
	 * then either composes the email or reports failure. mHasFailed carries the outcome from the
	 * background step to onPostExecute.
	 */
	private class EnsureCacheTask extends AsyncTask<Void, Void, Void>
	{
		private Toast mToast;
		private boolean mHasFailed = false;
		
		@Override
		protected void onPreExecute() 
		{
			mToast = Toast.makeText(WebPhotoSelector.this, R.string.label_loading, Toast.LENGTH_SHORT);
			mToast.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			// load full-sized image in cache
			try
			{
				// The photo was put in place by emailOneImage before execute, so index 0 is the
				// photo to attach.
				GenericPhoto photo = mSelectedPhotos.get(0);
				WebPhotoProxy.getPhoto(photo, true, mPhotoSize);
			}
			catch(Exception e)
			{
				Log.e(WebPhotoSelector.class.getName(), e.toString());
				mHasFailed = true;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			// The loading toast is dismissed whichever way the fetch ended.
			mToast.cancel();
			if(mHasFailed)
				showCannotAttachToast();
			else
				composeEmailWithAttachment();
		}
	}
	
	private void showCannotAttachToast()
	{
		// Clearing the selection stops a later 405 return from renaming a file that was never
		// attached.
		mSelectedPhotos.clear();
		Toast.makeText(this, R.string.attachment_failure, Toast.LENGTH_LONG).show();
	}
}
