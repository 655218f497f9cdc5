/*
 * Reports only whether a media upload succeeded or failed, with no payload.
 */
package com.lanvelix.micasa.callbacks;

public interface MediaUploadCallback
{
    void onSuccess();

    void onFailure();
}
