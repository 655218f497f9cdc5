/*
 * Signs in with an account's email and password on a worker thread and passes the proxy's result
 * to an AuthenticationCallback. A cancelable progress dialog is shown before the call and cleared
 * after it, and cancelling the dialog cancels the task. A failure is stored in mException and
 * shown as an error dialog instead of reaching the callback.
 */
package com.lanvelix.micasa.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.AuthenticationCallback;
import com.lanvelix.micasa.models.GenericAccount;
import com.lanvelix.micasa.net.proxies.AuthenticationProxy;
import com.lanvelix.micasa.net.proxies.AuthenticationResult;

public class AppAuthenticationTask extends AsyncTask<GenericAccount, Void, AuthenticationResult> {

	private AuthenticationCallback mCallback;
	/**
	 * Written by doInBackground on the worker thread and read by onPostExecute on the UI thread.
	 * AsyncTask orders these two calls, so no locking is used.
	 */
	private Exception mException;
	
	private TaskHelper taskHelper;
	
	public AppAuthenticationTask(Context context,
									AuthenticationCallback callback) {
		mCallback = callback;
		taskHelper = new TaskHelper(context);
	}
	
    @Override
    protected void onPreExecute() {
    	showProgress();
    }
    
    @Override
    protected AuthenticationResult doInBackground(GenericAccount... accounts) {
    	AuthenticationResult result = null;
    	try {
    		// Only the first account is read. The index is inside the try, so calling execute with
    		// no account is caught and shown like any other failure.
    		result = AuthenticationProxy.authenticate(accounts[0].getEmail(), accounts[0].getPassword());
    	} catch (Exception ex) {
    		mException = ex;
    	}
    	return result;
    }
    
    @Override
    protected void onPostExecute(AuthenticationResult result) {
    	taskHelper.clearProgress();
    	// With a null callback nothing is shown, not even the error dialog.
    	if (mCallback != null) {
    		if (mException != null) {
    			showError(mException);
    		} else {
    			mCallback.onAuthenticationResult(result);
    		}
    	}
    }

    private void showProgress() {
    	taskHelper
    	.showProgress(R.string.msg_auth_progress)
    	.setOnCancelListener(new DialogInterface.OnCancelListener() {	
			public void onCancel(DialogInterface dialog) {
				AppAuthenticationTask.this.cancel(true);
			}
		});
    }
    
    private void showError(Exception ex) {
    	taskHelper.showError(ex, R.string.title_auth_failure, R.string.msg_auth_failure);
    }
}
