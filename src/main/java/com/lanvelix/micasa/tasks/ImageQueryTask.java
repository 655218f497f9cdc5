/*
 * Lists the local photos of one MediaGroup through LocalPhotoHelper on a worker thread and passes
 * the list to a LocalPhotoCallback. A cancelable progress dialog covers the query. An exception is
 * stored and shown as a search error instead of calling back.
 */
package com.lanvelix.micasa.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.LocalPhotoCallback;
import com.lanvelix.micasa.db.LocalPhotoHelper;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.models.MediaGroup;

import java.util.ArrayList;

public class ImageQueryTask extends AsyncTask<MediaGroup, Void, ArrayList<GenericPhoto>> {

	private LocalPhotoCallback mCallback;
	private Exception mException;
	private Context mContext;
	
	private TaskHelper taskHelper;
	
	public ImageQueryTask(Context context, LocalPhotoCallback callback) {
		taskHelper = new TaskHelper(context);
		mContext = context;
		mCallback = callback;
	}

    @Override
    protected void onPreExecute() {
    	showProgress();
    }
    
    @Override
    protected ArrayList<GenericPhoto> doInBackground(MediaGroup... params) {
    	    	
    	ArrayList<GenericPhoto> photos = null;
    	try {
        	// This read is inside the try, so calling execute with no group becomes a reported
        	// search error rather than a crash.
        	MediaGroup mediaGroup = params[0];
    		photos = LocalPhotoHelper.list(mContext, mediaGroup);
    	} catch (Exception ex) {
    		mException = ex;
    	}
    		    	
    	return photos;
    }
    
    @Override
    protected void onPostExecute(ArrayList<GenericPhoto> result) {
    	taskHelper.clearProgress();
    	// Only mException picks the branch, so a null list with no exception still reaches the
    	// callback. mCallback is not null-checked and must be supplied.
    	if (mException == null) {
        	mCallback.onLocalPhotoResult(result);
    	} else {
    		showError();
    	}
    }
    
    private void showProgress() {
    	taskHelper
    	.showProgress(R.string.msg_searching)
    	.setOnCancelListener(new DialogInterface.OnCancelListener() {	
			public void onCancel(DialogInterface dialog) {
				ImageQueryTask.this.cancel(true);
			}
		});    	
    }
    
    private void showError() {
    	taskHelper.showError(mException, R.string.msg_error, R.string.msg_search_error);
    }
}
