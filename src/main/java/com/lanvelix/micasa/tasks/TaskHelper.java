/*
 * UI helper shared by the tasks. It tracks one progress dialog at a time and builds alert dialogs
 * for failures. Tasks call showProgress before their work, clearProgress when it ends and
 * showError on failure. Each task creates its own helper, so dialog state is not shared between
 * tasks.
 */
package com.lanvelix.micasa.tasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.lanvelix.micasa.R;

public class TaskHelper {
	
	private Context mContext;
	
	private ProgressDialog mProgressDialog;
	
	public TaskHelper(Context context) {
		mContext = context;
	}
	
	public String getString(int messageId) {
		return mContext.getString(messageId);
	}

	protected ProgressDialog showProgress(int messageId) {

		String message = getString(messageId);
		// The dialog is indeterminate and cancelable, so the back key cancels it. It is returned
		// so callers can attach a cancel listener that cancels their task.
		mProgressDialog = ProgressDialog.show(mContext, "", message, true, true);
		return mProgressDialog;
	}
	
	protected void clearProgress() {
		
		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception ex) {
				Log.e(getClass().getName(), ex.toString());
			}
			// The field is nulled so a second clearProgress call does nothing.
			mProgressDialog = null;
		}
	}
	
    protected void showError(Exception ex, int titleId, int messageId) {
    	
    	// Any failure while building or showing the dialog is only logged, so the calling task's
    	// onPostExecute does not throw.
    	try {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    	
	    	String message = getString(messageId);
	
	    	// debuggable builds show the exception text in the dialog
	    	if (ex != null && (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {    		
	    		message += "\n" + ex.toString();
	    	} else {
	    		Log.e(getClass().getName(), ex.toString());
	    	}
	    	
	    	builder.setMessage(message);
	    	builder.setTitle(getString(titleId));
	    	builder.setIcon(R.drawable.ic_dialog_alert);
	    	
	    	AlertDialog alert = builder.create();
	    	alert.show();
    	} catch (Exception e) {
    		Log.e(getClass().getName(), e.toString());
    	}
    }
    
    /**
     * This variant takes a message the caller has already built, such as one that carries an HTTP
     * response code.
     */
    protected void showError(int titleId, String message) {
    	
    	try {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    	builder.setMessage(message);
	    	builder.setTitle(getString(titleId));
	    	builder.setIcon(R.drawable.ic_dialog_alert);
	    	
	    	AlertDialog alert = builder.create();
	    	alert.show();
    	} catch (Exception ex) {
    		Log.e(getClass().getName(), ex.toString());
    	}
    }
    
}
