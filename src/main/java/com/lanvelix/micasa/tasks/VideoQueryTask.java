/*
 * Lists the local videos of one MediaGroup through LocalVideoHelper on a worker thread and passes
 * the list to a LocalVideoCallback. A cancelable progress dialog covers the query. An exception is
 * stored and shown as a search error instead of calling back.
 */
package com.lanvelix.micasa.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.LocalVideoCallback;
import com.lanvelix.micasa.db.LocalVideoHelper;
import com.lanvelix.micasa.models.LocalVideo;
import com.lanvelix.micasa.models.MediaGroup;

import java.util.ArrayList;

public class VideoQueryTask extends AsyncTask<MediaGroup, Void, ArrayList<LocalVideo>> {

	private LocalVideoCallback mCallback;
	private Exception mException;
	private Context mContext;
	
	private TaskHelper taskHelper;
	
	public VideoQueryTask(Context context, LocalVideoCallback localVideoCallback) {
		taskHelper = new TaskHelper(context);
		mContext = context;
		mCallback = localVideoCallback;
	}
	
    @Override
    protected void onPreExecute() {
    	showProgress();
    }
    
    @Override
    protected ArrayList<LocalVideo> doInBackground(MediaGroup... params) {
    	// This read sits outside the try, so execute must be given a group. A missing argument
    	// throws here instead of reaching the error dialog.
    	MediaGroup mediaGroup = params[0];
    	
    	ArrayList<LocalVideo> videos = null;
    	try {
    		videos = LocalVideoHelper.list(mContext, mediaGroup);
    	} catch (Exception ex) {
    		mException = ex;
    	}
    	return videos;
    }
    
    @Override
    protected void onPostExecute(ArrayList<LocalVideo> result) {
    	taskHelper.clearProgress();
    	// mCallback is not null-checked, so a callback is required. A null list with no exception
    	// still reaches it.
    	if (mException == null) {
        	mCallback.onLocalVideoResult(result);
    	} else {
    		showError();
    	}
    }

    private void showProgress() {
    	taskHelper
    	.showProgress(R.string.msg_searching)
    	.setOnCancelListener(new DialogInterface.OnCancelListener() {	
			public void onCancel(DialogInterface dialog) {
				VideoQueryTask.this.cancel(true);
			}
		});    	
    }
    
    private void showError() {
    	taskHelper.showError(mException, R.string.msg_error, R.string.msg_search_error);
    }
}
