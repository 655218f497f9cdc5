package com.lanvelix.micasa.net;

import android.util.Log;

import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.WebPhotoList;

/**
 * Base proxy for uploads; tracks cancellation and forwards progress to a receiver.
 */
public class UploadProxy extends PhotoListProxy {

    private ProgressReceiver mProgressReceiver;
    /**
     * Set by cancel() and never cleared, so a cancelled proxy stays cancelled.
     */
    private boolean mIsCancelled;


    /**
     * Has no LoadInfo. The receiver may be null; progress updates are then dropped.
     */
    public UploadProxy(ProgressReceiver rc) {
        super(null);
        mProgressReceiver = rc;
    }


    public boolean isCancelled() {
        return mIsCancelled;
    }


    public void cancel() {
        mIsCancelled = true;
    }


    /**
     * Send notification of progress update to progress receiver
     * @param incValue new value of bytes or blocks transmitted to server = increase value of
     *                 progress bar
     */
    protected void updateProgress(int incValue) {
        // Forwards the increment as given, with no accumulation here.
        if(mProgressReceiver != null) {
            mProgressReceiver.updateProgress(incValue);
        }
    }


    /**
     *  Not supported for uploads; logs an error and returns null.
     */
    @Override
    public WebPhotoList load(PicasaAccount pi, int loadMode, String eTag) 
            throws Exception {
        Log.e(getClass().getName(), "load() not implemented in this subclass");
        return null;
    }


    /**
     *  Not used for uploads; always returns null.
     */
    @Override
    protected String getBaseUrl(PicasaAccount pi, int start) {
        return null;
    }

}
