/*
 * Deletes each photo in the list, one request at a time on a background thread, with the first
 * string given to execute as the auth token. A cancelable progress dialog runs meanwhile;
 * afterwards the callback gets one result per photo in list order, or an error dialog is shown if
 * any delete threw.
 */
package com.lanvelix.micasa.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.WebBatchCallback;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.net.proxies.WebPhotoProxy;
import com.lanvelix.micasa.net.proxies.WebResult;

import java.util.ArrayList;

/**
 * Deletes a list of photos based on auth token.
 */
public class WebPhotoDeleteTask extends AsyncTask<String, Void, ArrayList<WebResult>> {
	private TaskHelper taskHelper;
	private WebBatchCallback mCallback;
	private ArrayList<GenericPhoto> mPhotos;
	private Exception mException;

	/**
	 * Creates a WebPhotoDeleteTask based on local vars.
	 * 
	 * @param Context context
	 * @param ArrayList<GenericPhoto> photos
	 * @param WebBatchCallback callback
	 */
	public WebPhotoDeleteTask(Context context, ArrayList<GenericPhoto> photos, 
			WebBatchCallback callback) {
		taskHelper = new TaskHelper(context);
		mPhotos = photos;
		mCallback = callback;
	}

	@Override
	protected void onPreExecute() {
		showProgress();
	}

	@Override
	protected ArrayList<WebResult> doInBackground(String... authToken) {
		ArrayList<WebResult> results = new ArrayList<WebResult>();

		// One try wraps the whole loop, so the first exception stops the remaining deletes, and
		// the results gathered so far are not passed to the callback.
		try {
			for (GenericPhoto photo : mPhotos) {
				WebResult result = WebPhotoProxy.delete(authToken[0], photo);
				results.add(result);
			}
		}
		catch (Exception ex) {
			mException = ex;
		}
		return results;
	}

	@Override
	protected void onPostExecute(ArrayList<WebResult> results) {
		taskHelper.clearProgress();

		if (mCallback != null) {
			if (mException != null) {
				showError(mException);
			}
			else {
				mCallback.onWebResult(results);
			}
		}
	}

	/**
	 * Shows a progress dialog.
	 */
	private void showProgress() {
		taskHelper.showProgress(R.string.msg_web_photo_delete_progress)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dlg) {
					// Cancelling the dialog cancels the task, so AsyncTask skips onPostExecute and
					// the callback is not called.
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
		taskHelper.showError(ex, R.string.title_web_photo_delete_failure, R.string.msg_web_failure);
	}
}
