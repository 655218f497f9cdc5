/*
 * Deletes one web album, fixed at construction, using an auth token on a worker thread. Success is
 * judged from the response code in the returned WebResult, and only a success invokes the
 * WebCallback. Other codes and thrown exceptions become error dialogs with the delete-failure
 * title. A cancelable progress dialog is shown while the request runs.
 */
package com.lanvelix.micasa.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.WebCallback;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.net.proxies.WebAlbumProxy;
import com.lanvelix.micasa.net.proxies.WebResult;

public class WebAlbumDeleteTask extends AsyncTask<String, Void, WebResult> {

	private WebAlbum mAlbum;
	private WebCallback mCallback;
	private Exception mException;
	
	private TaskHelper taskHelper;
	
	public WebAlbumDeleteTask(Context context,
			WebAlbum album,
			WebCallback callback) {
		taskHelper = new TaskHelper(context);
		mAlbum = album;
		mCallback = callback;
	}
	
    @Override
    protected void onPreExecute() {
    	showProgress();
    }
    
    @Override
    protected WebResult doInBackground(String... authTokens) {
    	WebResult result = null;
    	try {
    		result = WebAlbumProxy.delete(authTokens[0], mAlbum);
    	} catch (Exception ex) {
    		mException = ex;
    	}
    	return result;
    }
    
    @Override
    protected void onPostExecute(WebResult result) {
    	taskHelper.clearProgress();
    	if (mCallback != null) {
    		if (mException != null) {
    			showError(mException);
    		} else {
	    		// Codes 0, 200 and 201 count as success. Any other code, for example 404, is
	    		// turned into an error message by showError(int).
	    		if (result.responseCode == 0
	    			|| result.responseCode == 200 || result.responseCode == 201) {
	    			
	    			mCallback.onWebResult(result);
	    				
	    		} else {
	    			showError(result.responseCode);
	    		}
    		}
    	}        	
    }

    private void showProgress() {
    	taskHelper
    	.showProgress(R.string.msg_web_album_delete)
    	.setOnCancelListener(new DialogInterface.OnCancelListener() {	
			public void onCancel(DialogInterface dialog) {
				WebAlbumDeleteTask.this.cancel(true);
			}
		});
    }
    
    private void showError(Exception ex) {
    	taskHelper.showError(ex, R.string.title_web_album_delete_failure, R.string.msg_web_failure);
    }
    
    private void showError(int responseCode) {
    	// The default text appends the code: for example, 500 gives the web failure message, a new
    	// line, then (Code 500). Codes 403 and 412 replace the whole text with their own messages,
    	// which leave out the code.
    	String message = taskHelper.getString(R.string.msg_web_failure)+
						String.format("\n(Code %s)", responseCode); 
    	
		switch (responseCode) {

		case 403:

			message = taskHelper.getString(R.string.msg_invalid_credentials);

			break;
		
		case 412:
			
			message = taskHelper.getString(R.string.msg_web_album_change);
			break;
		}
		
		taskHelper.showError(R.string.title_web_album_delete_failure, message);
    }
}
