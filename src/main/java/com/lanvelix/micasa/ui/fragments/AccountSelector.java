/*
 * Fragment that lists the accounts from AuthenticationManager by name in plain text rows. It shows
 * the empty state when there are none.
 */
package com.lanvelix.micasa.ui.fragments;

import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.lanvelix.micasa.managers.AuthenticationManager;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.ui.fragments.base.ListSelectorFragment;

import java.util.ArrayList;

/**
 * Lists the accounts the settings allow (the device's or the app's own).
 */
public class AccountSelector extends ListSelectorFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The load mode is not read by loadItems, so 0 simply triggers the one load.
        loadItems(0);
    }

    @Override
    public void loadItems(int loadMode) {
        ArrayList<PicasaAccount> accounts = AuthenticationManager.getAccounts(getActivity());
        setItemList(accounts);
        setAdapter(new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_list_item_1,
                AuthenticationManager.getAccountNames(getActivity())));
        showItems();
        // Any account at all turns the progress view off. An empty list, for example size 0, shows
        // the empty indicator instead.
        showProgress(accounts.size() > 0 ? PROGRESS_OFF : PROGRESS_EMPTY);
    }

    @Override
    protected void onItemClick(int itemIndex) {
    }
}
