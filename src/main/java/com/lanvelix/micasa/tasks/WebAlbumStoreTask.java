package com.lanvelix.micasa.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.WebAlbumCallback;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.net.proxies.WebAlbumProxy;
import com.lanvelix.micasa.net.proxies.WebAlbumResult;

import java.net.HttpURLConnection;

/**
 * Saves an album based on auth token and album info.
 */
public class WebAlbumStoreTask extends AsyncTask<String, Void, WebAlbumResult> {
	private TaskHelper taskHelper;
	private WebAlbumCallback mCallback;
	private WebAlbum mAlbum;
	private Exception mException;

	/**
	 * Creates a WebAlbumStoreTask instance based on instance vars.
	 * 
	 * @param Context context
	 * @param WebAlbum album
	 * @param WebAlbumCallback callback
	 */
	public WebAlbumStoreTask(Context context, WebAlbum album, WebAlbumCallback callback) {
		taskHelper = new TaskHelper(context);
		mAlbum = album;
		mCallback = callback;
	}

	protected void onPreExecute() {
		showProgress();
	}

	/**
	 * The token must be the first execute argument. Any exception, including a missing argument,
	 * is stored in mException and reported in onPostExecute instead of escaping the worker thread.
	 */
	protected WebAlbumResult doInBackground(String... authToken) {
		WebAlbumResult result = null;

		try {
			result = WebAlbumProxy.store(authToken[0], mAlbum);
		}
		catch (Exception ex) {
			mException = ex;
		}
		return result;
	}

	protected void onPostExecute(WebAlbumResult result) {
		taskHelper.clearProgress();

		// Without a callback the progress dialog is still cleared, but neither the result nor an
		// error is shown.
		if (mCallback != null) {
			// An exception takes precedence. Otherwise response codes 0, 200 and 201 go to the
			// callback, and any other code is shown as an error.
			if (mException != null) {
				showError(mException);
			}
			else if (result.responseCode == 0 || 
				// Both 200 and 201 are considered successful.
				result.responseCode == HttpURLConnection.HTTP_OK || 
				result.responseCode == HttpURLConnection.HTTP_CREATED) {
				mCallback.onWebAlbumResult(result);
			}
			else {
				showError(result.responseCode);
			}
		}
	}

	/**
	 * Shows progress of process.
	 */
	private void showProgress() {
		taskHelper.showProgress(R.string.msg_web_album_save)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dlg) {
				// AsyncTask skips onPostExecute after cancel, so a cancelled store never reaches
				// the callback.
				cancel(true);
			}
		});
	}

	/**
	 * Shows generic error info.
	 * 
	 * @param Exception ex
	 */
	private void showError(Exception ex) {
		taskHelper.showError(ex, R.string.title_web_album_store_failure, R.string.msg_web_failure);
	}

	/**
	 * Shows error info based on result code.
	 * 
	 * @param int code
	 */
	private void showError(int code) {
		// The default message appends the code on a new line, e.g. 500 gives the failure text
		// followed by "(Code 500)". Codes 403 and 412 replace it entirely.
		String msg = new StringBuilder(String.valueOf(taskHelper.getString(R.string.msg_web_failure)))
			.append(String.format("\n(Code %s)", code)).toString();

		switch(code) {
			case HttpURLConnection.HTTP_FORBIDDEN:
				msg = taskHelper.getString(R.string.msg_invalid_credentials);
				break;

			case HttpURLConnection.HTTP_PRECON_FAILED:
				msg = taskHelper.getString(R.string.msg_web_album_change);
				break;

			default:
				break;
		}
		taskHelper.showError(R.string.title_web_album_store_failure, msg);
	}
}
