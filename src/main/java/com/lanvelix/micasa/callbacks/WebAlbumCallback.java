/*
 * Receives a WebAlbumResult; the album managers deliver fetched or cached albums through it.
 */
package com.lanvelix.micasa.callbacks;

import com.lanvelix.micasa.net.proxies.WebAlbumResult;

public interface WebAlbumCallback
{
    void onWebAlbumResult( WebAlbumResult result );
}
