/*
 * Shows a full-screen gallery of the photos a query string returns, and lets the user share or
 * copy the current photo's link, download it, email it or run a slideshow. onCreate reads
 * settings, the intent's query and position, and any saved state, then builds the UI and asks
 * PublicPhotoManager for the photos; its callback fills the gallery and selects mPosition. A
 * running slideshow is marked by a non-null mSlideShowHandler, while mSlideShowInProgress records
 * that it must restart in onResume. Emailing passes the chosen photo through mSelectedPhotos to a
 * background fetch, then to an email chooser, then to a delayed delete of the attachment file.
 */
package com.lanvelix.micasa.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.VideoPlayCallback;
import com.lanvelix.micasa.callbacks.WebPhotoCallback;
import com.lanvelix.micasa.managers.PublicPhotoManager;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.net.proxies.WebPhotoProxy;
import com.lanvelix.micasa.net.proxies.WebPhotoResult;
import com.lanvelix.micasa.services.MediaDownloadService;
import com.lanvelix.micasa.ui.adapters.WebImageAdapter;
import com.lanvelix.micasa.ui.compat.ActionActivity;

import java.io.File;
import java.util.ArrayList;

public class PublicPhotoBrowser extends ActionActivity {
	
	/**
	 * Bundle key for whether the slideshow should resume after the activity is recreated.
	 */
	private static final String SLIDE_SHOW_IN_PROGRESS = "slideShowInProgress";
	/**
	 * 10*60*1000 = 600000 ms, ten minutes of slides after which mSlideShowTask clears the
	 * keep-screen-on flag.
	 */
	private static final int SLIDE_SHOW_SLEEP_TIME = 10*60*1000;
	
	private Gallery mGallery;
	private String mQuery;
	/**
	 * Taken from the intent, then from saved state, then advanced by the slideshow; syncGallery
	 * clamps it into the gallery's range.
	 */
	private int mPosition = 0;
	private boolean mShowCaption = true;
	private int mSlideShowInterval = 3000;
	private boolean mSlideShowRandom = false;
	/**
	 * Non-null only while a slideshow runs; endSlideShow sets it back to null, and the item click
	 * listener checks it to decide whether to toggle the action bar.
	 */
	private Handler mSlideShowHandler;
	/**
	 * Used both to fetch the photo and to build its cache path, so composing and deleting the
	 * attachment find the same file.
	 */
	private int mPhotoSize = 800;
	/**
	 * Set by onPause when a slideshow was running and restored from saved state; cleared by a tap
	 * on the gallery.
	 */
	private boolean mSlideShowInProgress = false;
	private int mSlideShowElapsedTime = 0;
	/**
	 * Holds the one photo being emailed, read at index 0 by the task, by
	 * composeEmailWithAttachment and by onActivityResult.
	 */
	private ArrayList<GenericPhoto> mSelectedPhotos = new ArrayList<GenericPhoto>();

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SettingsManager settingsManager = SettingsManager.getInstance();
		mShowCaption = settingsManager.getBrowsingCaption(this);
		mSlideShowInterval = settingsManager.getSlideShowInterval(this);
		mSlideShowRandom = settingsManager.getSlideshowRandom(this);
		mPhotoSize = settingsManager.getWebPhotoSize(this);
		
		// Runs before the saved state is read, so a saved position overrides the intent's
		// position.
		parseIntent();
		
		if(savedInstanceState != null)
		{
			if(savedInstanceState.containsKey("position")){
				mPosition = savedInstanceState.getInt("position",0);
			}
			if(savedInstanceState.containsKey(SLIDE_SHOW_IN_PROGRESS)){
				mSlideShowInProgress = savedInstanceState.getBoolean(SLIDE_SHOW_IN_PROGRESS,false);
			}
		}
		
		// initUI must come first because the query callback uses mGallery.
		initUI();
		queryItems();
	}

	
	private void parseIntent(){
		
		//compute query and position parameters
		mQuery = getIntent().getExtras().getString("query");
		mPosition = getIntent().getExtras().getInt("position", 0);
		
	}
	
	private void initUI(){
		
		// hide the status bar
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    // requestFeature is only allowed before setContentView, which is why this comes before the
	    // layout is set.
	    if(android.os.Build.VERSION.SDK_INT>= 11){
	    	// set the overlay action bar content
	    	getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
	    }else{
	    	getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    }
	    

	    // setup the gallery layout
		setContentView(R.layout.photo_browser);
		
		setTitle(mQuery);
		
		mGallery = (Gallery) findViewById(R.id.gallery);
		
		// A tap during a slideshow only stops it; a tap while none runs toggles the action bar.
		// The handler is checked before endSlideShow sets it to null.
		mGallery.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				if(mSlideShowHandler == null){
					toggleActionBar();	
				}

				
				//stop the slideshow
				endSlideShow(true);
				// Cleared so onResume does not restart the slideshow the user just stopped.
				mSlideShowInProgress  =false;
				
			}
		});

		
		
	}
	

	
	private void queryItems(){
		
		
		
		PublicPhotoManager.getInstance().getPhotos(this, mQuery, new WebPhotoCallback() {
			
			@Override
			public void onWebPhotoResult(WebPhotoResult result) {
				showItems(result.items);
				
			}
		});
		
		
		
	}
	
	private void showItems(ArrayList<GenericPhoto> items){
		
		TextView emptyText = (TextView) findViewById(R.id.empty);
		
		if( items != null && items.size()> 0){
			//create the web photo adapter
			WebImageAdapter adapter = new WebImageAdapter(this, items, mVideoPlayCallback, false, -1, mShowCaption);
			// The adapter must be set before syncGallery, because its clamping reads
			// mGallery.getCount().
			mGallery.setAdapter(adapter);
			
			//show selected item for gallery
			syncGallery();
			
			emptyText.setVisibility(View.GONE);
			
		}else{			
			emptyText.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Save the current state
	 */
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putString("query", mQuery);
		// Saves the gallery's current selection, which the slideshow may have moved past the
		// stored mPosition.
		bundle.putInt("position", mGallery.getSelectedItemPosition());
		// True if a slideshow runs now or is waiting to resume after onPause, so recreation
		// restarts it.
		bundle.putBoolean(SLIDE_SHOW_IN_PROGRESS, mSlideShowInProgress || (mSlideShowHandler!=null));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getSupportMenuInflater().inflate(R.menu.web_photo_browser_social_opt, menu);
		return true;

	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Opening the menu shows the action bar again after a slideshow or a tap has hidden it.
		if(!isActionBarVisible()){
			showActionBar();
		}
		
		return true;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {


		boolean retVal = true;
		switch (item.getItemId()) {



		case R.id.share_link:
			shareOneLink();
			break;
		case R.id.copy_link:
			copyOneLink();
			break;
		case R.id.slideshow:
			startSlideShow(true);
			break;
		case R.id.photo_download:
			downloadPhoto();
			break;
		case R.id.email_image:
			emailOneImage();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
			
		}



		return retVal;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		// 405 is the request code composeEmailWithAttachment uses; the result code is ignored, so
		// the file is removed whatever the user chose.
		case 405:
			// delete the temporary attachment file once the email chooser returns
			if (mSelectedPhotos.size() > 0) {
				removeTempPhoto(mSelectedPhotos.get(0), mPhotoSize);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(mSlideShowInProgress){
			startSlideShow(true);
		}
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
		//stop the slide show
		if(mSlideShowHandler != null){
			// Set before endSlideShow sets the handler to null, so onResume restarts the
			// slideshow; false means no toast.
			mSlideShowInProgress = true;
			endSlideShow(false);
		}
	}
	
	private void downloadPhoto() {
		// The adapter is only set once the query callback delivers items, so each action on the
		// current photo does nothing before then.
		if(mGallery.getAdapter() == null) return;
		GenericPhoto photo = (GenericPhoto) mGallery.getAdapter().getItem(
				mGallery.getSelectedItemPosition());
		
		File file = SettingsManager.getInstance().getPhotoDownloadPath(this, photo);
		
		// An existing file prompts the user: Yes downloads the same photo again, Rename downloads
		// a clone titled with the local photo name, No does nothing.
		if(file.exists()){
			//show warning message
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.confirm));
	        builder.setMessage(getString(R.string.msg_confirm_download_overwrite));
	        builder.setIcon(R.drawable.ic_dialog_alert);
	        
	        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
	        	
	        	@Override
	        	public void onClick(DialogInterface dialog, int id) {
	        		launchDownloadService(photo);      
	        	}

  


	        });
	        
	        final GenericPhoto finalPhoto = photo;
	        builder.setNeutralButton(getString(R.string.button_rename), new DialogInterface.OnClickListener() {
	        	
	        	@Override
	        	public void onClick(DialogInterface dialog, int id) {   
	        		// Works on a clone so the title of the photo the gallery shows is not changed.
	        		GenericPhoto newPhoto = finalPhoto.clone();
	        		newPhoto.setTitle(SettingsManager.getLocalPhotoName(finalPhoto));
	        		launchDownloadService(newPhoto);
	        	}




	        });
	        
	        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
	        	
	        	@Override
	        	public void onClick(DialogInterface dialog, int id) {        		
	        	}


	        });
	        
	        final AlertDialog alert = builder.create();
	        alert.show();
	       	        
		}else{
			launchDownloadService(photo);
		}
		
	}
	
	private void launchDownloadService(GenericPhoto photo){
		ArrayList<GenericPhoto> photos = new ArrayList<GenericPhoto>();
		photos.add(photo);
		
		// The service intent takes a list, so the single photo is wrapped in a one-element list.
		Intent intent = MediaDownloadService.createIntent(this, photos, false);
		startService(intent);
		
	}
	
	private void syncGallery() {

		// make sure to handle an out of range index as result of back ward and
		// forward traversal
		if (mPosition < 0) {
			mPosition = 0;
		}
		// Example: with 5 items and mPosition 7, the selection becomes 4.
		if (mPosition >= mGallery.getCount()) {
			mPosition = mGallery.getCount() - 1;
		}

		
		mGallery.setSelection(mPosition);
		
		

	}
	
	private void startSlideShow(boolean showToast){	
		
		hideActionBar();

		if(mSlideShowHandler == null){
			mSlideShowHandler = new Handler();
		}
		// Removing a pending task first keeps repeated starts, such as from the menu and then from
		// onResume, from queuing two slide timers.
		mSlideShowHandler.removeCallbacks(mSlideShowTask);
		//the first slide change comes after three quarters of an interval
		mSlideShowHandler.postDelayed(mSlideShowTask, (long) (0.75*mSlideShowInterval));
		
		if(showToast)Toast.makeText(this, R.string.msg_slideshow_started, Toast.LENGTH_LONG).show();
		
		//reset the slideshow elapsed time
		mSlideShowElapsedTime = 0;
		
		//aquire a wake lock to keep the screen on
		aquireWakeLock();
		
	}
	
	private void endSlideShow(boolean showToast){
	
		releaseWakeLock();
		
		if(mSlideShowHandler != null){
			mSlideShowHandler.removeCallbacks(mSlideShowTask);
			// The null value is how onPause, the item click listener and onSaveInstanceState tell
			// that no slideshow is running.
			mSlideShowHandler = null;
			if(showToast)Toast.makeText(this, R.string.msg_slideshow_stopped, Toast.LENGTH_SHORT).show();
		}
		

		

	}
	
	/**
	 * Keep the device from sleeping
	 */
	private void aquireWakeLock(){
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Release the previous wakelock
	 */
	private void releaseWakeLock(){
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	
	private VideoPlayCallback mVideoPlayCallback = new VideoPlayCallback() {
		
		@Override
		public void onVideoPlayRequest(int position) {
			// The adapter reports which item asked for playback, and that photo goes to
			// WebVideoPlayer as the "photo" extra.
			WebImageAdapter adapter = (WebImageAdapter) mGallery.getAdapter();
			GenericPhoto photo = adapter.getItem(position);
			Intent intent = new Intent(PublicPhotoBrowser.this, WebVideoPlayer.class);
			intent.putExtra("photo", photo);
			startActivity(intent);
		}
	};
	
	private void shareOneLink() {
		if(mGallery.getAdapter() == null) return;
		
		GenericPhoto photo = (GenericPhoto) mGallery.getAdapter().getItem(
				mGallery.getSelectedItemPosition());

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, photo.getShareLinkUrl());
		intent.putExtra(Intent.EXTRA_SUBJECT, photo.toString());
		intent.setType("text/plain");

		startActivity(Intent.createChooser(intent, null));

	}
	
	private void copyOneLink() {
		if(mGallery.getAdapter() == null) return;
		GenericPhoto photo = (GenericPhoto) mGallery.getAdapter().getItem(
				mGallery.getSelectedItemPosition());

		ClipboardManager clipman = (ClipboardManager) this
				.getSystemService(Context.CLIPBOARD_SERVICE);

		// Puts the link on the clipboard as plain text through the android.text ClipboardManager
		// API.
		clipman.setText(photo.getShareLinkUrl());

		Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT)
				.show();

	}

	
	private void emailOneImage(){
		if(mGallery.getAdapter() == null) return;
		
		GenericPhoto photo = (GenericPhoto) mGallery.getAdapter().getItem(mGallery.getSelectedItemPosition());
		// Cleared first so the list holds only the current photo, which later steps read at index
		// 0.
		mSelectedPhotos.clear();
		mSelectedPhotos.add(photo);
		// The photo is fetched off the UI thread; onPostExecute then composes the email or reports
		// failure.
		new PrepareAttachmentTask().execute((Void)null);
	}
	
	private void composeEmailWithAttachment(){
		
		GenericPhoto photo = mSelectedPhotos.get(0);
		//rename the cached photo with a jpeg extension to attach it
		File tempPhotoFile = SettingsManager.getPhotoCachePath(photo.getPicasaId(),mPhotoSize);
		File file = new File(tempPhotoFile.getAbsolutePath() + ".jpeg");
		// A .jpeg file left from an earlier attach is reused; because of the short-circuit, the
		// rename is only tried when that file is absent. If both fail, the failure toast is shown.
		Boolean bret = file.exists();
		bret = bret || tempPhotoFile.renameTo(file);
		
		if(!bret){
			showCannotAttachToast();
		}else{
			Intent intent = new Intent(Intent.ACTION_SEND);

			intent.setType("plain/text");
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, photo.toString());
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			// Request code 405 makes onActivityResult schedule deletion of the .jpeg file.
			startActivityForResult(Intent.createChooser(intent, null), 405);
		}
	}
	
	/**
	 * Delete the attached photo file after a delay
	 */
	private static void removeTempPhoto(final GenericPhoto selectedPhoto, final int photoSize){
		// The Handler belongs to the calling thread, here the UI thread in onActivityResult, so
		// handleMessage runs there once the delay passes.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				try {					
					// Rebuilds the same .jpeg path as composeEmailWithAttachment from the photo id
					// and size; any error is only logged.
					File tempPhotoFile = SettingsManager.getPhotoCachePath(selectedPhoto.getPicasaId(),photoSize);
					File file = new File(tempPhotoFile.getAbsolutePath() + ".jpeg");
					file.delete();					
				} catch (Exception e) {
					Log.d(WebPhotoSelector.class.getName(), e.toString());
				}
			}
		};

		Message message = new Message();
		// The empty message serves only to trigger handleMessage after 10000 ms, that is ten
		// seconds.
		handler.sendMessageDelayed(message, 10000);
	}
	
	private void showCannotAttachToast(){
		// Drops the selected photo so the failed attachment leaves no stale entry.
		mSelectedPhotos.clear();
		Toast.makeText(this, R.string.attachment_failure, Toast.LENGTH_LONG).show();
	}
	
	private class PrepareAttachmentTask extends AsyncTask<Void, Void, Void>{
		
		private Toast mToast;
		/**
		 * Written on the background thread and read in onPostExecute, which runs on the UI thread
		 * once doInBackground has returned.
		 */
		private boolean mHasFailed = false;
		
		
		@Override
		protected void onPreExecute() {
			mToast = Toast.makeText(PublicPhotoBrowser.this, R.string.label_loading, Toast.LENGTH_SHORT);
			mToast.show();			
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				GenericPhoto photo = mSelectedPhotos.get(0);
				// Any exception from the fetch marks the task as failed instead of ending it.
				WebPhotoProxy.getPhoto(photo, true, mPhotoSize);
			} catch (Exception e) {
				Log.e(WebPhotoSelector.class.getName(), e.toString());
				mHasFailed = true;
			}
				
			
			return null;
		}

		/************************************************************************************************
		 * Executed in the UI thread. Compose the email or report the failure.
		 ************************************************************************************************/
		@Override
		protected void onPostExecute(Void result) {
			// Hides the loading toast before the email chooser or the failure message appears.
			mToast.cancel();
			if(mHasFailed){
				showCannotAttachToast();
			}else {				
				composeEmailWithAttachment();				
			}
			
		}
		
	}
	
	private Runnable mSlideShowTask = new Runnable() {

		@Override
		public void run() {

			// Removes any other pending copy of this task, so that after the re-post at the end
			// only one stays queued.
			mSlideShowHandler.removeCallbacks(this);

			if (mSlideShowRandom) {
				
				// Math.random() is in [0, 1), so the index is from 0 to count - 1. For example, 10
				// items give 0 to 9. Without an adapter the count is 0.
				mPosition = (int) Math.floor(mGallery.getCount() * Math.random());
				
				
				
				
			} else {
				// In sequential mode the next index follows the current selection, so a manual
				// swipe during the slideshow is taken into account.
				mPosition = mGallery.getSelectedItemPosition();
				mPosition++;
			}
			
			mSlideShowElapsedTime += mSlideShowInterval;
			// After ten minutes only the keep-screen-on flag is cleared; slides keep changing.
			if(mSlideShowElapsedTime >= SLIDE_SHOW_SLEEP_TIME){
				releaseWakeLock();
			}
			
			// Wraps the sequential index around; e.g. with 10 items, selection 9 becomes 10 and
			// then 0.
			if(mPosition >= mGallery.getCount()){
				mPosition = 0;
			}
			
			syncGallery();

			// Every later change comes one full interval apart, unlike the shorter first delay set
			// in startSlideShow.
			mSlideShowHandler.postDelayed(this, mSlideShowInterval);
		}
	};

}
