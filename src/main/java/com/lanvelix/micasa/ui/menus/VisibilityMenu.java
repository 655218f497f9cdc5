/*
 * Builds the two access choices, keyed by the fixed strings "private" and "public" with labels
 * read from the context's resources, and looks one up by key.
 */
package com.lanvelix.micasa.ui.menus;

import android.content.Context;

import com.lanvelix.micasa.R;

import java.util.ArrayList;

public class VisibilityMenu extends ArrayList<KeyValueMenuItem>{
	
	private static final long serialVersionUID = -7500827596814570235L;

	public VisibilityMenu(Context context){
		add(new KeyValueMenuItem("private",context.getString(R.string.label_access_private)));
		add(new KeyValueMenuItem("public", context.getString(R.string.label_access_public)));
	}
	
	/**
	 * Linear scan with exact, case-sensitive key comparison; returns null when nothing matches,
	 * e.g. for "Public".
	 */
	public KeyValueMenuItem find(String key){
		for (KeyValueMenuItem item : this){
			if (item.getKey().equals(key)){
				return item;
			}
		}
		return null;
	}

}
