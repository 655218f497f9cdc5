/*
 * Lists a user's web albums on a worker thread and delivers the WebAlbumResult to a
 * WebAlbumCallback. The user id is "default" unless one is given. The hide-special-albums setting
 * is read once at construction and passed to the proxy together with the user id. A cancelable
 * progress dialog covers the request. Exceptions are logged, stored and shown, with a message
 * chosen by the user id.
 */
package com.lanvelix.micasa.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.WebAlbumCallback;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.net.proxies.WebAlbumProxy;
import com.lanvelix.micasa.net.proxies.WebAlbumResult;

public class WebAlbumListTask extends AsyncTask<String, Void, WebAlbumResult> {

	private WebAlbumCallback mCallback;
	private Exception mException;
	
	/**
	 * Field initializers run before either constructor body, so the one-argument constructor
	 * passes "default" into init.
	 */
	private String mUserId = "default";
	private boolean mHideSpecialAlbums;
	
	private TaskHelper mTaskHelper;

	public WebAlbumListTask(Context context, WebAlbumCallback callback) {
		
		init(context, mUserId, callback);
	}
	
	public WebAlbumListTask(Context context, String userId, WebAlbumCallback callback) {

		init(context, userId, callback);
	}
	
	private void init(Context context, String userId, WebAlbumCallback callback) {

		mUserId = userId;
		mCallback = callback;
		// This setting is read at construction, so a settings change made later does not affect
		// this task.
		mHideSpecialAlbums = SettingsManager.getInstance().getHideSpecialAlbums(context);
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
    		result = WebAlbumProxy.list(authTokens[0], mUserId, mHideSpecialAlbums);
    	} catch (Exception ex) {
    		mException = ex;
    		Log.e(getClass().getName(), ex.toString());
    	}
    	return result;
    }
    
    @Override
    protected void onPostExecute(WebAlbumResult result) {
    	mTaskHelper.clearProgress();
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
				WebAlbumListTask.this.cancel(true);
			}
		});
    }
    
    private void showError(Exception ex) {
    	
    	// Only the user id picks the message. "default" gives the generic web failure text, and
    	// any other id gives the no-contact-profile message.
    	int messageId = mUserId.equals("default") ?
    			R.string.msg_web_failure : R.string.msg_no_contact_profile;
    	
    	mTaskHelper.showError(ex, R.string.title_web_album_query_failure, messageId);
    }
}
