/*
 * Fetches the quota for an auth token on a worker thread and passes the Quota to a QuotaCallback,
 * showing a cancelable loading dialog meanwhile. Exceptions are stored in mException and shown
 * with the quota failure title instead of reaching the callback.
 */
package com.lanvelix.micasa.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.QuotaCallback;
import com.lanvelix.micasa.models.Quota;
import com.lanvelix.micasa.net.proxies.QuotaProxy;

public class QuotaTask extends AsyncTask<String, Void, Quota> {

	private QuotaCallback mCallback;
	private Exception mException;
	
	private TaskHelper taskHelper;
	
	public QuotaTask(Context context, QuotaCallback callback) {
		
		taskHelper = new TaskHelper(context);
		mCallback = callback;
	}
	
    @Override
    protected void onPreExecute() {
    	showProgress();
    }
    
    @Override
    protected Quota doInBackground(String... authTokens) {
    	Quota result = null;
    	try {
    		// authTokens[0] is read inside the try, so executing without a token is reported
    		// through the error dialog.
    		result = QuotaProxy.getQuota(authTokens[0]);
    	} catch (Exception ex) {
    		mException = ex;
    	}
    	return result;
    }
    
    @Override
    protected void onPostExecute(Quota result) {
    	taskHelper.clearProgress();
    	// A null callback skips both the delivery and the error dialog.
    	if (mCallback != null) {
    		if (mException != null) {
    			showError(mException);
    		} else {
    			mCallback.onResult(result);
    		}
    	}
    }

    private void showProgress() {
    	taskHelper
    	.showProgress(R.string.label_loading)
    	.setOnCancelListener(new DialogInterface.OnCancelListener() {	
			public void onCancel(DialogInterface dialog) {
				QuotaTask.this.cancel(true);
			}
		});
    }
    
    private void showError(Exception ex) {
    	
    	taskHelper.showError(ex, R.string.title_quota_query_failure, R.string.msg_web_failure);
    }
}
