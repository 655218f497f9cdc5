/*
 * A fixed list of four icon menu entries (accounts, settings, help and about), each pairing a
 * label string resource with an icon drawable.
 */
package com.lanvelix.micasa.ui.menus;

import com.lanvelix.micasa.R;

import java.util.ArrayList;

public class BottomMenu extends ArrayList<IconMenuItem>{

	private static final long serialVersionUID = 6432444899105512637L;

	public BottomMenu(){
		// Add order sets each entry's index in the list.
		add(new IconMenuItem(R.string.menu_accounts, R.drawable.ic_menu_key));
		add(new IconMenuItem(R.string.menu_settings, R.drawable.ic_menu_settings));
		add(new IconMenuItem(R.string.menu_help, R.drawable.ic_menu_info));
		add(new IconMenuItem(R.string.about, R.drawable.ic_menu_about));
	}
	
	
}
