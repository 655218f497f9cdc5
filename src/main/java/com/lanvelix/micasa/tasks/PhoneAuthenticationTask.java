/*
 * Gets an auth token for a phone account through AccountManager and reports it to an
 * AuthenticationCallback. It is not an AsyncTask: execute requests the token, and AccountManager
 * later calls run with the outcome. On the first pass the token received is invalidated and a
 * second one is requested, and that second token is the one delivered. If AccountManager instead
 * returns an intent, the intent is launched from the Activity. Errors are shown in a dialog.
 */
package com.lanvelix.micasa.tasks;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.AuthenticationCallback;
import com.lanvelix.micasa.models.GenericAccount;
import com.lanvelix.micasa.net.proxies.AuthenticationResult;

public class PhoneAuthenticationTask implements AccountManagerCallback<Bundle> {
	
	/**
	 * Allows one re-fetch per instance. run spends it, and passing a non-null oldToken to execute
	 * sets it to zero so the next token goes straight to the callback.
	 */
	private int mRetriesLeft = 1;

	public static final String SERVICE_TYPE = "lh2";
	
	private AuthenticationCallback mCallback;
	private GenericAccount mAccount;
	private Context mContext;

	private TaskHelper taskHelper;
	
	public PhoneAuthenticationTask(Context context,
										AuthenticationCallback callback) {
		mCallback = callback;
		mContext = context;
		taskHelper = new TaskHelper(mContext);
	}

	public void execute(GenericAccount account, String oldToken) {
		
		// A failure to show the progress dialog is only logged, so the token request still goes
		// ahead.
		try {
	    	showProgress();
		} catch (Exception ex) {
			Log.e(getClass().getName(), ex.toString());
		}
		
    	mAccount = account;
    	
    	AccountManager accountManager = AccountManager.get(mContext);
    	
    	if (oldToken != null) {
    		accountManager.invalidateAuthToken("com.google", oldToken);
    		mRetriesLeft = 0;
    	}
    	
        // notifyAuthFailure is false. Passing no Handler makes AccountManager call run on the main
        // thread, where the dialogs can be touched.
        accountManager.getAuthToken(mAccount.getPhoneAccount(), SERVICE_TYPE,
                false, this, null);
	}
	
	@Override
	public void run(AccountManagerFuture<Bundle> result) {
		
    	taskHelper.clearProgress();
    	
    	try {
    		Bundle bundle = result.getResult();
	        
    		Intent intent = (Intent)bundle.get(AccountManager.KEY_INTENT);
	        if (intent != null) {

	        	if (mContext instanceof Activity) {
	        		
        			int flags = intent.getFlags();
        			// FLAG_ACTIVITY_NEW_TASK is cleared because, with it set,
        			// startActivityForResult returns a cancelled result at once. With a
        			// non-Activity context the intent is dropped and the callback is never called.
        			flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
                    intent.setFlags(flags);
                    ((Activity)mContext).startActivityForResult(intent, 202); //request code
	        	}
	        } else {

	        	String newToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
	        	
	        	// Trace: execute(account, null) leaves mRetriesLeft at 1. The first token drops it
	        	// to 0 and calls execute(account, token), which invalidates that token and asks
	        	// again. The next token then reaches the callback.
	        	if (mRetriesLeft > 0) {
	        		mRetriesLeft--;
	        		execute(mAccount, newToken);
	        	} else {
	        		
	        		AuthenticationResult authResult = new AuthenticationResult();
	        		authResult.authToken = newToken;
	        		
		        	mCallback.onAuthenticationResult(authResult);
	        	}
	        }
    	} catch (Exception ex) {
    		showError(ex);
    	}
	}
	
	private void showProgress() {

		taskHelper.showProgress(R.string.msg_auth_progress);
	}
	
    private void showError(Exception ex) {
    	taskHelper.showError(ex, R.string.title_auth_failure, R.string.msg_auth_failure);
    }
}
