package com.lanvelix.micasa.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.WebCallback;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.net.proxies.WebPhotoProxy;
import com.lanvelix.micasa.net.proxies.WebResult;

import java.util.ArrayList;

/**
 * Processes a photo move.
 */
public class WebPhotoMoveTask extends AsyncTask<String, Void, WebResult> {
	private TaskHelper taskHelper;
	private WebCallback mCallback;
	private ArrayList<GenericPhoto> mPhotos;
	private WebAlbum mAlbum;
	private Exception mException;
	
	/**
	 * Creates a WebPhotoMoveTask based on local vars.
	 * 
	 * @param Context context
	 * @param ArrayList<GenericPhoto> photos
	 * @param WebAlbum album
	 * @param WebCallback callback
	 */
	public WebPhotoMoveTask(Context context, ArrayList<GenericPhoto> photos, 
			WebAlbum album, WebCallback callback) {
		taskHelper = new TaskHelper(context);
		mPhotos = photos;
		mAlbum = album;
		mCallback = callback;
	}

	/**
	 * Shows a progress dialog.
	 */
	@Override
	protected void onPreExecute() {
		showProgress();
	}

	/**
	 * Moves photos.
	 */
	protected WebResult doInBackground(String... authToken) {
		WebResult result = null;
		
		try {
			for (GenericPhoto photo : mPhotos) {
				// The proxy receives the object returned by photo.clone(), not the list element
				// itself.
				GenericPhoto clone = photo.clone();
				result = WebPhotoProxy.move(authToken[0], clone, mAlbum.getId());
				// A failed move stops the loop, so the callback sees that failure.
				if (!result.isOK()) {
					break;
				}
			}
		}
		catch (Exception ex) {
			// A failure stops the loop, and earlier moves are not undone. The callback is then not
			// called, only the error is shown.
			mException = ex;
		}
		return result;
	}

	/**
	 * Processes the result of the batch move request.
	 */
	@Override
	protected void onPostExecute(WebResult result) {
		taskHelper.clearProgress();
		
		if (mCallback != null) {
			if (mException != null) {
				showError(mException);
			}
			else {
				mCallback.onWebResult(result);
			}
		}
	}
	
	/**
	 * Shows a progress dialog.
	 */
	private void showProgress() {
		taskHelper.showProgress(R.string.msg_web_photo_move_progress)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dlg) {
					// Cancelling skips onPostExecute, so the callback is not told how many photos
					// were moved.
					cancel(true);
				}
			});
	}
	
	/**
	 * Shows errors.
	 * 
	 * @param Exception ex
	 */
	private void showError(Exception ex) {
		taskHelper.showError(ex, R.string.title_web_photo_move_failure, R.string.msg_web_failure);
	}
}
