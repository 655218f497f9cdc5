/*
 * Receives the list of GenericPhoto items found among local photos.
 */
package com.lanvelix.micasa.callbacks;

import com.lanvelix.micasa.models.GenericPhoto;

import java.util.ArrayList;

public interface LocalPhotoCallback
{
    void onLocalPhotoResult( ArrayList<GenericPhoto> items );
}
