/*
 * Loads the device's contacts, optionally only the starred ones, on a worker thread and passes the
 * list to a ContactQueryCallback. A cancelable progress dialog covers the query, and a failure is
 * kept in mException and shown as a search error.
 */
package com.lanvelix.micasa.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.ContactQueryCallback;
import com.lanvelix.micasa.db.ContactHelper;
import com.lanvelix.micasa.models.Contact;

import java.util.ArrayList;

public class ContactQueryTask extends AsyncTask<Boolean, Void, ArrayList<Contact>> {

	private ContactQueryCallback mCallback;
	private Exception mException;
	private Context mContext;
	
	private TaskHelper taskHelper;
	
	public ContactQueryTask(Context context, ContactQueryCallback localVideoCallback) {
		taskHelper = new TaskHelper(context);
		mContext = context;
		mCallback = localVideoCallback;
	}
	
    @Override
    protected void onPreExecute() {
    	showProgress();
    }
    
    @Override
    protected ArrayList<Contact> doInBackground(Boolean... params) {
    	// This line unboxes params[0] outside the try, so execute must get one non-null flag. A
    	// missing or null flag throws here instead of reaching the error dialog.
    	boolean starredOnly = params[0];
    	
    	ArrayList<Contact> items = null;
    	try {
    		items = ContactHelper.list(mContext, starredOnly);
    	} catch (Exception ex) {
    		mException = ex;
    	}
    	return items;
    }
    
    @Override
    protected void onPostExecute(ArrayList<Contact> result) {
    	taskHelper.clearProgress();
    	// mCallback is not checked for null here, so a callback must be supplied. A null list with
    	// no exception still goes to it.
    	if (mException == null) {
        	mCallback.onResult(result);
    	} else {
    		showError();
    	}
    }

    private void showProgress() {
    	taskHelper
    	.showProgress(R.string.msg_searching)
    	.setOnCancelListener(new DialogInterface.OnCancelListener() {	
			public void onCancel(DialogInterface dialog) {
				ContactQueryTask.this.cancel(true);
			}
		});    	
    }
    
    private void showError() {
    	taskHelper.showError(mException, R.string.msg_error, R.string.msg_search_error);
    }
}
