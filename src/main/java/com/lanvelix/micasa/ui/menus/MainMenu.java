/*
 * A fixed list of seven icon menu entries: the four from TopMenu, then the accounts, settings and
 * help entries of BottomMenu, without about.
 */
package com.lanvelix.micasa.ui.menus;

import com.lanvelix.micasa.R;

import java.util.ArrayList;

public class MainMenu extends ArrayList<IconMenuItem>{

	private static final long serialVersionUID = 6432444899105512637L;

	public MainMenu(){		
		// Entries keep their add order, so moving a line shifts the index of every item after it.
		add(new IconMenuItem(R.string.menu_online_albums, R.drawable.ic_menu_picasa));
		add(new IconMenuItem(R.string.menu_local_pictures, R.drawable.ic_menu_folder));
		add(new IconMenuItem(R.string.menu_camera, R.drawable.ic_menu_camera));
		add(new IconMenuItem(R.string.menu_social, R.drawable.ic_menu_social));
		add(new IconMenuItem(R.string.menu_accounts, R.drawable.ic_menu_key));
		add(new IconMenuItem(R.string.menu_settings, R.drawable.ic_menu_settings));
		add(new IconMenuItem(R.string.menu_help, R.drawable.ic_menu_info));
	}
	
	
}
