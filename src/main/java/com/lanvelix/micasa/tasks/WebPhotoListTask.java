package com.lanvelix.micasa.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.WebPhotoCallback;
import com.lanvelix.micasa.net.proxies.WebPhotoProxy;
import com.lanvelix.micasa.net.proxies.WebPhotoResult;

/**
 * Gets a list of photos based on album id and auth token.
 */
public class WebPhotoListTask extends AsyncTask<String, Void, WebPhotoResult> {
	private TaskHelper taskHelper;
	private WebPhotoCallback mCallback;
	private String mUserId= "default";
	private String mAlbumId;
	private int mImgMax;
	private Exception mException;

	/**
	 * Creates a WebPhotoListTask based on context, user id,
	 * album id, imgmax and callback
	 * 
	 * @param Context context
	 * @param String userId
	 * @param String albumId
	 * @param int imgMax
	 * @param WebPhotoCallback callback
	 */
	public WebPhotoListTask(Context context, String userId, String albumId, 
			int imgMax, WebPhotoCallback callback) {
		taskHelper = new TaskHelper(context);
		mUserId = userId;
		mAlbumId = albumId;
		mImgMax = imgMax;
		mCallback = callback;
	}

	@Override
	protected void onPreExecute() {
		showProgress();
	}

	@Override
	protected WebPhotoResult doInBackground(String... authToken) {
		WebPhotoResult result = null;

		try {
			result = WebPhotoProxy.list(authToken[0], mUserId, mAlbumId, mImgMax);
		}
		catch (Exception ex) {
			// Kept for onPostExecute, where it is shown in place of calling the callback.
			mException = ex;
		}
		return result;
	}

	@Override
	protected void onPostExecute(WebPhotoResult result) {
		taskHelper.clearProgress();

		if (mCallback != null) {
			if (mException != null) {
				showError(mException);
			}
			else {
				// No response code is checked here. The callback gets whatever result the proxy
				// returned.
				mCallback.onWebPhotoResult(result);
			}
		}
	}

	/**
	 * Shows a progress dialog.
	 */
	private void showProgress() {
		taskHelper.showProgress(R.string.msg_web_photo_query)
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
		taskHelper.showError(ex, R.string.title_web_photo_query_failure, R.string.msg_web_failure);
	}
}
