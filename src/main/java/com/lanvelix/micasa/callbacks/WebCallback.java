/*
 * Receives a single WebResult; WebAlbumManager reports an album deletion through it.
 */
package com.lanvelix.micasa.callbacks;

import com.lanvelix.micasa.net.proxies.WebResult;

public interface WebCallback
{
    void onWebResult( WebResult result );
}
