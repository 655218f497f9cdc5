/*
 * Receives the outcome of an authentication request as one AuthenticationResult object.
 */
package com.lanvelix.micasa.callbacks;

import com.lanvelix.micasa.net.proxies.AuthenticationResult;

public interface AuthenticationCallback
{
    void onAuthenticationResult( AuthenticationResult authResult );
}
