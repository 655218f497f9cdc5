/*
 * Fetches the hidden web album list for an auth token on a worker thread and delivers the
 * WebAlbumResult to a WebAlbumCallback. A cancelable progress dialog runs for the duration of the
 * request, and cancelling it cancels the task. Exceptions are logged, stored and shown with the
 * album-query failure title rather than passed to the callback.
 */
package com.lanvelix.micasa.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.WebAlbumCallback;
import com.lanvelix.micasa.net.proxies.WebAlbumProxy;
import com.lanvelix.micasa.net.proxies.WebAlbumResult;

public class HiddenWebAlbumListTask extends AsyncTask<String, Void, WebAlbumResult> {

	private WebAlbumCallback mCallback;
	private Exception mException;
	
	private TaskHelper mTaskHelper;

	public HiddenWebAlbumListTask(Context context, WebAlbumCallback callback) {
		
		init(context, callback);
	}

	private void init(Context context, WebAlbumCallback callback) {

		mCallback = callback;
		mTaskHelper = new TaskHelper(context);
	}
	
    @Override
    protected void onPreExecute() {
    	showProgress();
    }
    
    @Override
    protected WebAlbumResult doInBackground(String... authTokens) {
    	WebAlbumResult result = null;
    	try {
    		// authTokens[0] is read inside the try, so calling execute without a token is reported
    		// through the error dialog.
    		result = WebAlbumProxy.listHidden(authTokens[0]);
    	} catch (Exception ex) {
    		mException = ex;
    		Log.e(getClass().getName(), ex.toString());
    	}
    	return result;
    }
    
    @Override
    protected void onPostExecute(WebAlbumResult result) {
    	mTaskHelper.clearProgress();
    	// A null callback suppresses both the result and the error dialog.
    	if (mCallback != null) {
    		if (mException != null) {
    			showError(mException);
    		} else {
    			mCallback.onWebAlbumResult(result);
    		}
    	}
    }

    private void showProgress() {
    	
    	mTaskHelper
    	.showProgress(R.string.msg_web_album_query)
    	.setOnCancelListener(new DialogInterface.OnCancelListener() {	
			public void onCancel(DialogInterface dialog) {
				HiddenWebAlbumListTask.this.cancel(true);
			}
		});
    }
    
    private void showError(Exception ex) {
    	
    	// The message is always the generic web failure text. There is no user-specific variant as
    	// in WebAlbumListTask.
    	int messageId = R.string.msg_web_failure;
    	
    	mTaskHelper.showError(ex, R.string.title_web_album_query_failure, messageId);
    }
}
