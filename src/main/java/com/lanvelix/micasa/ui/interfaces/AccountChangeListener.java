/*
 * Callback that hands implementers the PicasaAccount whenever an account change is reported.
 */
package com.lanvelix.micasa.ui.interfaces;

import com.lanvelix.micasa.models.PicasaAccount;

public interface AccountChangeListener {
	void onAccountChange(PicasaAccount mAccount);
}
