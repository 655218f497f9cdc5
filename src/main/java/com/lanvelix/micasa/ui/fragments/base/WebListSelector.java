/*
 * Base for list-selector fragments that reads the photo size setting once each time the activity
 * is created and hands it to subclasses, which supply the media and metadata cache paths.
 */
package com.lanvelix.micasa.ui.fragments.base;

import android.os.Bundle;

import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.Size;

import java.io.File;

public abstract class WebListSelector extends ListSelectorFragment {

    private Size mPhotoSize;

    protected abstract File getMediaCachePath();
    protected abstract File getMetaCachePath();
    protected abstract void readCachePaths();

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        mPhotoSize = SettingsManager.getPhotoSize( getActivity() );
    }

    protected Size getPhotoSize() {
        return mPhotoSize;
    }
}
