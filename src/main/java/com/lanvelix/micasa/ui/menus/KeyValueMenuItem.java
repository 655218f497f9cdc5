/*
 * Pairs a key with a display value; toString returns the value, so widgets that render items
 * through toString show the label.
 */
package com.lanvelix.micasa.ui.menus;

public class KeyValueMenuItem {
	
	private String mKey;
	private String mValue;
	
	@Override
	public String toString(){
		return mValue;
	}
	
	public String getKey(){
		return mKey;
	}
	
	public KeyValueMenuItem(String key, String value){
		mKey = key;
		mValue = value;
	}

}
