/*
 * Asks the implementer to play the video at the given position.
 */
package com.lanvelix.micasa.callbacks;

public interface VideoPlayCallback
{
    void onVideoPlayRequest( int position );
}
