/*
 * Lists and picks the user's accounts from one of two sources, chosen on each call by a stored
 * setting: Google accounts registered with the Android AccountManager, or accounts kept in the
 * app's own AccountHelper store. The name list, account list and first-account lookups all branch
 * the same way. A native account becomes a PicasaAccount carrying only its email.
 * getBuiltInAccount maps a PicasaAccount back to its Android Account, and getAccountDialogBuilder
 * turns the name list into a single-choice dialog that reports the picked account to a listener.
 */
package com.lanvelix.micasa.managers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.db.AccountHelper;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.ui.interfaces.AccountChangeListener;

import java.util.ArrayList;

public class AuthenticationManager {
	/**
	 * Returns names in source order, or an empty array when there are no accounts, which the
	 * dialog builder then shows as an empty list.
	 */
	public static CharSequence [] getAccountNames(Context context) {

    	boolean useBuiltInAccounts = SettingsManager.getUseNativeAccounts(context);   	

    	CharSequence [] items;

    	if(useBuiltInAccounts) {
    		AccountManager am = AccountManager.get(context);
	        Account[] acc =  am.getAccountsByType("com.google");
	        items = new CharSequence[acc.length];

	        for(int i = 0; i < acc.length; i++) {
	        	items[i] = acc[i].name;	        	
	        }
    	} else {
    		AccountHelper helper = new AccountHelper(context);
    		ArrayList<PicasaAccount> list = helper.list();

    		items = new CharSequence[list.size()];
    		for(int i = 0; i < items.length; i++) {
    			items[i] = list.get(i).getEmail();
	        }
    	}

        return items;
	}

	/**
	 * Native accounts are rebuilt as new PicasaAccount objects with only the email set, so their
	 * token fields stay unset; stored accounts come straight from AccountHelper.list().
	 */
	public static ArrayList<PicasaAccount> getAccounts(Context context) {
    	boolean useBuiltInAccounts = SettingsManager.getUseNativeAccounts(context);   	

    	ArrayList<PicasaAccount> items; 

    	if(useBuiltInAccounts) {
    		items = new ArrayList<PicasaAccount>();
    		AccountManager am = AccountManager.get(context);
	        Account[] acc =  am.getAccountsByType("com.google");	        

	        for(int i = 0; i < acc.length; i++) {
	        	PicasaAccount item = new PicasaAccount();
	        	item.setEmail(acc[i].name);
	        	items.add(item);
	        }
    	} else {
    		AccountHelper accounts = new AccountHelper(context);
    		items = accounts.list();
    	}

        return items;
	}

	/**
	 * Returns null when the native source has no Google account; the stored branch returns
	 * whatever AccountHelper.getFirstAccount() gives.
	 */
	public static PicasaAccount getFirstAccount(Context context) {
    	PicasaAccount account = null;
    	boolean useBuiltInAccounts = SettingsManager.getUseNativeAccounts(context);

        if(useBuiltInAccounts) {
    		AccountManager am = AccountManager.get(context);
	        Account[] acc =  am.getAccountsByType("com.google");

	        if(acc.length > 0) {
	        	account = new PicasaAccount();
	        	account.setEmail(acc[0].name);
	        }
        } else {
        	AccountHelper accounts = new AccountHelper(context);
        	account = accounts.getFirstAccount();
        }

        return account;
	}

	/**
	 * Returns null when no registered Google account has the given email. Any token the account
	 * holds is first dropped from the AccountManager cache, so the next token request for the
	 * returned account gets a new token instead of the old one.
	 */
	public static Account getBuiltInAccount(AccountManager am, PicasaAccount account) {
		Account [] accounts =  am.getAccountsByType("com.google");
		Account mainAccount = null;

		// Invalidate the auth token from a previous run
		if(account.getAuthToken() != null) {
			am.invalidateAuthToken("com.google", account.getAuthToken());
		}

		// Find the first account with given name
		for(Account acc: accounts) {
			if(acc.name.equals(account.getEmail())) {
				mainAccount = acc;
				break;
			}
		}

		return mainAccount;
	}

	public static AlertDialog.Builder getAccountDialogBuilder(final Context context, final boolean useBuiltInAccounts, final AccountChangeListener listener) {
		final CharSequence[] options = getAccountNames(context);
        PicasaAccount account = SettingsManager.getCurrentAccount(context);
        // Stays -1 when the current account's email is not among the options, which leaves nothing
        // checked in the dialog.
        int selectedIndex = -1;
        
        for(int i = 0; i < options.length; i++) {
        	if(options[i].toString().equals(account.getEmail())) {
        		selectedIndex = i;
        		break;
        	}
        }
		
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle(R.string.title_pick_account);
		builder.setSingleChoiceItems(options, selectedIndex, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();		
				
				PicasaAccount account = new PicasaAccount();
				account.setEmail(options[id].toString());
				
				// Set up refresh token for non-native accounts
				if(!useBuiltInAccounts) {
					AccountHelper accountHelper = new AccountHelper(context);
					accountHelper.setRefreshToken(account);
				}
				
				if(listener != null) {
					listener.onAccountChange(account);
				}
			}
		});
		
		return builder;
	}


}
