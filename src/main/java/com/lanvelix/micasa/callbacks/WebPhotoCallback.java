/*
 * Receives a WebPhotoResult; PublicPhotoManager delivers search results, fresh or cached, through
 * it.
 */
package com.lanvelix.micasa.callbacks;

import com.lanvelix.micasa.net.proxies.WebPhotoResult;

public interface WebPhotoCallback
{
    void onWebPhotoResult( WebPhotoResult result );
}
