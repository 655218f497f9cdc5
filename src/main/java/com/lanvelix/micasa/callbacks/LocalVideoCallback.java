/*
 * Receives the list of LocalVideo items found among local videos.
 */
package com.lanvelix.micasa.callbacks;

import com.lanvelix.micasa.models.LocalVideo;

import java.util.ArrayList;

public interface LocalVideoCallback
{
    void onLocalVideoResult( ArrayList<LocalVideo> items );
}
