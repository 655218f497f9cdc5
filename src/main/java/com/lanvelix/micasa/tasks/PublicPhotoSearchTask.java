/*
 * Runs a public photo search for a query string on a worker thread and hands the WebPhotoResult to
 * a WebPhotoCallback. A cancelable progress dialog covers the search. Exceptions are stored and
 * shown as a web-photo query failure instead of reaching the callback.
 */
package com.lanvelix.micasa.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.WebPhotoCallback;
import com.lanvelix.micasa.net.proxies.WebPhotoProxy;
import com.lanvelix.micasa.net.proxies.WebPhotoResult;

public class PublicPhotoSearchTask extends AsyncTask<String, Void, WebPhotoResult> {

	private int mImgMax;
	/**
	 * This is a fixed cap on results per search. mImgMax comes from the caller and is passed to
	 * the search unchanged.
	 */
	private int mMaxResults = 200;
	
	private WebPhotoCallback mCallback;
	private Exception mException;
	
	private TaskHelper taskHelper;
	
	public PublicPhotoSearchTask(Context context, int imgMax,
			WebPhotoCallback callback) {
		taskHelper = new TaskHelper(context);
		mImgMax = imgMax;
		mCallback = callback;
	}
	
    @Override
    protected void onPreExecute() {
    	showProgress();
    }
    
    @Override
    protected WebPhotoResult doInBackground(String... query) {
    	WebPhotoResult result = null;
    	try {
    		// Only query[0] is searched. The index read is inside the try, so calling execute with
    		// no query becomes a reported failure.
    		result = WebPhotoProxy.search(query[0], mMaxResults, mImgMax);
    	} catch (Exception ex) {
    		mException = ex;
    	}
    	return result;
    }
    
    @Override
    protected void onPostExecute(WebPhotoResult result) {
    	taskHelper.clearProgress();
    	// With a null callback nothing is shown at all, even on failure.
    	if (mCallback != null) {
    		if (mException != null) {
    			showError(mException);
    		} else {
    			mCallback.onWebPhotoResult(result);
    		}
    	}
    }

    private void showProgress() {
    	taskHelper
    	.showProgress(R.string.msg_web_photo_query)
    	.setOnCancelListener(new DialogInterface.OnCancelListener() {	
			public void onCancel(DialogInterface dialog) {
				PublicPhotoSearchTask.this.cancel(true);
			}
		});
    }
    
    private void showError(Exception ex) {
    	taskHelper.showError(ex, R.string.title_web_photo_query_failure, R.string.msg_web_failure);
    }
}
