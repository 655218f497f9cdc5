/*
 * Receives a single Quota object once a quota lookup has finished.
 */
package com.lanvelix.micasa.callbacks;

import com.lanvelix.micasa.models.Quota;

public interface QuotaCallback
{
    void onResult( Quota result );
}
