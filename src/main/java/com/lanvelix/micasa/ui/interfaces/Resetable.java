/*
 * Declares one no-argument, no-result onBackPressed callback for implementers.
 */
package com.lanvelix.micasa.ui.interfaces;

public interface Resetable {
	public void onBackPressed();
}
