/*
 * No-argument callback invoked to signal that authentication has finished.
 */
package com.lanvelix.micasa.ui.interfaces;

public interface AuthenticationCompleteListener {
	void onAuthenticationComplete();
}
