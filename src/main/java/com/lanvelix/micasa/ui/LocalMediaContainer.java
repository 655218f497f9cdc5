/*
 * Activity titled for local pictures, with two pager tabs, photos and videos, each backed by its
 * own criteria fragment class; the tabs are added after the base class's onCreateTabs has run.
 */
package com.lanvelix.micasa.ui;

import android.os.Bundle;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.ui.compat.FragmentTabsPager;

public class LocalMediaContainer extends FragmentTabsPager {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.menu_local_pictures);
	}

	@Override
	protected void onCreateTabs() {
		super.onCreateTabs();
		addTab("photo", getString(R.string.photos), getResources().getDrawable(
				R.drawable.ic_tab_photo), LocalPhotoCriteria.class, null);
		addTab("video", getString(R.string.videos), getResources().getDrawable(
				R.drawable.ic_tab_video), LocalVideoCriteria.class, null);
	}
}
