/*
 * Holds a menu entry's label and icon as ints, which can be changed later, plus a top-level flag
 * fixed at construction.
 */
package com.lanvelix.micasa.ui.util;

public class MenuOption {
	private int mLabel;
	private int mIcon;
	private boolean mTopLevel;

	public MenuOption(int label, int icon, boolean topOption){
		mLabel = label;
		mIcon = icon;
		mTopLevel = topOption;
	}

	public int getLabel() {
		return mLabel;
	}
	public void setLabel(int label) {
		this.mLabel = label;
	}
	public int getIcon() {
		return mIcon;
	}
	public void setIcon(int icon) {
		this.mIcon = icon;
	}

	public boolean isTopLevel() {
		return mTopLevel;
	}
}
