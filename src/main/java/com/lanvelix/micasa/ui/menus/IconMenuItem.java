/*
 * Holds an unchangeable pair of resource ids: a string for the option label and a drawable for its
 * icon.
 */
package com.lanvelix.micasa.ui.menus;

public class IconMenuItem {
	
	private int mOptionId;
	private int mIconId;
	
	public int getOptionId(){
		return mOptionId;
	}
	
	public int getIconId(){
		return mIconId;
	}
	
	public IconMenuItem(int optionId, int iconId){
		mOptionId = optionId;
		mIconId = iconId;
	}

}
