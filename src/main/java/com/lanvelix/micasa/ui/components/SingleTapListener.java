/*
 * Callback with no arguments, used by the pager when a single tap is confirmed.
 */
package com.lanvelix.micasa.ui.components;

public interface SingleTapListener
{
	public void onSingleTap();
}
