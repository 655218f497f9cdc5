/*
 * Shows the photo upload queue and turns images shared into the app into queued uploads. refresh
 * lists the PhotoUploadQueue singleton's current item first and its pending items after it. A send
 * intent starts LoadPhotosTask, which resolves each Uri to an upload record in the background,
 * pushes each record onto the queue and hands the batch to mReceivedPhotos.
 * onAuthenticationComplete then drives the rest of the chain: an optional caption prompt, an
 * optional album picker, then invokeUploadService, which sets the target album and starts
 * PhotoUploadService. Once that service is started, a flag kept across recreation stops the same
 * intent from being imported again.
 */
package com.lanvelix.micasa.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.compat.AsyncTask;
import com.lanvelix.micasa.db.LocalPhotoHelper;
import com.lanvelix.micasa.db.MediaHelper;
import com.lanvelix.micasa.managers.PhotoUploadQueue;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.InstantPhoto;
import com.lanvelix.micasa.models.LocalMedia;
import com.lanvelix.micasa.models.LocalMediaUploadInfo;
import com.lanvelix.micasa.models.Size;
import com.lanvelix.micasa.net.MediaDownloadProxy;
import com.lanvelix.micasa.services.PhotoUploadService;
import com.lanvelix.micasa.services.UploadService;
import com.lanvelix.micasa.ui.activities.base.TransferQueueRenderer;
import com.lanvelix.micasa.ui.components.LocalImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoUploadQueueRenderer extends TransferQueueRenderer {
	private static final String TAG = "PhotoUploadQueueRender";
	/**
	 * Key under which mWasSendIntentHandled is kept in the saved instance state.
	 */
	private static final String WAS_SEND_INTENT_HANDLED = "wasSendIntentHandled";
	/**
	 * The current item and list that were last given to the adapter; refresh compares against them
	 * to decide whether to rebuild.
	 */
	private LocalMediaUploadInfo mCurrentItem;
	private ArrayList<LocalMediaUploadInfo> mItems;
	/**
	 * Album id given to every received photo; it starts as the configured default and is replaced
	 * by the album picker's result.
	 */
	private String mDefaultAlbumId;
	/**
	 * Batch from the latest send intent; it stays null until LoadPhotosTask finishes without an
	 * exception.
	 */
	private ArrayList<LocalMediaUploadInfo> mReceivedPhotos;
	private boolean mPromptForCaption;
	private boolean mPromptForAlbum;
	/**
	 * Set only by invokeUploadService.
	 */
	private boolean mWasSendIntentHandled = false;
	/**
	 * Non-null only while the caption dialog exists; the dismiss listener clears it.
	 */
	private AlertDialog mCaptionAlert;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.photo_upload_queue);

		// This is restored before the intent is examined because a recreated activity gets the
		// same send intent back from getIntent and must skip it once the upload has been started.
		if(savedInstanceState != null && savedInstanceState.containsKey(WAS_SEND_INTENT_HANDLED)) {
			mWasSendIntentHandled = savedInstanceState.getBoolean(WAS_SEND_INTENT_HANDLED);
		}

		// Check for caller intent
		Intent intent = getIntent();
		if(intent != null) {
			Log.d(TAG, "Received intent "+intent);

			mDefaultAlbumId = SettingsManager.getDefaultAlbumId(this);
			mPromptForCaption = SettingsManager.getPromptForDescriptionOnManualUpload(this);
			mPromptForAlbum = SettingsManager.getPromptForAlbum(this);

			String action = intent.getAction();
			String type = intent.getType();

			// Only image types are handled; e.g. a SEND with type "image/jpeg" loads one photo,
			// while "video/mp4" or a missing type or action loads nothing.
			if(action != null && (type != null && !mWasSendIntentHandled)) {
				if(Intent.ACTION_SEND.equals(action)) {
					if(type.startsWith("image/")) {
						this.handleSendImage(intent); // Handle single image being sent
					}
				} else if(Intent.ACTION_SEND_MULTIPLE.equals(action)) {
					if(type.startsWith("image/")) {
						this.handleSendMultipleImages(intent); // Handle multiple images being sent
					}
				}
			}
		}

		// The list is drawn now; LoadPhotosTask pushes the shared items onto the queue later, in
		// the background.
		refresh();
	}

	@Override
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);

		if(outState != null) {
			// Saving the flag means a rotation after the upload has started does not import the
			// shared images a second time.
			outState.putBoolean(WAS_SEND_INTENT_HANDLED, mWasSendIntentHandled);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == ACTION_WEBALBUM_PICKER && resultCode == RESULT_OK) {
			// The picker returns the chosen album under "targetAlbumId", and it replaces the
			// default for this batch.
			mDefaultAlbumId = data.getStringExtra("targetAlbumId");
			// A recreated activity is still loading the shared images; it uploads them to this album.
			if(mReceivedPhotos == null) {
				// With the prompt turned off, the next loadTargetAlbumList goes straight to
				// invokeUploadService with the album picked here.
				mPromptForAlbum = false;
			} else {
				invokeUploadService();
			}
		}

	}

	@Override
	public void onDestroy() {
		// A failure while dismissing is only logged, so super.onDestroy still runs; dismissing
		// here keeps the caption dialog from outliving the activity.
		try {
			if(mCaptionAlert != null) {
				mCaptionAlert.dismiss();
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		super.onDestroy();
	}

	protected void refresh() {
		PhotoUploadQueue queue = PhotoUploadQueue.getInstance();
		// The items are copied into a new list, so inserting the current item never changes the
		// queue's own list and mItems keeps this snapshot.
		ArrayList<LocalMediaUploadInfo> items = new ArrayList<LocalMediaUploadInfo>(queue.getPendingItems());
		LocalMediaUploadInfo currentItem = queue.getCurrentItem();
		boolean active = (currentItem != null);
		
		showTransferProgress(active);
		setTransferProgress(queue.getProgressPercent());
		
		if(active) {
			// The uploading item goes first; e.g. current C with pending [A, B] is listed as [C,
			// A, B].
			items.add(0, currentItem);
		}
		
		// The adapter is rebuilt only when the uploading item or the listed items change.
		if(mCurrentItem != currentItem || !items.equals(mItems)) {
			// mCurrentItem is compared by reference and the lists by element equality; on the
			// first call mItems is null, so an adapter is always set.
			setAdapter(new ItemAdapter(this, items));
		}
		
		mCurrentItem = currentItem;
		mItems = items;
	}

	@Override
	protected void cancelAll() {
		// Cancels through the same PhotoUploadQueue singleton that refresh reads.
		PhotoUploadQueue.getInstance().cancel();
	}

	/**
	 * Whether the file lies inside this application's private data directory
	 */
	private boolean isInPrivateDataDir(File file) throws IOException {
		String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
		String path = file.getCanonicalPath();
		// Canonical paths resolve symbolic links and ".." parts, and the separator check keeps a
		// sibling from matching: with base "/d/app", both "/d/app" and "/d/app/f" match but
		// "/d/appx" does not.
		return path.equals(base) || path.startsWith(base + File.separator);
	}

	/**
	 * Send a single image to the queue
	 */
	private void handleSendImage(Intent intent) {
		Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		// A send without EXTRA_STREAM loads nothing and the screen shows only the queue.
		if(imageUri != null) {
			LoadPhotosTask task = new LoadPhotosTask();
			task.execute(imageUri); // Add the incoming image info into the upload queue
		}
	}

	/**
	 * Send a list of images to the queue
	 */
	private void handleSendMultipleImages(Intent intent) {
		ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		if(imageUris != null) {
			LoadPhotosTask task = new LoadPhotosTask();
			// All Uris are resolved in a single background run of one task.
			task.execute(imageUris.toArray(new Uri[imageUris.size()])); // Add the incoming image info into the upload queue
		}
	}

	@Override
	public void onAuthenticationComplete() {
		// The caption, album and upload steps start only from here.
		promptForCaption();
	}

	private void promptForCaption() {
		// When prompting is off, the chain goes straight on to loadTargetAlbumList.
		if(mPromptForCaption) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// Set the dialog title
			builder.setTitle(getString(R.string.title_photo_caption_prompt));

			// Set up the input
			final EditText input = new EditText(this);
			input.setHint(getString(R.string.title_photo_caption_hint));
			builder.setView(input);

			// Set up the buttons
			builder.setPositiveButton(getString(R.string.action_upload), new DialogInterface.OnClickListener() { 
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					for(LocalMediaUploadInfo photo : mReceivedPhotos) {
						// The same text is set on every photo in the batch; an empty field gives
						// each photo an empty description.
						photo.setDescription(input.getText().toString());
					}

					// Only the Upload button continues the chain.
					loadTargetAlbumList();
				}
			});
			builder.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancel clears the descriptions and stops here, with no album prompt and no
					// service start.
					for(LocalMediaUploadInfo info : mReceivedPhotos) {
						info.setDescription(null);
					}
				}
			});

			mCaptionAlert = builder.create(); 
			mCaptionAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Cleared so that onDestroy does not dismiss a dialog that is already gone.
					mCaptionAlert = null;
				}
			});
			mCaptionAlert.show();
		} else {
			loadTargetAlbumList();
		}
	}

	private void loadTargetAlbumList() {
		// An empty batch, where no Uri resolved, only shows a toast; no service is started and the
		// intent stays unhandled.
		if(mReceivedPhotos.size() == 0) {
			Toast.makeText(this, R.string.msg_web_photo_batch_empty, Toast.LENGTH_LONG).show();
		} else if(mPromptForAlbum) {
			// The picker's answer comes back through onActivityResult.
			pickAlbum();
		} else {
			invokeUploadService();
		}
	}

	private void pickAlbum() {
		Intent intent = new Intent(this, DialogContainer.class);
		intent.putExtra("actionId", ACTION_WEBALBUM_PICKER);
		intent.putExtra(DialogContainer.TITLE, getString(R.string.title_upload_to));
		// The request code matches the "actionId" extra, so onActivityResult can recognise the
		// picker's reply.
		startActivityForResult(intent, ACTION_WEBALBUM_PICKER);
	}

	private void invokeUploadService() {
		// LoadPhotosTask already pushed these same objects onto the queue, so setting the album
		// here changes the queued records just before the service is started.
		for(LocalMediaUploadInfo info : mReceivedPhotos) {
			info.setTargetAlbumId(mDefaultAlbumId);
		}

		Intent intent = new Intent(this, PhotoUploadService.class);
		intent.putExtra("requestType", UploadService.UPLOAD_MANY);
		startService(intent);

		// The flag is set only after the service starts, so a recreation before this point imports
		// the intent again.
		mWasSendIntentHandled = true;

		Toast.makeText(this, R.string.toast_launch_upload, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Resolves shared Uris to upload records off the main thread, keeping any exception for
	 * onPostExecute to report.
	 */
	private class LoadPhotosTask extends AsyncTask<Uri, Void, ArrayList<LocalMediaUploadInfo>> {
		private Exception mException;

		protected void onPreExecute() {
			showTransferProgress(true, true);
		}

		@Override
		protected ArrayList<LocalMediaUploadInfo> doInBackground(Uri... imageUris) {
			ArrayList<LocalMediaUploadInfo> result;
			try {
				result = new ArrayList<LocalMediaUploadInfo>();
				// Each Uri tries the media store, or else a direct file path or a URL to download,
				// and then MediaHelper's path lookup; a Uri that none of these resolves is
				// skipped.
				for(Uri imageUri : imageUris) {
					LocalMediaUploadInfo uploadInfo = null;
					
					// If the Uri points into the media store
					String authority = imageUri.getAuthority();
					if("media".equals(authority)) {
						String selection = "_id = ?"; // Limit the search to the provided Uri
						// E.g. a media Uri ending in "/42" queries for the row with _id 42, and
						// only the first match is used.
						String[] selectionArgs = { imageUri.getLastPathSegment() };
						ArrayList<LocalMedia> deviceAlbumItems = LocalPhotoHelper.list(
								PhotoUploadQueueRenderer.this, selection, selectionArgs,
								1000, null);

						if(deviceAlbumItems.size() > 0) {
							uploadInfo = new LocalMediaUploadInfo(deviceAlbumItems.get(0), mDefaultAlbumId);
						}
					} else {
						// If the path is for a valid file
						// Ensure path is a valid file location
						File tgt = new File(imageUri.getPath());
						// Files inside the app's own data directory are refused even when they
						// exist.
						if(isInPrivateDataDir(tgt)) {
							Log.w(TAG, "Ignoring application data file "+imageUri);
						} else if(tgt.exists()) {
							uploadInfo = new InstantPhoto(tgt, mDefaultAlbumId);
							// Records built from a file are marked restricted; media-store records
							// are left as created.
							uploadInfo.setRestricted(true);
						} else {
							// We may need to download the image to the local cache.
							String uriString = imageUri.getLastPathSegment();
							if(URLUtil.isValidUrl(uriString)) {
								Size sz = new Size(0, 0, "-tmp");
								File itemPath = SettingsManager.getMediaCachePath(PhotoUploadQueueRenderer.this, getAccount(), 
										false, sz);
								// The cache file is named by the URL string's hashCode in decimal,
								// which may carry a minus sign, so a repeated URL reuses the same
								// file name.
								File localCache = new File(itemPath, Integer.toString(uriString.hashCode()));
								
								MediaDownloadProxy dwnProxy = new MediaDownloadProxy(null);
								dwnProxy.download(uriString, localCache);
								
								// Add the newly downloaded item to the list and ensure that it is restricted
								uploadInfo = new InstantPhoto(localCache, mDefaultAlbumId);
								uploadInfo.setRestricted(true);
							}
						}
					}

					// This fallback also catches media-store Uris with no matching row, and it
					// applies the same existence and private-directory checks.
					if(uploadInfo == null) {
						String item = MediaHelper.getPath(PhotoUploadQueueRenderer.this, imageUri);
						if(item != null) {
							File tgt = new File(item);
							if(tgt.exists() && !isInPrivateDataDir(tgt)) {
								uploadInfo = new InstantPhoto(tgt, mDefaultAlbumId);
								uploadInfo.setRestricted(true);
							}
						}
					}

					if(uploadInfo != null) {
						result.add(uploadInfo);
						// Each record is pushed at once, before a caption or album is chosen, so a
						// failure on a later Uri leaves the earlier records in the queue.
						PhotoUploadQueue.getInstance().push(uploadInfo);
					}
				}
			} catch(Exception ex) {
				// Any exception makes the whole result null, and onPostExecute then shows the
				// error instead of continuing.
				mException = ex;
				result = null;
				Log.e(TAG, "Error in LoadPhotosTask", ex);
			}

			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<LocalMediaUploadInfo> result) {
			if(mException != null) {
				showException(mException);
			} else {
				// This must be set before ensureDefaultAccount, because the caption, album and
				// upload steps all read mReceivedPhotos.
				mReceivedPhotos = result;

				ensureDefaultAccount();
			}
		}
	}

	/**
	 * Binds a fixed snapshot list to rows; refresh replaces the whole adapter instead of changing
	 * its list.
	 */
	private class ItemAdapter extends BaseAdapter {
		private ArrayList<LocalMediaUploadInfo> mItems;
		private final LayoutInflater mInflater;

		public ItemAdapter(Context context, ArrayList<LocalMediaUploadInfo> items) {
			mItems = items;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the list view never asks getView for a row.
			return (mItems == null) ? 0 : mItems.size();
		}

		@Override
		public LocalMediaUploadInfo getItem(int position) {
			return (mItems == null) ? null : mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they shift whenever the list is rebuilt in a different
			// order.
			return position;
		}

		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			LocalMediaUploadInfo info = getItem(position);

			View view;
			if(convertView == null) {
				// The row is inflated without a parent, hence the lint suppression, so its root
				// layout params from XML are not applied.
				view = mInflater.inflate(R.layout.view_upload_queue_item, null);
			} else {
				view = convertView;
			}

			LocalImageView img = (LocalImageView)view.findViewById(R.id.image);
			TextView txt = (TextView)view.findViewById(R.id.title);
			// Rows are reused through convertView, so both branches set the image and the text to
			// replace an earlier row's content.
			LocalMedia media = info.getMedia();
			
			if(media  == null) {
				// Without a media record, show the source file instead
				img.setImageDrawable(null);
				txt.setText(info.getSourceFile().toString());
			} else {
				img.load(media.getThumbnailLoadInfo());
				txt.setText(media.getTitle());
			}

			return view;
		}
	}

}
