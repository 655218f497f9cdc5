package com.lanvelix.micasa.models;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.lanvelix.micasa.db.AppAccountHelper;
import com.lanvelix.micasa.managers.SettingsManager;

import java.util.ArrayList;

/**
 * This is a finder class.
 */
public class AccountList {

    /**
     * Locate a list of accounts.
     *
     * @param context the application's context
     * @return the portable list of accounts
     */
    public static ArrayList<GenericAccount> get(final Context context){

        // Which source is used follows the user setting at each call. Nothing is cached here.
        ArrayList<GenericAccount> results;

        // Determine the strategy to fetch the list
        SettingsManager manager = SettingsManager.getInstance();
        boolean isIntegrated = manager.getAccountsUsePhone(context);
        if (isIntegrated) {
            results = getPhoneAccounts(context);
        } else {
            results = getAppAccounts(context);
        }

        return results;
    }

    /**
     * Get the embedded accounts.
     *
     * @param context the application's context
     * @return the portable list of phone accounts
     */
    private static ArrayList<GenericAccount> getPhoneAccounts(final Context context) {

        AccountManager manager = AccountManager.get(context);
        // Only accounts of type "com.google" are listed. The result is empty when the device has
        // none.
        Account[] accounts = manager.getAccountsByType("com.google");

        ArrayList<GenericAccount> results = new ArrayList<GenericAccount>();

        for (int i = 0; i < accounts.length; i++) {
            // Each platform account is wrapped, so the integrated form of GenericAccount is
            // created.
            results.add(new GenericAccount(accounts[i]));
        }
        return results;
    }

    /**
     * Get the accounts that are based on the application settings.
     *
     * @param context the application's context
     * @return the portable list of application accounts
     */
    private static ArrayList<GenericAccount> getAppAccounts(final Context context) {
        AppAccountHelper helper = new AppAccountHelper(context);
        // Application accounts come from the app's own store and carry their own id, email and
        // password.
        return helper.list();
    }
}
