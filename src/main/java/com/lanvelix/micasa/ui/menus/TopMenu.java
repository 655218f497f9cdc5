/*
 * A fixed list of four content entries (online albums, local pictures, camera and social), each
 * pairing a label string resource with an icon drawable.
 */
package com.lanvelix.micasa.ui.menus;

import com.lanvelix.micasa.R;

import java.util.ArrayList;

public class TopMenu extends ArrayList<IconMenuItem>{

	private static final long serialVersionUID = -4865553985109582428L;

	public TopMenu(){
		add(new IconMenuItem(R.string.menu_online_albums, R.drawable.ic_menu_picasa));
		add(new IconMenuItem(R.string.menu_local_pictures, R.drawable.ic_menu_folder));
		add(new IconMenuItem(R.string.menu_camera, R.drawable.ic_menu_camera));
		add(new IconMenuItem(R.string.menu_social, R.drawable.ic_menu_social));
	}
	
	
}
