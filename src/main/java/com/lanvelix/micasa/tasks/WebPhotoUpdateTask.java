package com.lanvelix.micasa.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.WebCallback;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.net.proxies.WebPhotoProxy;
import com.lanvelix.micasa.net.proxies.WebResult;

/**
 * Processes a photo update based on auth token.
 */
public class WebPhotoUpdateTask extends AsyncTask<String, Void, WebResult> {
	private TaskHelper taskHelper;
	private WebCallback mCallback;
	private GenericPhoto mPhoto;
	private Exception mException;
	
	/**
	 * Creates a WebPhotoUpdateTask instance based on local vars.
	 * 
	 * @param Context context
	 * @param GenericPhoto photo
	 * @param WebCallback callback
	 */
	public WebPhotoUpdateTask(Context context, GenericPhoto photo, 
			WebCallback callback) {
		taskHelper = new TaskHelper(context);
		mPhoto = photo;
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
	 * Updates a photo.
	 */
	protected WebResult doInBackground(String... authToken) {
		WebResult result = null;
		
		try {
			result = WebPhotoProxy.update(authToken[0], mPhoto);
		}
		catch (Exception ex) {
			// Kept for onPostExecute, where it is shown in place of calling the callback.
			mException = ex;
		}
		return result;
	}

	/**
	 * Processes the update result.
	 */
	@Override
	protected void onPostExecute(WebResult result) {
		taskHelper.clearProgress();
		
		if (mCallback != null) {
			if (mException != null) {
				showError(mException);
			}
			else {
				// The result goes to the callback whatever its response code. Only an exception is
				// shown as an error.
				mCallback.onWebResult(result);
			}
		}
	}
	
	/**
	 * Shows a progress dialog.
	 */
	private void showProgress() {
		taskHelper.showProgress(R.string.msg_web_photo_update_progress)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dlg) {
					// Cancelling skips onPostExecute, so the callback is not called.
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
		taskHelper.showError(ex, R.string.title_web_photo_update_failure, R.string.msg_web_failure);
	}
}
