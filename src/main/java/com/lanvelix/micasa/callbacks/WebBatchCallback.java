/*
 * Receives a whole batch of WebResult objects in a single call.
 */
package com.lanvelix.micasa.callbacks;

import com.lanvelix.micasa.net.proxies.WebResult;

import java.util.ArrayList;

public interface WebBatchCallback
{
    void onWebResult( ArrayList<WebResult> results );
}
