/*
 * Activity that uses FragmentTabsPager to host two tabs, a contact selector and the public photo
 * search, under the social title. onCreateTabs calls the base version first and then adds both
 * tabs by tag, label, icon and fragment class, with no arguments.
 */
package com.lanvelix.micasa.ui;

import android.os.Bundle;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.ui.compat.FragmentTabsPager;

public class SocialContainer extends FragmentTabsPager {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_social);
    }


    protected void onCreateTabs() {
        super.onCreateTabs();
        addTab(
                "contacts"
                , getString(R.string.title_contact_selector)
                , getResources().getDrawable(R.drawable.ic_tab_contact)
                , ContactSelector.class
                , null
        );
        addTab(
                "search"
                , getString(R.string.title_public_search)
                , getResources().getDrawable(R.drawable.ic_tab_search)
                , PublicPhotoSearch.class
                , null
        );
    }
}
